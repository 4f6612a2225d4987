package com.renlevo.dragy;

import java.io.IOException;

// A transfer that was stopped on purpose, not one that failed.
public final class StoppedException extends IOException {
    /**
     * Being an IOException, it passes through the same throws clauses as network failures.
     */
    public StoppedException() { super("stopped"); }
}
