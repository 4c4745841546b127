/*
 * Plays synthesized speech end to end through AudioPlayer. Each test has an AudioQueue fetch the
 * text from a SpeechServer on local port 18790, hands the queue to an AudioPlayer, and records the
 * player's callbacks as strings in events. Robolectric's ShadowMediaPlayer gives every data source
 * a one-second duration and counts how often it is asked, so segmentsPlayed tells how many
 * segments reached a MediaPlayer. Tests move the emulated main-looper clock and also sleep in real
 * time, so the network and synthesis threads can deliver audio.
 */
package com.baidu.speechsynthesizer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.baidu.speechsynthesizer.SpeechSynthesisTest;
import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.config.SynthesisConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SpeechServer;

/**
 * The test itself is the PlayerListener passed to every player it creates, so all players in a
 * test feed the same events queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest implements PlayerListener {
    /**
     * A blocking queue lets callbacks add and until() poll without extra locking, whichever thread
     * a callback runs on.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Goes up once each time the media info provider is consulted; the assertions read that as the
     * number of segments handed to a MediaPlayer.
     */
    final AtomicInteger segmentsPlayed = new AtomicInteger();
    SpeechServer server;
    /**
     * Duration 1000 ms with no preparation delay. It is one shared object, so an error scheduled
     * on it applies to every later segment in that test; JUnit makes a fresh instance for each
     * test.
     */
    MediaInfo mediaInfo = new MediaInfo(1000, 0);

    @Before
    public void setUp() throws Exception {
        // The port is fixed, so a port still held by another process or test makes setUp fail.
        server = new SpeechServer(18790);
        // The provider is static in ShadowMediaPlayer, so each test installs it again, bound to
        // its own counter and mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            segmentsPlayed.incrementAndGet();
            return mediaInfo;
        });
    }

    @After
    public void tearDown() {
        // Stopping frees port 18790 for the next test's server.
        server.stop();
    }

    AudioPlayer play(String text) {
        SynthesisConfig config = new SynthesisConfig();
        // pdt=1 lets SpeechServer accept a session's first request without a sign-in token, and
        // cod=2 makes it decode the text as UTF-8.
        config.getParams().put("aue", "3");
        config.getParams().put("cod", "2");
        config.getParams().put("pdt", "1");
        AudioQueue queue = new AudioQueue(RuntimeEnvironment.getApplication(), config);
        queue.setListener(new SpeechSynthesisTest.Recorder());
        queue.setKeepData(true);
        queue.speak(text);
        // The text is already queued before the player exists; playback begins with resume(), with
        // no separate start call.
        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication(), queue, config, this);
        player.resume();
        return player;
    }

    /** Plays on, 100 ms at a time, until an event that starts with end, or for ten seconds. */
    List<String> until(String end) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // 200 rounds is at most 20 s of emulated time and about 10 s of real sleep. On a timeout,
        // whatever was gathered is returned without failing, so callers assert on its contents.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Drains every event available now but stops at the first match, leaving any later
            // events in the queue.
            for (String event; (event = events.poll()) != null; ) {
                got.add(event);
                if (event.startsWith(end)) {
                    return got;
                }
            }
        }
        return got;
    }

    @Test
    public void playsEverySegmentToTheFinish() throws Exception {
        play("One. Two. Three.");
        List<String> got = until("finish");
        assertEquals("start", got.get(0));
        assertEquals("finish", got.get(got.size() - 1));
        // SpeechServer splits text after sentence punctuation, so this text gives three segments
        // and three data sources.
        assertEquals(3, segmentsPlayed.get());
        int last = 0;
        // Everything between start and finish must be a progress event; a pause, resume or error
        // here would make parseInt throw.
        for (String event : got.subList(1, got.size() - 1)) {
            int progress = Integer.parseInt(event.substring("progress ".length()));
            // The message is the whole event list, so a failure shows the order the player
            // reported.
            assertTrue(got.toString(), progress >= last);
            last = progress;
        }
        assertTrue(got.toString(), last > 66);
    }

    @Test
    public void pauseThenResumePlaysToTheEnd() throws Exception {
        AudioPlayer player = play("One. Two.");
        // Pausing right after resume, before any audio arrives, must keep the first segment from
        // reaching a MediaPlayer.
        player.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(1000);
        // Zero after 5 s of emulated time shows the pause held, not just that synthesis was slow.
        assertEquals(0, segmentsPlayed.get());
        player.resume();
        // Waits for the first progress event, so exactly one segment is playing when the next
        // pause comes.
        until("progress");
        player.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        // Events from the pause are dropped, so the final until() sees only what follows the
        // second resume.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Still one after another 5 s: the paused player did not move on to the second segment.
        assertEquals(1, segmentsPlayed.get());
        player.resume();
        assertTrue(until("finish").contains("finish"));
        // Two, not three: resume went on to the second segment without preparing the first again.
        assertEquals(2, segmentsPlayed.get());
    }

    @Test
    public void stopEndsPlaybackWithoutFinish() throws Exception {
        AudioPlayer player = play("One. Two.");
        until("progress");
        // Stop comes while the first of two segments is playing.
        player.stop();
        // Readable here because the test shares the player's package; stop() must release the
        // MediaPlayer at once, not on a later looper turn.
        assertNull(player.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        // Stop must end playback quietly: no finish, and the second segment is never handed to a
        // MediaPlayer.
        assertFalse(events.contains("finish"));
        assertEquals(1, segmentsPlayed.get());
        // Queuing more text and resuming shows that a stopped player can play again from the same
        // queue.
        player.audioQueue.speak("Three.");
        player.resume();
        assertTrue(until("finish").contains("finish"));
    }

    @Test
    public void playErrorsAreReported() throws Exception {
        // "?" is a sentence of punctuation alone, so the server sends a segment with zero samples;
        // the player must report error 3001 and still finish.
        play("?");
        assertEquals(Arrays.asList("error 3001", "finish"), until("finish"));
        // Every later segment in this test gets MediaPlayer error what=1 at 100 ms, which must end
        // playback with "error 1" and no finish.
        mediaInfo.scheduleErrorAtOffset(100, 1, 0);
        play("One.");
        List<String> got = until("error");
        assertEquals("error 1", got.get(got.size() - 1));
        assertFalse(got.contains("finish"));
        // Only top-level files are removed; a subdirectory would make the cache directory's delete
        // fail and the assertion below trip.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        for (File file : cache.listFiles()) {
            file.delete();
        }
        // A plain file now sits where the cache directory was, so nothing can be written under it;
        // the next play must report MEDIA_ERROR_IO as its only event.
        assertTrue(cache.delete() && cache.createNewFile());
        play("One.");
        assertEquals(Arrays.asList("error " + MediaPlayer.MEDIA_ERROR_IO), until("error"));
    }

    /**
     * Each callback appends a short tag, with any number after a space, which until() and the
     * assertions match by prefix.
     */
    public void onPlayStart(PlayerBase player) {
        events.add("start");
    }

    public void onPlayPause(PlayerBase player) {
        events.add("pause");
    }

    public void onPlayResume(PlayerBase player) {
        events.add("resume");
    }

    public void onPlayFinish(PlayerBase player) {
        events.add("finish");
    }

    public void onPlayError(PlayerBase player, int error) {
        events.add("error " + error);
    }

    public void onPlayProgressChange(PlayerBase player, int progress) {
        events.add("progress " + progress);
    }
}
