/*
 * Lets the user pick a call-button style from a two-column grid of thumbnails listed from the
 * app's assets. populateThumb fills tPath with asset-relative thumbnail paths and gives that list
 * to CallButtonAdapter. A tap on grid position n writes three asset URLs to Preference under the
 * Constant keys: the tapped thumbnail, plus two images in the folder for index n under
 * Constant.callFolder. The activity then finishes.
 */
package tool.master.videoringtone;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tool.master.videoringtone.Adapter.CallButtonAdapter;
import tool.master.videoringtone.Utils.Constant;
import tool.master.videoringtone.Utils.Preference;
import tool.master.videoringtone.Utils.RecyclerTouchListener;

public class SelectButtonActivity extends AppCompatActivity {
    Context context;
    RecyclerView rcv;
    CallButtonAdapter callButtonAdapter;
    Preference mPreference ;
    TextView header;
    LinearLayout ivBack;
    private LinearLayout ivoption;
    ArrayList<String> tPath= new ArrayList<>();

    int width, height;
    ArrayList<String> arrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_button);
        context = this ;
        header =findViewById(R.id.my_header_text);
        rcv =findViewById(R.id.rcvcall);
        ivBack =findViewById(R.id.ivBack);
        ivoption =findViewById(R.id.ivoption);
        ivoption.setVisibility(View.GONE);
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        init();
    }

    private void init() {
        header.setText(R.string.cbtn);
        mPreference =new Preference(this);
        // populateThumb must run after the layout manager is set and before touch handling,
        // because the click handler indexes into the tPath list that it fills.
        rcv.setLayoutManager(new GridLayoutManager(context,2));
        populateThumb();
        rcv.addOnItemTouchListener(new RecyclerTouchListener(context, rcv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The grid position serves both as the index into tPath and as the folder number
                // "c"+position, so the thumbnail order from assetManager.list has to line up with
                // the c0, c1, ... folders. For example, tapping position 2 stores .../c2/0.png
                // under cgreen and .../c2/1.png under cred.
                String aPath = "file:///android_asset/"+ tPath.get(position);
                 String gPath= "file:///android_asset/" + Constant.callFolder +"/c"+position+"/0.png";
                 String rPath= "file:///android_asset/"+Constant.callFolder +"/c"+position+"/1.png";
                mPreference.setString(Constant.scall, aPath);
                mPreference.setString(Constant.cgreen,gPath);
                mPreference.setString(Constant.cred,rPath);
                finish();
            }
            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }
    public void populateThumb(){
        // Clearing first keeps a repeated call from appending the same thumbnails a second time.
        tPath.clear();
        // Starting from an empty array means a failed asset listing leaves the loop with nothing
        // to add, instead of iterating over null.
        String thumbFiles[] = {};
        try {
            AssetManager assetManager = getApplicationContext().getResources().getAssets();
            thumbFiles = assetManager.list(Constant.cthumbFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String filename : thumbFiles) {
            tPath.add(Constant.cthumbFolder + "/"+filename);
            // arrayList ends up as the same list object as tPath once any file is found; if the
            // folder lists no files it keeps its previous value, which is null on the first call.
            arrayList = tPath;
        }
        callButtonAdapter = new CallButtonAdapter(this,arrayList);
        rcv.setAdapter(callButtonAdapter);
    }
    public void back(View v) {
onBackPressed();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
