/*
 * Shows a full-screen incoming-call overlay while a call rings and lets the user answer or reject
 * the call from it. onCreate copies the number from CallReceiver's static field and runs
 * incomingDisplay. incomingDisplay saves the ringer mode and music volume, silences the ringer,
 * inflates the layout, runs setTypeface, init and setLayout in that order, and then adds the view
 * to the WindowManager. init fills in the name, number, photo, button images and looping video
 * chosen from preferences, and wires the buttons: accept goes through Accept_receiver, with
 * acceptCall and answerCall as fallbacks, and decline goes through rejectCall. onDestroy stops
 * vibration, restores the saved audio state and removes the overlay.
 */
package tool.master.videoringtone.Service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import tool.master.videoringtone.Interface.ITelephony;
import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

public class CallerService extends Service {
    /**
     * Holds the last result of getContactDisplayNameByNumber, which reassigns it on every path
     * before returning it.
     */
    private String name;
    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams paramsIn;
    View viewIn;
    RelativeLayout incomingLay;
    TextView nameTV, numberTV;
    ImageView decline;
    ImageView accept;
    CircleImageView photoIV;
    VideoView video;
    VideoView colorVideo;
    Preference mPreference;
    /**
     * Default asset URIs for the accept and decline images, used when preferences hold no image of
     * their own.
     */
    String cgd, crd;
    LinearLayout lnamepic, lbtn, ldata;
    ImageView themeBG;
    RelativeLayout videoLay;
    /**
     * Video source chosen in init; each later preference check there overwrites the value an
     * earlier one set.
     */
    String finalUri;
    private LinearLayout rLiner;
    View vspace;
    /**
     * Set only by getContactsPhoto; init shows the photo view only when this is non-null.
     */
    String photoUri;
    private Bitmap blurBitmap = null;
    AudioManager audioManager;
    ImageView imgMuteSound;
    /**
     * True while the mute button has not silenced the music stream; each tap flips it.
     */
    Boolean checkVolume = true;
    /**
     * Music volume read when the overlay opens, written back on unmute and in onDestroy.
     */
    int music_volume_level;

    String incomingNumber = "";
    LinearLayout loutMuteRingtone;
    ITelephony telephonyService;

    /**
     * Ringer mode from before the overlay silenced the ringer; restored on accept, decline and
     * destroy.
     */
    int mode;
    /**
     * Timings alternate off and on: wait 0 ms, vibrate 200, pause 1000, vibrate 400, pause 1000;
     * with repeat index 0 the waveform loops until the vibrator is cancelled.
     */
    long[] pattern = new long[]{0, 200, 1000, 400, 1000};
    boolean show = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        mPreference = new Preference(context);
        // Read once at creation; onStartCommand does not refresh it, so a running instance keeps
        // the number it was created with.
        incomingNumber = CallReceiver.incomingNumber;
        Log.i("JD_CallNumber : ", " CallService : " + incomingNumber);
        incomingDisplay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills and recreates the service, onCreate runs again, rereading the static
        // number and showing a new overlay.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the repeating waveform started in onPrepared, which would otherwise keep looping.
        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();
        // The service may stop without accept or decline, as when the call is missed, so the
        // saved ringer mode and the music volume that mute or the volume keys set to 0 come back
        // here.
        if (audioManager != null) {
            audioManager.setRingerMode(mode);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_level, 0);
        }
        // addView may have failed in incomingDisplay, and removing a view that is not attached
        // throws, so the exception is caught and logged.
        if (viewIn != null) {
            try {
                if (windowManager != null)
                    windowManager.removeView(viewIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void incomingDisplay() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Full-screen window that turns the screen on, shows over the lock screen and keeps the
        // screen on; the window type is picked by SDK level. FLAG_NOT_FOCUSABLE is absent, so the
        // overlay can take key focus and the volume keys reach rLiner.
        paramsIn = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The mode must be read before the next line silences the ringer; otherwise silent mode
        // would be the value restored later.
        if (audioManager != null)
            mode = audioManager.getRingerMode();
        if (audioManager != null)
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Saved so that the unmute button and onDestroy can put the music stream back to this
        // level.
        music_volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Volume keys silence the music stream while the overlay is shown
        rLiner = new LinearLayout(CallerService.this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                        Log.i("VolumeKey", "Up : ");
                        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // Both keys set the volume straight to 0 rather than stepping it; the
                        // event still continues through the normal dispatch below.
                        mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        Log.i("VolumeKey", "Down : ");
                        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        if (inflater != null) {
            // Inflating with a root attaches the layout to rLiner and returns rLiner, so viewIn is
            // the key-intercepting container itself.
            viewIn = inflater.inflate(R.layout.activity_incoming, rLiner);
        }
        incomingLay = viewIn.findViewById(R.id.incomingLay);
        nameTV = viewIn.findViewById(R.id.nameTV);
        numberTV = viewIn.findViewById(R.id.numberTV);
        themeBG = viewIn.findViewById(R.id.themeBG);
        videoLay = viewIn.findViewById(R.id.videoLay);
        video = viewIn.findViewById(R.id.video);
        colorVideo = viewIn.findViewById(R.id.colorVideo);
        decline = viewIn.findViewById(R.id.decline);
        accept = viewIn.findViewById(R.id.accept);
        photoIV = viewIn.findViewById(R.id.photoIV);
        ldata = viewIn.findViewById(R.id.lineardata);
        lbtn = viewIn.findViewById(R.id.linearbtn);
        lnamepic = viewIn.findViewById(R.id.linearname);
        loutMuteRingtone = viewIn.findViewById(R.id.loutMuteRingtone);
        imgMuteSound = viewIn.findViewById(R.id.imgMuteSound);
        vspace = viewIn.findViewById(R.id.vspace);
        // These calls need the views looked up above; init also attaches the accept and decline
        // listeners.
        setTypeface();
        init();
        setLayout();

        loutMuteRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: the first tap sets the music volume to 0, shows the mute icon and
                // clears the flag; the second tap restores the saved level and the unmute icon.
                if (checkVolume) {
                    imgMuteSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
                    AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    checkVolume = false;

                } else {
                    imgMuteSound.setImageDrawable(getResources().getDrawable(R.drawable.ic_unmute));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_level, 0);
                    checkVolume = true;
                }
            }
        });
        Log.i("Dev-jordan : ", "Caller Service");
        try {
            if (windowManager != null)
                if (viewIn != null) {
                    // Added only after all content and listeners are set, so the overlay appears
                    // fully built.
                    windowManager.addView(viewIn, paramsIn);
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTypeface() {
        Typeface typeface_no = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        nameTV.setTypeface(typeface_no);
        numberTV.setTypeface(typeface_no);
    }

    public void init() {
        // The flag selects blurGallery for a gallery path or blurAsset for an asset path; below
        // JELLY_BEAN_MR1 no blur runs and blurBitmap stays null.
        boolean isGallery = mPreference.getBoolean("boolTheme");
        String themePath = mPreference.getString("bgThemePath", Constant.ImageDefaultPath);
        if (themePath != null) {
            if (isGallery) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    blurBitmap = Helper.blurGallery(CallerService.this, themePath);
                Glide.with(CallerService.this).load(blurBitmap).into(themeBG);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    blurBitmap = Helper.blurAsset(CallerService.this, themePath);
                Glide.with(CallerService.this).load(blurBitmap).into(themeBG);
            }
        }
        // The number plus a trailing space is used as the lookup key here, for the photo lookup
        // and for the shown number.
        String cNumber = incomingNumber + " ";
        String Contact_Name = getContactDisplayNameByNumber(cNumber, this);
        Log.i("Contact_Name ", " 2 : " + getContactDisplayNameByNumber(cNumber, this));
        // getContactDisplayNameByNumber returns either the display name or "Unknown number", so
        // "Unknown" appears only when a contact's display name is empty.
        nameTV.setText(Contact_Name.equals("") ? "Unknown" : Contact_Name);
        numberTV.setText(incomingNumber + " ");

        // Besides returning the bitmap, this sets photoUri, which the visibility check below
        // reads, so it must run first.
        Bitmap callerImage = getContactsPhoto(incomingNumber + " ");
        try {
            if (photoUri != null) {
                photoIV.setVisibility(View.VISIBLE);
                photoIV.setImageBitmap(callerImage);

            } else {
                photoIV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cgd = "file:///android_asset/" + Constant.callFolder + "/c0/0.png";
        crd = "file:///android_asset/" + Constant.callFolder + "/c0/1.png";

        // Each preference holds a URI string for its button image; without one, the c0 asset
        // defaults above are loaded.
        String cgs = mPreference.getString(Constant.cgreen, cgd);
        String crs = mPreference.getString(Constant.cred, crd);

        Glide.with(context).load(Uri.parse(cgs)).into(accept);
        Glide.with(context).load(Uri.parse(crs)).into(decline);


        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ringer mode comes back at tap time, before the delay; onDestroy restores it
                // again later.
                if (audioManager != null)
                    audioManager.setRingerMode(mode);
                // A Handler created inside onClick binds to the main looper, so the runnable
                // touches the views on the UI thread after 300 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rejectCall();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        show = false;
                        incomingLay.setVisibility(View.GONE);
                    }
                }, 300);

            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioManager != null)
                    audioManager.setRingerMode(mode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // This catch only covers creating and starting the thread. A
                            // SecurityException inside run gets the same broadcast fallback
                            // there.
                            Accept_receiver acceptReceiver = new Accept_receiver(context);
                            // The session lookup and key dispatch run on a new thread, so hiding
                            // the layout below does not wait for the call to be answered.
                            new Thread(acceptReceiver).start();

                            incomingLay.setVisibility(View.GONE);
                            show = false;
                        }catch (Exception e){
                            e.printStackTrace();
                            // Fallback order: the single media-button broadcast first, then the
                            // shell key event with its own broadcast fallback.
                            acceptCall(context);
                            answerCall();
                            show = false;
                            incomingLay.setVisibility(View.GONE);
                        }
                    }
                }, 300);

            }
        });


        // Precedence: alvideo sets finalUri, isColor overwrites it, and a per-number entry in
        // VideoSave overwrites both. Example: alvideo URI A plus a VideoSave entry B for this
        // number plays B. A null preference hides videoLay but keeps any finalUri already set.
        if (mPreference.getBoolean("alvideo")) {
            String tempUri = mPreference.getString("videouri");
            if (tempUri == null) {
                videoLay.setVisibility(View.GONE);
            } else {
                videoLay.setVisibility(View.VISIBLE);
                finalUri = tempUri;
                Log.i("finalUri", " videouri : " + finalUri);
            }
        }
        if (mPreference.getBoolean("isColor")) {
            String tempUri = mPreference.getString("coloruri");
            if (tempUri == null) {
                videoLay.setVisibility(View.GONE);
            } else {
                videoLay.setVisibility(View.VISIBLE);
                finalUri = tempUri;
                Log.i("finalUri", " coloruri : " + finalUri);
            }
        }

        // Video setup runs only for a non-null number; otherwise only the visibility set above
        // applies and no path is given to the video.
        if (incomingNumber != null) {
            try {
                SharedPreferences mPrefs = getSharedPreferences("VideoSave", MODE_PRIVATE);
                String tempUri = mPrefs.getString(incomingNumber, null);
                if (tempUri != null) {
                    videoLay.setVisibility(View.VISIBLE);
                    finalUri = tempUri;
                    Log.i("finalUri", " Number : " + finalUri);
                } else {
                    // Example: with no per-number entry but an alvideo URI, the layout is hidden
                    // here and shown again just below because finalUri is set.
                    videoLay.setVisibility(View.GONE);
                }

                if (finalUri != null) {
                    videoLay.setVisibility(View.VISIBLE);
                    Log.i("finalUri", " Set_Uri : " + finalUri);
                    video.setVideoPath(finalUri);
                }

                colorVideo.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                Log.e("uriii", "" + finalUri);
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call onCompletion, and the restart loop below does not fire.
                        video.setVisibility(View.GONE);
                        return true;
                    }
                });
                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Vibration starts only once the video is prepared, so a video that fails
                        // to prepare, or one with no path, gives no vibration.
                        if (mPreference.getBoolean("vibrate")) {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
                            } else {
                                v.vibrate(150);
                            }
                        }
                    }
                });
                video.start();
                // Restarting on each completion loops the video for as long as the overlay lives.
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        video.start();
                    }
                });
                colorVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return true;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Both buttons share one animation; see MyBounceInterpolator for the curve that amplitude
        // 0.2 and frequency 20 produce.
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_jump);

        double amplitude = 0.2;
        double frequency = 20;
        MyBounceInterpolator interpolator = new MyBounceInterpolator(amplitude, frequency);
        myAnim.setInterpolator(interpolator);
        accept.startAnimation(myAnim);
        decline.startAnimation(myAnim);

    }

    public String getContactDisplayNameByNumber(String number, Context context) {
        // PhoneLookup's filter URI matches the given number; when it matches, only the first row's
        // display name is used.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        name = "Incoming call from";
        Cursor contactLookup = context.getContentResolver().query(uri, null, null, null, null);
        if (contactLookup != null) {
            try {
                if (contactLookup.getCount() > 0) {
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    contactLookup.close();
                    return name;
                }
            } catch (Throwable e) {
                // An error while reading the row falls through to the "Unknown number" result
                // below.
                contactLookup.close();
            }
        }
        name = "Unknown number";
        if (contactLookup != null) {
            contactLookup.close();
        }
        return name;
    }

    void setLayout() {
        // Integer math multiplies before dividing: a 1080x1920 screen gives 218x218 px, and a
        // 720x1280 screen gives 720*218/1080 = 145 by 1280*218/1920 = 145.
        LinearLayout.LayoutParams nameParam = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 218 / 1080), (getResources().getDisplayMetrics().heightPixels * 218 / 1920));
        accept.setLayoutParams(nameParam);
        decline.setLayoutParams(nameParam);
    }

    /**
     * Returns the default contact drawable unless a matching row's photo loads. photoUri ends as
     * the PHOTO_URI of the last matching row, which may be null.
     */
    public Bitmap getContactsPhoto(String number) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.contdefault);
        Cursor phones;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        if (uri != null) {
            phones = getContentResolver().query(uri, null, null, null, null);
            if (phones != null) {
                // Every matching row overwrites photoUri, and b is replaced only when that row's
                // photo loads, so a failed load keeps the previous bitmap.
                while (phones.moveToNext()) {
                    photoUri = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    Log.i("Call Photo", " : Method String " + photoUri);

                    if (photoUri != null) {
                        try {
                            b =  MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.parse(photoUri));
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                phones.close();
            }
        }
        return b;
    }

    /**
     * Computes f(t) = 1 - e^(-t/A) * cos(F*t). With A = 0.2 and F = 20: f(0) = 0, at t ≈ 0.157 cos
     * is -1, giving about 1.46 (an overshoot), and f(1) ≈ 1 - 0.0067*0.408 ≈ 0.997, settling near
     * 1.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Answers by sending a headset-hook press to the telecom media session. getActiveSessions
     * needs notification-listener access for NLService; without it the SecurityException is caught
     * and the call is answered through the broadcast fallback.
     */
    class Accept_receiver implements Runnable {
        final Context contextAc;

        Accept_receiver(Context mContext) {
            contextAc = mContext;
        }

        @Override
        public void run () {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) contextAc.getSystemService(MEDIA_SESSION_SERVICE);
                    List<MediaController> mediaControllers = mediaSessionManager.getActiveSessions(new ComponentName(contextAc, NLService.class));
                    for (MediaController controller : mediaControllers) {
                        String packageName = controller.getPackageName();
                        // Only the telecom session gets the key; the down and up events form one
                        // headset-hook press, and the loop stops at the first match. With no
                        // matching session nothing is sent and no fallback runs.
                        if ("com.android.server.telecom".equals(packageName)) {
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            break;
                        }
                    }
                }
            }catch (SecurityException e){
                e.printStackTrace();
                acceptCall(contextAc);
                answerCall();
            }
        }
    }

    public void answerCall() {
        try {
            // exec only starts the process and does not wait for it; only an IOException while
            // starting it leads to the broadcast fallback.
            Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (IOException e) {
            answerRingingCallWithIntent();
        }
    }

    /**
     * Sends four ordered broadcasts in turn: headset plugged (state 1), hook key down, hook key
     * up, then headset unplugged (state 0). Any exception is logged and swallowed.
     */
    public void answerRingingCallWithIntent() {
        try {
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            // Only receivers holding CALL_PRIVILEGED get each broadcast, and
            // FLAG_RECEIVER_REGISTERED_ONLY limits the plug intents to receivers registered at
            // runtime.
            context.sendOrderedBroadcast(headSetPluggedIntent, "android.permission.CALL_PRIVILEGED");
            Intent mediaButtonIntentDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            mediaButtonIntentDown.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown);
            context.sendOrderedBroadcast(mediaButtonIntentDown, "android.permission.CALL_PRIVILEGED");
            Intent mediaButtonIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            mediaButtonIntentUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
            context.sendOrderedBroadcast(mediaButtonIntentUp, "android.permission.CALL_PRIVILEGED");
            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends only the key-up half of a headset-hook press as a single ordered broadcast, restricted
     * to CALL_PRIVILEGED holders.
     */
    public static void acceptCall(Context context) {
        Intent mediaButtonIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        mediaButtonIntentUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
        context.sendOrderedBroadcast(mediaButtonIntentUp, "android.permission.CALL_PRIVILEGED");
    }

    // Ends the call through the hidden ITelephony interface via reflection
    private void rejectCall() {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(telephony.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephony);
            // endCall is looked up on the runtime class of the returned object; any failure along
            // the chain lands in the catch, so decline only logs the failure.
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
