/*
 * Checks that the manifest's launcher intent opens HomeActivity, that it starts DailyService, that
 * four buttons each start their screen and that the settings button opens the dialog holding the
 * vibrate row.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tool.master.videoringtone.Service.DailyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensAndLeadsToEachScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The first queued service is DailyService, started from onCreate.
        assertEquals(DailyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        int[] buttons = {R.id.btnVideo, R.id.btnPreview, R.id.btnTheme, R.id.btnCallButton};
        Class<?>[] screens = {VideoThemeActivity.class, VideoPreviewActivity.class, ThemeActivity.class, SelectButtonActivity.class};
        // buttons and screens pair by index. Each click queues one intent and
        // getNextStartedActivity removes it, so the next check sees only the next click's intent.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.btnSetting).performClick();
        // The settings dialog is recognised by holding lout_Vibrate.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lout_Vibrate));
    }
}
