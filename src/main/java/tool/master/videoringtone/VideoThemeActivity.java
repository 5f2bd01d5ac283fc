/*
 * Shows a three-column grid of ringtone videos. The grid starts with a placeholder image, then
 * every raw video resource, then every file in the thumb asset folder, followed by online videos
 * from a server list kept in preferences. onCreate builds the local part through init and
 * populateGrid. It then either fetches with GetData, rebuilds from the stored list, or registers
 * NetworkChangeReceiver and waits for onNetworkDataReady. GetData always ends in settabdata, which
 * replaces the online rows at the tail of listModel. A picked gallery video reaches
 * PreviewSetActivity through static fields.
 */
package tool.master.videoringtone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.master.videoringtone.Adapter.VideoThemeAdapter;
import tool.master.videoringtone.Service.NetworkChangeReceiver;
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.HttpServiceHandler;
import tool.master.videoringtone.Utils.Model;
import tool.master.videoringtone.Utils.Preference;

public class VideoThemeActivity extends AppCompatActivity implements NetworkChangeReceiver.OnNetworkReadyListener {
    public static int pos;
    /**
     * Static, so it outlives this activity instance; populateGrid replaces it with a new list on
     * each run.
     */
    public static ArrayList<String> videoNames = new ArrayList<>();
    /**
     * Holds the last picked gallery video. It is assigned just before PreviewSetActivity starts,
     * and no Intent extra carries it.
     */
    public static Uri videoUri = null;
    SharedPreferences.Editor editor;
    int height, width;
    RelativeLayout reltrendmain;
    VideoThemeAdapter trendAdapter;
    String[] bglist;
    String assetFolder = "thumb";
    ArrayList<String> bgPath = new ArrayList<>();
    Context context;
    LinearLayout ivBack, ivmore;
    RecyclerView rcv;
    TextView header;
    Preference mPreference;
    private ProgressBar progressBar;
    /**
     * A single list shared with VideoThemeAdapter, in this order: placeholder, raw resources,
     * thumb assets, online rows. settabdata relies on the online rows being last.
     */
    private List<Model> listModel = new ArrayList<>();
    String myUrl = null;
    private NetworkChangeReceiver networkChangeReceiver = null;
    /**
     * Holds the online paths added by the latest settabdata call; its size tells the next call how
     * many tail rows of listModel to drop.
     */
    ArrayList<String> video_array = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_theme);
        mPreference = new Preference(this);
        context = VideoThemeActivity.this;
        header = findViewById(R.id.my_header_text);

        ivmore = findViewById(R.id.ivoption);
        rcv = findViewById(R.id.rcvvid);
        ivBack = findViewById(R.id.ivBack);
        reltrendmain = findViewById(R.id.reltrendmain);
        progressBar = findViewById(R.id.progressBar1);
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        init();
        // The receiver calls back through this static field; onDestroy clears it.
        NetworkChangeReceiver.mListener = this;
        if (!Constant.isOnline(VideoThemeActivity.this)) {
            Snackbar.make(reltrendmain, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
        }

        // A stored list means data was fetched before, so it is refreshed when online or shown
        // from cache when offline. With nothing stored, the activity waits for connectivity
        // broadcasts. The receiver is registered only in this case, which is why onDestroy checks
        // it for null.
        if (mPreference.getString("list") == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            if (Constant.isOnline(VideoThemeActivity.this)) {
                new GetData(VideoThemeActivity.this).execute();
            } else {
                settabdata();
            }
        }
    }

    @Override
    public void onNetworkDataReady() {
        // Returns early once a list is stored, so later connectivity broadcasts do not start
        // another fetch after one has succeeded.
        if (mPreference.getString("list") != null) {
            return;
        }
        if (Constant.isOnline(VideoThemeActivity.this)) {
            new GetData(VideoThemeActivity.this).execute();
        } else {
            // With no stored list, settabdata parses the "[]" default and adds no rows, so only
            // the local grid remains.
            settabdata();
            Snackbar.make(reltrendmain, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void init() {
        header.setText(R.string.selvideo);
        ivmore.setVisibility(View.VISIBLE);
        ivmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryVideo();
            }
        });
        // Cleared here and rebuilt by populateGrid right after.
        bglist = null;
        bgPath = null;

        rcv.setLayoutManager(new GridLayoutManager(context, 3));
        populateGrid();
    }

    @SuppressLint("StaticFieldLeak")
    private class GetData extends AsyncTask<Void, Void, Void> {
        Context context;
        String response;

        public GetData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, so runOnUiThread runs this
            // immediately; the spinner stays until onPostExecute hides it.
            VideoThemeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The stored cache value goes out with the password in the POST body, and a successful
            // reply overwrites it.
            Integer cache = mPreference.getInteger("cache");
            Log.d(Constant.TAG, "DEV-SAMPLE-cache: " + cache);
            try {
                // creating a new JSON object and
                // inserting a key-value pair
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("password", Constant.DataPassword);
                jsonObject.put("cache", "" + cache);

                // creating new instance of
                // HttpServiceHandler class
                HttpServiceHandler httpsh = new HttpServiceHandler();

                // calling the makeServiceCall() method
                // by passing the url of the web service
                // and method type as arguments which will
                // return a string
                response = httpsh.makeServiceCall(Constant.DataCallingURL, "POST", jsonObject);
            } catch (Exception e) {
                // catching and printing the exception
                e.printStackTrace();
            }

            // checking whether the response is not null
            if (response != null) {
                try {
                    // initializing a JSON Object from the response
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d(Constant.TAG, "jsonObject : " + jsonObject.toString());

                    // Only a reply with success equal to 1 updates url, list and cache. Any other
                    // reply, a null response or a JSON error leaves the stored values as they
                    // were.
                    if (jsonObject.getInt("success") == 1) {
                        mPreference.setInteger("cache", jsonObject.getInt("cache"));
                        mPreference.setString("url", jsonObject.getString("url"));
                        mPreference.setString("list", jsonObject.getString("list"));
                        mPreference.setBoolean(Constant.data, false);

                        Log.d(Constant.TAG, "V1_url. :" + jsonObject.getString("url"));
                        Log.d(Constant.TAG, "V1_list. : " + jsonObject.getString("list"));
                        Log.d(Constant.TAG, "V1_cache. : " + jsonObject.getInt("cache"));
                    }
                } catch (final JSONException e) {
                    // displaying the error in the LogCat
                    e.printStackTrace();
                    Log.d(Constant.TAG, "error : " + e);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            VideoThemeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // Runs whether or not the fetch succeeded, so the grid shows whatever list is
            // currently stored.
            settabdata();
        }
    }

    public void settabdata() {
        try {
            Log.i("myUrl_2 ", " : " + mPreference.getString("url"));
            myUrl = mPreference.getString("url");
            // A repeated call replaces the rows that the previous call appended.
            listModel.subList(listModel.size() - video_array.size(), listModel.size()).clear();
            // Example: if listModel has 12 rows and the last call added 4, rows 8 to 11 are
            // removed. On a first call video_array is empty, so the cut is empty.
            video_array.clear();
            JSONArray json = new JSONArray(mPreference.getString("list", "[]"));
            for (int j = 0; j < json.length(); j++) {
                video_array.add(json.getString(j));
            }
            for (int k = 0; k < video_array.size(); k++) {
                Model tabmodel = new Model();
                tabmodel.setOnLineVideoPath(video_array.get(k));
                // A checkVideo value of 1 marks an online row; the placeholder and local rows use
                // 0.
                tabmodel.setcheckVideo(1);
                listModel.add(tabmodel);
            }

            // An empty list leaves the grid untouched. populateGrid already creates trendAdapter
            // during onCreate, so the refresh branch is the one normally taken.
            if (video_array.size() != 0) {
                if (trendAdapter != null) {
                    trendAdapter.setRefresh(listModel);
                } else {
                    trendAdapter = new VideoThemeAdapter(VideoThemeActivity.this, listModel, reltrendmain);
                    rcv.setAdapter(trendAdapter);
                }
            }

        } catch (Exception e) {
            // Any failure, such as a malformed stored list, is only printed and the adapter is not
            // refreshed.
            e.printStackTrace();
        }
    }

    private void addFirstImage() {
        Model mode = new Model();
        // The placeholder becomes the first cell because populateGrid adds it before any video
        // row.
        mode.setOnLineVideoPath("file:///android_asset/image/none_image.png");
        mode.setcheckVideo(0);

        listModel.add(mode);
    }

    public void populateGrid() {
        videoNames = new ArrayList<>();
        // listRaw fills videoNames before the asset loop, so raw resources come before thumb
        // files.
        listRaw();
        bgPath = new ArrayList<String>();
        try {
            // Lists the file names directly under the thumb folder; each becomes an asset-relative
            // path, thumb/name.
            bglist = getApplicationContext().getResources().getAssets().list(assetFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String bg_list : bglist) {
            bgPath.add(assetFolder + "/" + bg_list);
            videoNames.add(assetFolder + "/" + bg_list);
        }
        addFirstImage();

        for (int i = 0; i < videoNames.size(); i++) {
            Model mode = new Model();
            mode.setOnLineVideoPath(videoNames.get(i));
            Log.i("VideoList", " VideoActivity : " + videoNames.get(i));
            mode.setcheckVideo(0);
            listModel.add(mode);
        }

        trendAdapter = new VideoThemeAdapter(VideoThemeActivity.this, listModel, reltrendmain);
        rcv.setAdapter(trendAdapter);
    }

    public void listRaw() {

        // Uses reflection over the generated R.raw class: each field holds a raw resource ID,
        // which becomes an android.resource URI under this package. getInt ignores its argument
        // for a static field.
        Field[] fields = R.raw.class.getFields();
        for (int count = 0; count < fields.length; count++) {
            Log.i("Raw Asset: ", fields[count].getName());

            try {
                videoNames.add("android.resource://" + getPackageName() + "/" + fields[count].getInt(fields[count]));

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void galleryVideo() {

        // Opens a picker over the external video store, limited to video MIME types.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("video/*");
        startActivityForResult(photoPickerIntent, 22);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 22 is the request code galleryVideo uses; other request codes and cancelled picks
            // are ignored.
            if (requestCode == 22) {

                videoUri = data.getData();

                // These static fields are set before the start so the preview screen is configured
                // for a gallery pick.
                PreviewSetActivity.from = 0;
                PreviewSetActivity.isDef = true;
                startActivity(new Intent(VideoThemeActivity.this, PreviewSetActivity.class));
            }
        }
    }

    public void back(View view) {

        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static listener stops callbacks into this destroyed activity. The receiver
        // exists only if onCreate registered it.
        NetworkChangeReceiver.mListener = null;
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
