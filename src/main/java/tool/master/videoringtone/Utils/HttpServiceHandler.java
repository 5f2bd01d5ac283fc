/*
 * Performs one blocking HTTP exchange: writes a JSON body, then reads the whole reply as UTF-8
 * text, turning every failure into null.
 */
package tool.master.videoringtone.Utils;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpServiceHandler {

    /**
     * Sends the JSON object as the request body and returns the response body, or null when the
     * request fails or the server answers with an error.
     */
    public String makeServiceCall(String reqUrl, String method, JSONObject params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod(method);
            // A connect or a read that takes over 15 s throws and is caught below, so it also
            // yields null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Needed before getOutputStream so that the connection accepts a request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            // Only 200 passes; other success codes such as 201 or 204 also give null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; each pass copies up to 8192 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(Constant.TAG, "makeServiceCall: " + e);
            return null;
        } finally {
            // Runs on every return path, the early null included, so an opened connection is
            // released each time.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
