/*
 * Exposes a bridge object whose methods page scripts in a WebView call by name through
 * @JavascriptInterface. Most methods cast the static MainActivity.mContext to MainActivity and
 * forward to its methods or to its panel fields (bottom, left, right, login and other pages), so
 * they depend on that static holding a live MainActivity. The other methods use the Activity and
 * WebView given to the constructor. They read the phone number and accounts, show toasts, go back
 * or finish, and start ACTION_VIEW intents. Image upload calls go to a WebViewImageUploadHelper
 * instance obtained from the same Activity and WebView.
 */
package com.selronix.ursmart07.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.selronix.ursmart07.Common;
import com.selronix.ursmart07.MainActivity;
import com.selronix.ursmart07.R;

import java.io.File;

/**
 * 웹뷰에서 사용 가능한 자바스크립트 함수 및 외부 접근 모듈을 정의한다.
 */
public class WebViewInterface {

    public static final int GOOGLE_STT = 1001;
    public static final int REQUEST_SETTING = 2001;

    /**
     * Activity used for toasts, resources, the account manager and starting intents; separate from
     * the static MainActivity.mContext that the forwarding methods cast.
     */
    private Activity mContext;
    private WebView mAppView;
    private TelephonyManager mTelephonyManager;
    private int mSelectedIndex;
    private String mSttTargetId;
    private Intent mIntent;

    /**
     * Caches the telephony service once so getPhoneNumber does not look it up on every call.
     */
    public WebViewInterface(Activity context, WebView appView) {
        this.mAppView = appView;
        this.mContext = context;
        this.mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Same setup as the two-argument constructor, and also keeps the given intent in mIntent.
     */
    public WebViewInterface(Activity context, WebView appView, Intent intent) {
        this.mAppView = appView;
        this.mContext = context;
        this.mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.mIntent = intent;
    }

    @JavascriptInterface
    public void back(){
        mContext.onBackPressed();
    }

    @JavascriptInterface
    public void finish(){
        mContext.finish();
    }

    @JavascriptInterface
    public String getPhoneNumber(){
        String telephone = mTelephonyManager.getLine1Number();
        // getLine1Number returns null when the number is unknown, so the script gets an empty
        // string instead of null.
        if (telephone == null) {
            telephone = "";
        }
        return telephone;
    }

    @JavascriptInterface
    public void APP_toast(int str_length, String mStr){
        // Only a value of exactly 0 picks LENGTH_LONG; any other value, such as 5 or -1, shows
        // LENGTH_SHORT, and mStr's real length is never checked.
        if(str_length == 0){
            Toast.makeText(mContext, mStr, Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(mContext, mStr, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public String getSttTargetId() {
        // Returns whatever mSttTargetId currently holds.
        return mSttTargetId;
    }

    @JavascriptInterface
    public String getEmail() {
        // The pattern is applied only to the last fallback below, and matches() must match the
        // whole account name.
        String emailPattern = "([_0-9a-zA-Z-]+[_a-z0-9-.]{1,})@([a-z0-9-]{2,}.[a-z0-9]{1,}.[a-z0-9]{1,})*";

        String gmail_s = null;
        String daum_s = null;
        String hanmail_s = null;
        String naver_s = null;

        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccounts();

        // Keeps the first account name for each provider substring; contains() looks anywhere in
        // the name, so one name can fill more than one slot.
        for (Account c : accounts)
        {
            if(c.name.contains("gmail")) {
                if(gmail_s == null) gmail_s = c.name;
            }

            if(c.name.contains("daum")) {
                if(daum_s == null) daum_s = c.name;
            }

            if(c.name.contains("hanmail")) {
                if(hanmail_s == null) hanmail_s = c.name;
            }

            if(c.name.contains("naver")) {
                if(naver_s == null) naver_s = c.name;
            }

        }

        String retString = gmail_s;

        if(retString == null) {
            if(daum_s != null) {
                retString = daum_s;
            }
            else if(hanmail_s != null) {
                retString = hanmail_s;
            }
            else if(naver_s != null) {
                retString = naver_s;
            }
            else if(accounts.length > 0 && accounts[0].name.matches(emailPattern)) {
                retString = accounts[0].name;
            }
            else {
                // An empty string, never null, is returned when nothing qualifies.
                retString = "";
            }
        }

        return retString;
    }

    @JavascriptInterface
    public File img_upload_send(String json_val){
        // Delegates the upload to the helper and returns null in every case, so the script
        // receives no file object.
        WebViewImageUploadHelper.getInstance(mContext, mAppView).send(json_val);
        return null;
    }

    @JavascriptInterface
    public Uri img_upload_form(String div_name, String tmp_file_name) {
        // Asks the helper to open the upload form for the given element name and temp file name,
        // and always returns null.
        WebViewImageUploadHelper.getInstance(mContext, mAppView).open(div_name, tmp_file_name);
        return null;
    }

    @JavascriptInterface
    public void gotoUrl(String url){
        ((MainActivity) MainActivity.mContext).APP_gotoUrl(url);
    }

    /**
     * Same forwarding as gotoUrl, exposed under a second script name.
     */
    @JavascriptInterface
    public void APP_gotoUrl(String url){
        ((MainActivity) MainActivity.mContext).APP_gotoUrl(url);
    }

    /**
     * Shows the push log panel and hides the bottom, left and right panels so that only the log
     * layer is visible.
     */
    @JavascriptInterface
    public void push_log(){
        ((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
        ((MainActivity) MainActivity.mContext).var_webview_push_log.show();

        ((MainActivity) MainActivity.mContext).var_webview_left.hide();
        ((MainActivity) MainActivity.mContext).var_webview_right.hide();

        Log.d("mylog", "푸시로그 레이어 show()");
    }


    @JavascriptInterface
    public void APP_page_all_reload(){
        ((MainActivity) MainActivity.mContext).APP_page_all_reload();
    }

    @JavascriptInterface
    public void APP_login(){
        ((MainActivity) MainActivity.mContext).APP_login();
    }

    @JavascriptInterface
    public void APP_inweb_url(String fn_title, String fn_url){
        ((MainActivity) MainActivity.mContext).APP_inweb_url(fn_title, fn_url);
    }

    @JavascriptInterface
    public void APP_outweb_url(String fn_title, String fn_url){
        ((MainActivity) MainActivity.mContext).APP_outweb_url(fn_title, fn_url);
    }

    /** 지도 보기 */
    @JavascriptInterface
    public void APP_map_view(String title, String s_map_x , String s_map_y , String s_zoom){
        // parseDouble and parseInt throw NumberFormatException on non-numeric input such as "", so
        // nothing is forwarded in that case.
        double map_x = Double.parseDouble(s_map_x);
        double map_y = Double.parseDouble(s_map_y);

        int zoom = Integer.parseInt(s_zoom);
        ((MainActivity) MainActivity.mContext).APP_map_view(title, map_x, map_y, zoom);
    }

    /**
     * Unlike APP_map_view, the coordinates are passed on as unparsed strings.
     */
    @JavascriptInterface
    public void APP_map_select_form(String fn_addr_str, String fn_map_x , String fn_map_y){
        ((MainActivity) MainActivity.mContext).APP_map_select_form(fn_addr_str , fn_map_x , fn_map_y);
    }

    @JavascriptInterface
    public void APP_ursmart07_vicinity_shop(String get_info){
        ((MainActivity) MainActivity.mContext).APP_ursmart07_vicinity_shop(get_info);
    }

    @JavascriptInterface
    public void approval_exec(String psolution_type, String ptmp_jumun_idx){
        // The two arguments are concatenated into the query string as given, without encoding.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/credite_card/APP_approval_step2.php?solution_type="+psolution_type+"&tmp_jumun_idx="+ptmp_jumun_idx));
        // Hands the URL to whatever app handles ACTION_VIEW, so the payment step opens outside
        // this WebView.
        mContext.startActivity(myIntent);
    }

    /** 주소검색 view형태 */
    @JavascriptInterface
    public void APP_map_address(){
        ((MainActivity) MainActivity.mContext).var_mMap.show("view");
    }

    /**
     * Loads the main page URL, the fixed host plus app_main_url, into the main panel, then hides
     * the bottom bar; APP_home instead leaves the work to MainActivity.
     */
    @JavascriptInterface
    public void gotoHome(){
        ((MainActivity) MainActivity.mContext).var_webview_main.go_url("http://app.example"+((MainActivity) MainActivity.mContext).app_main_url);
        ((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
    }

    @JavascriptInterface
    public void APP_home(){
        ((MainActivity) MainActivity.mContext).APP_home();
    }

    @JavascriptInterface
    public void APP_submenu_hide(String fn_wn){
        // Each key hides one panel and unknown keys do nothing; a null fn_wn throws
        // NullPointerException because equals is called on it.
        if(fn_wn.equals("APP_BOTTOM_MENU")){//하단 메뉴
            ((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
        }
        else if(fn_wn.equals("APP_LEFT_MENU")){//좌
            ((MainActivity) MainActivity.mContext).var_webview_left.hide();
        }
        else if(fn_wn.equals("APP_RIGHT_MENU")){//우
            ((MainActivity) MainActivity.mContext).var_webview_right.hide();
        }
        else if(fn_wn.equals("APP_RIGHT1_PAGE")){
            ((MainActivity) MainActivity.mContext).var_webview_right1_page.hide();
        }
        else if(fn_wn.equals("APP_RIGHT2_PAGE")){
            ((MainActivity) MainActivity.mContext).var_webview_right2_page.hide();
        }
        else if(fn_wn.equals("APP_RIGHT3_PAGE")){
            ((MainActivity) MainActivity.mContext).var_webview_right3_page.hide();
        }
        else if(fn_wn.equals("APP_RIGHT4_PAGE")){
            ((MainActivity) MainActivity.mContext).var_webview_right4_page.hide();
        }
        else if(fn_wn.equals("APP_OUTSITE_PAGE")){
            ((MainActivity) MainActivity.mContext).var_webview_outsite_page.hide();
        }
        else if(fn_wn.equals("APP_LOGIN")){
            ((MainActivity) MainActivity.mContext).var_webview_login.hide();
        }

    }

    @JavascriptInterface
    public void APP_my_gps_search(String fn_value, String fn_name){
        ((MainActivity) MainActivity.mContext).APP_my_gps_search(fn_value, fn_name);
    }

    @JavascriptInterface
    public void APP_reload(){
        ((MainActivity) MainActivity.mContext).APP_reload();
    }

    /**
     * Alias so scripts calling refresh get the same behavior as APP_reload.
     */
    @JavascriptInterface
    public void refresh(){
        APP_reload();
    }

    @JavascriptInterface
    public void app_close() {
        // Dialog text and button labels come from string resources, so they follow the device
        // locale.
        String shut_tx = mContext.getResources().getString(R.string.msg_shutdown);
        String btn_confirm = mContext.getResources().getString(R.string.word_confirm);
        // Only shows a confirm dialog tagged "Shutdown" with a null last argument; this method
        // does not finish the activity itself.
        String btn_cancel = mContext.getResources().getString(R.string.word_cancel);

        ((MainActivity) MainActivity.mContext).dialog_dual(shut_tx, btn_confirm, btn_cancel, "Shutdown", null);
    }

    @JavascriptInterface
    public void APP_default_browser(String fn_url){
        String ok_url=fn_url;
        // A path such as "/shop/list" becomes the fixed host plus "/shop/list"; absolute URLs are
        // left unchanged.
        if(fn_url.startsWith("/")){
            ok_url = "http://app.example"+fn_url;
        }
        Intent i=new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ok_url));
        // Opens the URL in an external app that handles ACTION_VIEW instead of inside the WebView.
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void APP_minishop_admin(){
        // Common.DEVICE_ID is appended as deviceuid alongside app_auto_login_yn=1.
        String ok_url="http://app.example/admin_om/?app_auto_login_yn=1&deviceuid="+Common.DEVICE_ID;
        Intent i=new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(ok_url));
        mContext.startActivity(i);
    }

    @JavascriptInterface
    public void APP_popup_close(){
        ((MainActivity) MainActivity.mContext).APP_popup_close();
    }

    /**
     * Forwards intro closing to MainActivity, like APP_popup_close does for popups.
     */
    @JavascriptInterface
    public void APP_intro_close(){
        ((MainActivity) MainActivity.mContext).APP_intro_close();
    }

    /** 하단 navigation bar 새로고침*/
    @JavascriptInterface
    public void navigationRefresh() {
        ((MainActivity) MainActivity.mContext).var_webview_bottom.reload();
    }

    /** 부활하기, 하단 navigation bar 불러옴*/
    @JavascriptInterface
    public void resurrection() {
        ((MainActivity) MainActivity.mContext).var_webview_main.go_url("http://app.example"+((MainActivity) MainActivity.mContext).app_main_url);
        ((MainActivity) MainActivity.mContext).var_webview_bottom.load();

        // 서버에 기기 정보를 보낸다.
        ((MainActivity)MainActivity.mContext).sendDeviceInfomationToServer(false);

    }

    @JavascriptInterface
    public void deviceRegister(String getSw) {

        boolean sw;
        // Only the exact string "true" gives true; null, "TRUE" or "1" give false, and calling
        // equals on the literal avoids a NullPointerException on null.
        if("true".equals(getSw))
            sw = true;
        else
            sw = false;

        // When checkNetwork reports no connection, nothing is sent and a single-button dialog
        // shows the network error string.
        if(((MainActivity)MainActivity.mContext).checkNetwork()) {
            ((MainActivity)MainActivity.mContext).sendDeviceInfomationToServer(sw);
        } else {
            ((MainActivity)MainActivity.mContext).dialog_single(mContext.getResources().getString(R.string.error_networkDisconnect));
        }


    }
}
