/*
 * Shows a settings dialog with vibrate and flash toggles, keeping each toggle's on/off state in
 * Preference under the keys "vibrate" and "flash" and swapping its icon to match. Switching
 * vibrate on also plays one short vibration using pattern. Separately, the class holds one Camera
 * handle, its parameters and the isFlashOn flag to drive the torch. getCamera opens the camera
 * lazily, turnOnFlash and turnOffFlash switch the torch mode and are guarded by isFlashOn, and
 * FlashOff forces the torch off and releases the camera. Because all the torch methods share that
 * state, they only stay in step when they are called on the same instance.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tool.master.videoringtone.Utils.Preference;

public class SettingDialog {
    boolean vibr;
    boolean flash ; //flash on or off
    Camera camera = null;
    private Activity activity;
    Preference mPreference;
    Handler handler;
    Camera.Parameters params;
    boolean isFlashOn ;
    /**
     * Vibration timings in milliseconds: a 0 ms delay, a 200 ms buzz, then 500 ms off. Used with
     * repeat index -1, the pattern plays once.
     */
    private long pattern[] = {0, 200, 500};
    SettingDialog(Activity activity) {
        this.activity = activity;


    }

    protected void setSetting() {
        Dialog settingDialog = new Dialog(activity);
        settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingDialog.setContentView(R.layout.dialog_setting);
        LinearLayout lout_Vibrate = settingDialog.findViewById(R.id.lout_Vibrate);
        LinearLayout lout_Flash = settingDialog.findViewById(R.id.lout_Flash);

        final ImageView img_Vibrate = settingDialog.findViewById(R.id.img_Vibrate);
        final ImageView img_Flash = settingDialog.findViewById(R.id.img_Flash);

        handler = new Handler();
        mPreference = new Preference(activity);

        vibr =mPreference.getBoolean("vibrate" );
        flash = mPreference.getBoolean("flash");
        // Only the on state sets an icon here; when a stored value is false, the image given in
        // dialog_setting stays.
        if (vibr){
            img_Vibrate.setImageResource(R.drawable.ic_on1);
        }
        if (flash){
            img_Flash.setImageResource(R.drawable.ic_on1);
        }
        lout_Vibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored value is read again on each tap rather than trusting the field, so
                // the toggle always flips whatever Preference currently holds.
                vibr =mPreference.getBoolean("vibrate" );
                if (vibr){
                    mPreference.setBoolean("vibrate" ,false);
                    img_Vibrate.setImageResource(R.drawable.ic_off1);
                }
                else {
                    mPreference.setBoolean("vibrate" ,true);
                    img_Vibrate.setImageResource(R.drawable.ic_on1);
                    //vibration
                    Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

                    // For Android Oreo(API 26) & above versions using VibrationEffect
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A repeat index of -1 means the waveform does not loop. Both branches
                        // play the same pattern on their respective API levels.
                        v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        // For Older versions using v.vibrate()
                        v.vibrate(pattern, -1);
                    }

                }
            }
        });
        lout_Flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This read uses the two-argument getBoolean with an explicit default of false for
                // a missing key, unlike the dialog's initial read.
                flash = mPreference.getBoolean("flash" ,false);
                if (flash){
                    mPreference.setBoolean("flash" ,false);
                    img_Flash.setImageResource(R.drawable.ic_off1);
                }
                else {
                    mPreference.setBoolean("flash" ,true);
                    img_Flash.setImageResource(R.drawable.ic_on1);
                }
            }
        });

        settingDialog.show();

    }

    public void getCamera() {
        // The camera opens only when no handle is held. If opening throws, the error is printed
        // and camera stays null.
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void turnOnFlash() {
        try {
            if (!isFlashOn) {
                Log.i("FlashLight", " :Flash Helper :  On");
                // If reopening fails, camera is still null and the next line throws. The catch
                // below handles it, and isFlashOn stays false.
                if (camera == null || params == null) {
                    getCamera();
                }
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                // The flag is set only after every camera call has succeeded, so a failure part
                // way leaves the torch counted as off.
                isFlashOn = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //Turn OFF Flash Light
    public void turnOffFlash() {
        try {
            if (isFlashOn) {
                Log.i("FlashLight", " :Flash Helper :  Off");

                if (camera == null || params == null) {
                    getCamera();
                }
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                // The preview stops but the camera stays open and held, unlike FlashOff, so a
                // later turnOnFlash reuses the same handle.
                camera.stopPreview();
                isFlashOn = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Stop flash Light
    public void FlashOff() {
        // Not guarded by isFlashOn, so it runs even when the torch was never on, opening the
        // camera first if needed only to release it.
        try {
            if (camera == null || params == null) {
                getCamera();
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            camera.release();
            // The released camera is dropped, so the next flash call opens it again.
            camera = null;
            isFlashOn = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
