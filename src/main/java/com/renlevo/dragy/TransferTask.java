package com.renlevo.dragy;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import sync.ApiClient;

// Two one-shot transfer calls: ask which segments the server already holds,
// or mark the transfer complete. The result is Object and the caller casts.
public final class TransferTask implements RemoteCall {
    /**
     * Chooses the call: 0 asks which segments the server already holds; any other value marks the
     * transfer complete.
     */
    public final int kind; // which task to run: 0 lists uploaded segments, anything else completes
    public final ApiClient client;
    public final String transferId;

    public TransferTask(ApiClient client, String transferId, int kind) {
        this.kind = kind;
        this.client = client;
        this.transferId = transferId;
    }

    @Override
    public final Object run() throws IOException {
      switch (kind) {
    	case 0: {
            JSONObject reply = client.request("GET", "/transfers/" + transferId + "/uploaded", null);
            FileListing listing = new FileListing();
            listing.status = reply.optString("status");
            JSONArray uploaded = reply.optJSONArray("uploaded");
            // A missing or non-array "uploaded" leaves the listing empty instead of failing.
            if (uploaded != null) {
                for (int k = 0; k < uploaded.length(); k++) {
                    // An entry that is not an integer becomes -1, so callers may see -1 among the
                    // indices.
                    listing.entries.add(uploaded.optInt(k, -1));
                }
            }
            return listing;
        }

    	default:
            // The reply is ignored; this branch always returns null.
            client.request("POST", "/transfers/" + transferId + "/complete", null);
            return null;
    }
      }
}
