/*
 * Robolectric tests that drive AudioQueue end to end against a local SpeechServer on port 18790,
 * the port that ServerConfig's default URLs use. Recorder turns each callback into a string on a
 * blocking queue. Each test compares the events up to a marker with the expected sequence and
 * checks the requests the server logged. Every test gets a new server and fresh config params, and
 * the server is stopped afterwards.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.cache.SynthesisCallback;
import com.baidu.speechsynthesizer.config.SynthesisConfig;
import com.baidu.speechsynthesizer.utility.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesisTest {
    /**
     * Three sentences; the first test expects one request and one audio segment for each.
     */
    static final String TEXT = "One. Two two. Three three three.";

    /** Records every SynthesisCallback call as a line. */
    public static class Recorder implements SynthesisCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Raw audio bytes in arrival order, kept so two runs can be compared.
         */
        final List<byte[]> audio = new ArrayList<>();

        public void onStatus(AudioQueue queue, int status) {
            events.add("status " + status);
        }

        public void onProgress(AudioQueue queue, int progress) {
            events.add("progress " + progress);
        }

        public void onAudioData(AudioQueue queue, byte[] audioData, boolean isLast) {
            audio.add(audioData);
            events.add("audio " + audioData.length + (isLast ? " last" : ""));
        }

        /** The events until one that contains end, or until nothing comes for 5 seconds. */
        List<String> until(String end) throws InterruptedException {
            List<String> got = new ArrayList<>();
            // Each poll waits up to 5 s, so a missing end event makes this return what came so far
            // instead of hanging.
            for (String event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                got.add(event);
                if (event.contains(end)) {
                    break;
                }
            }
            return got;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final SynthesisConfig config = new SynthesisConfig();
    final Recorder recorder = new Recorder();
    SpeechServer server;

    @Before
    public void setUp() throws Exception {
        server = new SpeechServer(18790);
        // Set on every run; single tests then change or remove them.
        config.getParams().put("aue", "3");
        config.getParams().put("cod", "2");
        config.getParams().put("pdt", "1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    AudioQueue speak(String text) {
        AudioQueue queue = new AudioQueue(context, config);
        queue.setListener(recorder);
        queue.speak(text);
        return queue;
    }

    @Test
    public void speakDeliversEverySegmentInOrder() throws Exception {
        speak(TEXT);
        // Progress rises by thirds, and status 0 comes before the final audio.
        assertEquals(Arrays.asList("progress 33", "audio 4800", "progress 66", "audio 9600",
                "progress 100", "status 0", "audio 24000 last"), recorder.until("last"));
        assertEquals(3, server.requests.size());
        // The tex parameter of the first request carries the whole text, URL-encoded.
        assertEquals(TEXT, java.net.URLDecoder.decode(server.requests.get(0).get("tex"), "utf-8"));
    }

    @Test
    public void withoutPdtTheSignedInTokenIsSentAndAccepted() throws Exception {
        // The server accepts this key pair, and the meta-data set below makes TokenManager sign in
        // with it.
        server.addApp("api-key", "secret-key");
        Bundle metaData = new Bundle();
        metaData.putString("com.baidu.speech.API_KEY", "api-key");
        metaData.putString("com.baidu.speech.SECRET_KEY", "secret-key");
        // Robolectric's shadow package manager places the keys where TokenManager reads manifest
        // meta-data.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        config.getParams().remove("pdt");
        speak("Hello.");
        assertEquals(Arrays.asList("progress 100", "status 0", "audio 8000 last"), recorder.until("last"));
        assertNotNull(server.requests.get(0).get("tok"));
        assertNull(server.requests.get(0).get("pdt"));
    }

    @Test
    public void otherAueIsDecodedBeforeDelivery() throws Exception {
        speak("Hi. Ho.");
        recorder.until("last");
        // A copy of the first run's audio, taken before the list is cleared for the second run.
        List<byte[]> raw = new ArrayList<>(recorder.audio);
        recorder.audio.clear();
        config.getParams().put("aue", "4");
        speak("Hi. Ho.");
        assertEquals(Arrays.asList("progress 50", "audio 3200", "progress 100", "status 0", "audio 3200 last"),
                recorder.until("last"));
        // Both runs must deliver the same bytes for each segment.
        assertTrue(Arrays.equals(raw.get(0), recorder.audio.get(0)) && Arrays.equals(raw.get(1), recorder.audio.get(1)));
        // Each run makes two requests, so index 2 is the first request of the second run.
        assertEquals("4", server.requests.get(2).get("aue"));
    }

    @Test
    public void serverAndTransportErrorsAreReported() throws Exception {
        speak("");
        // Empty text yields only status 4501, with no progress or audio.
        assertEquals(Arrays.asList("status 4501"), recorder.until("status"));
        String url = ServerConfig.SERVER_URL;
        try {
            ServerConfig.SERVER_URL = url.replace("text2audio", "missing");
            speak(TEXT);
            // An unknown server path reports 404 as the status.
            assertEquals(Arrays.asList("status 404"), recorder.until("status"));
            ServerConfig.SERVER_URL = url;
            server.stop();
            speak(TEXT);
            // With the server down, the failure reports 2001.
            assertEquals(Arrays.asList("status 2001"), recorder.until("status"));
        } finally {
            // SERVER_URL is static, so it is restored even if an assertion fails, keeping later
            // tests on the right address.
            ServerConfig.SERVER_URL = url;
        }
    }

    @Test
    public void firstMissingIndexCountsReceivedAndPendingSegments() {
        AudioQueue queue = new AudioQueue(context, config);
        // null counts as no segments, giving 1; for {1, 2, 4} the first gap is 3.
        assertEquals(1, queue.getFirstMissingIndex(null));
        assertEquals(3, queue.getFirstMissingIndex(new java.util.TreeSet<>(Arrays.asList(1, 2, 4))));
    }

    @Test
    public void stopRequestsCancelsTheRequestInFlight() throws Exception {
        // A 1000 ms delay keeps the first request open long enough to stop it.
        server.delayMillis = 1000;
        AudioQueue queue = speak(TEXT);
        while (server.requests.isEmpty()) {
            Thread.sleep(10);
        }
        queue.stopRequests();
        // No callback within 2 s and no further request show that the run was cancelled.
        assertNull(recorder.events.poll(2, TimeUnit.SECONDS));
        assertEquals(1, server.requests.size());
    }
}
