package phone;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Starts the Dragy server stand-in (stubs/server/DragyServer.java) as its own process on a free
 * loopback port, with a new folder, and makes its /admin/ control calls as another device would.
 */
public final class ServerProcess implements AutoCloseable {
    public final Process process;
    public final String origin;
    public final File dir;

    public ServerProcess(String token, String... options) throws IOException {
        dir = Files.createTempDirectory("dragy-server").toFile();
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(javaBin,
            new File(System.getProperty("dragy.root", "."), "stubs/server/DragyServer.java").getPath(),
            "--port", "0", "--dir", dir.getPath(), "--token", token));
        command.addAll(java.util.Arrays.asList(options));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.contains("http://")) throw new IOException("the server did not start: " + line);
        origin = line.substring(line.indexOf("http://")).trim();
    }

    /** A control call (POST, or DELETE/GET with a null body); the reply's JSON. */
    public JSONObject admin(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(origin + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = conn.getResponseCode();
        try (java.io.InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new IOException(status + " " + text);
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
