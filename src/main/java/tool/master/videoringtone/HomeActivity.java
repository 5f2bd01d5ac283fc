/*
 * Shows the home screen over the stored background and sends each of five buttons, through one
 * onClick switch, to a screen or to the settings dialog. Only the theme screen is started for a
 * result, and its RESULT_OK makes setBackground read the preferences again. Every onCreate, a
 * recreation included, also starts DailyService.
 */
package tool.master.videoringtone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import tool.master.videoringtone.Service.DailyService;
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Preference;

/**
 * The launcher screen: leads to the video list, the ringtone preview, the background and call
 * button choices and the settings, over the current background.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to tell the theme screen's answer apart.
     */
    private static final int REQUEST_THEME = 1;
    ImageView homeBG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        homeBG = findViewById(R.id.homeBG);
        findViewById(R.id.btnVideo).setOnClickListener(this);
        findViewById(R.id.btnPreview).setOnClickListener(this);
        findViewById(R.id.btnTheme).setOnClickListener(this);
        findViewById(R.id.btnCallButton).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        setBackground();
        startService(new Intent(this, DailyService.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVideo:
                startActivity(new Intent(this, VideoThemeActivity.class));
                break;
            case R.id.btnPreview:
                startActivity(new Intent(this, VideoPreviewActivity.class));
                break;
            case R.id.btnTheme:
                startActivityForResult(new Intent(this, ThemeActivity.class), REQUEST_THEME);
                break;
            case R.id.btnCallButton:
                startActivity(new Intent(this, SelectButtonActivity.class));
                break;
            case R.id.btnSetting:
                // Settings open as a dialog over this screen; no activity is started.
                new SettingDialog(this).setSetting();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ThemeActivity answers RESULT_OK when the background changed.
        if (requestCode == REQUEST_THEME && resultCode == RESULT_OK) {
            setBackground();
        }
    }

    /**
     * Shows the stored background: a gallery image URI when boolTheme is set, else an asset path.
     */
    private void setBackground() {
        // A new Preference reads the same settings file each time, so the values the theme screen
        // stored are seen here.
        Preference mPreference = new Preference(this);
        String path = mPreference.getString("bgThemePath", Constant.ImageDefaultPath);
        Uri uri = mPreference.getBoolean("boolTheme") ? Uri.parse(path) : Uri.parse("file:///android_asset/" + path);
        Glide.with(this).load(uri).into(homeBG);
    }
}
