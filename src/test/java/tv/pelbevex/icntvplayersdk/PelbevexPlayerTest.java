/*
 * Uses PelbevexPlayer, AsyncVideoPlayer and the PlaybackMonitor watchdog directly, as a library
 * caller would, with the recorder from PlayerTestSupport noting every callback in calls. The tests
 * cover the prepare timeout, the watchdog's single firing, reopening on a new source, check types
 * that play nothing, and the default length of an image ad.
 */
package tv.pelbevex.icntvplayersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.pelbevex.host.TvHost;

/** The player as a library caller uses it, with its own callback. */
public class PelbevexPlayerTest extends PlayerTestSupport {
    static final String PROGRAM = "http://vod.example/program.m3u8";

    @Test
    public void programNotPreparedWithinSixtySecondsGivesOnTimeout() {
        reply(null);
        neverPrepare(".m3u8");
        PelbevexPlayer player = play(PROGRAM, "program");
        // With the real timer cancelled each tick is one watchdog second: sixty leave no
        // onTimeout, the sixty-first gives it.
        PlaybackMonitor.getInstance().timer.cancel();
        assertTrue(until(() -> PROGRAM.equals(source(player))));
        tick(60);
        pass(500);
        assertFalse(calls.contains("onTimeout"));
        tick(1);
        assertTrue(until(() -> calls.contains("onTimeout")));
    }

    @Test
    public void watchdogFiresOnceAfterItsTimeoutAndRestartsSilentlyWithoutAListener() {
        PlaybackMonitor monitor = PlaybackMonitor.getInstance();
        monitor.timer.cancel();
        monitor.setTimeoutSeconds(3);
        monitor.startMonitor();
        // Four ticks pass with no listener and nothing fails; once the listener is set, three
        // ticks give nothing, the fourth gives one call, and five more give no second call.
        tick(4);
        monitor.setPlayInterface(recorder);
        tick(3);
        assertTrue(calls.isEmpty());
        tick(1);
        assertEquals(Collections.singletonList("onTimeout"), calls);
        tick(5);
        assertEquals(1, calls.size());
        monitor.release();
    }

    @Test
    public void setDataSourceReopensTheReadyPlayerOnAnotherUrl() {
        reply(null);
        PelbevexPlayer player = play(PROGRAM, "program");
        assertTrue(until(() -> PROGRAM.equals(playing(player)) && calls.contains("onPrepared")));
        // The ready player is reopened in place: a second onPrepared, the shadow's data source is
        // the new URL, and it plays.
        player.setDataSource("http://vod.example/other.m3u8");
        assertTrue(until(() -> Collections.frequency(calls, "onPrepared") == 2));
        assertEquals(DataSource.toDataSource("http://vod.example/other.m3u8"), shadowOf(mediaPlayer(player)).getDataSource());
        assertTrue(shadowOf(mediaPlayer(player)).isReallyPlaying());
    }

    @Test
    public void emptyOrUnknownCheckTypePlaysNothing() throws Exception {
        for (String checkType : new String[] {"", "movie"}) {
            PelbevexPlayer player = play(PROGRAM, checkType);
            pass(2000);
            assertNull(container.findViewWithTag("SURFACEVIEW"));
            assertTrue(calls.isEmpty());
            player.release();
            // join waits up to 10000 ms for the released player before the next check type is
            // tried.
            player.join(10000);
        }
        // Cleared so that releasePlayer does not release the last player a second time.
        libraryPlayer = null;
        assertNull(last(4, "0"));
        // No start record was written, and the unit semaphore is back to its single permit.
        assertEquals(1, Constants.mSemaphoreUnit.availablePermits());
    }

    @Test
    public void aSourceSetAfterAnErrorReportsItsCompletion() {
        reply(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            boolean other = ReflectionHelpers.<String>getField(source, "dataSource").endsWith("other.m3u8");
            // Sources ending in other.m3u8 last 2000 ms; any other source gets error 1 with extra
            // -1004 one second in.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(other ? 2000 : TvHost.PROGRAM_MS, TvHost.PREPARE_MS);
            if (!other) {
                info.scheduleErrorAtOffset(1000, 1, -1004);
            }
            return info;
        });
        PelbevexPlayer player = play(PROGRAM, "program");
        assertTrue(until(() -> calls.contains("onError:1:null")));
        player.setDataSource("http://vod.example/other.m3u8");
        assertTrue(until(() -> calls.contains("onCompletion")));
    }

    @Test
    public void anAsyncPlayerOpenedAgainReleasesTheOldPlayerOnceAndReadsTheNewDuration() {
        AsyncVideoPlayer async = new AsyncVideoPlayer("test");
        async.setCallback(recorder);
        async.playVideo("http://vod.example/ad.mp4", null);
        assertTrue(until(() -> async.getDuration() == TvHost.AD_MS));
        MediaPlayer first = async.mediaPlayer;
        async.playVideo(PROGRAM, null);
        assertTrue(until(() -> async.getDuration() == TvHost.PROGRAM_MS && async.isPlaying()));
        // Opening a second URL moved the first MediaPlayer to END, and the duration now reads the
        // programme's.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        async.release();
        // A second release is harmless; once the field is null, reset and shutdown leave the end
        // semaphore with its one permit.
        async.release();
        assertTrue(until(() -> async.mediaPlayer == null));
        async.reset();
        async.shutdown();
        assertEquals(1, Constants.mSemaphoreEnd.availablePermits());
    }

    @Test
    public void imageAdOfNoLengthShowsFifteenSeconds() {
        reply("[{'type':'before','slots':[{'medias':[{'type':'image','filePath':'file://stubs/pause.png'}]}]}]");
        play(PROGRAM, "program");
        assertTrue(until(() -> container.findViewWithTag("seriespicad") != null));
        // With length 0 the countdown starts at 15 seconds.
        assertEquals("广告剩余 15 秒", label());
    }
}
