// A stand-in for the Dragy server, used by the app's runs and tests. It implements the API the app
// calls (/api/v1, as README.md lists it) plus /admin/ control calls for a run, and keeps what it
// receives (computers, transfer records, segments) in the folder given with --dir, so records
// survive a restart.
// Run: java stubs/server/DragyServer.java --port 8787 --dir /tmp/dragy-server --token <bearer-token>
//      [--quota-bytes N] [--max-transfer-bytes N]
// Only the JDK 17 standard library is used; it listens on 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class DragyServer {
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Set<String> ANSWERS = Set.of("done", "deleted", "refused");

    final Path dir;
    final byte[] token;
    final long quota, maxTransfer; // -1 means unlimited
    final Map<String, Map<String, Object>> transfers = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> computers = new LinkedHashMap<>();

    /** An error reply: HTTP status, error code and message. */
    static final class Fail extends RuntimeException {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static Fail bad(String message) { return new Fail(400, "bad_request", message); }
    static Fail notFound() { return new Fail(404, "not_found", "No such transfer"); }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        Set<String> known = Set.of("--port", "--dir", "--token", "--quota-bytes", "--max-transfer-bytes");
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        if (args.length % 2 != 0 || !known.containsAll(opts.keySet()) || !opts.containsKey("--dir")
                || opts.getOrDefault("--token", "").isEmpty()) {
            System.err.println("usage: java DragyServer.java --port N --dir DIR --token TOKEN [--quota-bytes N] [--max-transfer-bytes N]");
            System.exit(2);
        }
        DragyServer s = new DragyServer(Paths.get(opts.get("--dir")), opts.get("--token"),
                Long.parseLong(opts.getOrDefault("--quota-bytes", "-1")),
                Long.parseLong(opts.getOrDefault("--max-transfer-bytes", "-1")));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(opts.getOrDefault("--port", "8787"))), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("dragy server listening on http://127.0.0.1:" + http.getAddress().getPort());
        System.out.flush();
    }

    DragyServer(Path dir, String token, long quota, long maxTransfer) throws IOException {
        this.dir = dir;
        this.token = token.getBytes(StandardCharsets.UTF_8);
        this.quota = quota;
        this.maxTransfer = maxTransfer;
        Files.createDirectories(dir.resolve("transfers"));
        Path comps = dir.resolve("computers.json");
        if (Files.exists(comps)) {
            for (Object c : (List<?>) map(Json.parse(Files.readString(comps))).get("computers")) {
                computers.put((String) map(c).get("id"), map(c));
            }
        }
        List<Map<String, Object>> loaded = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir.resolve("transfers"))) {
            for (Path p : (Iterable<Path>) list::iterator) {
                Path rec = p.resolve("transfer.json");
                if (!Files.isRegularFile(rec)) continue;
                try {
                    loaded.add(map(Json.parse(Files.readString(rec))));
                } catch (RuntimeException e) {
                    System.err.println("skipping unreadable record " + rec + ": " + e);
                }
            }
        }
        loaded.sort(Comparator.comparingLong(t -> num(t.get("createdAt"))));
        for (Map<String, Object> t : loaded) transfers.put((String) t.get("id"), t);
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        int status = 200;
        Object reply;
        try {
            reply = route(method, path, ex);
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.code, "message", f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = obj("error", "internal", "message", String.valueOf(e));
            e.printStackTrace();
        }
        try {
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException e) {
            System.err.println("could not send reply: " + e);
        } finally {
            ex.close();
            System.err.println(method + " " + path + " " + status);
        }
    }

    Object route(String m, String path, HttpExchange ex) throws IOException {
        if (path.startsWith("/admin/")) return admin(m, path.substring(7).split("/", -1), ex);
        if (!path.startsWith("/api/v1/")) throw new Fail(404, "not_found", "Unknown path");
        String[] s = path.substring(8).split("/", -1);
        if (match(m, s, "POST", "transfers", "*", "action")) return action(s[1], body(ex));
        String auth = ex.getRequestHeaders().getFirst("authorization");
        byte[] given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim().getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (!MessageDigest.isEqual(given, token)) throw new Fail(401, "unauthorized", "Missing or wrong bearer token");

        if (match(m, s, "GET", "devices")) {
            synchronized (LOCK) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> c : computers.values()) {
                    list.add(obj("id", c.get("id"), "name", c.get("name"), "publicKey", c.get("publicKey"), "kind", "computer"));
                }
                return obj("devices", list);
            }
        }
        if (match(m, s, "POST", "transfers")) return create(body(ex));
        if (match(m, s, "POST", "transfers", "states")) return states(body(ex));
        if (match(m, s, "PUT", "transfers", "*", "segments", "*")) return putSegment(s[1], s[3], ex);
        synchronized (LOCK) {
            if (match(m, s, "GET", "transfers", "*", "uploaded")) {
                Map<String, Object> t = find(s[1]);
                return obj("status", t.get("status"), "uploaded", uploaded(t));
            }
            if (match(m, s, "POST", "transfers", "*", "complete")) {
                Map<String, Object> t = find(s[1]);
                if ("complete".equals(t.get("status"))) return obj("status", "complete");
                if (!"uploading".equals(t.get("status"))) throw new Fail(409, "closed", "Transfer is " + t.get("status"));
                if (uploaded(t).size() < num(t.get("segments"))) throw new Fail(409, "incomplete", "A segment is missing");
                t.put("status", "complete");
                t.put("completedAt", System.currentTimeMillis());
                save(t);
                return obj("status", "complete");
            }
            if (match(m, s, "POST", "transfers", "*", "close")) {
                Map<String, Object> t = find(s[1]);
                if ("uploading".equals(t.get("status"))) {
                    t.put("status", "closed");
                    save(t);
                    deleteTree(segments(s[1]));
                }
                return obj("ok", true);
            }
        }
        throw new Fail(404, "not_found", "Unknown path");
    }

    /** True when method and path parts match; "*" in the pattern matches any one part. */
    static boolean match(String m, String[] s, String method, String... pattern) {
        if (!m.equals(method) || s.length != pattern.length) return false;
        for (int i = 0; i < s.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(s[i])) return false;
        return true;
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Object v = Json.parse(text);
            if (v instanceof Map) return map(v);
        } catch (IllegalArgumentException e) {
            throw bad("Body is not valid JSON: " + e.getMessage());
        }
        throw bad("Body must be a JSON object");
    }

    // ---- API calls ----

    Object create(Map<String, Object> b) throws IOException {
        if (!"device".equals(b.get("kind"))) throw bad("kind must be \"device\"");
        if (!(b.get("manifest") instanceof String)) throw bad("manifest missing");
        try { Base64.getDecoder().decode((String) b.get("manifest")); } catch (IllegalArgumentException e) { throw bad("manifest is not base64"); }
        long plainSize = count(b, "plainSize", 0), fileCount = count(b, "fileCount", 0), segs = count(b, "segments", 1);
        if (segs > 1_000_000) throw bad("segments too large");
        if (!(b.get("recipients") instanceof List) || ((List<?>) b.get("recipients")).size() != 1) throw bad("exactly one recipient is required");
        Object r0 = ((List<?>) b.get("recipients")).get(0);
        Map<String, Object> r = r0 instanceof Map ? map(r0) : Map.of();
        for (String k : List.of("deviceId", "eph", "wrapped")) if (!(r.get(k) instanceof String)) throw bad("recipient " + k + " missing");
        synchronized (LOCK) {
            if (!computers.containsKey(r.get("deviceId"))) throw new Fail(404, "unknown_device", "Recipient is not a registered computer");
            if (maxTransfer >= 0 && plainSize > maxTransfer) throw new Fail(413, "too_large", "Transfer exceeds " + maxTransfer + " bytes");
            long stored = 0;
            for (Map<String, Object> t : transfers.values()) {
                if ("uploading".equals(t.get("status")) || "complete".equals(t.get("status"))) stored += num(t.get("plainSize"));
            }
            if (quota >= 0 && stored + plainSize > quota) throw new Fail(507, "storage_full", "Storage quota is full");
            String id = newId();
            Map<String, Object> t = obj("id", id, "kind", "device", "status", "uploading", "manifest", b.get("manifest"),
                    "recipients", List.of(obj("deviceId", r.get("deviceId"), "eph", r.get("eph"), "wrapped", r.get("wrapped"))),
                    "plainSize", plainSize, "fileCount", fileCount, "segments", segs, "answer", "pending",
                    "denied", false, "createdAt", System.currentTimeMillis());
            Files.createDirectories(segments(id));
            save(t);
            transfers.put(id, t);
            return obj("id", id, "status", "uploading");
        }
    }

    Object putSegment(String id, String n, HttpExchange ex) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        byte[] digest;
        try { digest = MessageDigest.getInstance("SHA-256").digest(data); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        String claimed = ex.getRequestHeaders().getFirst("x-content-sha256");
        synchronized (LOCK) {
            Map<String, Object> t = find(id);
            if (!"uploading".equals(t.get("status"))) throw new Fail(409, "closed", "Transfer is " + t.get("status"));
            int index = n.matches("\\d{1,9}") ? Integer.parseInt(n) : -1;
            if (index < 0 || index >= num(t.get("segments"))) throw new Fail(400, "bad_segment", "No segment " + n);
            byte[] want = null;
            try { if (claimed != null) want = Base64.getDecoder().decode(claimed.trim()); } catch (IllegalArgumentException ignored) {}
            if (want == null || !MessageDigest.isEqual(want, digest)) throw new Fail(400, "checksum_mismatch", "x-content-sha256 does not match the body");
            writeAtomic(segments(id).resolve(index + ".bin"), data);
            return obj("ok", true);
        }
    }

    Object states(Map<String, Object> b) {
        if (!(b.get("ids") instanceof List) || ((List<?>) b.get("ids")).size() > 150) throw bad("ids must be a list of at most 150");
        synchronized (LOCK) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Object id : (List<?>) b.get("ids")) {
                if (!(id instanceof String)) throw bad("ids must be strings");
                Map<String, Object> t = transfers.get(id);
                if (t == null) continue;
                Map<String, Object> answers = new LinkedHashMap<>();
                for (Object r : (List<?>) t.getOrDefault("recipients", List.of())) answers.put((String) map(r).get("deviceId"), t.get("answer"));
                out.put((String) id, obj("status", t.get("status"), "recipients", answers));
            }
            return obj("transfers", out);
        }
    }

    Object action(String id, Map<String, Object> b) throws IOException {
        if (!"deny".equals(b.get("action")) || !(b.get("token") instanceof String)) throw bad("action must be deny with a token");
        synchronized (LOCK) {
            Map<String, Object> t = transfers.get(id);
            if (t == null || !(t.get("actionToken") instanceof String) || Boolean.TRUE.equals(t.get("answered"))) throw notFound();
            byte[] given = ((String) b.get("token")).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(given, ((String) t.get("actionToken")).getBytes(StandardCharsets.UTF_8))) {
                throw new Fail(403, "bad_token", "Wrong action token");
            }
            t.put("answered", true);
            t.put("denied", true);
            t.put("status", "denied");
            save(t);
            return obj("ok", true);
        }
    }

    // ---- control calls ----

    Object admin(String m, String[] s, HttpExchange ex) throws IOException {
        if (match(m, s, "POST", "computers")) {
            Map<String, Object> b = body(ex);
            for (String k : List.of("id", "name", "publicKey")) {
                if (!(b.get(k) instanceof String) || ((String) b.get(k)).isEmpty()) throw bad(k + " missing");
            }
            synchronized (LOCK) {
                computers.put((String) b.get("id"), obj("id", b.get("id"), "name", b.get("name"), "publicKey", b.get("publicKey")));
                saveComputers();
            }
            return obj("ok", true);
        }
        if (match(m, s, "POST", "approvals")) {
            Map<String, Object> b = body(ex);
            Object from = b.getOrDefault("from", ""), summary = b.getOrDefault("summary", "");
            if (!(from instanceof String) || !(summary instanceof String)) throw bad("from and summary must be strings");
            synchronized (LOCK) {
                String id = newId(), actionToken = random(24);
                Map<String, Object> t = obj("id", id, "kind", "approval", "status", "awaiting_approval", "from", from,
                        "summary", summary, "recipients", List.of(), "plainSize", 0L, "segments", 0L, "answer", "pending",
                        "actionToken", actionToken, "answered", false, "denied", false, "createdAt", System.currentTimeMillis());
                save(t);
                transfers.put(id, t);
                return obj("id", id, "actionToken", actionToken);
            }
        }
        Map<String, Object> b = match(m, s, "POST", "transfers", "*", "answer") ? body(ex) : null;
        synchronized (LOCK) {
            if (match(m, s, "DELETE", "computers", "*")) {
                if (computers.remove(s[1]) == null) throw new Fail(404, "not_found", "No such computer");
                saveComputers();
                return obj("ok", true);
            }
            if (b != null) {
                if (!ANSWERS.contains(b.get("state"))) throw bad("state must be done, deleted or refused");
                Map<String, Object> t = find(s[1]);
                t.put("answer", b.get("state"));
                save(t);
                return obj("ok", true);
            }
            if (match(m, s, "GET", "transfers")) return obj("transfers", new ArrayList<>(transfers.keySet()));
            if (match(m, s, "GET", "transfers", "*")) {
                Map<String, Object> t = find(s[1]), out = new LinkedHashMap<>(t);
                out.put("uploaded", uploaded(t));
                return out;
            }
        }
        throw new Fail(404, "not_found", "Unknown path");
    }

    // ---- storage ----

    Map<String, Object> find(String id) {
        Map<String, Object> t = transfers.get(id);
        if (t == null) throw notFound();
        return t;
    }

    Path segments(String id) { return dir.resolve("transfers").resolve(id).resolve("segments"); }

    /** The segment indices present on disk, in order. */
    List<Object> uploaded(Map<String, Object> t) throws IOException {
        Path d = segments((String) t.get("id"));
        List<Long> found = new ArrayList<>();
        if (Files.isDirectory(d)) {
            try (Stream<Path> list = Files.list(d)) {
                list.map(p -> p.getFileName().toString()).filter(f -> f.matches("\\d{1,9}\\.bin"))
                    .map(f -> Long.parseLong(f.substring(0, f.length() - 4)))
                    .filter(i -> i < num(t.get("segments"))).forEach(found::add);
            }
        }
        Collections.sort(found);
        return new ArrayList<>(found);
    }

    void save(Map<String, Object> t) throws IOException {
        writeAtomic(dir.resolve("transfers").resolve((String) t.get("id")).resolve("transfer.json"),
                Json.write(t).getBytes(StandardCharsets.UTF_8));
    }

    void saveComputers() throws IOException {
        writeAtomic(dir.resolve("computers.json"),
                Json.write(obj("computers", new ArrayList<>(computers.values()))).getBytes(StandardCharsets.UTF_8));
    }

    static void writeAtomic(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> walk = Files.walk(d)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    // ---- small helpers ----

    String newId() {
        String id;
        do id = random(16); while (transfers.containsKey(id));
        return id;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A whole number field of at least min. */
    static long count(Map<String, Object> b, String key, long min) {
        if (!(b.get(key) instanceof Long) || (Long) b.get(key) < min) throw bad(key + " must be a whole number >= " + min);
        return (Long) b.get(key);
    }

    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Tiny JSON reader and writer: objects (LinkedHashMap), arrays (ArrayList), strings, Long/Double, booleans, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }

        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) { if (!eat(c)) throw err(); }

        Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw err();
            // Whole numbers are read as long, so one outside the long range is rejected as bad
            // JSON, while JSON itself sets no limit on number size.
            try { return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n); } catch (NumberFormatException e) { throw err(); }
        }

        String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err();
                char e = s.charAt(i++);
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw err();
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) { b.append(sep); write(b, o); sep = ","; }
                b.append(']');
            } else {
                throw new IllegalArgumentException("cannot write " + v.getClass());
            }
        }
    }
}
