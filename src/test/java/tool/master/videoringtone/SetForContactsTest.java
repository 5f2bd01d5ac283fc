/*
 * Exercises the flow from PreviewSetActivity to stored ringtone choices: a video for all contacts,
 * for contacts picked in ContactList, or for nobody when a grant is missing or the pick is
 * cancelled. A fake provider supplies three phone rows. Helpers repeat the clicks made through the
 * preview's choice dialog, then hand ContactList's result back to the preview by hand, because
 * Robolectric does not carry results between activities built separately. Outcomes are read from
 * Preference keys, from the "VideoSave" map of number to video URI, and from the HomeActivity the
 * preview starts once a choice is stored. PreviewSetActivity.from and isDef are static, so they
 * are set before each preview is built.
 */
package tool.master.videoringtone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import tool.master.videoringtone.Service.NLService;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetForContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * URI of a packaged raw video, used as the local video; the tests expect it stored unchanged
     * under each key.
     */
    private final String raw = "android.resource://" + app.getPackageName() + "/" + R.raw.ringtone_blue;
    private final Preference pref = new Preference(app);
    private final SharedPreferences videoSave = app.getSharedPreferences("VideoSave", Context.MODE_PRIVATE);

    /**
     * The phone's contacts: Robolectric has none, so this answers ContactList's Phone query.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only the Phone content URI gets rows; any other URI gets null. MatrixCursor.addRow needs
         * exactly as many values as columns, so ContactList's projection must have three columns,
         * filled in its own order. The rows are not in name order, yet tapping positions 0 and 2
         * saves Alice's and Carol's numbers, so the list is expected to sort them by name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"3", "Carol", "+15550103"});
            cursor.addRow(new Object[]{"1", "Alice", "+15550101"});
            cursor.addRow(new Object[]{"2", "Bob", "+15550102"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void contacts() {
        // Creating the provider with a ProviderInfo that names the contacts authority registers it
        // for that authority. READ_CONTACTS is granted so ContactList may query it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Opens the preview as a local video cell of VideoThemeActivity does.
     */
    private PreviewSetActivity localPreview() {
        // Resets the statics for a local video; the first test later switches from to 1 for a
        // remote one.
        PreviewSetActivity.from = 0;
        PreviewSetActivity.isDef = false;
        return Robolectric.buildActivity(PreviewSetActivity.class,
                new Intent(app, PreviewSetActivity.class).putExtra("OffLineUri", raw)).setup().get();
    }

    private void setForAll(Activity preview) {
        preview.findViewById(R.id.btnSetForAll).performClick();
        // "Set for all" opens a dialog, and loutAllContacts in the latest dialog picks every
        // contact.
        ShadowDialog.getLatestDialog().findViewById(R.id.loutAllContacts).performClick();
    }

    private void grantAll() {
        // Grants overlay access, notification-listener access (the setting names NLService's
        // component) and five runtime permissions. With all of them granted, the choice is stored
        // instead of sending the user off to a grant screen.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
    }

    private void assertHome(Activity activity) {
        // A stored choice is expected to start HomeActivity as the next activity.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens ContactList from the preview's "An individual", as the app does.
     */
    private ContactList pick(PreviewSetActivity preview) {
        preview.findViewById(R.id.btnSetForAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.loutAnIndividual).performClick();
        // The preview only records the ContactList intent, so the list is built from that intent
        // by hand.
        return Robolectric.buildActivity(ContactList.class, shadowOf(preview).getNextStartedActivity()).setup().get();
    }

    private void tapRow(ContactList list, int position) {
        // Idles first so the adapter has bound its rows; findViewHolderForAdapterPosition gives
        // null for a row that is not bound.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) list.findViewById(R.id.rcvContact)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Closes ContactList with the given control and hands its answer back to the preview.
     */
    private void answer(PreviewSetActivity preview, ContactList list, int control) {
        // The click sets the list's result. receiveResult passes the list's own intent so the
        // preview's request code is matched, then delivers that result to it.
        list.findViewById(control).performClick();
        ShadowActivity shadow = shadowOf(list);
        shadowOf(preview).receiveResult(list.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void setForAllContactsStoresTheVideoAndDownloadsARemoteOne() {
        grantAll();
        PreviewSetActivity preview = localPreview();
        setForAll(preview);
        // A local video goes under coloruri with isColor on and alvideo off, and its URI doubles
        // as the thumbnail.
        assertEquals(raw, pref.getString("coloruri"));
        assertTrue(pref.getBoolean("isColor"));
        assertFalse(pref.getBoolean("alvideo"));
        assertEquals(raw, pref.getString("videoThumb"));
        assertHome(preview);

        // Remote case: from is 1, and title, path and thumb come as extras. The download is only
        // queued in the shadow DownloadManager, so nothing is fetched.
        PreviewSetActivity.from = 1;
        preview = Robolectric.buildActivity(PreviewSetActivity.class, new Intent(app, PreviewSetActivity.class)
                .putExtra("title", "Blue Sky").putExtra("path", "http://127.0.0.1:1/Blue%20Sky.mp4")
                .putExtra("thumb", "http://127.0.0.1:1/thum/Blue%20Sky.jpg")).setup().get();
        setForAll(preview);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://127.0.0.1:1/Blue%20Sky.mp4", shadowOf(request).getUri().toString());
        // The destination is the title plus ".mp4" in the download folder, here "Blue Sky.mp4".
        // videouri holds that local path while videoThumb keeps the remote thumbnail URL.
        String file = new File(Helper.getDownPath(app), "Blue Sky.mp4").getPath();
        assertEquals(file, shadowOf(request).getDestination().getPath());
        assertEquals(file, pref.getString("videouri"));
        assertTrue(pref.getBoolean("alvideo"));
        assertEquals("http://127.0.0.1:1/thum/Blue%20Sky.jpg", pref.getString("videoThumb"));
        assertHome(preview);
    }

    @Test
    public void chosenContactsAreMappedToTheVideo() {
        PreviewSetActivity preview = localPreview();
        ContactList list = pick(preview);
        // Taps Alice (row 0) and Carol (row 2) of the sorted list, so exactly two numbers end up
        // in VideoSave and Bob's is absent.
        tapRow(list, 0);
        tapRow(list, 2);
        answer(preview, list, R.id.btnDone);
        assertEquals(raw, videoSave.getString("+15550101", null));
        assertEquals(raw, videoSave.getString("+15550103", null));
        assertEquals(2, videoSave.getAll().size());
        assertHome(preview);
    }

    @Test
    public void pickingContactsStopsVibrationAndFlashUntilThePreviewReturns() {
        // With vibrate and flash on, onPrepared is fired by hand because Robolectric never
        // prepares the video. Idling lets the vibration and the torch start.
        pref.setBoolean("vibrate", true);
        pref.setBoolean("flash", true);
        PreviewSetActivity.from = 0;
        ActivityController<PreviewSetActivity> controller = Robolectric.buildActivity(PreviewSetActivity.class,
                new Intent(app, PreviewSetActivity.class).putExtra("OffLineUri", raw)).setup();
        PreviewSetActivity preview = controller.get();
        VideoView video = preview.findViewById(R.id.video);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The Camera instance is kept to check later that this same object was released.
        Camera camera = preview.camera;

        pick(preview);
        controller.pause().stop();
        // Runs the looper 900 ms past the stop before checking that vibration stopped, the camera
        // was released and the field cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(preview.camera);

        // On return the host prepares the video again.
        controller.restart();
        // After the restart, preparing again must resume vibration and set torch mode on a new
        // camera.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, preview.camera.getParameters().getFlashMode());
    }

    @Test
    public void aMissingGrantSendsToEachGrantAndStoresNoVideo() {
        // No listener enabled (NotificationManagerCompat keeps the last list while the setting is unset).
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        PreviewSetActivity preview = localPreview();
        setForAll(preview);
        ShadowActivity shadow = shadowOf(preview);
        // Started activities come back last first: the permission request, the overlay, the listener.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        // The permission request uses code 100 and includes CAMERA, which grantAll would have
        // granted.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        shadow.getNextStartedActivity();
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent names this package through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Nothing else was started, not even HomeActivity, and coloruri was never written.
        assertNull(shadow.getNextStartedActivity());
        assertNull(pref.getString("coloruri"));
    }

    @Test
    public void selectAllClearsVideoSaveAndSetsForAll() {
        // An earlier mapping shows that Select all empties VideoSave rather than adding to it. The
        // video then goes under coloruri, as with "Set for all".
        videoSave.edit().putString("+15559999", "old").commit();
        PreviewSetActivity preview = localPreview();
        ContactList list = pick(preview);
        list.findViewById(R.id.loutSelectAll).performClick();
        answer(preview, list, R.id.btnDone);
        assertTrue(videoSave.getAll().isEmpty());
        assertEquals(raw, pref.getString("coloruri"));
        assertHome(preview);
    }

    @Test
    public void searchFiltersByNameAndAnEmptyQueryRestoresAll() throws Exception {
        PreviewSetActivity preview = localPreview();
        ContactList list = pick(preview);
        RecyclerView rcv = list.findViewById(R.id.rcvContact);
        EditText search = list.findViewById(R.id.etSearch);
        // "BO" must match "Bob", so the filter ignores case. The one remaining row is tapped at
        // position 0. Clearing the query brings back all three rows, and the choice made while
        // filtered survives: only Bob's number is saved.
        search.setText("BO");
        waitForRows(rcv, 1);
        tapRow(list, 0);
        search.setText("");
        waitForRows(rcv, 3);
        answer(preview, list, R.id.btnDone);
        assertEquals(Collections.singleton("+15550102"), videoSave.getAll().keySet());
    }

    /**
     * Sleeps between looper drains, up to 50 times at 100 ms each, so results posted from another
     * thread have time to land. The final idle binds the rows before any tap.
     */
    private static void waitForRows(RecyclerView rcv, int rows) throws InterruptedException {
        for (int i = 0; i < 50 && rcv.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, rcv.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCancelledPickChangesNothing() {
        PreviewSetActivity preview = localPreview();
        ContactList list = pick(preview);
        tapRow(list, 0);
        // ivBack closes the list after a row was tapped, yet the preview must store nothing and
        // start nothing.
        answer(preview, list, R.id.ivBack);
        assertTrue(videoSave.getAll().isEmpty());
        assertNull(pref.getString("coloruri"));
        assertNull(shadowOf(preview).getNextStartedActivity());
    }
}
