// Stand-in for the Play services marker annotation on ll.
package com.google.android.gms.internal;

public @interface ib {
}
