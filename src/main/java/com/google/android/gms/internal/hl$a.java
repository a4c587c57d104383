/*
 * Carries an optional Android Account and a final int, both set only through constructors, and
 * implements SafeParcelable by handing itself to nh for writing.
 */
package com.google.android.gms.internal;

import android.accounts.Account;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public class hl$a implements SafeParcelable {
    public static final nh CREATOR = new nh();
    final int a;
    public final Account b;

    public hl$a() {
        // The no-argument form fixes the int at 1 and leaves the account null.
        this(1, (Account) null);
    }

    hl$a(int i, Account account) {
        this.a = i;
        this.b = account;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        nh.a(this, parcel, i);
    }
}
