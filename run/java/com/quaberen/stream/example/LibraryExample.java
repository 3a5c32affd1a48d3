package com.quaberen.stream.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaberen.stream.DoooStream;
import com.quaberen.stream.Model.StreamList;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Shows the stream library end to end: a local server plays the part of a Vudeo embed page, the
 * licence check runs (and is refused, since its service cannot be reached here), then find()
 * resolves the page and each stream is printed. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryExample {

    @Test
    public void run() throws Exception {

        // Port 0 lets the system pick a free port, so runs never clash; the chosen port is read
        // back from getAddress() when the property is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply imitates an embed page whose player.setup lists a single source URL.
            byte[] page = "<script>player.setup({sources: [\"https://cdn.vudeo.example/video.mp4\"]});</script>"
                    .getBytes(StandardCharsets.UTF_8);
            // The length must equal the bytes written next, since a positive length is sent as
            // Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        // Requests for vudeo.net go to the local server, keeping path and query.
        System.setProperty("stub.hosts", "vudeo.net=http://127.0.0.1:" + server.getAddress().getPort());

        try {
            // Both callbacks set the flag, so a refused licence still lets the example go on to
            // find().
            AtomicBoolean initialized = new AtomicBoolean();
            DoooStream doooStream = new DoooStream(RuntimeEnvironment.getApplication(), "demo-code", "", "", new DoooStream.OnInitialize() {
                @Override
                public void onSuccess(DoooStream doooStream) {
                    System.out.println("Licence: accepted");
                    initialized.set(true);
                }

                @Override
                public void onError(RuntimeException runtimeException) {
                    System.out.println("Licence: refused (" + runtimeException.getMessage() + ")");
                    initialized.set(true);
                }
            });
            // Without idling the main looper, callbacks posted there would never run and the wait
            // would end only at the deadline.
            idleUntil(initialized);

            AtomicBoolean found = new AtomicBoolean();
            doooStream.find("Vudeo", "https://vudeo.net/embed-xxxx.html", false, new DoooStream.OnTaskCompleted() {
                @Override
                public void onSuccess(List<StreamList> streamList) {
                    for (StreamList stream : streamList) {
                        System.out.println("Stream: " + stream.getQuality() + " " + stream.getExtension() + " " + stream.getUrl());
                    }
                    found.set(true);
                }

                @Override
                public void onError() {
                    System.out.println("No stream found");
                    // Failure sets the flag too, so the wait ends at once instead of running out
                    // its 10 s.
                    found.set(true);
                }
            });
            idleUntil(found);
        } finally {
            // Cleared in finally so a failure cannot leave the redirect in place for later tests
            // in the same JVM.
            System.clearProperty("stub.hosts");
            server.stop(0);
        }
    }

    /** Callbacks arrive on the main looper, so it is run until done is set, for up to 10 s. */
    private static void idleUntil(AtomicBoolean done) throws InterruptedException {
        // When the deadline passes the method just returns; nothing fails.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.get() && System.currentTimeMillis() < deadline) {
            // idle() runs only tasks already due; the sleep gives network threads time to post
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

}
