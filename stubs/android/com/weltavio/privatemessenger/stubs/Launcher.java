/*
 * The start command's host: stand-in for the Android system and the web page (see AndroidHost).
 * It starts the real MainActivity on Robolectric, registers the page's SbcCall listeners, then
 * reads one plug-in call a line from standard input, e.g.
 *   {"pluginId":"SbcCall","methodName":"getAppVersion","options":{}}
 * and prints each result, event, page script and notification that comes back. "quit" or the end
 * of input stops it.
 */
package com.weltavio.privatemessenger.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        AndroidHost host = AndroidHost.start();
        host.listenToSbcCallEvents();
        int shownReceived = 0, shownScripts = 0, shownNotifications = 0;
        System.out.println("MainActivity started; type one plug-in call a line as JSON, or quit");
        boolean open = true;
        long closedAt = 0, postedAt = 0;
        String waiting = null;
        java.util.Set<Object> running = new java.util.HashSet<>();
        // After the input ends, answers still on their way are waited for, up to 30 s.
        while (open || host.unanswered() > 0 && System.currentTimeMillis() - closedAt < 30000) {
            // As the page awaits each call, the next line waits for the last answer, up to 30 s.
            if (waiting != null && (host.answered(waiting) || System.currentTimeMillis() - postedAt > 30000)) {
                waiting = null;
            }
            String line = null;
            if (waiting == null) line = lines.poll(50, TimeUnit.MILLISECONDS);
            else Thread.sleep(20);
            if (line != null) {
                if (line.equals(END) || line.trim().equals("quit")) {
                    open = false;
                    closedAt = System.currentTimeMillis();
                } else if (!line.trim().isEmpty()) {
                    try {
                        JSONObject message = AndroidHost.parse(line);
                        postedAt = System.currentTimeMillis();
                        waiting = host.post(message.optString("pluginId", "SbcCall"), message.getString("methodName"),
                            message.optJSONObject("options") != null
                                ? new com.getcapacitor.JSObject(message.getJSONObject("options").toString())
                                : new com.getcapacitor.JSObject());
                    } catch (Exception e) {
                        System.out.println("error not a plug-in call: " + e.getMessage());
                    }
                }
            }
            host.pump();
            for (; shownReceived < host.received.size(); shownReceived++) {
                JSONObject answer = host.received.get(shownReceived);
                if (answer.optBoolean("save")) {
                    System.out.println("event " + host.eventOf(answer) + " " + answer.opt("data"));
                } else {
                    System.out.println("result " + answer.optString("methodName") + " "
                        + (answer.optBoolean("success") ? answer.opt("data") : "error " + answer.opt("error")));
                }
            }
            for (; shownScripts < host.scripts.size(); shownScripts++) {
                System.out.println("page " + host.scripts.get(shownScripts));
            }
            for (; shownNotifications < host.notifications.size(); shownNotifications++) {
                System.out.println("notification " + host.notifications.get(shownNotifications));
            }
            if (!host.services.keySet().equals(running)) {
                for (Object name : running) {
                    if (!host.services.containsKey(name)) System.out.println("service stopped " + name);
                }
                for (Object name : host.services.keySet()) {
                    if (!running.contains(name)) System.out.println("service started " + name);
                }
                running = new java.util.HashSet<>(host.services.keySet());
            }
            System.out.flush();
        }
        host.stop();
    }
}
