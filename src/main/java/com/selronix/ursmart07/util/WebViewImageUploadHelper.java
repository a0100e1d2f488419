/*
 * Lets a web page pick an image and upload it in two steps. open starts the system picker and
 * remembers the div and file name, then MainActivity.onActivityResult stores the chosen Uri in
 * sImageUri. send then posts that image with the page's JSON fields to /img_upload and passes the
 * server's answer to the page's img_upload_result. One shared instance is rebound to whichever
 * activity and WebView called getInstance last.
 */
package com.selronix.ursmart07.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.selronix.ursmart07.Common;

import org.json.JSONObject;

import java.io.InputStream;

public class WebViewImageUploadHelper {

    private static WebViewImageUploadHelper sInstance;

    public static Uri sImageUri;
    private Activity mActivity;
    private WebView mWebView;
    private String mDivName;
    private String mFileName;

    public static WebViewImageUploadHelper getInstance(Activity activity, WebView webView) {
        if (sInstance == null) sInstance = new WebViewImageUploadHelper();
        sInstance.mActivity = activity;
        sInstance.mWebView = webView;
        return sInstance;
    }

    public void open(String div_name, String tmp_file_name) {
        mDivName = div_name;
        mFileName = tmp_file_name;
        mActivity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
    }

    public void send(String json_val) {
        new Thread(() -> {
            try (InputStream in = mActivity.getContentResolver().openInputStream(sImageUri)) {
                String answer = Common.post("/img_upload", new JSONObject(json_val), mFileName, in);
                // JSONObject.quote turns both values into JavaScript string literals, so quotes or
                // line breaks in the answer stay inside the script argument.
                mActivity.runOnUiThread(() -> mWebView.evaluateJavascript("img_upload_result(" + JSONObject.quote(mDivName) + ", " + JSONObject.quote(answer) + ")", null));
            } catch (Exception e) {
                Log.e("mylog", "업로드 실패", e);
            }
        }).start();
    }
}
