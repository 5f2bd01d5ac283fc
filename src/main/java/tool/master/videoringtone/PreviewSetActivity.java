/*
 * Plays a chosen video looped behind a mock incoming-call screen and lets the user apply it as the
 * call video for all contacts or for picked numbers. The static `from` and `isDef`, set before
 * launch, decide in init where the video comes from and which preference keys it is later saved
 * under. Once the player is prepared, it starts the optional vibration pattern and a
 * torch-blinking runnable on the shared handler; FlashOff, onStop and the back paths stop them.
 * "Set for all" checks overlay, notification-listener and runtime permissions and then calls
 * DonePreview to write global keys. "Individual" goes to ContactList, and onActivityResult stores
 * each returned number against the video path in the "VideoSave" preferences, downloading first
 * when only a remote copy exists.
 */
package tool.master.videoringtone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

public class PreviewSetActivity extends AppCompatActivity {

    /**
     * Source selector read in init: 0 means a local video (VideoThemeActivity.videoUri or the
     * "OffLineUri" extra), any other value means a remote video described by the title, path and
     * thumb extras. Being static, it keeps its value for later launches until a caller changes it.
     */
    public static int from;
    /**
     * Chooses the save target: true writes "videouri" with alvideo, false writes "coloruri" with
     * isColor. init forces it to true for a remote source, and since it is static that value
     * carries into later launches.
     */
    public static boolean isDef;
    ImageView accept, decline, ivthumb;
    CircleImageView photoIV;
    VideoView videoView;
    RelativeLayout videoLay;
    LinearLayout ldata, lbtn, ivBack, lnamepic;
    ProgressBar pbar;
    int width, height;
    TextView tvname, tvnumber;
    ImageView themeBG;
    View vspace;
    private Button btnSetForAll;
    Context context;
    String title, path, thumb;
    private DownloadManager downloadManager;
    /**
     * Left at 0 only when a remote video has no local copy; DonePreview and onActivityResult then
     * download before saving. Set to 1 for every local source.
     */
    int download;
    Snackbar snack;
    Typeface tf;
    /**
     * Path or URL that is playing; it becomes the value saved to preferences, and the download
     * paths replace it with the local target path.
     */
    String uri;
    private Animation slideright, slideDown;
    private int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private Vibrator vibrator;
    /**
     * Torch state the blink runnable reads to alternate on and off; turnOnFlash and turnOffFlash
     * only act when it differs from the request.
     */
    boolean isFlashOn;
    private Bitmap blurBitmap = null;
    /**
     * Built in each onPrepared call; it reposts itself every 300 ms until onStop removes it.
     */
    Runnable runnable;
    /**
     * Created in onCreate only after init(); its first use comes from onPrepared, which runs after
     * onCreate returns.
     */
    Handler handler;
    /**
     * Opened lazily by getCamera and released and nulled by FlashOff, so it is non-null only while
     * the torch may be in use.
     */
    Camera camera = null;
    Camera.Parameters params;
    /**
     * Tracks whether the back button and "set for all" button are on screen; tapping the video
     * flips it.
     */
    private Boolean barsShown = true;
    String cgd, crd;
    /**
     * Request code for the ContactList screen; onActivityResult only acts on this code.
     */
    int REQUEST_CONTACT = 101;
    /**
     * App settings store: read for vibrate, flash, theme and icon choices, written with the chosen
     * video and thumbnail.
     */
    Preference mPreference;
    String medium = "Roboto-Medium.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_set);
        // Full screen hides the status bar so the preview looks like a real call screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;
        videoView = findViewById(R.id.video);
        videoLay = findViewById(R.id.videoLay);
        photoIV = findViewById(R.id.photoIV);
        ivthumb = findViewById(R.id.ivthumb);
        pbar = findViewById(R.id.pbar);
        themeBG = findViewById(R.id.themeBG);
        accept = findViewById(R.id.accept);
        decline = findViewById(R.id.decline);
        tvname = findViewById(R.id.nameTV);
        tvnumber = findViewById(R.id.numberTV);
        ldata = findViewById(R.id.lineardata);
        lbtn = findViewById(R.id.linearbtn);
        ivBack = findViewById(R.id.ivBack);
        btnSetForAll = findViewById(R.id.btnSetForAll);
        lnamepic = findViewById(R.id.linearname);
        vspace = findViewById(R.id.vspace);
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        setTypeface();

        // Needed by both download paths; it must be set before any click can reach startDownload.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        init();
        setLayout();
        handler = new Handler();
        btnSetForAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog with two choices: apply to all contacts, or pick individual numbers.
                final Dialog dialog = new Dialog(PreviewSetActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_contact);
                try {
                    // getWindow() may be null here, so the NPE is caught; the transparent window
                    // lets the dialog layout's own shape show.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                LinearLayout loutAnIndividual = dialog.findViewById(R.id.loutAnIndividual);
                LinearLayout loutAllContacts = dialog.findViewById(R.id.loutAllContacts);

                loutAllContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoView.pause();
                        // Written before the permission checks, so the flag is already set even
                        // when the user is sent off to grant permissions.
                        mPreference.setBoolean("checkAllConService", true);
                        // Any one missing grant blocks saving: the overlay permission on API 23+,
                        // notification-listener access for this package, or any runtime permission
                        // in permissionsRequired. When all are present, the else branch saves.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(PreviewSetActivity.this)) || !NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName()) || !hasPermissions(PreviewSetActivity.this, permissionsRequired)) {

                            // Torch and vibration stop before the settings screens open; the
                            // dialog stays up so the user can tap again after granting.
                            FlashOff();
                            if (vibrator != null) {
                                vibrator.cancel();
                            }

                            if (!NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).
                                    contains(getApplicationContext().getPackageName())) {

                                // Opens the system list where notification-listener access is
                                // granted.
                                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(PreviewSetActivity.this)) {
                                    Toast.makeText(getApplicationContext(), "Please Enable application Permission", Toast.LENGTH_SHORT).show();
                                    Intent in = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    // The package: URI opens this app's own overlay setting page
                                    // instead of the full list.
                                    in.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(in);
                                }
                            }

                            if (!hasPermissions(PreviewSetActivity.this, permissionsRequired)) {
                                // The system prompts only for those permissions in the array that
                                // are not yet granted.
                                ActivityCompat.requestPermissions(PreviewSetActivity.this, permissionsRequired, PERMISSIONS_REQUEST_READ_CONTACTS);
                            }
                        } else {
                            FlashOff();

                            if (vibrator != null) {
                                vibrator.cancel();
                            }
                            dialog.dismiss();
                            // All checks passed, so the video is saved as the global call video.
                            DonePreview();
                        }
                    }
                });

                loutAnIndividual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoView.pause();
                        // ContactList receives the playing path as "SetVideoURI"; its result comes
                        // back through onActivityResult with REQUEST_CONTACT.
                        startActivityForResult(new Intent(PreviewSetActivity.this, ContactList.class).putExtra("SetVideoURI", uri), REQUEST_CONTACT);
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

        slideright = AnimationUtils.loadAnimation(this, R.anim.slideright);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slidedown);
        // Both bars end up visible with their entry animations running, which is the state
        // barsShown = true expects.
        ivBack.setVisibility(View.GONE);
        btnSetForAll.setVisibility(View.GONE);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.startAnimation(slideright);
        btnSetForAll.setVisibility(View.VISIBLE);
        btnSetForAll.startAnimation(slideDown);

        videoLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch also checks the views' actual visibility, so a tap only toggles when
                // both views are in the state barsShown expects.
                if (barsShown) {
                    if (ivBack.getVisibility() == View.VISIBLE && btnSetForAll.getVisibility() == View.VISIBLE) {
                        ivBack.setVisibility(View.GONE);
                        btnSetForAll.setVisibility(View.GONE);
                        btnSetForAll.startAnimation(SlideToDown());
                        ivBack.startAnimation(outToLeftAnimation());
                        barsShown = false;
                    }
                } else {
                    if (ivBack.getVisibility() == View.GONE && btnSetForAll.getVisibility() == View.GONE) {
                        ivBack.setVisibility(View.VISIBLE);
                        btnSetForAll.setVisibility(View.VISIBLE);
                        ivBack.startAnimation(slideright);
                        btnSetForAll.startAnimation(slideDown);
                        barsShown = true;
                    }
                }

            }
        });
    }

    private void setTypeface() {
        // The font is loaded from the assets folder by the filename in `medium`.
        tf = Typeface.createFromAsset(getAssets(), medium);
        tvname.setTypeface(tf);
        tvnumber.setTypeface(tf);
    }

    public void init() {
        mPreference = new Preference(this);
        uri = null;
        if (from == 0) {
            if (isDef) {
                // Relies on VideoThemeActivity.videoUri already being set by that screen.
                uri = VideoThemeActivity.videoUri.toString();
            } else {
                uri = getIntent().getStringExtra("OffLineUri");
            }
            // A local source needs no download before saving.
            download = 1;

        } else {
            title = getIntent().getStringExtra("title");
            path = getIntent().getStringExtra("path");
            thumb = getIntent().getStringExtra("thumb");
            Log.i("D-K_", " : Title : " + title);
            Log.i("D-K_", " : Path : " + path);
            Log.i("D-K_", " : Thumb : " + thumb);
            // A remote video is always saved under the "videouri" keys.
            isDef = true;
            ivthumb.setVisibility(View.VISIBLE);
            // The thumbnail covers the screen until onPrepared hides it.
            Glide.with(context)
                    .load(thumb)
                    .apply(Constant.thumoption)
                    .into(ivthumb);
            // Streams from the remote URL unless the hidden app folder already holds title.mp4, in
            // which case the local file plays and download becomes 1. For title "rain", the check
            // is <external storage>/.<app_name>/rain.mp4.
            uri = path;
            File appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "." + getResources().getString(R.string.app_name));
            // Creates the hidden folder if needed; an existing folder is left as is.
            appFolder.mkdirs();
            File DirPath = new File(appFolder.getAbsolutePath() + File.separator + title + ".mp4");
            if (DirPath.exists()) {
                download = 1;
                uri = DirPath.getAbsolutePath();
            }
        }
        Log.e("uriii", uri);
        // VideoView accepts a local path or an http URL and prepares it asynchronously, so the
        // progress bar stays up until onPrepared.
        videoView.setVideoPath(uri);
        pbar.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                pbar.setVisibility(View.GONE);
                ivthumb.setVisibility(View.GONE);
                videoView.start();
                // Repeat index 0 replays the whole pattern until vibrator.cancel() is called.
                if (mPreference.getBoolean("vibrate")) {
                    vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                    } else {
                        vibrator.vibrate(pattern, 0);
                    }
                }
                // Toggles the torch on each run, so it stays on for 300 ms and off for 300 ms, one
                // blink every 600 ms.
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

                // Blinking only starts when the "flash" setting is on; otherwise the runnable is
                // built but never posted.
                boolean overlayLightB = mPreference.getBoolean("flash");
                if (overlayLightB) {
                    Log.i("FlashLight", " : overlay " + overlayLightB);
                    startAction();
                }
            }
        });
        if (videoView.isPlaying()) {
            btnSetForAll.setVisibility(View.VISIBLE);
            btnSetForAll.startAnimation(slideDown);
        }
        // Restarting on completion loops the video for as long as the screen is open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });

        cgd = "file:///android_asset/" + Constant.callFolder + "/c0" + "/0.png";
        crd = "file:///android_asset/" + Constant.callFolder + "/c0" + "/1.png";

        // Stored icon choices override the c0 defaults.
        String connectg = mPreference.getString(Constant.cgreen, cgd);
        String connectr = mPreference.getString(Constant.cred, crd);

        Glide.with(context).load(Uri.parse(connectg)).into(accept);
        Glide.with(context).load(Uri.parse(connectr)).into(decline);
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_jump);
        // An amplitude of 0.2 and a frequency of 20 give a quick overshoot that settles near 1
        // before the animation ends.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);
        // Both buttons share one Animation instance, so they bounce in step.
        accept.startAnimation(myAnim);
        decline.startAnimation(myAnim);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both call buttons only end the preview; neither saves anything.
                onBackPressed();
                if (vibrator != null) {
                    vibrator.cancel();
                }
                FlashOff();
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                if (vibrator != null) {
                    vibrator.cancel();
                }
                FlashOff();
            }
        });

        // The music stream's current and maximum volume are read here and only logged.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentvolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i("music_volume_level : ", "1 : " + currentvolume);
        Log.i("music_volume_level : ", "2 : " + maxvolume);

        // Runs last so the blurred background loads after the video and icons are set up.
        setTheme();
    }

    public void startAction() {
        // A zero delay queues the first toggle on the next pass of the main loop, turning the
        // torch on when isFlashOn is false.
        handler.postDelayed(runnable, 0);
    }


    /**
     * Makes a remote video local for the per-contact path. Unlike startDownload it writes no
     * global keys; it only moves uri to the local target so onActivityResult saves that path for
     * each number. It runs only when download is 0, so title and path come from a remote launch.
     */
    public void IndividualDonePreview() {
        pbar.setVisibility(View.VISIBLE);
        // A copy under Helper.getDownPath is used as is, with no download.
        File DirPath = new File(Helper.getDownPath(context) + File.separator + title + ".mp4");
        if (DirPath.exists()) {
            uri = DirPath.getAbsolutePath();
        } else if (isNetworkAvailable()) {
            // Allows Wi-Fi or mobile data but not roaming, and leaves a notification once the
            // download completes.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(Helper.getFileNameFromURL(path));
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String dirPath = Environment.getExternalStorageDirectory().toString();
            File file = new File(dirPath, "." + getResources().getString(R.string.app_name));

            if (!file.exists()) {
                file.mkdirs();
            }

            request.setDestinationUri(Uri.fromFile(new File(file, Helper.getFileNameFromURL(path))));
            downloadManager.enqueue(request);
            // The path saved for the contacts is title.mp4 inside the hidden app folder.
            String DirPath1 = file.getAbsolutePath() + "/" + title + ".mp4";

            Log.i("DirPath : ", "1 : " + DirPath1);

            // The download runs in the background; the target path is used once the folder exists
            if (file.exists()) {
                uri = DirPath1;
                Toast.makeText(this, "Video is set Sucessfully", Toast.LENGTH_SHORT).show();
                gotoMain();
            }
        } else {
            // With no connection the snackbar stays until Retry, which reruns this whole method.
            snack = Snackbar.make(videoLay, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IndividualDonePreview();
                            snack.dismiss();
                        }
                    });
            snack.setActionTextColor(Color.RED);
            snack.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed contact pick changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CONTACT) {
                // "VideoSave" maps each phone number to its video path.
                SharedPreferences prefs = getSharedPreferences("VideoSave", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Boolean isAllSelected = data.getExtras().getBoolean("CheckAllSelect");
                Log.i("AllCheck", " AllDone : " + isAllSelected);
                // Choosing everyone clears all per-number entries and saves the video globally
                // instead.
                if (isAllSelected) {
                    editor.clear();
                    editor.commit();
                    DonePreview();
                    mPreference.setBoolean("checkAllConService", true);
                } else {
                    // A remote video with no local copy is downloaded first, so uri holds the
                    // local path before the numbers are stored.
                    if (download == 0) {
                        IndividualDonePreview();
                    }
                    // Each number in "Data_V" is a key pointing to uri; a repeated number just
                    // overwrites its own entry.
                    ArrayList<String> data_v = (ArrayList<String>) data.getSerializableExtra("Data_V");
                    if (data_v != null) {
                        for (int i = 0; i < data_v.size(); i++) {

                            String getNumber = data_v.get(i);
                            Log.i("GetNumber", " : " + getNumber);
                            editor.putString(getNumber, uri);
                            editor.apply();
                            editor.commit();
                        }
                        // The toast and the return home happen only when a number list came back.
                        Toast.makeText(this, "Video is set Sucessfully", Toast.LENGTH_SHORT).show();
                        gotoMain();
                    }
                }
            }
        }
    }

    /**
     * Saves the playing video as the global call video. For a local source (from == 0) the
     * thumbnail key gets the video path itself; for a remote one it gets the thumb URL. isDef then
     * picks the key pair, for example isDef true writes "videouri" with alvideo true and isColor
     * false.
     */
    public void DonePreview() {
        try {
            // Pausing first keeps the video from playing behind the home screen.
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            if (download == 0) {
                startDownload();
                // Unless a local copy was found, startDownload has stored the video and gone home
                // itself, or it waits on its Retry snackbar.
                if (!new File(uri).exists()) {
                    return;
                }
            }
            if (from == 0) {
                mPreference.setString("videoThumb", uri);

            } else {
                Log.i("videoThumb : ", " " + thumb);
                mPreference.setString("videoThumb", thumb);
            }
            if (isDef) {
                mPreference.setString("videouri", uri);
                Log.e("videouri", uri);
                mPreference.setBoolean("alvideo", true);
                mPreference.setBoolean("isColor", false);
            } else {
                mPreference.setString("coloruri", uri);
                Log.e("coloruri", uri);
                mPreference.setBoolean("isColor", true);
                mPreference.setBoolean("alvideo", false);
            }
            // Reports success to a caller that started this screen for a result.
            setResult(RESULT_OK);
            Toast.makeText(this, "Video is set Successfully", Toast.LENGTH_SHORT).show();
            gotoMain();
        } catch (Exception e) {
        }
    }

    /**
     * Same download steps as IndividualDonePreview, but it also saves the global keys and goes
     * home. It runs only when download is 0, which a local source never has, so title, path and
     * thumb are all set. When a local copy already exists it only updates uri and lets DonePreview
     * save.
     */
    private void startDownload() {
        pbar.setVisibility(View.VISIBLE);
        File DirPath = new File(Helper.getDownPath(context) + File.separator + title + ".mp4");
        if (DirPath.exists()) {
            uri = DirPath.getAbsolutePath();
        } else if (isNetworkAvailable()) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(Helper.getFileNameFromURL(path));
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String dirPath = Environment.getExternalStorageDirectory().toString();
            File file = new File(dirPath, "." + getResources().getString(R.string.app_name));
            if (!file.exists()) {
                file.mkdirs();
            }
            request.setDestinationUri(Uri.fromFile(new File(file, Helper.getFileNameFromURL(path))));
            downloadManager.enqueue(request);

            String DirPath1 = file.getAbsolutePath() + "/" + title + ".mp4";
            Log.i("DirPath : ", "1 : " + DirPath1);

            if (file.exists()) {
                uri = DirPath1;
                // Always the remote thumb, since only a remote source reaches this method.
                mPreference.setString("videoThumb", thumb);
                if (isDef) {
                    mPreference.setString("videouri", uri);
                    Log.e("videouri", "vvvvv" + uri);
                    mPreference.setBoolean("alvideo", true);
                    mPreference.setBoolean("isColor", false);
                } else {
                    mPreference.setString("coloruri", uri);
                    Log.e("coloruri", "vvvvv : " + uri);
                    mPreference.setBoolean("isColor", true);
                    mPreference.setBoolean("alvideo", false);
                }
                setResult(RESULT_OK);
                Toast.makeText(this, "Video is set Sucessfully", Toast.LENGTH_SHORT).show();
                gotoMain();
            }
        } else {
            // No connection: the indefinite snackbar's Retry calls this method again.
            snack = Snackbar.make(videoLay, "No Internet Connection", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDownload();
                            snack.dismiss();
                        }
                    });
            snack.setActionTextColor(Color.RED);
            snack.show();
        }

    }

    /**
     * Its public void signature with a View parameter is the form the framework requires for an
     * onClick handler named in a layout file.
     */
    public void back(View v) {
        onBackPressed();
        if (vibrator != null) {
            vibrator.cancel();
        }
        FlashOff();
    }

    /**
     * Bounce curve for the accept and decline icons. Each instance is created with its amplitude
     * and frequency.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        // Damped cosine: oscillates around 1 and settles as time grows
        @Override
        public float getInterpolation(float time) {
            // With amplitude 0.2 and frequency 20: t = 0 gives 0, t = 0.5 gives about 1.069
            // (overshoot), and t = 1 gives about 0.997.
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    void setLayout() {
        // Sizes the buttons as 218 px on a 1080 x 1920 reference and scales each axis separately.
        // On 720 x 1280 that is 145 x 145; on 1080 x 2340 it is 218 x 265, so the buttons are only
        // square on 9:16 screens.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(218 * getResources().getDisplayMetrics().widthPixels / 1080, 218 * getResources().getDisplayMetrics().heightPixels / 1920);
        accept.setLayoutParams(lp);
        decline.setLayoutParams(lp);
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be removed. It stops
     * and returns false at the first child that fails; a plain file is just deleted.
     */
    public boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * No active network, or one that is not connected, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Six runtime permissions checked together by the "set for all" path. A field initializer, so
     * it is set before any click can read it.
     */
    String[] permissionsRequired = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA};

    /**
     * CLEAR_TOP finishes every activity above an existing HomeActivity in the task, including this
     * screen.
     */
    public void gotoMain() {
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Returns false at the first permission not granted. A null context, null array or empty array
     * counts as granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blurs the saved background for the call screen. When boolTheme is true, bgThemePath is a
     * gallery image blurred by Helper.blurGallery; otherwise it is an asset path for
     * Helper.blurAsset. Below API 17 no blur is made and blurBitmap stays null.
     */
    public void setTheme() {

        boolean isTH = mPreference.getBoolean("boolTheme");
        String bgTh = mPreference.getString("bgThemePath", Constant.ImageDefaultPath);

        if (bgTh != null) {

            if (isTH) {

                Log.e("path", bgTh);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurGallery(PreviewSetActivity.this, bgTh);
                }
                Glide.with((Activity) this).load(blurBitmap).into(themeBG);
            } else {
                Log.e("patha", bgTh);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    blurBitmap = Helper.blurAsset(PreviewSetActivity.this, bgTh);
                }
                Glide.with((Activity) this).load(blurBitmap).into(themeBG);
            }

        }
    }

    /**
     * Slides a view left by one parent width over 800 ms, speeding up as it goes.
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(800);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * Slides a view down by 5.2 parent heights over 800 ms, far enough to leave the screen from
     * anywhere in it.
     */
    private Animation SlideToDown() {
        Animation outToDown = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 5.2f);
        outToDown.setDuration(800);
        outToDown.setInterpolator(new AccelerateInterpolator());
        return outToDown;
    }

    /**
     * Opens the default camera once. If opening fails, camera stays null, and the next
     * getParameters call throws inside the caller's try/catch.
     */
    public void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parameters are read fresh each time before torch mode is set; the preview runs while the
     * torch is on.
     */
    public void turnOnFlash() {
        try {

            if (!isFlashOn) {
                Log.i("FlashLight", " :Flash Helper :  On");
                if (camera == null || params == null) {
                    getCamera();
                }
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isFlashOn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mirror of turnOnFlash: it only acts while the torch is on, then stops the preview.
     */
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
                camera.stopPreview();
                isFlashOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibration pattern in ms: start at once, buzz 200, pause 1000, buzz 400, pause 1000. That is
     * a 2600 ms cycle, repeated from index 0.
     */
    long[] pattern = {0, 200, 1000, 400, 1000};

    /**
     * Turns the torch off whatever isFlashOn says, then releases the camera; the catch absorbs any
     * failure.
     */
    public void FlashOff() {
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

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving by any path, such as picking contacts or going home, stops the blinking, the
        // flash and the vibration. On return the video is prepared again, and onPrepared starts
        // them again.
        handler.removeCallbacks(runnable);
        // FlashOff opens a camera that isn't held; after back or accept it was already released.
        if (camera != null) {
            FlashOff();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; finishing is asynchronous, so the cleanup after it still
        // runs.
        super.onBackPressed();
        FlashOff();
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
