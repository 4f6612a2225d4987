/*
 * Extends org.json.JSONObject so that reads and writes never throw JSONException. Failures are
 * dropped instead: lookups return null or a caller-given fallback, and writes leave the object
 * unchanged. a copies any JSONObject into a v by collecting its keys and passing them to the
 * name-list copy constructor. Nested objects read through b are wrapped the same way, so callers
 * keep the quiet behaviour at every level.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public final class v extends org.json.JSONObject {
    /**
     * Gathers every key from the iterator first, because the copy constructor takes an explicit
     * array of names; the new v holds the same entries as the source.
     */
    public static v a(org.json.JSONObject jsonObject) throws org.json.JSONException {
        final java.util.Iterator<String> keys = jsonObject.keys();
        final java.util.ArrayList<String> list = new java.util.ArrayList<>();
        while (keys.hasNext()) {
            list.add(keys.next());
        }
        return new v(jsonObject, list.toArray(new String[list.size()]));
    }

    /**
     * For {"a":{"x":1},"s":"t"}, b("a", f) returns a v holding {"x":1}, while b("s", f) and
     * b("missing", f) both return f.
     */
    public final v b(String name, v fallback) {
        try {
            final Object object = this.get(name);
            if(object instanceof org.json.JSONObject) {
                return v.a((JSONObject) object);
            }
        } catch (JSONException e) {
        }
        return fallback;
    }

    /**
     * super.getString throws for a missing key, and for a JSON null it yields a string, so the
     * isNull check makes null the result for both cases.
     */
    public final String c(String name) {
        try {
            final String string = super.getString(name);
            if(!isNull(name)) {
                return string;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * d through h each drop any JSONException, so the caller gets no sign that a write failed.
     */
    public final void d(String key, int i) {
        try {
            super.put(key, i);
        } catch (JSONException e) {
        }
    }

    public final void e(String key, long i) {
        try {
            super.put(key, i);
        } catch (JSONException e) {
        }
    }

    public final void f(String key, Object object) {
        try {
            super.put(key, object);
        } catch (JSONException e) {
        }
    }

    public final void g(String key, String str) {
        try {
            super.put(key, str);
        } catch (JSONException e) {
        }
    }

    /**
     * Routes plain getString through c, so callers of the JSONObject API also get null instead of
     * an exception.
     */
    @Override
    public final String getString(String name) {
        return c(name);
    }

    public final void h(String key, boolean b) {
        try {
            super.put(key, b);
        } catch (JSONException e) {
        }
    }

    @Override
    public final JSONObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public final JSONObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public final JSONObject put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles; here such a put leaves the key unset and still
     * returns this.
     */
    @Override
    public final JSONObject put(String name, double value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public final JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }
    public v() {
        super();
    }

    /**
     * Unlike the other members, this constructor still throws JSONException on malformed JSON
     * text.
     */
    public v(String string) throws JSONException {
        super(string);
    }

    public v(JSONObject jsonObject, String[] strings) throws JSONException {
        super(jsonObject, strings);
    }
}
