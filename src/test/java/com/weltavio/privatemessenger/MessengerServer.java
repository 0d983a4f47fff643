package com.weltavio.privatemessenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test helper: runs the messenger server stand-in (stubs/messenger-server) as a child process on a
 * free port of this machine, serving the files of filesDir, and acts on it as a seeded user.
 */
public final class MessengerServer {
    private static final File DIR = new File("stubs/messenger-server");
    private final Process process;
    private final String url;
    private final OkHttpClient http = new OkHttpClient();

    private MessengerServer(Process process, String url) {
        this.process = process;
        this.url = url;
    }

    /** Starts the stand-in and waits until it listens. */
    public static MessengerServer start(File filesDir) {
        try {
            // Packages are installed only when node_modules is missing, and the install is awaited
            // before the server starts.
            if (!new File(DIR, "node_modules").isDirectory()) {
                new ProcessBuilder("npm", "install", "--silent", "--no-audit", "--no-fund")
                    .directory(DIR).inheritIO().start().waitFor();
            }
            // Port 0 leaves the choice of a free port to the system; merging stderr into stdout
            // lets one reader see all the output.
            Process p = new ProcessBuilder("node", "server.js", "--port", "0", "--files", filesDir.getAbsolutePath())
                .directory(DIR).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null) {
                int at = line.indexOf("http://127.0.0.1:");
                if (at >= 0) {
                    // The rest of the output keeps being read so the child never blocks on a full
                    // pipe; as a daemon thread it does not hold the JVM open.
                    Thread drain = new Thread(() -> {
                        try {
                            while (out.readLine() != null) { }
                        } catch (IOException ignored) {
                        }
                    });
                    drain.setDaemon(true);
                    drain.start();
                    return new MessengerServer(p, line.substring(at).trim());
                }
            }
            // End of output without a URL means the process ended, so whatever is left of it is
            // killed and start fails.
            p.destroyForcibly();
            throw new IllegalStateException("messenger server stand-in did not start");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return url;
    }

    /** As the user with this token: an HTTP action on the server; returns the answer's body. */
    public String act(String token, String method, String path, String json) {
        // A null json sends no body, as for the DELETE calls in the tests.
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        Request request = new Request.Builder().url(url + path).header("Authorization", "Bearer " + token)
            .method(method, body).build();
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check so that a failure carries the server's own
            // message.
            String answer = response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException(method + " " + path + ": " + answer);
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // A graceful stop is tried first; after five seconds, or if the wait is interrupted, the
        // process is killed by force.
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
