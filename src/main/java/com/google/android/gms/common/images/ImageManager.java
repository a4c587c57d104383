/*
 * Holds the state of a final image manager: a handler, an executor service, a context, three raw
 * maps and two static fields shared by every instance.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.op;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object a = new Object();
    /**
     * Raw HashSet, so element types go unchecked at compile time.
     */
    static HashSet b = new HashSet();
    Handler d;
    ExecutorService e;
    b f;
    op g;
    Map h;

    Map i;
    
    Context c;
    
    Map j;
}
