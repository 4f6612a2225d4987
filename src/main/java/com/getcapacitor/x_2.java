package com.getcapacitor;

import android.os.Trace;

import checks.NullChecks;
import functions.Action;
import future.ResultFuture;
import operation.OperationFailure;
import operation.OperationLauncher;
import operation.OperationSuccess;
import tracing.Tracing;

/**
 * Runnable whose kind selects the action; what d, e, f and g hold depends on kind.
 */
public final class x_2 implements java.lang.Runnable {
    public final int b;
    public final Object d;
    public final String c;
    public final Object e;
    public final Object f;
    public final Object g;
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
                final y_2 owner = (y_2) d;
                final String first = (String) e;
                final String second = (String) f;
                final String third = (String) g;
                owner.c.a(this.c, first, second, third);
                return;
            }
            // Any nonzero kind runs the block and reports its outcome to both the live data and
            // the future.
            default: {
                final OperationLauncher launcher = (OperationLauncher) d;
                final String label = c;
                final Action block = (Action) e;
                final androidx.lifecycle.y_2 liveData = (androidx.lifecycle.y_2) f;
                final ResultFuture future = (ResultFuture) g;
                // Throws NullPointerException when launcher is null, before any work starts.
                launcher.getClass();
                boolean traceEnabled = Tracing.isEnabled();
                try {
                    if (traceEnabled) {
                        NullChecks.checkParameter("label", label);
                        Trace.beginSection(Tracing.truncatedLabel(label));
                    }
                    // Throwable is caught so both observers always receive either a success or a
                    // failure.
                    try {
                        block.invoke();
                        OperationSuccess success = OperationLauncher.SUCCESS;
                        liveData.e(success);
                        future.set(success);
                    } catch (Throwable e) {
                        liveData.e(new OperationFailure(e));
                        future.setException(e);
                    }
                }
                finally {
                    // Ends the section only if one was begun, using the same flag read before the
                    // try.
                    if (traceEnabled) {
                        Trace.endSection();
                    }
                }
            }
        }
    }
}
