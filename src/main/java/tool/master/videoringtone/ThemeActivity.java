/*
 * Lets the user set a background theme either by tapping an image from the "theme" asset folder
 * shown in a grid, or by picking an image from the gallery through the option button. Either path
 * writes "bgThemePath" and "boolTheme" to Preference, sets RESULT_OK and finishes. boolTheme is
 * false for an asset path and true for a gallery URI. The gallery pick goes out with request code
 * 20 and returns through onActivityResult.
 */
package tool.master.videoringtone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import tool.master.videoringtone.Adapter.GirdView_Adapter;
import tool.master.videoringtone.Utils.Preference;

public class ThemeActivity extends AppCompatActivity {
    TextView header;
    ArrayList<String> arrayListImg;
    GirdView_Adapter adapter;
    GridView rcvbg;
    String[] bglist;
    ArrayList<String>  bgPath;
    LinearLayout ivmore,ivBack;
    String assetFolder= "theme";
    Preference mPreference ;
    Context context;
    int width, height;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        context = this;

        header =findViewById(R.id.my_header_text);
        ivmore =findViewById(R.id.ivoption);

        rcvbg = findViewById(R.id.rcvbg);
        ivBack =findViewById(R.id.ivBack);

        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        init();
    }

    private void init() {
        header.setText(R.string.setbg);
        ivmore.setVisibility(View.VISIBLE);
        ivmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        // These are reset here and rebuilt by populateGrid. The item click handler below depends
        // on bgPath being filled by then.
        bglist = null;
        bgPath = null;
        adapter =null;
        mPreference =new Preference(this);
        populateGrid();

        rcvbg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mPreference.setString("bgThemePath", bgPath.get(position));
                mPreference.setBoolean("boolTheme",false);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
    public void populateGrid(){
        bgPath = new ArrayList<String>();
        bglist = new String[]{};
        try {
            AssetManager assetManager = getApplicationContext().getResources().getAssets();
            bglist = assetManager.list(assetFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // As in the call-button grid, arrayListImg becomes the same object as bgPath only when at
        // least one file is listed; otherwise it keeps its previous value, which is null on the
        // first call.
        for (String filename : bglist) {
            bgPath.add(assetFolder + "/"+filename);
            arrayListImg = bgPath;
        }
        adapter = new GirdView_Adapter(this,arrayListImg);
        rcvbg.setAdapter(adapter);
    }

    public void openGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // 20 is the request code that onActivityResult checks in order to recognise this pick.
        startActivityForResult(galleryIntent, 20);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 20) {
            // A cancelled pick fails this check, so the preferences stay unchanged and the screen
            // stays open.
            if (resultCode == RESULT_OK) {
                Log.e("uriiiii", data.getData() + "");
                mPreference.setString("bgThemePath", String.valueOf(data.getData()));
                mPreference.setBoolean("boolTheme",true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    public void back(View v) {
        onBackPressed();
    }

}
