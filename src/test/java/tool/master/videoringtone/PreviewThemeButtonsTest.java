/*
 * Tests the preview, background and call-button screens, the settings dialog, DailyService and the
 * blur helpers under Robolectric with native graphics, so images decode and can be compared pixel
 * by pixel. Each test writes the app's own preferences through Preference and drives the screens
 * with clicks, touch events or lifecycle calls. It advances the main looper by hand, so delayed
 * work runs only when a test idles it. Images loaded by Glide are awaited by polling, and an image
 * is identified by one sampled pixel.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import tool.master.videoringtone.Service.AlarmReceiver;
import tool.master.videoringtone.Service.DailyService;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewThemeButtonsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file as the app's own Preference instances, so values written here are what
     * the screens read, and the reverse.
     */
    private final Preference prefs = new Preference(app);

    private Activity home() {
        // setup runs the full start lifecycle, which also queues DailyService.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Clicks a home button and builds the screen it starts. */
    private <T extends Activity> T open(Activity home, int button, Class<T> cls) {
        home.findViewById(button).performClick();
        // Takes the single intent the click queued and builds the screen from it, so its extras
        // reach the new activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, next).setup().get();
        // Runs work the screen posted during setup before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static boolean marked(ViewGroup grid, int cell) {
        // A cell counts as marked only when its loutSelected view is VISIBLE; GONE and INVISIBLE
        // both read as unmarked.
        return grid.getChildAt(cell).findViewById(R.id.loutSelected).getVisibility() == View.VISIBLE;
    }

    private static Bitmap loaded(ImageView view) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, about five seconds, for Glide to set a
        // BitmapDrawable; if none arrives, the cast below fails the test with an exception.
        for (int i = 0; i < 50 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int pixel(Bitmap b) {
        // Samples one pixel, centred across and a fifth of the way down: a 720×1280 bitmap gives
        // (360, 256).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 5);
    }

    private Bitmap asset(String path) throws Exception {
        return BitmapFactory.decodeStream(app.getAssets().open(path));
    }

    private static boolean shows(ImageView view, int drawable) {
        // Drawables inflated from the same resource share one ConstantState, so identity here
        // means the view shows that resource.
        return view.getDrawable().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
    }

    @Test
    public void previewPlaysStoredVideoWithVibrationAndFlashUntilAccepted() throws Exception {
        // An android.resource URI for the raw video, which the preview must pass to VideoView
        // unchanged.
        String video = "android.resource://" + app.getPackageName() + "/" + R.raw.ringtone_blue;
        prefs.setBoolean("alvideo", true);
        prefs.setString("videouri", video);
        // The accept button image, in the form a call-button choice stores it.
        prefs.setString("cgreen", "file:///android_asset/call/c1/0.png");
        prefs.setBoolean("vibrate", true);
        prefs.setBoolean("flash", true);
        VideoPreviewActivity preview = open(home(), R.id.btnPreview, VideoPreviewActivity.class);
        VideoView videoView = preview.findViewById(R.id.video);
        assertEquals(video, shadowOf(videoView).getVideoPath());
        // Compares the decoded asset with what Glide put into the accept view, by a single pixel.
        assertEquals(pixel(asset("call/c1/0.png")), pixel(loaded((ImageView) preview.findViewById(R.id.accept))));

        // The prepared callback stands for the video being ready; vibration and flash are expected
        // only after it.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // A repeat index of 0 loops the vibration pattern from its start until it is cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        Camera camera = preview.camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // After 300 ms of looper time the torch is off again, so the flash blinks rather than
        // staying lit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        preview.findViewById(R.id.accept).performClick();
        // 900 ms of looper time lets the delayed steps after the tap run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(preview.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void muteToggleRestoresTheSavedVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Set before the screen exists, so 7 is the volume in force when mute is tapped.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class).setup().get();
        ImageView icon = preview.findViewById(R.id.imgMuteSound);
        preview.findViewById(R.id.loutMuteRingtone).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shows(icon, R.drawable.ic_mute));
        // Changed while muted; the unmute below must restore 7, the value saved at mute time, not
        // this 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        preview.findViewById(R.id.loutMuteRingtone).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shows(icon, R.drawable.ic_unmute));
    }

    @Test
    public void leavingThePreviewStopsVibrationFlashAndMuteUntilItReturns() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        prefs.setBoolean("alvideo", true);
        prefs.setString("videouri", "android.resource://" + app.getPackageName() + "/" + R.raw.ringtone_blue);
        prefs.setBoolean("vibrate", true);
        prefs.setBoolean("flash", true);
        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        VideoPreviewActivity preview = controller.get();
        VideoView videoView = preview.findViewById(R.id.video);
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Mute is turned on before leaving, so the return can be checked to mute again.
        preview.findViewById(R.id.loutMuteRingtone).performClick();
        Camera camera = preview.camera;

        // Leaving runs onPause and onStop; the 900 ms idle then lets delayed cleanup finish.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(camera).isReleased());
        // The field is cleared as well as released, so a return opens a new camera.
        assertNull(preview.camera);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // On return the host prepares the video again.
        controller.restart();
        // Mute is applied again on return, dropping the volume to 0 before the video is prepared
        // again.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.camera.getParameters().getFlashMode());
    }

    @Test
    public void backgroundTapIsStoredAndHomeReloadsIt() throws Exception {
        Activity home = home();
        // With no background stored, home shows the default asset theme/bg2.jpg.
        assertEquals(pixel(asset("theme/bg2.jpg")), pixel(loaded((ImageView) home.findViewById(R.id.homeBG))));
        home.findViewById(R.id.btnTheme).performClick();
        Intent themeIntent = shadowOf(home).getNextStartedActivity();
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, themeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup grid = theme.findViewById(R.id.rcvbg);
        // Three asset backgrounds; with the default stored, only the middle cell, theme/bg2.jpg,
        // is marked.
        assertEquals(3, grid.getChildCount());
        assertTrue(marked(grid, 1));
        assertFalse(marked(grid, 0) || marked(grid, 2));

        // A tap on cell 0 picks theme/bg1.jpg as an asset, closes the screen and answers
        // RESULT_OK.
        theme.rcvbg.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(theme.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(theme).getResultCode());
        assertEquals("theme/bg1.jpg", prefs.getString("bgThemePath"));
        // With true as the default, only a stored false passes, not a missing key.
        assertFalse(prefs.getBoolean("boolTheme", true));
        // Delivers the answer to home's onActivityResult under the request code of themeIntent,
        // which triggers the reload checked next.
        shadowOf(home).receiveResult(themeIntent, Activity.RESULT_OK, null);
        assertEquals(pixel(asset("theme/bg1.jpg")), pixel(loaded((ImageView) home.findViewById(R.id.homeBG))));
    }

    @Test
    public void galleryPickIsStoredAndMarkedByUriAndCancelKeepsBackground() {
        // Preset so that the cancelled pick can be shown to leave it untouched.
        prefs.setString("bgThemePath", "theme/bg3.jpg");
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        theme.findViewById(R.id.ivoption).performClick();
        // The gallery button starts a pick for a result rather than a plain activity.
        Intent pick = shadowOf(theme).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(theme).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(theme.isFinishing());
        assertEquals("theme/bg3.jpg", prefs.getString("bgThemePath"));

        // Only this URI's text is checked: it must be stored as the path, with boolTheme true.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(theme).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(theme.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(theme).getResultCode());
        assertEquals(image.toString(), prefs.getString("bgThemePath"));
        assertTrue(prefs.getBoolean("boolTheme"));

        ThemeActivity again = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // setTheme returns the stored path; since it is a URI rather than one of the three asset
        // paths, no cell is marked.
        assertEquals(image.toString(), again.adapter.setTheme());
        assertFalse(marked(again.rcvbg, 0) || marked(again.rcvbg, 1) || marked(again.rcvbg, 2));
    }

    @Test
    public void callButtonTapStoresStyleAndCurrentIsMarked() {
        SelectButtonActivity select = open(home(), R.id.btnCallButton, SelectButtonActivity.class);
        RecyclerView grid = select.findViewById(R.id.rcvcall);
        // With no call button stored, cell 0 is marked as the default.
        assertTrue(marked(grid, 0));
        assertFalse(marked(grid, 1));

        View cell = grid.getChildAt(1);
        // The centre of cell 1, in the grid's coordinates.
        float x = (cell.getLeft() + cell.getRight()) / 2f, y = (cell.getTop() + cell.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, sent as raw events so that
        // touch listeners on the grid see it as they would a user's tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(select.isFinishing());
        // Cell 1 maps to style c1: its thumbnail, then 0.png for accept and 1.png for decline
        // inside call/c1.
        assertEquals("file:///android_asset/callthumb/c1.png", prefs.getString("scall"));
        assertEquals("file:///android_asset/call/c1/0.png", prefs.getString("cgreen"));
        assertEquals("file:///android_asset/call/c1/1.png", prefs.getString("cred"));

        RecyclerView again = Robolectric.buildActivity(SelectButtonActivity.class).setup().get().findViewById(R.id.rcvcall);
        shadowOf(Looper.getMainLooper()).idle();
        // A new screen reads scall, so the mark moves to cell 1.
        assertFalse(marked(again, 0));
        assertTrue(marked(again, 1));
        // A holder reused for another item after a scroll.
        RecyclerView.ViewHolder reused = again.findViewHolderForAdapterPosition(1);
        // Rebinding this holder to item 0 must hide the mark, so binding has to set GONE itself
        // rather than only show the mark when it applies.
        again.getAdapter().bindViewHolder(reused, 0);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.loutSelected).getVisibility());
    }

    @Test
    public void settingsToggleVibrateAndFlashWithIcons() {
        Activity home = home();
        home.findViewById(R.id.btnSetting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView vibrateIcon = dialog.findViewById(R.id.img_Vibrate), flashIcon = dialog.findViewById(R.id.img_Flash);
        // Both settings start unset, which reads as false, so one tap each turns them on.
        dialog.findViewById(R.id.lout_Vibrate).performClick();
        dialog.findViewById(R.id.lout_Flash).performClick();
        assertTrue(prefs.getBoolean("vibrate") && prefs.getBoolean("flash"));
        assertTrue(shows(vibrateIcon, R.drawable.ic_on1) && shows(flashIcon, R.drawable.ic_on1));
        // Turning vibration on also makes the device vibrate.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        dialog.findViewById(R.id.lout_Vibrate).performClick();
        assertFalse(prefs.getBoolean("vibrate"));
        assertTrue(shows(vibrateIcon, R.drawable.ic_off1));
        // A reopened dialog takes its icons from the stored values.
        home.findViewById(R.id.btnSetting).performClick();
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(shows((ImageView) reopened.findViewById(R.id.img_Vibrate), R.drawable.ic_off1));
        assertTrue(shows((ImageView) reopened.findViewById(R.id.img_Flash), R.drawable.ic_on1));
    }

    @Test
    public void homeStartsStickyDailyServiceAndAlarmReceiverIsDeclared() throws Exception {
        home();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailyService.class.getName(), started.getComponent().getClassName());
        Service service = Robolectric.buildService(DailyService.class, started).create().get();
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        // getReceiverInfo throws when the manifest does not declare the receiver, so reaching
        // assertNotNull proves the declaration.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AlarmReceiver.class), 0));
    }

    @Test
    public void blurReturnsBitmapOfSourceSizeThatDiffers() throws Exception {
        Bitmap source = asset("theme/bg2.jpg");
        Bitmap blurred = Helper.blurAsset(app, "theme/bg2.jpg");
        assertTrue(source.getWidth() == blurred.getWidth() && source.getHeight() == blurred.getHeight());
        // sameAs is false once any pixel differs, so the blur changed the image.
        assertFalse(blurred.sameAs(source));

        // A picked image is simulated by a PNG in the cache directory; its file URI goes through
        // ContentResolver.openInputStream just as a content URI would.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap gallery = Helper.blurGallery(app, Uri.fromFile(file).toString());
        assertEquals(source.getWidth(), gallery.getWidth());
        assertFalse(gallery.sameAs(source));
    }
}
