/*
 * Shows a full-screen incoming-call screen for the number stored in CallReceiver. onCreate saves
 * the ringer mode and music volume, silences the ringer, then fills the views. init looks up the
 * contact's name and photo, loads the blurred background and the button images named in
 * Preference, starts a looping video with optional vibration, and wires the accept and decline
 * buttons. Decline ends the call through reflection. Accept tries a media session first and falls
 * back to headset-style broadcasts or a shell key event. onDestroy stops vibration and restores
 * the saved audio state, so it runs however the screen closes.
 */
package tool.master.videoringtone.Service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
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

/**
 * Fields are shared between onCreate, the click handlers, the video listeners and onDestroy, so
 * they live on the activity rather than in locals.
 */
public class CallerActivity extends AppCompatActivity {
    /**
     * mode and music_volume_level are captured once, in onCreate before the ringer is silenced;
     * every restore path reads them, so reassigning them elsewhere would lose the user's original
     * settings.
     */
    int mode;
    int music_volume_level;
    AudioManager audioManager;
    WindowManager.LayoutParams paramsIn;
    String cgd, crd;
    TextView nameTV, numberTV;
    Preference mPreference;
    ITelephony telephonyService;
    Context context;
    private LinearLayout rLiner;
    VideoView video, colorVideo;
    private Bitmap blurBitmap = null;
    private String name;
    WindowManager windowManager;
    /**
     * Written by getContactsPhoto and read by init right after to decide whether the avatar is
     * shown.
     */
    String photoUri;
    ImageView decline, accept, themeBG;
    String incomingNumber = "";
    CircleImageView photoIV;
    View vspace;
    RelativeLayout videoLay,incomingLay;
    LinearLayout ldata, lbtn, lnamepic;
    /**
     * Vibrator waveform timings in milliseconds, alternating off and on from the first entry: 0
     * off, 200 on, 1000 off, 400 on, 1000 off; with repeat index 0 the whole cycle loops until
     * cancel.
     */
    long pattern[] = new long[]{0, 200,1000,400, 1000};
    boolean show = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        context = this;
        mPreference = new Preference(context);
        // The number is read from a static field of CallReceiver, not from the launching Intent,
        // so the receiver must set it before this activity starts.
        incomingNumber = CallReceiver.incomingNumber;
        Log.i("DK_CallNumber : ", " CallService : " + incomingNumber);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The current ringer mode and music volume are saved before silencing, so the accept
            // and decline handlers and onDestroy can restore them.
            mode = audioManager.getRingerMode();
            music_volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (audioManager != null) {
            // Silencing happens only after the values above are read, so the saved mode is the
            // user's mode and not silent.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        incomingLay = findViewById(R.id.incomingLay);
        nameTV = findViewById(R.id.nameTV);
        numberTV = findViewById(R.id.numberTV);
        themeBG = findViewById(R.id.themeBG);
        videoLay = findViewById(R.id.videoLay);
        video = findViewById(R.id.video);
        colorVideo = findViewById(R.id.colorVideo);
        decline = findViewById(R.id.decline);
        accept = findViewById(R.id.accept);
        photoIV = findViewById(R.id.photoIV);
        ldata = findViewById(R.id.lineardata);
        lbtn = findViewById(R.id.linearbtn);
        lnamepic = findViewById(R.id.linearname);
        vspace = findViewById(R.id.vspace);
        // The views must be looked up first because setTypeface, init and setLayout all
        // dereference them.
        setTypeface();
        init();
        setLayout();
    }

    // Both volume keys mute the music stream while the call screen is shown
    @Override
    public boolean dispatchKeyEvent(KeyEvent pEvent) {
        // Both actions of a volume key return true, consuming the event so the system applies no
        // volume step of its own; only ACTION_DOWN sets music to 0, ACTION_UP is just swallowed.
        int action = pEvent.getAction();
        int keyCode = pEvent.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    Log.i("VolumeKey", "Up : ");
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    Log.i("VolumeKey", "Down : ");
                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                return true;
            default:
                // Every other key keeps its default handling.
                return super.dispatchKeyEvent(pEvent);
        }
    }

    private void setTypeface() {
        Typeface tf1 = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        nameTV.setTypeface(tf1);
        numberTV.setTypeface(tf1);
    }

    public void init() {
        // boolTheme picks whether bgThemePath is blurred as a gallery image or as an asset path;
        // Constant.ImageDefaultPath is used when no path was saved.
        boolean isGallery = mPreference.getBoolean("boolTheme");
        String selectedTheme = mPreference.getString("bgThemePath", Constant.ImageDefaultPath);
        if (selectedTheme != null) {
            if (isGallery) {
                // Blurring is done only on API 17 and up; on older versions blurBitmap stays null
                // and that null is what Glide receives.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurGallery(CallerActivity.this, selectedTheme);
                }
                Glide.with(CallerActivity.this).load(blurBitmap).into(themeBG);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurAsset(CallerActivity.this, selectedTheme);
                }
                Glide.with(CallerActivity.this).load(blurBitmap).into(themeBG);
            }
        }

        // The number is padded with a trailing space, and the same padded form is used for the
        // name lookup, the photo lookup and the number text.
        String numberStr = incomingNumber + " ";
        String name = getContactDisplayNameByNumber(numberStr, CallerActivity.this);
        // The log line runs the contact query a second time just to print the result.
        Log.i("Contact_Name ", " 2 : " + getContactDisplayNameByNumber(numberStr, CallerActivity.this));
        // Maps an empty name to the unknown label; the lookup itself already returns "Unknown
        // number" when no contact matches.
        if (name.equals("")) {
            name = "Unknown";
        }
        nameTV.setText(name);
        numberTV.setText(incomingNumber + " ");
        Bitmap bp = getContactsPhoto(incomingNumber + " ");
        try {
            // photoUri is set as a side effect of getContactsPhoto on the line above, so that
            // call must stay first. A null value means no contact row had a photo URI, and the
            // avatar is hidden.
            if (this.photoUri != null) {
                photoIV.setVisibility(View.VISIBLE);
                photoIV.setImageBitmap(bp);
            } else {
                photoIV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Default asset URIs for the accept and decline images, used when no image has been chosen
        // and saved under Constant.cgreen or Constant.cred.
        cgd = "file:///android_asset/" + Constant.callFolder + "/c0/0.png";
        crd = "file:///android_asset/" + Constant.callFolder + "/c0/1.png";
        String pathcg = mPreference.getString(Constant.cgreen, cgd);
        String pathcd = mPreference.getString(Constant.cred, crd);
        Glide.with(context).load(Uri.parse(pathcg)).into(accept);
        Glide.with(context).load(Uri.parse(pathcd)).into(decline);

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ringer mode is restored at tap time, before the 300 ms delay, so the phone
                // is no longer silent while the call is being ended.
                if (audioManager != null) {
                    audioManager.setRingerMode(mode);
                }
                // The Handler is created on the UI thread, so the delayed runnable runs on the
                // main looper, which it needs because it changes views and calls finish.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                try {
                                    // rejectCall already swallows its own exceptions; whatever
                                    // happens, the screen is hidden and the activity finishes.
                                    rejectCall();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                show = false;
                                incomingLay.setVisibility(View.GONE);
                                finish();

                            }
                        }, 300);
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioManager != null) {
                    audioManager.setRingerMode(mode);
                }
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                try {
                                    // Accept_receiver runs the broadcast fallback itself when
                                    // the media session route is refused. This one runs if
                                    // creating or starting the thread throws.
                                    Thread acceptThread = new Thread(new Accept_receiver(context));
                                    // The answering thread holds the activity context and may
                                    // still be running after finish is called on the next lines.
                                    acceptThread.start();
                                    incomingLay.setVisibility(View.GONE);
                                    finish();
                                    show = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Fallback order: a bare headset-hook release broadcast, then
                                    // answerCall, which sends a shell key event and, only if that
                                    // cannot start, the full fake-headset broadcast sequence.
                                    acceptCall(context);
                                    answerCall();
                                    show = false;
                                    incomingLay.setVisibility(View.GONE);
                                    finish();
                                }
                            }
                        }, 300);
            }
        });

        // alvideo turns on the chosen video ringtone; videouri holds its path, and with no path
        // the whole video area is hidden.
        if (mPreference.getBoolean("alvideo")) {
            String uri = mPreference.getString("videouri");
            if (uri == null) {
                videoLay.setVisibility(View.GONE);
            } else {
                videoLay.setVisibility(View.VISIBLE);
                colorVideo.setVisibility(View.GONE);
                video.setVisibility(View.VISIBLE);
                Log.e("uriii", uri);
                video.setVideoPath(uri);
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        video.setVisibility(View.GONE);
                        return true;
                    }
                });

                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // The vibrate preference is read when the video is prepared, not at
                        // startup. On API 26 and up the repeating waveform runs until onDestroy
                        // cancels it; on older versions this branch gives a single 150 ms pulse.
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
                // Playback loops because the completion listener restarts the same VideoView each
                // time it ends.
                video.start();
                video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        video.start();
                    }
                });
            }
        }

        // This block runs after the alvideo block; when both flags are set, it hides video, shows
        // colorVideo and decides videoLay's visibility from coloruri.
        if (mPreference.getBoolean("isColor")) {
            String uri = mPreference.getString("coloruri");
            if (uri == null) {
                videoLay.setVisibility(View.GONE);
            } else {
                videoLay.setVisibility(View.VISIBLE);
                video.setVisibility(View.GONE);
                colorVideo.setVisibility(View.VISIBLE);
                Log.e("uriii", uri);
                colorVideo.setVideoPath(uri);
                colorVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (mPreference.getBoolean("vibrate")) {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
                            } else {
                                // Before API 26 the deprecated vibrate(pattern, repeat) form is
                                // used, so unlike the video branch this one also repeats the
                                // pattern.
                                v.vibrate(pattern, 0);
                            }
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
            }
        }

        // Returning true marks a colorVideo error as handled, so no error dialog appears, but the
        // view itself stays visible.
        colorVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return true;
            }
        });
        // These listeners replace the error listeners set earlier; the one for video still hides
        // it on error. Returning true marks the error as handled, so VideoView shows no error
        // dialog.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                video.setVisibility(View.GONE);
                return true;
            }
        });
        // The same Animation instance drives both buttons, so they bounce in step.
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_jump);
        // Amplitude 0.20 makes the bounce die out fast and frequency 20 makes it oscillate
        // quickly; see the formula below.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.20, 20);
        animation.setInterpolator(interpolator);
        accept.startAnimation(animation);
        decline.startAnimation(animation);
    }

    /**
     * Maps animation progress through a damped cosine so the value overshoots 1 and settles on it,
     * giving a bounce.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            // Computes 1 - e^(-t/amplitude) * cos(frequency * t). With 0.20 and 20: t=0 gives 1 -
            // 1*1 = 0; t≈0.157, where cos is -1, gives 1 + e^-0.785 ≈ 1.46 (overshoot); t=1 gives
            // 1 - e^-5 * cos(20) ≈ 1 - 0.0067*0.41 ≈ 0.997.
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Looks the number up through PhoneLookup and returns the first matching row's display name,
     * or "Unknown number" when there is no row or the read throws. The result is also stored in
     * the name field, not in init's local of the same name.
     */
    public String getContactDisplayNameByNumber(String number, Context c) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        name = "Incoming call from";
        ContentResolver contentResolver = c.getContentResolver();
        // The query runs before the try, so an exception thrown by query itself propagates to the
        // caller instead of becoming the unknown label.
        Cursor contactLookup = contentResolver.query(uri, null, null, null, null);
        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // Only the first matching row is read; moveToNext from the initial position lands
                // on it.
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            } else {
                name = "Unknown number";
            }
        } catch (Throwable e) {
            // A failed lookup falls back to the unknown label
            name = "Unknown number";
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }
        return name;
    }

    void setLayout() {
        // Buttons are sized as a fraction of a 1080x1920 reference: 218/1080 of the width by
        // 218/1920 of the height, with integer division. On 720x1280, 720*218/1080 = 145 and
        // 1280*218/1920 = 145, so a 16:9 screen gets square buttons.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 218 / 1080, getResources().getDisplayMetrics().heightPixels * 218 / 1920);
        accept.setLayoutParams(lparams);
        decline.setLayoutParams(lparams);
    }

    /**
     * Returns the bundled contdefault image unless a matching row has a photo URI that decodes,
     * and sets photoUri as a side effect for init.
     */
    public Bitmap getContactsPhoto(String number) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contdefault);
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        if (uri != null) {
            Cursor contactLookup = contentResolver.query(uri, null, null, null, null);
            if (contactLookup != null) {
                while (contactLookup.moveToNext()) {
                    // Every matching row overwrites photoUri, so the last row decides. A last
                    // row without a photo leaves it null even if an earlier row had one.
                    this.photoUri = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    Log.i("Call Photo", " : Method String " + this.photoUri);
                    if (this.photoUri != null) {
                        try {
                            // A failed decode only logs, so bitmap keeps the default or a photo
                            // decoded from an earlier row.
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(this.photoUri));
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The cursor is closed only on this normal path; an exception thrown inside the
                // loop would skip it.
                contactLookup.close();
            }
        }
        return bitmap;
    }

    public void answerCall() {
        try {
            // Runs the shell command "input keyevent" with the headset-hook key code. exec does
            // not wait for the command, so only an IOException when starting the process leads to
            // the broadcast fallback.
            String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            answerRingingCallWithIntent();
        }
    }

    public void answerRingingCallWithIntent() {
        try {
            // Simulates a wired headset being plugged in, a hook press and release, then the
            // headset being unplugged, as four ordered broadcasts sent in that order.
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime,
            // not ones declared in a manifest.
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            // Passing CALL_PRIVILEGED as the receiver permission means only receivers holding that
            // permission get these broadcasts.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the release half of a headset-hook press; static so the nested Accept_receiver
     * can call it with its own context.
     */
    public static void acceptCall(Context context) {
        Intent mediaButtonIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        mediaButtonIntentUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
        context.sendOrderedBroadcast(mediaButtonIntentUp, "android.permission.CALL_PRIVILEGED");
    }

    // Ends the call through the hidden ITelephony interface reached by reflection
    private void rejectCall() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getITelephony is a private method found on the TelephonyManager class by name, so
            // setAccessible is needed before invoke.
            Method getITelephony = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephonyObject = getITelephony.invoke(telephonyManager);
            // endCall is looked up on the runtime class of the returned binder object and called
            // with no arguments.
            Class.forName(telephonyObject.getClass().getName()).getDeclaredMethod("endCall").invoke(telephonyObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class Accept_receiver implements Runnable {
        /**
         * Context handed in from the click handler; the broadcasts in the fallback path are sent
         * through it.
         */
        final Context contextAc;

        Accept_receiver(Context context) {
            this.contextAc = context;
        }

        @Override
        public void run() {
            try {
                // Below API 21 run does nothing, so the call is not answered on that path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) this.contextAc.getSystemService(MEDIA_SESSION_SERVICE);
                    // getActiveSessions needs NLService enabled as a notification listener.
                    // Otherwise it throws SecurityException, and the call is answered through the
                    // broadcast fallback below.
                    List<MediaController> controllers = mediaSessionManager.getActiveSessions(
                            new ComponentName(contextAc, NLService.class));
                    MediaController controller = null;
                    // Only the session owned by the telecom package is used; when none is active,
                    // nothing is dispatched and no fallback runs.
                    for (MediaController mediaController : controllers)
                        if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                            controller = mediaController;
                            break;
                        }
                    if (controller != null) {
                        // A DOWN then UP headset-hook pair imitates one full press of a headset
                        // button.
                        controller.dispatchMediaButtonEvent(
                                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        controller.dispatchMediaButtonEvent(
                                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    }
                }
            } catch (SecurityException ex) {
                // Only SecurityException triggers the fallback; any other exception ends the
                // thread without answering.
                ex.printStackTrace();
                acceptCall(contextAc);
                answerCall();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a repeating waveform started in the prepared listeners, which would
        // otherwise go on after the screen closes.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
        // The screen may close without accept or decline, as when the caller hangs up, so the
        // saved ringer mode and the music volume that the volume keys silence come back here.
        if (audioManager != null) {
            audioManager.setRingerMode(mode);
            // Brings back the music volume saved in onCreate, undoing the mute that either volume
            // key applied.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_volume_level, 0);
        }
    }
}
