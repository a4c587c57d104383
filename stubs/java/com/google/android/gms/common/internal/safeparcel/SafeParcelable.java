// Stand-in for the Play services library type that the gms fragments under src/main implement.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
}
