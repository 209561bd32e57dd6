/*
 * The host's part: Robolectric plays the TV, for the start (main, below) and for the tests alike.
 * It starts the content-audit replacement on a free loopback port and points
 * ottlogin.UC_CONTENT_VERIFY at it, gives the ad SDK stand-in the sample reply unless
 * adsdk.response names another, gives every MediaPlayer source media info (an .mp4 ad clip lasts
 * AD_MS, any other source PROGRAM_MS), and moves Robolectric's clock. SurfaceViews get a valid
 * surface through ShadowTvSurfaceView (robolectric.properties).
 */
package tv.pelbevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import tv.pelbevex.auditserver.AuditServer;
import tv.pelbevex.icntvplayersdk.R;
import tv.pelbevex.icntvplayersdk.act.MainActivity;

public class TvHost {
    public static final int AD_MS = 5000;
    public static final int PROGRAM_MS = 600000;
    public static final int PREPARE_MS = 200;
    public static final Map<String, Integer> KEYS = Map.of("center", KeyEvent.KEYCODE_DPAD_CENTER,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "down", KeyEvent.KEYCODE_DPAD_DOWN, "up", KeyEvent.KEYCODE_DPAD_UP);
    private static HttpServer auditServer;

    /** Settings, the audit replacement and media info; call it before the activity is built. */
    public static void setUp() throws IOException {
        if (System.getProperty("adsdk.response") == null) {
            System.setProperty("adsdk.response", "stubs/ad-reply.json");
        }
        if (auditServer == null) {
            auditServer = AuditServer.start(0, new File(System.getProperty("audit.list", "stubs/audit-list.properties")));
        }
        System.setProperty("ottlogin.UC_CONTENT_VERIFY", "http://127.0.0.1:" + auditServer.getAddress().getPort());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").endsWith(".mp4") ? AD_MS : PROGRAM_MS, PREPARE_MS));
    }

    /** Presses a key on the activity, as the remote does. */
    public static void press(MainActivity activity, String key) {
        int code = KEYS.get(key);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Moves the clock by steps of stepMs while the other threads work, until done holds or
     * clockMs have passed; tells whether done holds.
     */
    public static boolean until(BooleanSupplier done, long clockMs, long stepMs) {
        for (long passed = 0; !done.getAsBoolean(); passed += stepMs) {
            if (passed >= clockMs) {
                return false;
            }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** What the player container shows: each child's class, tag, size and text. */
    public static String describe(ViewGroup container) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            out.append("  ").append(child.getClass().getSimpleName()).append(" tag=").append(child.getTag())
                    .append(' ').append(child.getWidth()).append('x').append(child.getHeight());
            if (child instanceof TextView) {
                out.append(" text=").append(((TextView) child).getText());
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** The start: MainActivity on the TV, keys from standard input, the clock in real time. */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            setUp();
            BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        keys.add(line.trim());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                keys.add("quit");
            }, "keys");
            reader.setDaemon(true);
            reader.start();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ViewGroup container = activity.findViewById(R.id.fra_player);
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            int toastsShown = 0;
            long clock = System.currentTimeMillis();
            while (true) {
                long now = System.currentTimeMillis();
                ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
                clock = now;
                for (; toastsShown < toasts.size(); toastsShown++) {
                    System.out.println("TOAST " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
                }
                String key = keys.poll(20, TimeUnit.MILLISECONDS);
                if (key == null || key.isEmpty()) {
                    continue;
                }
                if (key.equals("quit")) {
                    controller.pause().stop().destroy();
                    return;
                }
                if (!KEYS.containsKey(key)) {
                    System.out.println("KEY " + key + ": unknown; keys are " + KEYS.keySet() + " and quit");
                    continue;
                }
                press(activity, key);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                System.out.print("KEY " + key + ", the player container shows:\n" + describe(container));
            }
        }
    }
}
