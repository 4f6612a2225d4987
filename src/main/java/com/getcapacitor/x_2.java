/*
 * Shared Runnable that picks its work from the kind given to the constructor. Kind 0 forwards the
 * tag and three strings to PluginManager.exec. Any other kind runs a Function0, inside a trace
 * section labelled by the tag when tracing is on. It then reports the outcome both to a
 * MutableLiveData and to a SettableFuture. The casts in run rely on callers passing objects of the
 * matching types for the kind.
 */
package com.getcapacitor;

import android.os.Trace;

import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;
import androidx.work.impl.utils.futures.SettableFuture;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.apache.cordova.PluginManager;

public final class x_2 implements java.lang.Runnable {
    public final int b;
    public final Object d;
    public final String c;
    public final Object e;
    public final Object f;
    public final Object g;
    /**
     * For kind 0, target is a PluginManager and first, second and third are strings; for other
     * kinds they are a Function0, a MutableLiveData and a SettableFuture.
     */
    public x_2(Object target, String tag, Object first, Object second, Object third, int kind) {
        this.b = kind;
        this.d = target;
        this.c = tag;
        this.e = first;
        this.f = second;
        this.g = third;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0: {
                final PluginManager owner = (PluginManager) d;
                final String first = (String) e;
                final String second = (String) f;
                final String third = (String) g;
                owner.exec(this.c, first, second, third);
                return;
            }
            default: {
                final Object launcher = d;
                final String label = c;
                final Function0 block = (Function0) e;
                final MutableLiveData<Operation.State> liveData = (MutableLiveData<Operation.State>) f;
                final SettableFuture<Operation.State.SUCCESS> future = (SettableFuture<Operation.State.SUCCESS>) g;
                // getClass is called only so that a null launcher throws NullPointerException
                // here.
                launcher.getClass();
                // Tracing state is read once, so endSection runs only when a section was begun.
                boolean traceEnabled = androidx.tracing.Trace.isEnabled();
                try {
                    if (traceEnabled) {
                        Intrinsics.checkNotNullParameter(label, "label");
                        // androidx.tracing cuts the label to the length the platform accepts.
                        androidx.tracing.Trace.beginSection(label);
                    }
                    // Catching Throwable means even errors become a FAILURE state instead of
                    // escaping the runnable. postValue delivers to observers later on the main
                    // thread, while the future completes at once.
                    try {
                        block.invoke();
                        Operation.State.SUCCESS success = Operation.SUCCESS;
                        liveData.postValue(success);
                        future.set(success);
                    } catch (Throwable e) {
                        liveData.postValue(new Operation.State.FAILURE(e));
                        future.setException(e);
                    }
                }
                finally {
                    // This sits in finally, so the trace section is closed even when reporting
                    // fails.
                    if (traceEnabled) {
                        Trace.endSection();
                    }
                }
            }
        }
    }
}
