/*
 * Fills a RecyclerView with call-button images from app asset paths, loading each with Glide and
 * showing a selection overlay on the row whose asset URI matches the saved choice.
 * onBindViewHolder asks setTheme for the stored path every time a row is bound, so the highlight
 * follows the preference as it stands at bind time. A changed choice appears once rows are
 * rebound. The holder looks up its child views once, when it is created, and binding only updates
 * them.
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
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Preference;

public class CallButtonAdapter extends RecyclerView.Adapter<CallButtonAdapter.MyViewHolder> {

    private Activity activity;

    /**
     * Set in the constructor to the screen width minus 48 dp, split into two columns. At 1080 px
     * and density 3 that is (1080 - 144) / 2 = 468 px.
     */
    int cellWidth;
    int cellHeight = cellWidth * 750 / 507;
    Preference mPreference;
    float screenDensity;
    private ArrayList<String> asset_path;

    public CallButtonAdapter(Activity activity, ArrayList<String> asset_path) {

        this.activity = activity;
        this.asset_path = asset_path;

        mPreference = new Preference(activity);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenDensity = activity.getResources().getDisplayMetrics().density;
        cellWidth =
                (int) (displaymetrics.widthPixels - (48 * screenDensity)) / 2;

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        String imagePath = "file:///android_asset/" + asset_path.get(position);

        // Both branches set the overlay because holders are recycled; without the else, a reused
        // row would keep an earlier highlight.
        if (setTheme().equals(imagePath)) {
            holder.loutSelected.setVisibility(View.VISIBLE);
        } else {
            holder.loutSelected.setVisibility(View.GONE);
        }
        Glide.with(activity).load(Uri.parse(imagePath)).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return asset_path.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.callbtn_row, parent, false);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        LinearLayout loutSelected;
        RelativeLayout parentLyt;
        CardView relmain;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.ivcallitem);
            loutSelected = itemView.findViewById(R.id.loutSelected);
            relmain = itemView.findViewById(R.id.relcallitem);
            parentLyt = itemView.findViewById(R.id.parentLyt);
        }
    }

    public String setTheme() {
        String key = Constant.scall;

        // Binding only happens when the list has items, so index 0 exists here. With nothing saved
        // under the key, the first asset counts as the selected one.
        String theme_path = asset_path.get(0);
        Log.i("CallButton_v1 : ", " Adapter : " + key);
        return mPreference.getString(key, "file:///android_asset/" + theme_path);
    }

}
