/*
 * Checks under Robolectric what the report jobs depend on: ScreenUtils.parseParams on a parameter
 * string, AuditChecker against a loopback HttpServer whose reply and status code the test swaps
 * between calls, AdResponseParser turning ad JSON into AdBlock beans, and the lines VodLogUploader
 * and AdLogUploader hand to the log SDK. The audit and record tests steer the code only through
 * system properties: ottlogin.UC_CONTENT_VERIFY gives the audit address and logsdk.file says where
 * records land.
 */
package tv.pelbevex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.pelbevex.been.AdBlock;

/** The rules under the jobs: parameters, the audit reply, the ad reply and the record layouts. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void parseParamsSkipsMalformedPiecesAndKeepsTheLastValue() {
        assertNull(ScreenUtils.parseParams(null));
        assertNull(ScreenUtils.parseParams(""));
        // Empty pieces, a piece without '=', one with an empty value and one with two '=' are all
        // dropped, and the repeated key a keeps its last value, so only a=3 survives.
        assertEquals(Collections.singletonMap("a", "3"), ScreenUtils.parseParams("a=1;;k;k=;x=1=2;a=3"));
    }

    @Test
    public void auditPassesOnlyASuccessfulPassReply() throws Exception {
        // One-element arrays let the handler lambda see the reply and status code the test changes
        // between calls, since a lambda captures only effectively final locals.
        String[] reply = new String[1];
        int[] code = new int[1];
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // to build the audit address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audit/query", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // With no audit address set, checkQuery must answer false rather than pass.
            System.clearProperty("ottlogin.UC_CONTENT_VERIFY");
            assertFalse(new AuditChecker().checkQuery("app", "1", "program"));
            System.setProperty("ottlogin.UC_CONTENT_VERIFY", "http://127.0.0.1:" + server.getAddress().getPort());
            code[0] = 200;
            // The only accepted shape: top-level status 0, message success and data.status pass.
            reply[0] = "{\"status\":0,\"message\":\"success\",\"data\":{\"status\":\"pass\"}}";
            AuditChecker checker = new AuditChecker();
            assertTrue(checker.checkQuery("app", "1", "program"));
            assertEquals(reply[0], checker.getCheckResult());
            // Each refused reply breaks one condition: a nonzero status, a missing or other
            // message, missing or empty data, data.status reject, or text that isn't JSON. The
            // checker is reused, so getCheckResult must follow the newest reply.
            for (String refused : new String[] {"{\"status\":1,\"message\":\"success\",\"data\":{\"status\":\"pass\"}}",
                    "{\"status\":0,\"data\":{\"status\":\"pass\"}}", "{\"status\":0,\"message\":\"fail\",\"data\":{\"status\":\"pass\"}}",
                    "{\"status\":0,\"message\":\"success\"}", "{\"status\":0,\"message\":\"success\",\"data\":{}}",
                    "{\"status\":0,\"message\":\"success\",\"data\":{\"status\":\"reject\"}}", "not json"}) {
                reply[0] = refused;
                assertFalse(refused, checker.checkQuery("app", "1", "program"));
                assertEquals(refused, checker.getCheckResult());
            }
            // An HTTP 500 carrying a pass body is still refused, so the status code counts as well
            // as the body.
            code[0] = 500;
            reply[0] = "{\"status\":0,\"message\":\"success\",\"data\":{\"status\":\"pass\"}}";
            assertFalse(checker.checkQuery("app", "1", "program"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void adReplyKeysFillTheBeansAndOtherTextGivesNoBlocks() {
        // The second slot and its media are empty objects and the second block is empty, to show
        // what missing keys become.
        List<AdBlock> blocks = AdResponseParser.parse("[{\"type\":\"before\",\"slots\":[{\"position\":3,\"duration\":1,"
                + "\"layout\":\"\",\"title\":\"t\",\"medias\":[{\"type\":\"video\",\"filePath\":\"http://a/1.mp4\",\"length\":15,\"index\":2}]},"
                + "{\"medias\":[{}]}]},{}]");
        assertEquals(2, blocks.size());
        assertEquals(Arrays.asList("before", 3, 1, "", "t", "video", "http://a/1.mp4", 15, 2),
                Arrays.asList(blocks.get(0).type, blocks.get(0).slots.get(0).position, blocks.get(0).slots.get(0).duration,
                        blocks.get(0).slots.get(0).layout, blocks.get(0).slots.get(0).title, blocks.get(0).slots.get(0).medias.get(0).type,
                        blocks.get(0).slots.get(0).medias.get(0).filePath, blocks.get(0).slots.get(0).medias.get(0).length,
                        blocks.get(0).slots.get(0).medias.get(0).index));
        // Missing numbers become 0 and missing strings null, while the first slot shows that an
        // empty layout string stays empty.
        assertEquals(Arrays.asList(0, null, null, 0),
                Arrays.asList(blocks.get(0).slots.get(1).position, blocks.get(0).slots.get(1).layout,
                        blocks.get(0).slots.get(1).medias.get(0).filePath, blocks.get(0).slots.get(1).medias.get(0).length));
        // An empty block keeps a null slots list, not an empty one.
        assertNull(blocks.get(1).type);
        assertNull(blocks.get(1).slots);
        // A JSON object instead of an array, or non-JSON text, yields an empty list, not null.
        assertTrue(AdResponseParser.parse("{\"type\":\"before\"}").isEmpty());
        assertTrue(AdResponseParser.parse("not json").isEmpty());
    }

    @Test
    public void recordsKeepTheirLayouts() throws Exception {
        File log = temp.newFile();
        // Records go to a fresh temporary file through the property the log SDK reads.
        System.setProperty("logsdk.file", log.getPath());
        VodLogUploader vod = VodLogUploader.getInstance();
        // The play id comes first so that every vod line ends with the same id.
        vod.generatePlayId();
        vod.reportVodStart("c", "s", 0f, "HD", 1000);
        // Changing 0f to 2f and HD to SD turns the fourth and fifth fields from 0,0 to 1,1 in the
        // expected lines.
        vod.reportVodStart("c", "s", 2f, "SD", 1000);
        vod.reportSeekStart("c", "s", 0f, "HD", 1000, 5);
        vod.reportVodRealStart("c", "s", 0f, "HD", 1000, 6, 7);
        vod.reportVodEnd("c", "s", 0f, "HD", 1000, 8, 1);
        vod.reportRealDuration("c", "s", 9);
        AdLogUploader ad = AdLogUploader.getInstance();
        // With -1 the last field is left out (6, tab, 0,a,c,1,2,3); with 4 it is appended; a null
        // real-start value prints as null; and the stop record keeps -1.
        ad.reportAdStart("a", "c", -1, 1, 2, 3);
        ad.reportAdStart("a", "c", 4, 1, 2, 3);
        ad.reportAdRealStart("a", "c", null, 1, 2, 3);
        ad.reportAdStop("a", "c", -1, 1, 2, 3);
        List<String> lines = Files.readAllLines(log.toPath());
        // The play id is the last comma field of the first line: digits, a dash, then a number
        // from 1000 to 9999.
        String id = lines.get(0).substring(lines.get(0).lastIndexOf(',') + 1);
        assertTrue(id, id.matches("\\d+-[1-9]\\d{3}"));
        // Each line is the upload type (4 for vod, 6 for ad), a tab, then an event code as first
        // field; only vod lines end with the play id.
        assertEquals(Arrays.asList("4\t0,c,s,0,0,1000," + id, "4\t0,c,s,1,1,1000," + id, "4\t11,c,s,0,0,1000,5," + id,
                "4\t7,c,s,0,0,1000,6,7," + id, "4\t3,c,s,0,0,1000,8,1," + id, "4\t18,c,s,9," + id,
                "6\t0,a,c,1,2,3", "6\t0,a,c,1,2,3,4", "6\t1,a,c,1,2,3,null", "6\t2,a,c,1,2,3,-1"), lines);
    }
}
