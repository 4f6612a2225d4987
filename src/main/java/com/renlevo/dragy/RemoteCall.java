package com.renlevo.dragy;

import java.io.IOException;

// A single server call whose result the caller casts to what it expects.
public interface RemoteCall {
    /**
     * Implementations may return null when the call has no result.
     */
    Object run() throws IOException;
}
