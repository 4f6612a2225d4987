/*
 * Holds the share state and converts it to and from JSON. fromJson checks the size and version,
 * then keeps at most 10 approvals and 10 recent entries. It drops approvals with bad or repeated
 * ids and moves each valid approval token into tokens. Tokens are also persisted on their own,
 * through parseTokens and serializeTokens, as a JSON object mapping each id to {t, at}.
 */
package com.renlevo.dragy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Persisted share state: sign-in and pause flags, pending approvals and recent
// transfers. Parsing rejects any version other than 1.
public final class ShareState {
    public boolean signedIn;
    public boolean paused;
    public long updatedAt;
    public final ArrayList<Approval> approvals = new ArrayList<>();
    public final ArrayList<RecentEntry> recent = new ArrayList<>();
    // approvalId > token. Kept out of [approvals] and not written by toJson
    public final LinkedHashMap<String, String> tokens = new LinkedHashMap<>();

    public static ShareState fromJson(String input) {
        // Input that is empty or longer than 65536 characters is refused before parsing. A null
        // input throws NullPointerException here, not IllegalArgumentException.
        if (input.isEmpty() || input.length() > 64 * 1024) throw new IllegalArgumentException("bad size");
        try {
            JSONObject json = new JSONObject(input);
            // A missing v reads as 0, so JSON without a version is refused in the same way as v 2.
            if (json.optInt("v", 0) != 1) throw new IllegalArgumentException("bad version");
            ShareState state = new ShareState();
            state.signedIn = json.optBoolean("signedIn", false);
            state.paused = json.optBoolean("paused", false);
            // A negative timestamp is clamped to 0.
            state.updatedAt = Math.max(0, json.optLong("updatedAt", 0));
            JSONArray approvals = json.optJSONArray("approvals");
            if (approvals != null) {
                // The cap counts approvals that were kept, not items scanned. Skipped items use no
                // slot, so the 10 kept approvals may come from anywhere in a longer array.
                for (int i = 0; i < approvals.length() && state.approvals.size() < 10; i++) {
                    JSONObject item = approvals.optJSONObject(i);
                    if (item == null) continue;
                    String id = item.optString("id", "");
                    // Because of the indexOfApproval check, the first occurrence of an id wins,
                    // and later duplicates are dropped together with their tokens.
                    if (!TextUtil.isValidId(id) || state.indexOfApproval(id) >= 0) continue;
                    state.approvals.add(new Approval(id, item.optString("from", ""), item.optString("summary", ""), item.optLong("at", 0)));
                    String token = item.optString("token", "");
                    // A token is stored only for an approval that was added. A missing or
                    // malformed token leaves that approval with no entry in tokens.
                    if (token != null && TextUtil.TOKEN_PATTERN.matcher(token).matches()) {
                        state.tokens.put(id, token);
                    }
                }
            }
            JSONArray recent = json.optJSONArray("recent");
            if (recent != null) {
                for (int i = 0; i < recent.length() && state.recent.size() < 10; i++) {
                    JSONObject item = recent.optJSONObject(i);
                    if (item == null) continue;
                    // Any dir other than "in", including a missing one, makes the entry outgoing.
                    // Recent entries have no id check and no duplicate check.
                    state.recent.add(new RecentEntry("in".equals(item.optString("dir", "")),
                        item.optString("title", ""), item.optString("peer", ""),
                        item.optString("state", ""), item.optString("status", ""), item.optLong("at", 0)));
                }
            }
            return state;
        } catch (org.json.JSONException e) {
            // Every JSON parse failure comes out as the same IllegalArgumentException as the size
            // and version checks.
            throw new IllegalArgumentException("bad json");
        }
    }

    // Reads id -> {token, at} entries, skipping invalid ids and tokens; malformed
    // JSON yields an empty map.
    public static LinkedHashMap<String, Object[]> parseTokens(String input) {
        LinkedHashMap<String, Object[]> tokens = new LinkedHashMap<>();
        // Null or empty input gives an empty map, not an exception.
        if (input == null || input.isEmpty()) return tokens;
        try {
            JSONObject json = new JSONObject(input);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject item = json.optJSONObject(id);
                if (item == null || !TextUtil.isValidId(id)) continue;
                String token = item.optString("t", "");
                if (token != null && TextUtil.TOKEN_PATTERN.matcher(token).matches()) {
                    // Each value is a two-element array. Index 0 holds the token String and index
                    // 1 holds the at time as a boxed Long, which is 0 when the key is absent.
                    tokens.put(id, new Object[] { token, item.optLong("at", 0) });
                }
            }
        } catch (org.json.JSONException ignored) {}
        return tokens;
    }

    // Capped at 64 entries, kept newest first.
    public static String serializeTokens(LinkedHashMap<String, Object[]> tokens) {
        ArrayList<Map.Entry<String, Object[]>> entries = new ArrayList<>(tokens.entrySet());
        // Sorts by at, newest first. A value that is not a Long counts as 0 and sorts last. For
        // example, entries with at 5, 9 and 0 come out in the order 9, 5, 0.
        entries.sort(new Comparator<Map.Entry<String, Object[]>>() {
            @Override
            public int compare(Map.Entry<String, Object[]> a, Map.Entry<String, Object[]> b) {
                long ta = a.getValue()[1] instanceof Long ? (Long) a.getValue()[1] : 0L;
                long tb = b.getValue()[1] instanceof Long ? (Long) b.getValue()[1] : 0L;
                return Long.compare(tb, ta);
            }
        });
        try {
            JSONObject json = new JSONObject();
            // With 70 entries, the 6 with the smallest at values are left out of the result.
            for (int i = 0; i < entries.size() && i < 64; i++) {
                JSONObject item = new JSONObject();
                item.put("t", entries.get(i).getValue()[0]);
                item.put("at", entries.get(i).getValue()[1]);
                json.put(entries.get(i).getKey(), item);
            }
            return json.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A linear scan comparing approvalId; it returns -1 when no approval has that id.
     */
    public final int indexOfApproval(String id) {
        for (int i = 0; i < approvals.size(); i++) {
            if (approvals.get(i).approvalId.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Writes v as 1, so the output passes fromJson's version check. Reading this output back gives
     * an empty tokens map, because no approval item carries a token.
     */
    public final String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("v", 1);
            json.put("signedIn", signedIn);
            json.put("paused", paused);
            json.put("updatedAt", updatedAt);
            JSONArray approvals = new JSONArray();
            for (Approval approval : this.approvals) {
                JSONObject item = new JSONObject();
                item.put("id", approval.approvalId);
                item.put("from", approval.from);
                item.put("summary", approval.summary);
                item.put("at", approval.createdAt);
                approvals.put(item);
            }
            json.put("approvals", approvals);
            JSONArray recent = new JSONArray();
            for (RecentEntry entry : this.recent) {
                JSONObject item = new JSONObject();
                // Writes "in" for incoming, which is the only value fromJson maps back to
                // incoming.
                item.put("dir", entry.incoming ? "in" : "out");
                item.put("title", entry.title);
                item.put("peer", entry.peer);
                item.put("state", entry.state);
                item.put("status", entry.status);
                item.put("at", entry.createdAt);
                recent.put(item);
            }
            json.put("recent", recent);
            return json.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
