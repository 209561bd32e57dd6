/*
 * Drives the demo MainActivity end to end on the test host: the content audit, pre-roll video and
 * image ads, pause ads, the float ad, and the remote's centre, left, right, up and down keys. Each
 * test reads the screen through tagged views and the countdown label, playback through the
 * player's current source, and reports through type 4 and type 6 records in the log file, AdSDK
 * report lines and toasts. The host in PlayerTestSupport gives a default ad reply; tests that need
 * another reply, audit list or cache set it before start().
 */
package tv.pelbevex.icntvplayersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.pelbevex.auditserver.AuditServer;

/** The jobs that the demo app drives: the start, the ads and the remote's keys. */
public class MainActivityJobsTest extends PlayerTestSupport {
    /**
     * The first two URLs of the activity's play list; their type 4 start records carry the
     * programme ids 1331706 and 1084690 in field 2.
     */
    static final String FIRST = "http://vod-test.example/videos/2016/11/01/qhsl/qhsl.m3u8";
    static final String SECOND = "http://vod.example/videos/2016/11/01/xajh20161009/xajh20161009.m3u8";

    @Test
    public void startAuditsThenPlaysPreRollAdsThenTheFirstUrl() throws Exception {
        start();
        assertTrue(until(() -> tagged("SURFACEVIEW") instanceof SurfaceView));
        assertEquals(container.getWidth(), tagged("SURFACEVIEW").getWidth());
        assertTrue(until(() -> "http://ads.example/before1.mp4".equals(playing(player()))));
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        assertTrue(until(() -> ShadowToast.showedToast("onPrepared:")));
        assertEquals("1331706", last(4, "0")[2]);
    }

    @Test
    public void refusedAuditPlaysNothingAndReportsTheReply() throws Exception {
        File empty = temp.newFile("audit-list.properties");
        // Port 0 lets the audit server take any free port; with an empty list its answer for this
        // item is reject.
        System.setProperty("ottlogin.UC_CONTENT_VERIFY", "http://127.0.0.1:" + AuditServer.start(0, empty).getAddress().getPort());
        start();
        assertTrue(until(() -> ShadowToast.showedToast(
                "onError---123456---0---{\"status\":0,\"message\":\"success\",\"data\":{\"status\":\"reject\"}}")));
        // Two more seconds show that nothing starts late: no surface view and no type 4 record at
        // all.
        pass(2000);
        assertNull(tagged("SURFACEVIEW"));
        assertTrue(records(4).isEmpty());
    }

    @Test
    public void preRollVideoAdsPlayInOrderWithTheRemainingTimeThenTheProgram() throws Exception {
        File cache = temp.newFolder("cache");
        // An existing before2.mp4 in the cache folder makes the second ad play from that file's
        // path rather than from its URL.
        assertTrue(new File(cache, "before2.mp4").createNewFile());
        System.setProperty("adsdk.cache", cache.getPath());
        start();
        assertTrue(until(() -> "http://ads.example/before1.mp4".equals(playing(player()))));
        // The countdown reads 10 seconds on the first ad and 5 on the second, and is gone once the
        // programme plays.
        assertTrue(until(() -> "广告剩余 10 秒".equals(label())));
        assertTrue(until(() -> new File(cache, "before2.mp4").getPath().equals(playing(player()))));
        assertTrue(until(() -> "广告剩余 5 秒".equals(label())));
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        assertNull(label());
        // Each of the two ads writes type 6 codes 0, 1 and 2 in turn, and each ends in one AdSDK
        // report.
        assertEquals(Arrays.asList("0", "1", "2", "0", "1", "2"), codes(6));
        assertTrue(until(() -> adReports().size() == 2));
    }

    @Test
    public void preRollImageAdCountsDownThenTheProgram() throws Exception {
        reply("[{'type':'before','slots':[{'position':1,'duration':101,'medias':"
                + "[{'type':'image','filePath':'file://stubs/pause.png','length':2,'index':5}]}]}]");
        start();
        assertTrue(until(() -> tagged("seriespicad") != null));
        // An image ad's label starts at its own length, here 2, and image and label are both
        // removed when the programme starts.
        assertEquals("广告剩余 2 秒", label());
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        assertNull(tagged("seriespicad"));
        assertNull(label());
    }

    @Test
    public void imageAdAfterAVideoAdCountsItsWholeLength() throws Exception {
        reply("[{'type':'before','slots':[{'position':1,'duration':101,'medias':[{'type':'video','filePath':'http://a/1.mp4','length':5},"
                + "{'type':'image','filePath':'file://stubs/pause.png','length':3}]}]}]");
        start();
        assertTrue(until(() -> tagged("seriespicad") != null));
        // The image's countdown starts at its own 3 seconds, not at what is left of the 8 seconds
        // of both media; after 2.5 seconds it reads 1.
        assertEquals("广告剩余 3 秒", label());
        pass(2500);
        assertEquals("广告剩余 1 秒", label());
    }

    @Test
    public void preRollImageThatFailsToLoadGoesStraightToTheProgram() throws Exception {
        reply("[{'type':'before','slots':[{'position':1,'duration':101,'medias':"
                + "[{'type':'image','filePath':'file://stubs/missing.png','length':9,'index':5}]}]}]");
        // An image that cannot be loaded ends the ad at once, leaving no image view behind.
        start();
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        assertNull(tagged("seriespicad"));
    }

    @Test
    public void adNotPreparedWithinTenSecondsIsSkippedToTheProgram() throws Exception {
        neverPrepare(".mp4");
        start();
        // The real one-second timer is cancelled so that only tick() moves the watchdog: ten ticks
        // and half a second still leave the ad, the eleventh moves on to FIRST.
        PlaybackMonitor.getInstance().timer.cancel();
        assertTrue(until(() -> "http://ads.example/before1.mp4".equals(source(player()))));
        tick(10);
        pass(500);
        assertEquals("http://ads.example/before1.mp4", source(player()));
        tick(1);
        assertTrue(until(() -> FIRST.equals(playing(player()))));
    }

    @Test
    public void centreKeyPausesWithRotatingPauseAdsAndResumes() throws Exception {
        reply("[{'type':'pause','slots':[{'position':2,'duration':102,'medias':["
                + "{'type':'image','filePath':'file://stubs/pause.png','index':3},"
                + "{'type':'image','filePath':'file://stubs/float.png','index':4}]}]}]");
        start();
        assertTrue(until(() -> FIRST.equals(playing(player())) && ShadowToast.showedToast("onPrepared:")));
        press("center");
        // The pause ad shows at 852 by 480, the player is paused and type 4 ends in code 12; the
        // type 6 code 0 record holds slot duration 102, position 2 and media index 3 in fields 3
        // to 5.
        assertTrue(until(() -> tagged("imageView") != null && tagged("imageView").getWidth() == 852));
        assertEquals(480, tagged("imageView").getHeight());
        assertFalse(player().isPlaying());
        assertEquals("12", codes(4).get(codes(4).size() - 1));
        assertEquals(Arrays.asList("102", "2", "3"), Arrays.asList(last(6, "0")).subList(3, 6));
        // A second press removes the ad at once and resumes, with type 4 code 2 and a type 6 code
        // 2 record for media 3; a third press shows the next media, index 4.
        press("center");
        assertNull(tagged("imageView"));
        assertTrue(until(() -> player().isPlaying()));
        assertEquals("2", codes(4).get(codes(4).size() - 1));
        assertEquals("3", last(6, "2")[5]);
        press("center");
        assertTrue(until(() -> tagged("imageView") != null));
        assertEquals("4", last(6, "0")[5]);
    }

    @Test
    public void pauseAndSeekAreRefusedWhileAnAdPlays() throws Exception {
        start();
        assertTrue(until(() -> "http://ads.example/before1.mp4".equals(playing(player()))));
        // While an ad plays, pause and both seek keys are ignored: no pause image, no type 4 code
        // beyond the start code 0, and the same source.
        player().pauseVideo();
        press("right");
        press("left");
        pass(1000);
        assertNull(tagged("imageView"));
        assertEquals(Arrays.asList("0"), codes(4));
        assertEquals("http://ads.example/before1.mp4", playing(player()));
    }

    @Test
    public void leftAndRightSeekThirtySecondsWithinTheProgram() throws Exception {
        reply(null);
        start();
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        press("left");
        // Left near the start seeks to 0 rather than below it; field 6 of the type 4 code 11
        // record is the seek target.
        assertEquals("0", last(4, "11")[6]);
        assertTrue(until(() -> last(4, "1") != null && ShadowToast.showedToast("onBufferEnd:onSeekComplete")));
        int position = player().getCurrentPosition();
        press("right");
        assertEquals(String.valueOf(position + 30000), last(4, "11")[6]);
        assertTrue(until(() -> player().getCurrentPosition() >= position + 30000));
        // Idling 550 seconds takes playback past 580000 ms, so the next right press, aiming past
        // 610000, is clamped to 600000.
        ShadowLooper.idleMainLooper(550000, TimeUnit.MILLISECONDS);
        assertTrue(until(() -> player().getCurrentPosition() > 580000));
        press("right");
        assertEquals("600000", last(4, "11")[6]);
    }

    @Test
    public void downKeyReleasesAndPlaysTheNextUrlWrappingAfterTheLast() throws Exception {
        reply(null);
        start();
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        press("down");
        // Field 7 of the type 4 code 3 record is the release reason: 1 after the down key, 0 after
        // completion and 2 after an error.
        assertEquals("1", last(4, "3")[7]);
        assertTrue(until(() -> SECOND.equals(playing(player()))));
        assertEquals("1084690", last(4, "0")[2]);
        // Five more presses, six in all from FIRST, bring the list back to FIRST; each press must
        // give a new player that plays.
        for (int i = 0; i < 5; i++) {
            PelbevexPlayer before = player();
            press("down");
            assertTrue(until(() -> player() != before && playing(player()) != null));
        }
        assertEquals(FIRST, playing(player()));
    }

    @Test
    public void floatAdShowsHidesAndComesBackAndFollowsTheSurfaceSize() throws Exception {
        start();
        assertTrue(until(() -> FIRST.equals(playing(player())) && ShadowToast.showedToast("onPrepared:")));
        // The float ad is not shown in the programme's first 4 seconds; it appears later and is
        // reported once.
        pass(4000);
        assertNull(tagged("floatImageView"));
        assertTrue(until(() -> tagged("floatImageView") != null));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tagged("floatImageView").getLayoutParams();
        // On the default container the float sits at left 1000, top 40, with a size of 213 by 120.
        assertEquals(Arrays.asList(1000, 40, 213, 120), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertTrue(until(() -> floatReports() == 1));
        pass(10100);
        assertEquals(0f, (float) ReflectionHelpers.getField(tagged("floatImageView").getAnimation(), "mToX"), 0f);
        pass(19000);
        // Nineteen more seconds bring no second report; it comes only after that, when the float
        // shows again.
        assertEquals(1, floatReports());
        assertTrue(until(() -> floatReports() == 2));
        // Shrinking the container to 640 by 360 makes the float follow: width 107, left 500, top
        // 20 and height 60, about half the earlier values.
        container.setLayoutParams(new FrameLayout.LayoutParams(640, 360));
        assertTrue(until(() -> tagged("floatImageView").getLayoutParams().width == 107));
        params = (FrameLayout.LayoutParams) tagged("floatImageView").getLayoutParams();
        assertEquals(Arrays.asList(500, 20, 60), Arrays.asList(params.leftMargin, params.topMargin, params.height));
    }

    private long floatReports() {
        return adReports().stream().filter(report -> report.contains("state=103")).count();
    }

    @Test
    public void bufferingDuringTheProgramIsReportedAndRecorded() throws Exception {
        reply(null);
        start();
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        // 701 and 702 are MediaPlayer's buffering start and end info codes; they turn into the two
        // toasts and type 4 codes 13 and 4.
        shadowOf(mediaPlayer(player())).invokeInfoListener(701, 0);
        shadowOf(mediaPlayer(player())).invokeInfoListener(702, 0);
        assertTrue(ShadowToast.showedToast("onBufferStart:701"));
        assertTrue(ShadowToast.showedToast("onBufferEnd:702"));
        assertNotNull(last(4, "13"));
        assertNotNull(last(4, "4"));
    }

    @Test
    public void completionAndErrorEachGiveTheirCallbackAndReleaseReason() throws Exception {
        reply(null);
        start();
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        ShadowLooper.idleMainLooper(600000, TimeUnit.MILLISECONDS);
        assertTrue(until(() -> ShadowToast.showedToast("onCompletion")));
        press("down");
        assertEquals("0", last(4, "3")[7]);
        assertTrue(until(() -> SECOND.equals(playing(player()))));
        // Error 1 with extra -1004 shows in the toast as code, extra and a null message.
        shadowOf(mediaPlayer(player())).invokeErrorListener(1, -1004);
        assertTrue(ShadowToast.showedToast("onError---1----1004---null"));
        press("down");
        assertEquals("2", last(4, "3")[7]);
    }

    @Test
    public void upKeyLogsWhetherTheProgramAndAnAdArePlaying() throws Exception {
        start();
        assertTrue(until(() -> "http://ads.example/before1.mp4".equals(playing(player()))));
        press("up");
        assertTrue(until(() -> FIRST.equals(playing(player()))));
        press("up");
        // The up key logs both flags: during the ad the programme is not playing but an ad is,
        // afterwards the reverse.
        assertEquals(Arrays.asList("playing:false isADPlaying:true", "playing:true isADPlaying:false"),
                ShadowLog.getLogsForTag("MainActivity").stream().map(item -> item.msg).filter(msg -> msg.startsWith("playing:"))
                        .collect(Collectors.toList()));
    }
}
