/*
 * Builds, once per process and under a shared lock, a hexadecimal string with one bit per
 * comma-separated name in adapterStringFromClient; bit i is set when ls.a returns true for the
 * i-th name. The class loader comes from the named client package, and
 * com.google.ads.mediation.MediationAdapter is looked up in it. If either step throws, the cached
 * value becomes "err". Later calls return the cached string unchanged.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.Locale;

@ib
public final class ll {
    private static final Object a;
    private static String b;

    static {
        a = new Object();
    }

    /**
     * Reads the cached string under the lock; it is null until the three-argument method has
     * produced a value.
     */
    public static String a() {
        String str;
        synchronized (a) {
            str = b;
        }
        return str;
    }

    public static String a(Context context, String adapterStringFromClient, String clientPackageName) {
        synchronized (a) {
            // Once b is set, any later call returns it whatever arguments it passes. An empty or
            // null adapter string leaves b null, so a later call can still compute it.
            if ((b == null) && !TextUtils.isEmpty(adapterStringFromClient)) {
                ClassLoader classLoader;
                Class cls;
                try {
                    classLoader = context.createPackageContext(clientPackageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader();
                    cls = Class.forName("com.google.ads.mediation.MediationAdapter", false, classLoader);
                } catch (Throwable th) {
                    b = "err";
                    return b;
                }
                // new BigInteger(new byte[1]) is zero, so only bits whose ls.a check succeeds end
                // up set.
                BigInteger bigInteger = new BigInteger(new byte[1]);
                String[] clients = adapterStringFromClient.split(",");
                for (int i = 0; i < clients.length; i++) {
                    if (ls.a(classLoader, cls, clients[i])) {
                        bigInteger = bigInteger.setBit(i);
                    }
                }
                // %X prints uppercase hex with no prefix or padding: bits 0 and 3 give 9, shown as
                // "9", and bits 0 to 4 give 31, shown as "1F". No matches gives "0".
                b = String.format(Locale.US, "%X", new Object[]{bigInteger});
            }
            return b;
        }
    }
}
