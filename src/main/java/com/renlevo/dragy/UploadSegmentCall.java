/*
 * Sends one PUT to /transfers/{id}/segments/{index} with the segment's raw bytes as
 * application/octet-stream. It also passes the Base64 text of a SHA-256 digest of exactly those
 * bytes. run always returns null, so a caller relies only on its completing or throwing.
 */
package com.renlevo.dragy;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import segment.Segment;
import sync.ApiClient;

// Upload one segment together with its SHA-256 digest.
public final class UploadSegmentCall implements RemoteCall {
    public final ApiClient client;
    public final String transferId;
    public final int segmentIndex;
    public final Segment segment;

    public UploadSegmentCall(ApiClient client, String transferId, int segmentIndex, Segment segment) {
        this.client = client;
        this.transferId = transferId;
        this.segmentIndex = segmentIndex;
        this.segment = segment;
    }

    @Override
    public final Object run() throws ApiException {
        byte[] bytes = segment.data;
        byte[] digest;
        try {
            // Every Java platform must support SHA-256. A failure to find it is therefore raised
            // as an unchecked state error rather than an I/O error.
            digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        client.putBytes(
            "PUT",
            "/transfers/" + transferId + "/segments/" + segmentIndex,
            bytes,
            "application/octet-stream",
            Base64Codec.encode(digest),
            180000
        );
        return null;
    }
}
