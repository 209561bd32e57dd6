/*
 * Sets up the Robolectric host that every player test runs on and gives the tests small readers of
 * its state. Before each test it resets the static semaphores, points the log file and the ad
 * reply at fresh files through system properties and calls TvHost.setUp; after it, it releases
 * whichever player the test used. Tests start MainActivity through start() or a bare player
 * through play(), wait with until() and pass(), drive keys with press(), and read results from
 * views, the player's fields, the log file's records and AdSDK log lines.
 */
package tv.pelbevex.icntvplayersdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.pelbevex.been.PelbevexPlayerInfo;
import tv.pelbevex.host.TvHost;
import tv.pelbevex.icntvplayersdk.act.MainActivity;

/** MainActivity on the host, with a fresh log file and ad reply for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestSupport {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File log;
    protected MainActivity activity;
    protected FrameLayout container;
    /** A player that a test builds itself, as a library caller does. */
    protected PelbevexPlayer libraryPlayer;
    /**
     * Callbacks land here in order; the list is synchronized since the player may call back from
     * threads other than the test's.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    protected final iPelbeVexPlayInterface recorder = new iPelbeVexPlayInterface() {
        public void onPrepared() { calls.add("onPrepared"); }
        public void onCompletion() { calls.add("onCompletion"); }
        public void onBufferStart(String message) { calls.add("onBufferStart:" + message); }
        public void onBufferEnd(String message) { calls.add("onBufferEnd:" + message); }
        // The extra code is left out, so an error reads as onError, the code and the message.
        public void onError(int errorCode, int extra, String message) { calls.add("onError:" + errorCode + ":" + message); }
        public void onTimeout() { calls.add("onTimeout"); }
    };

    @Before
    public void setUpHost() throws IOException {
        // The semaphores are static, so new single-permit ones keep permits left taken by one test
        // from blocking the next.
        Constants.mSemaphoreEnd = new Semaphore(1, true);
        Constants.mSemaphoreUnit = new Semaphore(1, true);
        log = temp.newFile("log.txt");
        System.setProperty("logsdk.file", log.getPath());
        // Default reply for tests that do not call reply(); the cache property is cleared so no
        // test finds another test's cached ads.
        System.setProperty("adsdk.response", "stubs/ad-reply.json");
        System.clearProperty("adsdk.cache");
        TvHost.setUp();
    }

    @After
    public void releasePlayer() {
        // player() reads MainActivity's field, so it is asked only when start() ran.
        if (activity != null && player() != null) {
            player().release();
        }
        if (libraryPlayer != null) {
            libraryPlayer.release();
        }
    }

    /** Builds a player on a frame of a plain activity, for an item of the given check type. */
    protected PelbevexPlayer play(String url, String checkType) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(host);
        host.setContentView(container);
        PelbevexPlayerInfo info = new PelbevexPlayerInfo();
        info.setPlayUrl(url);
        info.setCheckType(checkType);
        info.setProgramID("1331706");
        info.setProgramListID("20170310175859");
        libraryPlayer = new PelbevexPlayer(host, container, info, recorder);
        return libraryPlayer;
    }

    /** Media info under which sources ending in suffix never get prepared. */
    protected void neverPrepare(String suffix) {
        // A preparation delay of -1 means the Robolectric shadow never finishes preparing, so only
        // matching sources stall; the others prepare after TvHost.PREPARE_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TvHost.PROGRAM_MS,
                ReflectionHelpers.<String>getField(source, "dataSource").endsWith(suffix) ? -1 : TvHost.PREPARE_MS));
    }

    /** The source that the player opened last. */
    protected String source(PelbevexPlayer player) {
        VideoPlayer videoPlayer = ReflectionHelpers.getField(player, "mVideoPlayer");
        // dataUrl is the source last opened whether or not it plays, unlike playing(), which reads
        // playUrl only while playing.
        return videoPlayer == null ? null : videoPlayer.player.dataUrl;
    }

    /** Ticks of the watchdog's one-second timer. */
    protected void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Each run stands for one second; tests cancel the real timer first so only these runs
            // count.
            PlaybackMonitor.getInstance().timerTask.run();
        }
    }

    /** Makes the ad service answer this JSON; null for no ads. */
    protected void reply(String json) {
        try {
            File file = temp.newFile();
            // Single quotes become double quotes so tests can write JSON inside Java strings; null
            // writes an empty file, which the tests use for no ads.
            Files.write(file.toPath(), (json == null ? "" : json.replace('\'', '"')).getBytes(StandardCharsets.UTF_8));
            System.setProperty("adsdk.response", file.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        container = activity.findViewById(R.id.fra_player);
    }

    protected PelbevexPlayer player() {
        return ReflectionHelpers.getField(activity, "player");
    }

    protected MediaPlayer mediaPlayer(PelbevexPlayer player) {
        VideoPlayer videoPlayer = ReflectionHelpers.getField(player, "mVideoPlayer");
        return videoPlayer == null ? null : videoPlayer.player.mediaPlayer;
    }

    /** The source the player plays now, once it is playing. */
    protected String playing(PelbevexPlayer player) {
        VideoPlayer videoPlayer = ReflectionHelpers.getField(player, "mVideoPlayer");
        return videoPlayer != null && videoPlayer.isPlaying() ? videoPlayer.player.playUrl : null;
    }

    protected boolean until(BooleanSupplier done) {
        // Hands TvHost.until a limit of 120000 ms and a step of 50 ms; tests assert on the result.
        return TvHost.until(done, 120000, 50);
    }

    /** Moves the clock on by ms. */
    protected void pass(long ms) {
        // A condition that is never true makes until run for the whole time given.
        TvHost.until(() -> false, ms, 50);
    }

    protected void press(String key) {
        TvHost.press(activity, key);
    }

    protected View tagged(String tag) {
        return container.findViewWithTag(tag);
    }

    protected String label() {
        TextView text = (TextView) tagged("text");
        return text == null ? null : text.getText().toString();
    }

    /** The records of one upload type in the log file, in order. */
    protected List<String> records(int type) {
        List<String> records = new ArrayList<String>();
        List<String> lines;
        try {
            lines = Files.readAllLines(log.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            // A line of 4, a tab and 0,a,b gives 0,a,b for type 4; lines of other types are
            // skipped.
            if (line.startsWith(type + "\t")) {
                records.add(line.substring(line.indexOf('\t') + 1));
            }
        }
        return records;
    }

    /** The event codes of one upload type, in order. */
    protected List<String> codes(int type) {
        List<String> codes = new ArrayList<String>();
        for (String record : records(type)) {
            // The code is the text before the first comma.
            codes.add(record.split(",")[0]);
        }
        return codes;
    }

    /** The last record of this code, split into fields. */
    protected String[] last(int type, String code) {
        String[] found = null;
        for (String record : records(type)) {
            // Matching on the code plus a comma keeps code 1 from picking up records of 11 or 13;
            // the last match wins, and null means none.
            if (record.startsWith(code + ",")) {
                found = record.split(",");
            }
        }
        return found;
    }

    protected List<String> adReports() {
        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSDK")) {
            if (item.msg.startsWith("report:")) {
                reports.add(item.msg);
            }
        }
        return reports;
    }
}
