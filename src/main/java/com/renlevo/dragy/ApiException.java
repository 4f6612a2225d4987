/*
 * An IOException that carries a numeric status and a string error code, and decides whether the
 * failed call may be tried again.
 */
package com.renlevo.dragy;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int statusCode;
    public final String errorCode;

    public ApiException(int statusCode, String errorCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    /**
     * Retryable cases are status 0, any 5xx except 507, 408, 425 and 429, plus a checksum_mismatch
     * code with any status.
     */
    public boolean isRetryable() {
        return statusCode == 0 || statusCode >= 500 && statusCode != 507
                || statusCode == 408 || statusCode == 425 || statusCode == 429
                || "checksum_mismatch".equals(errorCode);
    }
}
