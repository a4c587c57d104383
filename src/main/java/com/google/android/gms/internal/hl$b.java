/*
 * Carries a final int with a Status and a raw List, which stay public and non-final so callers can
 * assign them after construction; parcel writing is delegated to ni.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

public class hl$b implements SafeParcelable {
    public static final ni CREATOR = new ni();
    final int c;
    public Status a;
    public List b;

    public hl$b() {
        // Status and list remain null here until set directly.
        this.c = 1;
    }

    hl$b(int i, Status status, List list) {
        this.c = i;
        this.a = status;
        this.b = list;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        ni.a(this, parcel, i);
    }
}
