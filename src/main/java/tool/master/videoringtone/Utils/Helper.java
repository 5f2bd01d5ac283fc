package tool.master.videoringtone.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tool.master.videoringtone.Contact.Contact;
import tool.master.videoringtone.R;

public class Helper {
    private static final int BLUR_RADIUS = 8;

    /**
     * The hidden folder on external storage that remote videos are downloaded into.
     */
    public static String getDownPath(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + "." + context.getString(R.string.app_name);
    }

    /**
     * The last path segment of the URL, decoded, so ".../Blue%20Sky.mp4" gives "Blue Sky.mp4".
     */
    public static String getFileNameFromURL(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static Bitmap blurAsset(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return blur(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            Log.e(Constant.TAG, "blurAsset: " + e);
            return null;
        }
    }

    public static Bitmap blurGallery(Context context, String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return blur(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            Log.e(Constant.TAG, "blurGallery: " + e);
            return null;
        }
    }

    /**
     * A box blur along the rows, then along the columns, into a new bitmap of the same size.
     */
    private static Bitmap blur(Bitmap source) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, 1, w);
        boxBlur(pixels, h, w, w, 1);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours along lines of the given length; step is the
     * distance between two pixels of a line and lineStride between the starts of two lines.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStride) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStride;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, n++) {
                    a += line[k] >>> 24;
                    r += (line[k] >> 16) & 0xff;
                    g += (line[k] >> 8) & 0xff;
                    b += line[k] & 0xff;
                }
                pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static void showLog(String message) {
        Log.d(Constant.TAG, message);
    }

    /**
     * The contacts as the contact screen shows them, ordered by name.
     */
    public static ArrayList<Contact> getHeaderList(ArrayList<Contact> contacts) {
        ArrayList<Contact> list = new ArrayList<>(contacts);
        Collections.sort(list, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                return c1.getName().compareToIgnoreCase(c2.getName());
            }
        });
        return list;
    }
}
