// Stand-in for a Play services type that ImageManager only holds as a field.
package com.google.android.gms.common.images;

final class b {
}
