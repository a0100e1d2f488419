/*
 * Builds one full-screen FrameLayout of fourteen stacked web layers, each loading its own page
 * under SERVER_URL. Its public APP_ methods navigate the main layer, show or hide layers, open
 * maps, read the last known location and register the device. Most of them run their UI work
 * through runOnUiThread or the layers' own UI posting, so they can be called off the main thread.
 * The activity stores itself in mContext and writes the device id into Common before anything is
 * posted.
 */
package com.selronix.ursmart07;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.selronix.ursmart07.util.WebViewImageUploadHelper;
import com.selronix.ursmart07.util.WebViewLayer;

import org.json.JSONObject;

import static android.Manifest.permission.*;

/** 웹뷰 레이어들을 겹쳐 보여주는 시작 화면. */
public class MainActivity extends Activity {

    public static Context mContext;

    /**
     * This path is relative to SERVER_URL and serves both the first load and APP_home.
     */
    public String app_main_url = "/main";

    public WebViewLayer var_webview_main, var_webview_bottom, var_webview_left, var_webview_right;
    public WebViewLayer var_webview_right1_page, var_webview_right2_page, var_webview_right3_page, var_webview_right4_page;
    public WebViewLayer var_webview_outsite_page, var_webview_login, var_webview_push_log, var_webview_intro, var_webview_popup, var_mMap;

    private FrameLayout mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Read once here; sendDeviceInfomationToServer posts this value as deviceuid.
        Common.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The answer arrives asynchronously, and onCreate goes on building layers without waiting
        // for it.
        requestPermissions(new String[]{ACCESS_FINE_LOCATION, READ_PHONE_STATE, READ_PHONE_NUMBERS}, 0);

        mFrame = new FrameLayout(this);
        // Call order fixes child index and stacking: main is child 0 and bottom child 1, and
        // intro, added last, draws above everything while it is visible.
        var_webview_main = layer(app_main_url, true);
        var_webview_bottom = layer("/bottom", true);
        var_webview_left = layer("/left", false);
        var_webview_right = layer("/right", false);
        var_webview_right1_page = layer("/right1", false);
        var_webview_right2_page = layer("/right2", false);
        var_webview_right3_page = layer("/right3", false);
        var_webview_right4_page = layer("/right4", false);
        var_webview_outsite_page = layer("/outsite", false);
        var_webview_login = layer("/login", false);
        var_webview_push_log = layer("/push_log", false);
        var_mMap = layer("/map", false);
        var_webview_popup = layer("/popup", true);
        var_webview_intro = layer("/intro", true);
        // The bar is 56dp high, e.g. 168 px at density 3.0, full width (-1) and pinned to the
        // bottom. The other layers keep FrameLayout's default and fill the frame.
        var_webview_bottom.setLayoutParams(new FrameLayout.LayoutParams(-1, (int) (56 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
        setContentView(mFrame);
    }

    /**
     * mFrame must already exist, because each layer is added to it. The page starts loading even
     * when the layer starts out GONE.
     */
    private WebViewLayer layer(String path, boolean shown) {
        WebViewLayer layer = new WebViewLayer(this, Common.SERVER_URL + path);
        layer.setVisibility(shown ? View.VISIBLE : View.GONE);
        mFrame.addView(layer);
        layer.load();
        return layer;
    }

    public void APP_gotoUrl(String url){
        var_webview_main.go_url(url);
    }

    /**
     * Hides every child from index 2 up, which relies on main and bottom being added first. This
     * also hides popup and intro.
     */
    public void APP_home(){
        var_webview_main.go_url(app_main_url);
        // 0: 메인, 1: 하단 메뉴
        for (int i = 2; i < mFrame.getChildCount(); i++) ((WebViewLayer) mFrame.getChildAt(i)).hide();
    }

    public void APP_reload(){
        var_webview_main.reload();
    }

    /**
     * This includes the hidden layers.
     */
    public void APP_page_all_reload(){
        for (int i = 0; i < mFrame.getChildCount(); i++) ((WebViewLayer) mFrame.getChildAt(i)).reload();
    }

    /**
     * The login page is reloaded from its own URL before it is shown, so any earlier navigation
     * inside that layer is dropped.
     */
    public void APP_login(){
        var_webview_login.load();
        var_webview_login.show();
    }

    /**
     * Loads into the first of the four right pages that is not shown. go_url also shows it, so
     * successive calls fill right1 to right4 in turn. When all four are shown, nothing loads, but
     * the title still changes.
     */
    public void APP_inweb_url(String title, String url){
        runOnUiThread(() -> {
            setTitle(title);
            for (WebViewLayer page : new WebViewLayer[]{var_webview_right1_page, var_webview_right2_page, var_webview_right3_page, var_webview_right4_page}) {
                if (!page.isShown()) {
                    page.go_url(url);
                    return;
                }
            }
        });
    }

    public void APP_outweb_url(String title, String url){
        runOnUiThread(() -> setTitle(title));
        var_webview_outsite_page.go_url(url);
    }

    public void APP_popup_close(){
        var_webview_popup.hide();
    }

    public void APP_intro_close(){
        var_webview_intro.hide();
    }

    /**
     * Geo URIs put latitude first, so map_y is used as latitude. For example, x 127.1, y 37.5,
     * zoom 15 and title shop give geo:37.5,127.1?z=15&q=37.5,127.1(shop).
     */
    public void APP_map_view(String title, double map_x, double map_y, int zoom){
        String point = map_y + "," + map_x;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?z=" + zoom + "&q=" + point + "(" + Uri.encode(title) + ")")));
    }

    /**
     * show(mode) appends this after ?mode=, giving /map?mode=form&addr=...&map_x=...&map_y=...
     */
    public void APP_map_select_form(String addr, String map_x, String map_y){
        var_mMap.show("form&addr=" + Uri.encode(addr) + "&map_x=" + map_x + "&map_y=" + map_y);
    }

    public void APP_my_gps_search(String fn_value, String fn_name){
        gps_page("/gps_search?fn_value=" + Uri.encode(fn_value) + "&fn_name=" + Uri.encode(fn_name));
    }

    public void APP_ursmart07_vicinity_shop(String get_info){
        gps_page("/vicinity_shop?get_info=" + Uri.encode(get_info));
    }

    /**
     * page must already hold a query, because the coordinates are appended with &. A GPS fix is
     * tried first, then a network fix. With neither, a dialog appears and the main layer stays
     * where it is.
     */
    private void gps_page(String page){
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) dialog_single(getString(R.string.msg_no_location));
        else var_webview_main.go_url(page + "&map_x=" + loc.getLongitude() + "&map_y=" + loc.getLatitude());
    }

    /**
     * With a null cancel label the dialog has no negative button, and with a null action
     * confirming only closes it.
     */
    public void dialog_single(String msg){
        dialog_dual(msg, getString(R.string.word_confirm), null, null, null);
    }

    public void dialog_dual(String msg, String ok, String cancel, String action, String value){
        // Shutdown is the only recognised action; pressing the positive button then finishes the
        // activity.
        runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(msg).setNegativeButton(cancel, null)
                .setPositiveButton(ok, (dialog, which) -> { if ("Shutdown".equals(action)) finish(); }).show());
    }

    public boolean checkNetwork(){
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The post runs on a new thread because Common.post blocks. Failures are only logged, so the
     * caller never learns the outcome.
     */
    public void sendDeviceInfomationToServer(boolean sw){
        new Thread(() -> {
            try {
                Common.post("/device", new JSONObject().put("deviceuid", Common.DEVICE_ID).put("push_sw", sw)
                        .put("model", Build.MODEL).put("os_ver", Build.VERSION.RELEASE), null, null);
            } catch (Exception e) {
                Log.e("mylog", "등록 실패", e);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Stores the picked image for WebViewImageUploadHelper.send. requestCode is not checked.
        if (resultCode == RESULT_OK) WebViewImageUploadHelper.sImageUri = data.getData();
    }
}
