// Stand-in for the Play services parcel writer and creator of hl$b.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads an hl$b as int, Status, then list, in matching order.
 */
public class ni implements Parcelable.Creator<hl$b> {

    static void a(hl$b value, Parcel parcel, int flags) {
        parcel.writeInt(value.c);
        parcel.writeParcelable(value.a, flags);
        parcel.writeList(value.b);
    }

    public hl$b createFromParcel(Parcel parcel) {
        int version = parcel.readInt();
        Status status = parcel.readParcelable(Status.class.getClassLoader());
        List list = new ArrayList();
        parcel.readList(list, getClass().getClassLoader());
        return new hl$b(version, status, list);
    }

    public hl$b[] newArray(int size) {
        return new hl$b[size];
    }
}
