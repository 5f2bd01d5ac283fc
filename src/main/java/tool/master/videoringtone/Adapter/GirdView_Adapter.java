/*
 * Supplies a grid of background thumbnails from asset paths to an AdapterView and marks the one
 * that matches the saved background. getView inflates a new row on each call and stores its views
 * in adapter fields. It then compares the row's asset URI with the path that setTheme rebuilds
 * from preferences, and hands the image to Glide.
 */
package tool.master.videoringtone.Adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Preference;

public class GirdView_Adapter extends BaseAdapter {

    /**
     * These hold the views of the row most recently built by getView, not per-row state; each call
     * overwrites them.
     */
    CardView relvid;
    ImageView imageView;
    LinearLayout loutSelected;
    RelativeLayout parentLyt;


    private ArrayList<String> asset_path;
    Preference mPreference;

    Activity activity;
    float screenDensity;
    int cellWidth;
    int cellHeight = cellWidth * 750 / 507;

    public GirdView_Adapter(Activity activity, ArrayList<String> asset_path) {

        this.activity = activity;
        this.asset_path = asset_path;
        mPreference = new Preference(activity);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenDensity = activity.getResources().getDisplayMetrics().density;
        // Screen width minus 48 dp, over three columns. At 1080 px and density 3 that is (1080 -
        // 144) / 3 = 312 px.
        cellWidth = (int) (displaymetrics.widthPixels - (48 * screenDensity)) / 3;
    }

    @Override
    public int getCount() {
        return asset_path.size();
    }

    @Override
    public Object getItem(int position) {
        return asset_path.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The passed convertView is never reused, so each row starts with the overlay as the
        // layout declares it and is only switched to visible below.
        convertView = inflater.inflate(R.layout.svideo_row_bg, null);
        imageView = convertView.findViewById(R.id.vidImage);
        relvid = convertView.findViewById(R.id.relvid);

        loutSelected = convertView.findViewById(R.id.loutSelected);
        parentLyt = convertView.findViewById(R.id.parentLyt);

        String imagePath = "file:///android_asset/" + asset_path.get(i);

        String tempImagePath = setTheme();
        if (tempImagePath.equals(imagePath)) {
            Log.i("vvvvvvvv", " : " + tempImagePath);
            loutSelected.setVisibility(View.VISIBLE);
        }

        Glide.with(activity).load(Uri.parse(imagePath)).into(imageView);

        return convertView;
    }

    public String setTheme() {
        // When the flag is true, the stored path is already a full URI and is returned as is.
        // Otherwise it is asset-relative and gets the asset prefix. With nothing stored, bg2.jpg
        // counts as current.
        boolean isGallery = mPreference.getBoolean("boolTheme");

        String theme_path = mPreference.getString("bgThemePath");
        if (theme_path == null) {
            return "file:///android_asset/theme/bg2.jpg";
        } else if (isGallery) {
            return theme_path;
        } else {
            return "file:///android_asset/" + theme_path;
        }
    }
}
