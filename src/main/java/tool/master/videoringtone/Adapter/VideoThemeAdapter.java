/*
 * Shows video themes as a three-column grid of thumbnails and sends taps to the preview screen.
 * Each row's Model picks a branch. A checkVideo of 0 loads the row's path as it is and opens
 * PreviewSetActivity with an "OffLineUri" extra. Any other value builds thumbnail and video URLs
 * from a base URL stored in Preference under "url". The Preference key "videoThumb" decides which
 * cell shows the selection overlay, and tapping the first local cell rewrites that key and redraws
 * the list. setData appends to the adapter's own list, while setRefresh replaces the list, rereads
 * the base URL and notifies.
 */
package tool.master.videoringtone.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tool.master.videoringtone.PreviewSetActivity;
import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Model;
import tool.master.videoringtone.Utils.Preference;

public class VideoThemeAdapter extends RecyclerView.Adapter<VideoThemeAdapter.MyViewHolder> {

    /**
     * The adapter owns this list: setData copies the given items into it instead of keeping the
     * caller's list.
     */
    List<Model> listModel = new ArrayList<>();
    Activity activity;
    Preference mPreference;
    /**
     * Fixed pixel size for every cell, computed once from the screen width in the constructor.
     */
    int cellWidth, cellHeight;
    float screenDensity;
    /**
     * Base for online thumbnail and video URLs, read only at construction and in setRefresh.
     */
    String myUrl;
    /**
     * Anchor view for the "No Internet Connection" Snackbar.
     */
    View sview;

    public VideoThemeAdapter(Activity activity, List<Model> listModel, View sview) {
        this.activity = activity;
        this.sview = sview;
        setData(listModel);
        mPreference = new Preference(activity);
        myUrl = mPreference.getString("url");

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = activity.getResources().getDisplayMetrics().density;
        // Subtracts 48dp of spacing and splits the rest into three columns; for example, 1080px
        // wide at density 3 gives (1080 - 144) / 3 = 312.
        cellWidth = (int) (metrics.widthPixels - (48 * screenDensity)) / 3;
        // Keeps a 507:750 width-to-height ratio in integer arithmetic; 312 * 750 / 507 = 461.
        cellHeight = cellWidth * 750 / 507;
    }

    public void setData(List<Model> listModel) {
        // Appends rather than replaces, so calling it again with the same items shows them twice.
        this.listModel.addAll(listModel);
    }

    public void setRefresh(List<Model> listModel) {
        this.listModel.clear();
        this.listModel.addAll(listModel);
        // Rereads the base URL so that rebuilt online URLs follow any new value.
        myUrl = mPreference.getString("url");
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.svideo_row_trend, parent, false);
        return new MyViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // Size is applied on each bind because the row layout does not carry the computed cell
        // size.
        holder.parentLyt.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));
        // Holders are reused, so the overlay is hidden first; otherwise a recycled cell could keep
        // a previous row's marker.
        holder.loutSelected.setVisibility(View.GONE);

        // The empty default matches no row unless a row's path is itself empty.
        String videoThumb = mPreference.getString("videoThumb", "");

        if (listModel.get(position).getcheckVideo() == 0) {
            Log.i("VideoList", " offline : " + listModel.get(position).getOnLineVideoPath());
            Helper.showLog("" + listModel.get(position).getOnLineVideoPath());

            if (videoThumb.equals(listModel.get(position).getOnLineVideoPath())) {
                holder.loutSelected.setVisibility(View.VISIBLE);
            }

            Glide.with(activity)
                    .load(listModel.get(position).getOnLineVideoPath())
                    .apply(Constant.thumoption)
                    .into(holder.imageView);

            holder.relvid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first local cell does not open a preview. It becomes the selected
                    // thumbnail in place and turns off the "checkAllConService" flag.
                    if (position == 0) {
                        mPreference.setBoolean("checkAllConService", false);
                        mPreference.setString("videoThumb", listModel.get(0).getOnLineVideoPath());
                        // A full redraw moves the overlay from the old selected cell to cell 0.
                        notifyDataSetChanged();
                        Toast.makeText(activity, activity.getString(R.string.individual_only_alert), Toast.LENGTH_SHORT).show();
                    } else {
                        // Static fields on PreviewSetActivity are set before the start so the new
                        // screen can read which branch launched it.
                        PreviewSetActivity.from = 0;
                        PreviewSetActivity.isDef = false;
                        activity.startActivity(new Intent(activity, PreviewSetActivity.class)
                                .putExtra("OffLineUri", listModel.get(position).getOnLineVideoPath()));
                    }
                }
            });
        } else {
            Log.i("VideoList", " online : " + listModel.get(position).getOnLineVideoPath());
            final String onLineVideoPath = listModel.get(position).getOnLineVideoPath();
            // Cuts the path at its last dot, so "my clip.jpg" gives title "my clip" and name "my
            // clip.mp4". A path with no dot makes substring(0, -1) throw.
            final String title = onLineVideoPath.substring(0, onLineVideoPath.lastIndexOf('.'));
            final String name = title + ".mp4";
            // Only spaces are escaped, so "my clip.jpg" becomes myUrl + "/thum/my%20clip.jpg".
            final String finalOnLineVideoPath = myUrl + "/thum/" + onLineVideoPath.replace(" ", "%20");

            // The stored selection for online rows is this full thumbnail URL, not the raw path.
            if (videoThumb.equals(finalOnLineVideoPath))
                holder.loutSelected.setVisibility(View.VISIBLE);

            Glide.with(activity).load(finalOnLineVideoPath).apply(Constant.thumoption).into(holder.imageView);
            holder.relvid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNetworkAvailable()) {
                        PreviewSetActivity.from = 1;
                        Intent i = new Intent(activity, PreviewSetActivity.class);
                        i.putExtra("title", title);
                        // The video URL uses the same escaping but drops the "/thum" segment.
                        i.putExtra("path", myUrl + "/" + name.replace(" ", "%20"));
                        i.putExtra("thumb", finalOnLineVideoPath);
                        activity.startActivity(i);
                    } else {
                        Snackbar.make(sview, "No Internet Connection", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listModel.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView relvid;
        LinearLayout loutSelected;
        ImageView imageView;
        RelativeLayout parentLyt;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.vidImage);
            relvid = itemView.findViewById(R.id.relvid);
            loutSelected = itemView.findViewById(R.id.loutSelected);
            parentLyt = itemView.findViewById(R.id.parentLyt);
        }
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
