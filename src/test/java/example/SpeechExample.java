/*
 * Runs synthesis and playback together as an app would, printing every queue and player callback
 * and, at the end, every form the SpeechServer received. Settings come from system properties.
 * Without pdt, it registers an app with the server and puts its keys in the manifest meta-data, so
 * the library must sign in. The loop moves the emulated main-looper clock 100 ms a step, sleeping
 * 50 ms of real time for the network threads, until a callback sets done; an optional pause is
 * applied once after the given playback time.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.speechsynthesizer.cache.AudioQueue;
import com.baidu.speechsynthesizer.cache.SynthesisCallback;
import com.baidu.speechsynthesizer.config.SynthesisConfig;
import com.baidu.speechsynthesizer.player.AudioPlayer;
import com.baidu.speechsynthesizer.player.PlayerBase;
import com.baidu.speechsynthesizer.player.PlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import standin.SpeechServer;

/**
 * Speaks a text and plays it, as an app would, against the stand-in speech server:
 * mvn -B test -Dtest=SpeechExample -Dtext="..." [-Daue=3] [-Dcod=2] [-Dpdt=...] [-Dpause=MS]
 * Without -Dpdt the app signs in with the API key and secret key of its manifest meta-data.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample implements SynthesisCallback, PlayerListener {
    /**
     * Set by onPlayStart; from then on each loop step counts as 100 ms played.
     */
    volatile boolean started;
    volatile boolean done;

    @Test
    public void speakAndPlay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechServer server = new SpeechServer(18790);
        SynthesisConfig config = new SynthesisConfig();
        config.getParams().put("aue", System.getProperty("aue", "3"));
        config.getParams().put("cod", System.getProperty("cod", "2"));
        // An empty default stands for absent, so -Dpdt= with no value also takes the sign-in path.
        String pdt = System.getProperty("pdt", "");
        if (!pdt.isEmpty()) {
            config.getParams().put("pdt", pdt);
        } else {
            // The server only hands out tokens to registered pairs, so these must match the
            // meta-data keys set below, or the first synthesis request is refused.
            server.addApp("example-api-key", "example-secret-key");
            Bundle metaData = new Bundle();
            metaData.putString("com.baidu.speech.API_KEY", "example-api-key");
            metaData.putString("com.baidu.speech.SECRET_KEY", "example-secret-key");
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .applicationInfo.metaData = metaData;
        }
        // each segment plays for one second of the emulated clock
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        AudioQueue queue = new AudioQueue(context, config);
        queue.setListener(this);
        queue.setKeepData(true);
        // The player is created before speak() here, the reverse of AudioPlayerTest; playback
        // still starts only at resume().
        AudioPlayer player = new AudioPlayer(context, queue, config, this);
        queue.speak(System.getProperty("text", "Good morning. The weather is fine today. Have a nice day!"));
        player.resume();

        // -1 means no pause; any value of 0 or more turns it on.
        long pause = Long.getLong("pause", -1);
        // At most 1200 steps: 120 s of emulated time and about 60 s of real sleep.
        for (int i = 0, played = 0; i < 1200 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Counts in whole steps, including the step in which playback started. With
            // -Dpause=250, the pause comes in the third step after start, at played=300. With
            // -Dpause=0, it comes in the very first step, before anything has played.
            played += started ? 100 : 0;
            if (pause >= 0 && played >= pause) {
                System.out.println("pause() after " + played + " ms");
                player.pause();
                // The player stays paused for 2 s of emulated time, so any progress during the
                // pause shows up in the printed callbacks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                System.out.println("resume()");
                player.resume();
                // Reset so that the pause is applied only once.
                pause = -1;
            }
        }
        server.stop();
        // Printed after stop(), so no request can still add to the list while it is read.
        for (Object form : server.requests) {
            System.out.println("server got " + form);
        }
    }

    public void onStatus(AudioQueue queue, int status) {
        System.out.println("onStatus " + status);
        // Any non-zero status ends the loop. The flag is only ever raised, so a later status of 0
        // cannot clear it.
        done |= status != 0;
    }

    public void onProgress(AudioQueue queue, int progress) {
        System.out.println("onProgress " + progress);
    }

    public void onAudioData(AudioQueue queue, byte[] audioData, boolean isLast) {
        System.out.println("onAudioData " + audioData.length + " bytes" + (isLast ? ", last" : ""));
    }

    public void onPlayStart(PlayerBase player) {
        System.out.println("onPlayStart");
        started = true;
    }

    public void onPlayPause(PlayerBase player) {
        System.out.println("onPlayPause");
    }

    public void onPlayResume(PlayerBase player) {
        System.out.println("onPlayResume");
    }

    public void onPlayFinish(PlayerBase player) {
        System.out.println("onPlayFinish");
        done = true;
    }

    public void onPlayError(PlayerBase player, int error) {
        System.out.println("onPlayError " + error);
        done = true;
    }

    public void onPlayProgressChange(PlayerBase player, int progress) {
        System.out.println("onPlayProgressChange " + progress);
    }
}
