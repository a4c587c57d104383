// Stand-in for the Play services class check used by ll: whether the named class loads from the
// given class loader and extends or implements the given type.
package com.google.android.gms.internal;

public final class ls {

    public static boolean a(ClassLoader classLoader, Class type, String className) {
        try {
            return type.isAssignableFrom(Class.forName(className, false, classLoader));
        } catch (Throwable t) {
            return false;
        }
    }
}
