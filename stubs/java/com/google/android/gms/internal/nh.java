// Stand-in for the Play services parcel writer and creator of hl$a.
package com.google.android.gms.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

public class nh implements Parcelable.Creator<hl$a> {

    static void a(hl$a value, Parcel parcel, int flags) {
        parcel.writeInt(value.a);
        parcel.writeParcelable(value.b, flags);
    }

    public hl$a createFromParcel(Parcel parcel) {
        int version = parcel.readInt();
        return new hl$a(version, (Account) parcel.readParcelable(Account.class.getClassLoader()));
    }

    public hl$a[] newArray(int size) {
        return new hl$a[size];
    }
}
