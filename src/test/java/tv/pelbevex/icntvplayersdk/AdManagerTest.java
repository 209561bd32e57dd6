/*
 * Checks AdManager.requestAds against canned ad replies: which ad types it asks for in each play
 * mode, how a prefecture parameter rewrites the request, and how reply blocks become the map of
 * ready ads and the total that getTotalLength reports. Requests are seen through the "getAD:"
 * lines logged under the AdSDK tag, and replies come from reply() in PlayerTestSupport.
 */
package tv.pelbevex.icntvplayersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import tv.pelbevex.been.AdLayout;

public class AdManagerTest extends PlayerTestSupport {
    private Activity context;
    /**
     * JUnit builds a new test instance for each method, so every test starts with its own
     * AdManager and its own total length.
     */
    private final AdManager manager = new AdManager();

    @Before
    public void setUpContext() {
        // Each test gets a fresh activity as context, and the shared ImageLoader is initialised
        // with it before any request turns image media into views.
        context = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    private List<String> adRequests() {
        return ShadowLog.getLogsForTag("AdSDK").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("getAD:")).collect(Collectors.toList());
    }

    @Test
    public void requestAsksByPlayModeAndAPrefectureReplacesTheIds() {
        reply("[{'type':'before','slots':[{'medias':[{'type':'video','filePath':'http://a/b.mp4'}]}]},"
                + "{'type':'middle','slots':[{'medias':[{'type':'video','filePath':'http://a/m.mp4','length':4}]}]}]");
        manager.requestAds(context, "0", "c", "cat", "page", "user", "src", "a=1");
        manager.requestAds(context, "1", "c", "cat", "page", "user", "src", "");
        // Play mode "2" makes no request at all, which is why four calls give three expected
        // lines, and it returns an empty map.
        assertTrue(manager.requestAds(context, "2", "c", "cat", "page", "user", "src", "").isEmpty());
        // With a prefecture id, the category, page, content and source ids go out as null and
        // params becomes ct=prefectureId:7; the isfirstrequestprefecturead part is not sent.
        Map<String, Object> ads = manager.requestAds(context, "0", "c", "cat", "page", "user", "src",
                "prefectureid=7;isfirstrequestprefecturead=false");
        assertEquals(Arrays.asList(
                "getAD: types=before,after,buffer,float,middle,pause categoryId=cat pageId=page contentId=c sourceId=src params=a=1",
                "getAD: types=before_live,float categoryId=cat pageId=page contentId=c sourceId=src params=",
                "getAD: types=before,after,buffer,float,middle,pause categoryId=null pageId=null contentId=null sourceId=null params=ct=prefectureId:7"),
                adRequests());
        // From the same reply that held before ads, the prefecture request keeps only the middle
        // block, and the total length is that middle video's 4 seconds.
        assertEquals(Arrays.asList("middle"), Arrays.asList(ads.keySet().toArray()));
        assertEquals("http://a/m.mp4", ((AdManager.VideoAdInfo) ((List<?>) ads.get("middle")).get(0)).getMedia().filePath);
        assertEquals(4, manager.getTotalLength());
    }

    @Test
    public void vodBlocksAreGroupedByType() {
        reply("[{'type':'before','slots':[{'position':1,'duration':101,'medias':["
                + "{'type':'video','filePath':'http://a/1.mp4','length':5,'index':2},{'type':'image','filePath':'http://a/2.png','length':3}]}]},"
                + "{'type':'middle','slots':[{'medias':[{'type':'video','filePath':'http://a/m.mp4','length':4}]}]},"
                + "{'type':'pause','slots':[{'position':2,'duration':102,'medias':["
                + "{'type':'video','filePath':'http://a/p.mp4'},{'type':'image','filePath':'file://stubs/pause.png','index':6}]}]},"
                + "{'type':'float','slots':[{'position':3,'duration':103,'layout':'a:5|b:20|c:10|d:960|e:540|f:320|g:180',"
                + "'medias':[{'type':'image','filePath':'http://a/f.png','index':4}]},"
                + "{'position':4,'duration':104,'layout':'a:1|b:2|c:3','medias':[{'type':'image','filePath':'http://a/g.png'}]}]}]");
        Map<String, Object> ads = manager.requestAds(context, "0", "c", "cat", "page", "user", "src", "");
        // In a plain VOD request the middle block is left out of the map, the opposite of the
        // prefecture case.
        assertFalse(ads.containsKey("middle"));
        List<?> before = (List<?>) ads.get("before");
        assertEquals(2, before.size());
        AdManager.VideoAdInfo first = (AdManager.VideoAdInfo) before.get(0);
        assertEquals(Arrays.asList(1, 101, 2), Arrays.asList(first.getPosition(), first.getDuration(), first.getMedia().index));
        // The total sums the lengths of the before media, 5 for the video and 3 for the image,
        // giving 8.
        assertEquals(8, manager.getTotalLength());
        List<?> pause = (List<?>) ads.get("pause");
        // The pause slot holds a video and an image, but only the image becomes an ImageAd,
        // carrying the slot's position and duration and the media's index.
        assertEquals(1, pause.size());
        AdManager.ImageAd image = (AdManager.ImageAd) pause.get(0);
        assertEquals(Arrays.asList(2, 102, 6, "imageView"),
                Arrays.asList(image.getPosition(), image.getDuration(), image.getIndex(), image.getImageView().getTag()));
        AdLayout layout = (AdLayout) ads.get("float");
        // The layout's d to g values come back at two thirds, 960 to 640, 540 to 360, 320 to 213
        // and 180 to 120, while a, b and c stay as given; getMediaType equals the media index 4,
        // and the second float slot, whose layout has only three parts, does not replace the
        // first.
        assertEquals(Arrays.asList(5, 20, 10, 640, 360, 213, 120, 3, 103, 4),
                Arrays.asList(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getX(), layout.getY(),
                        layout.getWidth(), layout.getHeight(), layout.getSlotPosition(), layout.getSlotDuration(), layout.getMediaType()));
        assertEquals("http://a/f.png", layout.getUrl());
    }

    @Test
    public void liveKeepsOnlyVideoBeforeAdsAndAFloatOfAnotherLengthIsSkipped() {
        reply("[{'type':'before_live','slots':[{'position':1,'duration':101,'medias':["
                + "{'type':'image','filePath':'http://a/l.png','length':3},{'type':'video','filePath':'http://a/l.mp4','length':6}]}]},"
                + "{'type':'float','slots':[{'layout':'a:1|b:2|c:3|d:4|e:5|f:6','medias':[{'type':'image','filePath':'http://a/g.png'}]}]}]");
        Map<String, Object> ads = manager.requestAds(context, "1", "c", "cat", "page", "user", "src", "");
        List<?> live = (List<?>) ads.get("before_live");
        // Live keeps only the video of the before_live slot, so the 3-second image is dropped and
        // the total is the video's 6.
        assertEquals(1, live.size());
        AdManager.VideoAdInfo info = (AdManager.VideoAdInfo) live.get(0);
        assertEquals(Arrays.asList("http://a/l.mp4", 1, 101), Arrays.asList(info.getMedia().filePath, info.getPosition(), info.getDuration()));
        assertEquals(6, manager.getTotalLength());
        // A float layout of six parts gives no AdLayout, yet the float key is still present,
        // mapped to null.
        assertTrue(ads.containsKey("float"));
        assertEquals(null, ads.get("float"));
    }
}
