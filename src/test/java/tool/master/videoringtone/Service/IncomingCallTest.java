/*
 * Drives the app's incoming-call handling under Robolectric by broadcasting phone-state changes
 * and checking what the app starts in response. With overlay access it starts a CallerService that
 * adds a window through the WindowManager; without it, a CallerActivity is started. Each test
 * stores a per-number video in the "VideoSave" preferences, and sets a global video through
 * Preference where needed, then reads the caller's name, number and video path back from the views
 * shown. The ringer-mode and music-volume checks expect the ringer to be silent while the screen
 * is up and the earlier mode to come back on answer, decline or close. phoneState must run before
 * startedService, because the service intent only exists once the broadcast has been handled.
 */
package tool.master.videoringtone.Service;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * NUMBER has its own video and a contact match. OTHER has neither, so it only gets a video
     * once the global one is set.
     */
    private static final String NUMBER = "+15550100";
    private static final String OTHER = "+15550199";
    /**
     * Both video URIs point at raw resources in the app package, so videoPath can compare the
     * exact string the app hands to the VideoView.
     */
    private static final String OWN_VIDEO = "android.resource://tool.master.videoringtone/" + R.raw.ringtone_blue;
    private static final String GLOBAL_VIDEO = "android.resource://tool.master.videoringtone/" + R.raw.ringtone_green;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);

    /**
     * The contacts provider: NUMBER is Ada, with a photo; other numbers have no match.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every query under the contacts authority, whatever the projection. The number is
         * the trimmed last path segment, so "+15550100" yields the row for Ada and any other
         * number yields an empty cursor, which the tests expect to show as "Unknown number".
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI});
            if (uri.getLastPathSegment().trim().equals(NUMBER)) {
                cursor.addRow(new Object[]{"Ada", "android.resource://tool.master.videoringtone/" + R.drawable.ic_cotact});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registers the fake provider under ContactsContract.AUTHORITY, so the app's PhoneLookup
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Mode 0 is MODE_PRIVATE, and the key is the full number string. commit writes
        // synchronously, so the mapping exists before the first broadcast.
        app.getSharedPreferences("VideoSave", 0).edit().putString(NUMBER, OWN_VIDEO).commit();
    }

    @Test
    public void ringingCallShowsOverlayUntilItStopsRinging() {
        // Starting from VIBRATE rather than the default lets the last assertion tell a restored
        // mode apart from an untouched one.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ShadowSettings.setCanDrawOverlays(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        ServiceController<CallerService> service = startedService();
        View window = windows().get(0);
        assertEquals("Ada", text(window, R.id.nameTV));
        assertEquals(NUMBER, text(window, R.id.numberTV).trim());
        assertEquals(View.VISIBLE, window.findViewById(R.id.photoIV).getVisibility());
        assertEquals(OWN_VIDEO, videoPath(window));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        // Going IDLE should make the app stop its own service. Robolectric only records the stop,
        // so destroy is run by hand, and the window is expected to be gone afterwards.
        assertEquals(CallerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(windows().isEmpty());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void withoutOverlayAccessCallerActivityShowsGlobalVideoAndClosesOnDecline() {
        setGlobalVideo();
        // Overlay access is not granted here, so the ringing broadcast is expected to start
        // CallerActivity instead of the service.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
        CallerActivity activity = Robolectric.buildActivity(CallerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Unknown number", text(screen, R.id.nameTV));
        assertEquals(GLOBAL_VIDEO, videoPath(screen));

        activity.findViewById(R.id.decline).performClick();
        // The screen is expected to close within 300 ms of the decline, so the looper is advanced
        // that far before checking isFinishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callerScreenClosedWithoutAnAnswerRestoresTheRingerMode() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        ActivityController<CallerActivity> screen = Robolectric.buildActivity(CallerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // While the caller screen is up the ringer is expected to be silent. Pausing, stopping and
        // destroying it without an answer must bring back VIBRATE.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        screen.pause().stop().destroy();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void noRingtoneStartsNothingAndANumberWithoutItsOwnGetsTheGlobalVideo() {
        ShadowSettings.setCanDrawOverlays(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
        // OTHER has no video of its own and no global video is set yet, so neither a service nor
        // an activity may start.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the global switches and URI are set, the same number yields the service playing the
        // global video.
        setGlobalVideo();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
        startedService();
        assertEquals(GLOBAL_VIDEO, videoPath(windows().get(0)));
    }

    @Test
    public void muteToggleAndVolumeKeysSilenceTheMusicStream() {
        // Volume 5 is the value the second mute click must restore. The first click drops the
        // music stream to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View window = showOverlay();
        window.findViewById(R.id.loutMuteRingtone).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        window.findViewById(R.id.loutMuteRingtone).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After unmuting, a volume-up key on the overlay is expected to silence the stream, not
        // raise it: 5 becomes 0.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void acceptAndDeclineRestoreTheRingerMode() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        View window = showOverlay();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        window.findViewById(R.id.decline).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // Setting SILENT by hand before accept checks that accept restores the remembered VIBRATE
        // instead of leaving the current mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        window.findViewById(R.id.accept).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The incoming layout is expected to be hidden within 300 ms of accept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, window.findViewById(R.id.incomingLay).getVisibility());
    }

    /**
     * Sets both switches and the URI, so a number without its own entry in VideoSave falls back to
     * GLOBAL_VIDEO.
     */
    private void setGlobalVideo() {
        Preference preference = new Preference(app);
        preference.setBoolean("checkAllConService", true);
        preference.setBoolean("alvideo", true);
        preference.setString("videouri", GLOBAL_VIDEO);
    }

    private View showOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        startedService();
        return windows().get(0);
    }

    /**
     * Sends the broadcast the system sends on a call-state change, then drains the main looper.
     * This lets the receiver run and queue its start requests before the caller inspects them.
     */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the host's part: creates the service that the app asked to start.
     */
    private ServiceController<CallerService> startedService() {
        // Fails unless the next queued service is CallerService. The same intent is then used to
        // create it, so the service sees whatever extras the app put in.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(CallerService.class, intent).create();
    }

    /**
     * Returns the views added through the WindowManager; the tests take the overlay as the first
     * entry.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric plays nothing, so the path set on the VideoView is read from its shadow.
     */
    private static String videoPath(View root) {
        return ((ShadowVideoView) Shadow.extract((VideoView) root.findViewById(R.id.video))).getVideoPath();
    }
}
