/*
 * Drives the app under Robolectric and records what ends up on screen. start() picks one path from
 * system properties: it either launches an activity, or broadcasts a ringing call and then builds
 * whichever service or activity was queued, read from the shadow application's started-intent
 * queues. Either way the looper is run for about three seconds, the view is drawn into a PNG and
 * the text of each shown TextView is printed, depth first.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tool.master.videoringtone.Utils.Preference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the launcher activity from the
 * manifest (or -Dactivity=ClassName) through its lifecycle, or with -Dring=NUMBER a ringing call
 * delivered as the phone-state broadcast (-Dvideo=URI first sets a video ringtone for all
 * contacts); then draws the screen into target/screen.png and prints its visible texts. Not a
 * test: run it with -Dtest=AppStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android tells newly registered receivers the current connectivity.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View screen;
        String number = System.getProperty("ring");
        if (number != null) {
            String video = System.getProperty("video");
            if (video != null) {
                // The video ringtone for all contacts, as "Set" stores it.
                Preference preference = new Preference(app);
                // CallReceiver checks checkAllConService first, so with it set any number passes,
                // even one absent from "VideoSave"; alvideo and videouri name the video itself,
                // the same keys the preview test sets.
                preference.setBoolean("checkAllConService", true);
                preference.setBoolean("alvideo", true);
                preference.setString("videouri", video);
            }
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            // Gives the broadcast, and anything it posts, time to run before the started-intent
            // queues are read.
            idle();
            screen = startWhatWasAsked(app);
        } else {
            String name = System.getProperty("activity");
            // An empty or missing -Dactivity uses the manifest's launcher intent. A name without a
            // dot is taken inside the app package, so "HomeActivity" becomes the package name plus
            // ".HomeActivity", while a dotted name is used as given.
            Intent intent = name == null || name.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
            screen = launch(intent);
        }
        // A second round after the screen exists lets its image loads and posted work finish
        // before drawing.
        idle();
        save(screen);
    }

    /**
     * Creates the service or activity that the app asked the system to start.
     */
    @SuppressWarnings("unchecked")
    private View startWhatWasAsked(Application app) throws Exception {
        // The service queue is read first, and getNextStartedService also removes the intent it
        // returns; CallReceiver starts CallerService when overlays are allowed, else
        // CallerActivity.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                    .create().startCommand(0, 1);
            // A service has no window of its own, so the view it last added through the
            // WindowManager is taken as the screen.
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
            return views.get(views.size() - 1);
        }
        Intent activity = shadowOf(app).getNextStartedActivity();
        // Nothing queued in either list means no receiver asked for a screen, so there is nothing
        // to draw and save returns at once.
        if (activity == null) {
            System.out.println("No video ringtone applies to this number: nothing was started.");
            return null;
        }
        return launch(activity);
    }

    @SuppressWarnings("unchecked")
    private View launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume and makes the activity visible; the
        // decor view holds the whole window.
        return Robolectric.buildActivity(cls, intent).setup().get().getWindow().getDecorView();
    }

    /**
     * Runs the main looper while background work (downloads, image loads) finishes.
     */
    private static void idle() throws InterruptedException {
        // Thirty rounds of idling, each followed by a 100 ms sleep, about three seconds in all, so
        // work on other threads can post its results to the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void save(View screen) throws Exception {
        if (screen == null) {
            return;
        }
        // A width of 0 means the view was never laid out, as with a window view; 720×1280 px
        // matches w360dp-h640dp at xhdpi, whose density factor is 2.
        if (screen.getWidth() == 0) {
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream replaces the file on each run.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn into " + file.getAbsolutePath() + "; visible texts:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
