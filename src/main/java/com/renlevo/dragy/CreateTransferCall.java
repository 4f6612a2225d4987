/*
 * Builds the request that creates a device transfer addressed to a single recipient, sends it, and
 * checks the id in the reply. The constructor sets the fields once and run only reads them. run
 * encodes the recipient's two key values and the manifest with Base64Codec and posts them with the
 * size and count values to /transfers. It returns the id as an Object that the caller casts to
 * String.
 */
package com.renlevo.dragy;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.KeyBundle;
import sync.ApiClient;
import sync.EphemeralKeyPair;

// Create a device transfer for one recipient and return the id the server assigns.
public final class CreateTransferCall implements RemoteCall {
    public final ApiClient client;
    public final KeyBundle identity;
    public final EphemeralKeyPair keyPair;
    public final byte[] manifest;
    public final long plainSize;
    /**
     * Only the list's size goes into the request as fileCount; run does not read the readers
     * themselves.
     */
    public final ArrayList<MediaReader> files;
    public final int segments;

    public CreateTransferCall(ApiClient client, KeyBundle identity, EphemeralKeyPair keyPair,
            byte[] manifest, long plainSize, ArrayList<MediaReader> files, int segments) {
        this.client = client;
        this.identity = identity;
        this.keyPair = keyPair;
        this.manifest = manifest;
        this.plainSize = plainSize;
        this.files = files;
        this.segments = segments;
    }

    @Override
    public final Object run() throws IOException {
        try {
            JSONObject recipient = new JSONObject()
                .put("deviceId", identity.deviceId)
                .put("eph", Base64Codec.encode(keyPair.ephemeralKey))
                .put("wrapped", Base64Codec.encode(keyPair.wrappedKey));
            JSONObject reply = client.request("POST", "/transfers", new JSONObject()
                .put("kind", "device")
                .put("recipients", new JSONArray().put(recipient))
                .put("manifest", Base64Codec.encode(manifest))
                .put("plainSize", plainSize)
                .put("fileCount", files.size())
                .put("segments", segments));
            // A missing id reads as "", which fails the pattern, so a missing id and a malformed
            // id both end in the bad_reply exception. For example, a 12-character id is rejected,
            // while a 20-character id made of letters, digits, '_' or '-' passes.
            String transferId = reply.optString("id", "");
            if (!transferId.matches("[A-Za-z0-9_-]{16,32}")) {
                throw new ApiException(0, "bad_reply", "Unexpected reply");
            }
            return transferId;
        } catch (org.json.JSONException e) { throw new IOException("Couldn’t build the request"); }
    }
}
