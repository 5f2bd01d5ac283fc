/*
 * Offers the same background picker as a RecyclerView adapter. Each bind builds the row's asset
 * URI, compares it with the saved background that setTheme rebuilds from preferences, and loads
 * the image with Glide. The holder finds its four views once. Binding sets the overlay in both
 * directions because holders are reused, so a recycled row never carries over another row's
 * highlight.
 */
package tool.master.videoringtone.Adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Preference;

public class MyBgAdapter extends RecyclerView.Adapter<MyBgAdapter.MyViewHolder> {
    Activity activity;
    int cellWidth;
    Preference mPreference;
    float screenDensity;
    private ArrayList<String> asset_path;
    int cellHeight = cellWidth * 750 / 507;

    public MyBgAdapter(Activity activity, ArrayList<String> asset_path) {

        this.activity = activity;
        this.asset_path = asset_path;
        mPreference = new Preference(activity);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenDensity = activity.getResources().getDisplayMetrics().density;
        // Three columns after 48 dp of padding. At 1080 px and density 3 that is (1080 - 144) / 3
        // = 312 px.
        cellWidth = (int) (displaymetrics.widthPixels - (48 * screenDensity)) / 3;

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        String imagePath = "file:///android_asset/" + asset_path.get(position);

        // Preferences are read on every bind, so rows bound after a new choice is saved show it
        // without rebuilding the list.
        String tempImagePath = setTheme();
        if (tempImagePath.equals(imagePath)) {
            Log.i("vvvvvvvv", " : " + tempImagePath);
            holder.loutSelected.setVisibility(View.VISIBLE);
        } else {
            holder.loutSelected.setVisibility(View.GONE);
        }

        // Each row shows its own background, from the asset path built above.
        Glide.with(activity).load(Uri.parse(imagePath)).into(holder.imageView);

        Log.e("#DD3", "onBindViewHolder: " + imagePath);
    }

    @Override
    public int getItemCount() {

        return asset_path.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent but not attached, so the row gets RecyclerView layout params
        // and the RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.svideo_row_bg, parent, false);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CardView relvid;
        LinearLayout loutSelected;
        RelativeLayout parentLyt;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.vidImage);
            relvid = itemView.findViewById(R.id.relvid);
            loutSelected = itemView.findViewById(R.id.loutSelected);
            parentLyt = itemView.findViewById(R.id.parentLyt);
        }
    }

    public String setTheme() {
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
