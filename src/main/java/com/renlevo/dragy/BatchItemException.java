package com.renlevo.dragy;

import java.io.IOException;

// One item of a batch could not be read as it was declared; index is its place in the batch.
public final class BatchItemException extends IOException {
    public final int index;

    public BatchItemException(int index, Throwable cause) {
        super("item " + index + " unreadable", cause);
        this.index = index;
    }
}
