/*
 * Robolectric tests that open VideoThemeActivity through HomeActivity's video button, then check
 * how many grid cells appear and which video PreviewSetActivity plays after a local cell, an
 * online cell or a gallery pick is chosen. They also check that a cached online list survives a
 * failed or unsuccessful service answer and being offline, and what the first cell does to
 * preferences. The online lists come from a local HTTP server: the stub process or an in-test
 * HttpServer. Static fields on both activities are reset before each test, because several
 * assertions read them directly.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;

import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoThemeActivityTest {
    /**
     * Thumbnail preference value the test expects after the first (none) cell is chosen.
     */
    private static final String NONE = "file:///android_asset/image/none_image.png";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Preference pref = new Preference(app);

    /**
     * Static fields keep their values between tests in one JVM, so a leftover from or isDef could
     * make a later assertion pass by accident.
     */
    @Before
    public void resetStatics() {
        VideoThemeActivity.videoUri = null;
        PreviewSetActivity.from = -1;
        PreviewSetActivity.isDef = false;
    }

    @Test
    public void localVideoTapOpensPreviewOnFreshInstall() {
        VideoThemeActivity activity = open();
        assertEquals(3, grid(activity).getAdapter().getItemCount());

        cell(activity, 1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        String uri = next.getStringExtra("OffLineUri");
        String raw = "android.resource://" + app.getPackageName() + "/";
        // The test does not fix which of the two raw resources is chosen, so either one is
        // accepted.
        assertTrue(uri, Arrays.asList(raw + R.raw.ringtone_blue, raw + R.raw.ringtone_green).contains(uri));
        assertEquals(uri, playedBy(next));
    }

    @Test
    public void onlineVideosComeFromTheServiceAndOpenPreview() throws Exception {
        // The folder holds only thum/Blue Sky.jpg, so the stub answers a list of just "Blue
        // Sky.jpg".
        Path folder = Files.createTempDirectory("videos");
        Files.createDirectory(folder.resolve("thum"));
        Files.copy(Paths.get("stubs/videos/thum/Sunset Sky.jpg"), folder.resolve("thum/Blue Sky.jpg"));
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/VideoListServer.java", folder.toString(), "0").redirectErrorStream(true).start();
        try {
            String base = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine()
                    .replace("listening on ", "");
            Constant.DataCallingURL = base + "/";
            // Android tells newly registered receivers the current connectivity.
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            VideoThemeActivity activity = open();
            RecyclerView grid = grid(activity);
            // The fetch finishes off the main thread, so this polls for up to 100 rounds of about
            // 50 ms each until the fourth cell appears.
            for (int i = 0; i < 100 && grid.getAdapter().getItemCount() < 4; i++) {
                idle();
            }
            assertEquals(4, grid.getAdapter().getItemCount());
            // The stub's url field is the base without a slash, and the app stores it as given.
            assertEquals(base, pref.getString("url"));

            cell(activity, 3).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(1, PreviewSetActivity.from);
            assertEquals("Blue Sky", next.getStringExtra("title"));
            // The space in the title is expected percent-encoded as %20; the stub serves the file
            // after getPath decodes it.
            assertEquals(base + "/thum/Blue%20Sky.jpg", next.getStringExtra("thumb"));
            assertEquals(base + "/Blue%20Sky.mp4", next.getStringExtra("path"));
            assertEquals(base + "/Blue%20Sky.mp4", playedBy(next));
        } finally {
            // In finally so the child process is killed even when an assertion fails.
            stub.destroy();
        }
    }

    @Test
    public void galleryPickOpensPreview() {
        VideoThemeActivity activity = open();
        activity.findViewById(R.id.ivoption).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(22, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());

        Uri video = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/7");
        // Delivers a fake media-store video URI, id 7, as the picker's result for the pending
        // request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A gallery pick marks the preview with from 0 and isDef true, whereas an online cell
        // gives from 1.
        assertEquals(0, PreviewSetActivity.from);
        assertTrue(PreviewSetActivity.isDef);
        assertEquals(video.toString(), playedBy(next));
    }

    @Test
    public void cachedListStaysWhenOfflineOrTheAnswerFails() throws Exception {
        // Seeds a cached list, url and cache value; every round below expects these to stay
        // unchanged.
        pref.setString("url", "http://127.0.0.1:1");
        pref.setString("list", "[\"Old.jpg\"]");
        pref.setInteger("cache", 5);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // answer[0] is the body to send, where null means a 500 with no body; answer[1] receives
        // the last request body.
        final String[] answer = new String[2];
        server.createContext("/", exchange -> {
            // The \A delimiter makes next() return the whole request body as one token.
            answer[1] = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            byte[] body = answer[0] == null ? new byte[0] : answer[0].getBytes("UTF-8");
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(answer[0] == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Constant.DataCallingURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Constant.DataPassword = "set";
        try {
            // The first round fails with a 500. The second answers success 0 with a new cache and
            // list. In both rounds the old list must remain and the request must carry password
            // "set".
            for (String reply : new String[]{null, "{\"success\":0,\"cache\":6,\"url\":\"x\",\"list\":[\"New.jpg\"]}"}) {
                answer[0] = reply;
                VideoThemeActivity activity = open();
                for (int i = 0; i < 50 && grid(activity).getAdapter().getItemCount() < 4; i++) {
                    idle();
                }
                assertEquals(4, grid(activity).getAdapter().getItemCount());
                assertEquals("[\"Old.jpg\"]", pref.getString("list"));
                assertEquals(5, (int) pref.getInteger("cache"));
                assertEquals("set", new JSONObject(answer[1]).getString("password"));
            }
        } finally {
            server.stop(0);
        }

        // A null active network makes the device look offline; the cached cells must still show
        // along with the message.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        VideoThemeActivity activity = open();
        assertEquals(4, grid(activity).getAdapter().getItemCount());
        assertTrue(hasText(activity.getWindow().getDecorView(), "No Internet Connection"));
    }

    @Test
    public void noneCellTurnsAllContactsOff() {
        pref.setBoolean("checkAllConService", true);
        VideoThemeActivity activity = open();
        cell(activity, 0).performClick();
        // Runs the work posted by the click, including the toast, before preferences and views are
        // checked.
        idle();
        assertFalse(pref.getBoolean("checkAllConService", true));
        assertEquals(app.getString(R.string.individual_only_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(NONE, pref.getString("videoThumb"));
        // Only the none cell shows the selected marker afterwards.
        View cell0 = grid(activity).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, cell0.findViewById(R.id.loutSelected).getVisibility());
        View cell1 = grid(activity).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, cell1.findViewById(R.id.loutSelected).getVisibility());
    }

    /** Opens the video list from the home screen's button, as the user does. */
    private VideoThemeActivity open() {
        // setup() takes the activity through create, start and resume. The started intent is
        // reused so VideoThemeActivity receives the same extras the app sends.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnVideo).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        VideoThemeActivity activity = Robolectric.buildActivity(VideoThemeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rcvvid);
    }

    private static View cell(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out, which would
        // throw here.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.relvid);
    }

    /** Builds the PreviewSetActivity that was started and answers the video it plays. */
    private static String playedBy(Intent intent) {
        // Checks the target class first, so a wrong destination fails clearly instead of building
        // the wrong activity.
        assertEquals(PreviewSetActivity.class.getName(), intent.getComponent().getClassName());
        Activity preview = Robolectric.buildActivity(PreviewSetActivity.class, intent).setup().get();
        // The shadow VideoView records the path or URI it was given, so no playback is needed.
        return shadowOf((VideoView) preview.findViewById(R.id.video)).getVideoPath();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep lets background threads make progress before the next idle call
            // picks up what they post.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
