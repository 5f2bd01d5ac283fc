package tool.master.videoringtone.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bumptech.glide.request.RequestOptions;

public class Constant {
    public static final String TAG = "VideoRingtone";
    /**
     * The video list service. A setting: the system property "videoringtone.url" points it at
     * another server, such as the stand-in in stubs/ on this machine.
     */
    public static String DataCallingURL = System.getProperty("videoringtone.url", "http://127.0.0.1:8080/");
    /**
     * The password sent with each list request, a setting kept out of the app: the system
     * property "videoringtone.password", empty when unset.
     */
    public static String DataPassword = System.getProperty("videoringtone.password", "");
    // Preference keys
    public static final String data = "data";
    public static final String scall = "scall";
    public static final String cgreen = "cgreen";
    public static final String cred = "cred";
    /**
     * Asset folder of the call buttons: c<N>/0.png accepts, c<N>/1.png declines.
     */
    public static final String callFolder = "call";
    /**
     * Asset folder of the button thumbnails, named so that they sort in the order of c<N>.
     */
    public static final String cthumbFolder = "callthumb";
    /**
     * Default background, an asset path.
     */
    public static final String ImageDefaultPath = "theme/bg2.jpg";
    public static final RequestOptions thumoption = new RequestOptions().centerCrop();

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
