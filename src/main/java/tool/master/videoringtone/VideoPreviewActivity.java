/*
 * Shows a full-screen preview of the incoming-call screen. It loads the accept and decline button
 * images, then loops either the chosen video or the chosen color video. Once that video is
 * prepared, it can start a repeating vibration and a flash blink driven by a self-reposting
 * Handler runnable. The camera, params, isFlashOn and vibrator fields are shared by the flash
 * helpers, the button handlers and the lifecycle methods. Back, accept and decline all end through
 * onBackPressed, which stops the blink, releases the camera and cancels vibration; onStop and
 * onRestart undo and reapply the mute while the screen is away.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

public class VideoPreviewActivity extends AppCompatActivity {

    VideoView videoView,colorVideo;
    private Bitmap blurBitmap=null;
    CircleImageView photoIV;
    ImageView accept, decline;
    /**
     * Current torch state; the blink runnable reads it to decide which way to toggle, and only
     * turnOnFlash, turnOffFlash and FlashOff change it.
     */
    boolean isFlashOn;
    Handler handler;
    Runnable runnable;
    /**
     * Camera held open between blink ticks; null means no camera is held, and the flash helpers
     * open one on demand through getCamera.
     */
    Camera camera=null;
    Camera.Parameters params;
    String greenDefaultUri,redDefaultUri;
    Preference mPreference;
    TextView tvname,tvnumber;
    Typeface typeface;
    LinearLayout ldata,lbtn;
    ImageView themeBG;
    Context context;
    AudioManager audioManager;
    View vspace;
    LinearLayout loutMuteRingtone;
    ImageView imgMuteSound;
    /**
     * Music volume read once when the views are found; unmuting and onStop restore to this value,
     * not to the level at the moment of muting.
     */
    int music_volume_level;
    /**
     * True while the preview is unmuted; the mute button, onStop and onRestart all branch on it.
     */
    Boolean checkVolume = true;
    String medium = "Roboto-Medium.ttf";
    int width,height;
    private Vibrator vibrator;
    RelativeLayout videoLay;
    /**
     * Vibration waveform of a wait followed by alternating on and off times in ms: no wait, on
     * 200, off 1000, on 400, off 1000, giving a 2600 ms cycle that repeats because the vibrate
     * calls pass repeat index 0.
     */
    long[] pattern={0,200,1000,400,1000};
    public void startAction() {
        // Posts the blink runnable with no delay; from then on it reposts itself, so it runs until
        // removeCallbacks is called with the same runnable.
        handler.postDelayed(runnable, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        findViews();
        setTypeface();
        init();

        // The handler is created only after init returns; the runnable that uses it is posted from
        // the video's prepared callback, which arrives later on the main thread.
        handler = new Handler();

    }

    private void findViews() {
        context = this;
        videoView = findViewById(R.id.video);
        colorVideo = findViewById(R.id.colorVideo);
        videoLay= findViewById(R.id.videoLay);
        photoIV = findViewById(R.id.photoIV);
        accept = findViewById(R.id.accept);
        decline = findViewById(R.id.decline);
        themeBG = findViewById(R.id.themeBG);
        tvname= findViewById(R.id.nameTV);
        tvnumber= findViewById(R.id.numberTV);
        ldata= findViewById(R.id.lineardata);
        lbtn= findViewById(R.id.linearbtn);
        vspace=  findViewById(R.id.vspace);
        loutMuteRingtone = findViewById(R.id.loutMuteRingtone);
        imgMuteSound = findViewById(R.id.imgMuteSound);

        // Screen size in pixels, used by setLayout to scale the call buttons.
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        music_volume_level  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


        // Toggles the music stream between muted and the volume saved at startup
        loutMuteRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (checkVolume) {

                    imgMuteSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Flag 0 changes the volume without showing the system volume UI.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    checkVolume = false;


                } else {
                    imgMuteSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmute));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_level, 0);
                    checkVolume = true;

                }
            }
        });


    }

    private void setTypeface() {
        typeface=Typeface.createFromAsset(getAssets(),medium);
        tvname.setTypeface(typeface);
        tvnumber.setTypeface(typeface);
    }

    public void init() {
        mPreference=new Preference(this);
        // Fallback images in the assets folder under Constant.callFolder, used when no button
        // image was stored in preferences.
        greenDefaultUri="file:///android_asset/"+ Constant.callFolder+"/c0/0.png";
        redDefaultUri="file:///android_asset/"+ Constant.callFolder+"/c0/1.png";

        String greenCallUri=mPreference.getString(Constant.cgreen,greenDefaultUri);
        String redCallUri=mPreference.getString(Constant.cred,redDefaultUri);

        // Glide loads the images asynchronously, so the buttons may appear empty briefly.
        Glide.with(context).load(Uri.parse(greenCallUri)).into(accept);
        Glide.with(context).load(Uri.parse(redCallUri)).into(decline);

        // The video and color branches are independent ifs; if both flags are set, both players
        // are started, but the color branch runs second and its visibility settings win.
        if (mPreference.getBoolean("alvideo")){
        String videoUri=mPreference.getString("videouri");

       // With the flag set but no stored uri, the whole video area is hidden and no vibration or
       // flash ever starts, since both begin only in onPrepared.
       if (videoUri==null){
           videoLay.setVisibility(View.GONE);
       }
       else {
           videoLay.setVisibility(View.VISIBLE);
           colorVideo.setVisibility(View.GONE);
           videoView.setVisibility(View.VISIBLE);

           Log.e("uriii", videoUri);
            videoView.setVideoPath(videoUri);
            // The listener is set right after setVideoPath; preparation is asynchronous, so the
            // callback is delivered after this setup finishes.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mPreference.getBoolean("vibrate")){
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                        // VibrationEffect exists from API 26; older devices use the long[]
                        // overload with the same pattern and repeat index.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                        } else {
                            vibrator.vibrate(pattern, 0);
                        }

                    }

                    // Blinks the flash by toggling it every 300 ms
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isFlashOn) {
                                turnOffFlash();
                                Log.i("FlashLight", " : OffFlash");
                            } else {
                                turnOnFlash();
                                Log.i("FlashLight", " : OnFlash");
                            }
                            handler.postDelayed(this, 300);
                        }
                    };

                    // The "flash" preference gates the blink. A new runnable is built on each
                    // preparation, and the remove calls cancel only the one currently stored in
                    // the field.
                    boolean overlay_check = mPreference.getBoolean("flash");
                    if (overlay_check) {
                        Log.i("FlashLight", " : overlay " + overlay_check);
                        startAction();
                    }
                }
            });
            // VideoView keeps this start request and begins playback once the player is prepared.
            videoView.start();

            // Restarting on completion makes the video loop for as long as the preview is shown.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            });

            // Returning true tells VideoView the error is handled, so its own error dialog is not
            // shown.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoPreviewActivity.this);
                    builder.setMessage("Please Wait.. Video Downloading is in progress!")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // The OK button only dismisses the dialog; setCancelable(false)
                                // makes it the only way to close it.
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }
        }
        // Same flow as the video branch, driven by "isColor" and "coloruri" and using the
        // colorVideo view.
        if (mPreference.getBoolean("isColor")){
            String colorUri=mPreference.getString("coloruri");

            if (colorUri==null){
                videoLay.setVisibility(View.GONE);
            }else {

                videoLay.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                colorVideo.setVisibility(View.VISIBLE);

                Log.e("uriii", colorUri);
                colorVideo.setVideoPath(colorUri);
                colorVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        if (mPreference.getBoolean("vibrate")){
                            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                            } else {
                                vibrator.vibrate(pattern, 0);
                            }
                        }

                        // Blinks the flash by toggling it every 300 ms
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (isFlashOn) {
                                    turnOffFlash();
                                    Log.i("FlashLight", " : OffFlash");
                                } else {
                                    turnOnFlash();
                                    Log.i("FlashLight", " : OnFlash");
                                }
                                handler.postDelayed(this, 300);
                            }
                        };

                        boolean overlay_check = mPreference.getBoolean("flash");
                        if (overlay_check) {
                            Log.i("FlashLight", " : overlay " + overlay_check);
                            startAction();
                        }

                    }
                });
                colorVideo.start();

                colorVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        colorVideo.start();
                    }
                });

                colorVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(VideoPreviewActivity.this);
                        builder.setMessage("Please Wait.. Video Downloading is in progress!")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        Log.d("video....", "setOnErrorListener ");
                        return true;
                    }
                });
            }

        }

        // A single Animation instance drives both buttons, so they bounce in step.
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.bounce_jump);
        // Amplitude 0.2 gives a fast decay and frequency 20 a quick wobble; see getInterpolation
        // for sample values.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        shake.setInterpolator(interpolator);
        accept.startAnimation(shake);
        decline.startAnimation(shake);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept and decline both end the preview through onBackPressed, which also stops
                // the blink, releases the flash and cancels vibration.
                onBackPressed();
                FlashOff();
                if (vibrator!=null){
                    vibrator.cancel();
                }
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                FlashOff();
                if (vibrator!=null){
                    vibrator.cancel();
                }
            }
        });

        setTheme();
        setLayout();
    }

    public void setTheme(){
        // boolTheme picks a gallery file path over an asset path; when nothing is stored, the path
        // defaults to Constant.ImageDefaultPath.
        boolean isGallery=mPreference.getBoolean("boolTheme");
        String path=mPreference.getString("bgThemePath",Constant.ImageDefaultPath);
        if (path!=null){
            if (isGallery){
                Log.e("pathGallery",path);
                // Blurring runs only on API 17 and above; below that, blurBitmap keeps its initial
                // null when it is handed to Glide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurGallery(this,path);
                }

                Glide.with((Activity) this).load(blurBitmap).into(themeBG);

            }else {

                Log.e("path", path);

                String StringPath="file:///android_asset/"+path;

                Log.i("StringPath : ", " : "+StringPath );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurAsset(this,path);
                }

                Glide
                        .with((Activity) this)
                        .load(blurBitmap)
                        .into(themeBG);

            }
        }
    }

    void setLayout(){
        // Scales the call buttons from a 1080x1920 reference layout
        LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(width* 218 / 1080,height* 218 / 1920);
        accept.setLayoutParams(bparams);
        decline.setLayoutParams(bparams);

    }

    /**
     * Opens the default camera only when none is held. If opening fails, the trace is printed and
     * camera stays null.
     */
    public void getCamera()
    {
        if (camera == null)
        {
            try
            {
                camera = Camera.open();
                params = camera.getParameters();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when the torch is off. Parameters are read fresh before torch mode is set.
     * isFlashOn is set last, so an exception leaves it unchanged and the next blink tick tries
     * turning on again.
     */
    public void turnOnFlash()
    {
        try
        {
            if (!isFlashOn)
            {
                Log.i("FlashLight", " :Flash Helper :  On");

                if (camera == null || params == null)
                {
                    getCamera();
                }
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isFlashOn = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of turnOnFlash: acts only when the torch is on, sets flash mode off and stops the
     * preview before clearing isFlashOn.
     */
    public void turnOffFlash()
    {
        try
        {
            if (isFlashOn)
            {
                Log.i("FlashLight", " :Flash Helper :  Off");

                if (camera == null || params == null)
                {
                    getCamera();
                }
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                isFlashOn = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike turnOffFlash, it ignores isFlashOn and always switches the flash off and releases the
     * camera, opening one first if none is held.
     */
    public void FlashOff() {
        try
        {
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
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacks(runnable);
        FlashOff();

        if (vibrator!=null){
            vibrator.cancel();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving by home or recents stops the blinking, the flash and the vibration. On return
        // the video is prepared again, and onPrepared starts them again.
        handler.removeCallbacks(runnable);
        // FlashOff opens a camera that isn't held; after back or accept it was already released.
        if (camera != null) {
            FlashOff();
        }
        if (vibrator!=null){
            vibrator.cancel();
        }
        // A muted preview gives the music volume back while it is away, and takes it on return.
        if (!checkVolume){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_level, 0);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!checkVolume){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    // Damped cosine curve that makes the call buttons bounce
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            // Computes 1 - e^(-t/a)·cos(f·t). With a = 0.2 and f = 20, t = 0 gives 0, t = 0.5
            // gives about 1 + 0.082·0.839 = 1.069 (overshoot), and t = 1 gives about 0.997,
            // settling near 1.
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }
}
