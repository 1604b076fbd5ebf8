package ru.garlanex.operator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-in server of stubs/, started on a free port for one test. */
final class Stub implements AutoCloseable {
    private Process process;
    final String url;

    Stub() throws IOException {
        this(0);
    }

    private Stub(int port) throws IOException {
        process = new ProcessBuilder("python3", "stubs/operator_server.py", "--port", "" + port)
                .redirectErrorStream(true).start();
        // Standard error is merged into this stream, so the first line of either must be the port.
        String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + first.trim();
    }

    /** Forgets everything: a new server on the same address. */
    void restart() throws Exception {
        close();
        // A new Stub starts on the parsed port and only its process is kept, so url stays the
        // same.
        process = new Stub(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))).process;
    }

    /** Calls an admin or API path and returns the HTTP status. */
    int post(String path, String bearer, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Returns the status for error codes too instead of throwing.
        return connection.getResponseCode();
    }

    void activate() throws IOException {
        post("/admin/activate", "", "{}");
    }

    @Override public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
