/*
 * Robolectric tests that build MainActivity, take the main layer's Android script interface and
 * drive the app through it. They check loaded URLs, layer visibility, dialogs, toasts, started
 * intents and the title. The registration and upload tests start AppServer on a free loopback port
 * and point the static Common.SERVER_URL at it.
 */
package com.selronix.ursmart07;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.Intent;
import android.location.*;
import android.net.*;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.selronix.ursmart07.util.WebViewInterface;
import example.AppServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity a;
    WebViewInterface js;

    @Before
    public void start() {
        a = Robolectric.setupActivity(MainActivity.class);
        // Every call below goes through this one interface, yet the assertions cover other layers
        // too, so the tests expect it to act on the whole activity.
        js = (WebViewInterface) shadowOf(a.var_webview_main).getJavascriptInterface("Android");
    }

    static String url(WebView v) { return shadowOf(v).getLastLoadedUrl(); }
    static String said() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + ""; }
    String opened() { return shadowOf(a).getNextStartedActivity().getDataString(); }
    /**
     * Port 0 lets the system choose a free port, which is read back from the server's address.
     */
    static void serve() throws Exception { Common.SERVER_URL = "http://127.0.0.1:" + AppServer.start(0).getAddress().getPort(); }

    @Test
    public void start_layers() {
        ViewGroup frame = (ViewGroup) a.var_webview_main.getParent();
        // Fourteen children, one for each layer() call in onCreate.
        for (int i = 0; i < 14; i++) assertNotNull(shadowOf((WebView) frame.getChildAt(i)).getJavascriptInterface("Android"));
        assertEquals(Common.SERVER_URL + a.app_main_url, url(a.var_webview_main));
    }

    @Test
    public void leave() {
        js.app_close();
        // -1 is the positive button. Idling the main looper lets the queued click handling run
        // before the activity is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void mail() {
        assertEquals("", js.getPhoneNumber());
        ShadowAccountManager accounts = shadowOf(AccountManager.get(a));
        accounts.addAccount(new Account("me@naver.com", "t"));
        accounts.addAccount(new Account("me@gmail.com", "t"));
        assertEquals("me@gmail.com", js.getEmail());
    }

    @Test
    public void toast() {
        js.APP_toast(0, "안녕");
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void main_page() {
        js.gotoUrl("/a");
        assertEquals(Common.SERVER_URL + "/a", url(a.var_webview_main));
        a.var_webview_left.show();
        js.APP_home();
        assertEquals(Common.SERVER_URL + a.app_main_url, url(a.var_webview_main));
        assertFalse(a.var_webview_left.isShown());
        js.navigationRefresh();
        js.APP_page_all_reload();
        // navigationRefresh and APP_page_all_reload are each expected to reload the bottom layer
        // once.
        assertEquals(2, shadowOf(a.var_webview_bottom).getReloadInvocations());
    }

    @Test
    public void layers() {
        js.push_log();
        js.APP_login();
        assertTrue(a.var_webview_push_log.isShown() && a.var_webview_login.isShown() && !a.var_webview_bottom.isShown());
        js.APP_submenu_hide("APP_LOGIN");
        js.APP_popup_close();
        js.APP_intro_close();
        assertFalse(a.var_webview_login.isShown() || a.var_webview_popup.isShown() || a.var_webview_intro.isShown());
    }

    @Test
    public void pages_in_app() {
        js.APP_inweb_url("", "/one");
        // The first call takes right1, so this one lands in right2 and sets the title.
        js.APP_inweb_url("둘", "/two");
        assertEquals(Common.SERVER_URL + "/two", url(a.var_webview_right2_page));
        assertTrue(a.var_webview_right2_page.isShown());
        assertEquals("둘", a.getTitle());
    }

    @Test
    public void browser() {
        js.APP_default_browser("/x");
        assertEquals("http://app.example/x", opened());
    }

    @Test
    public void maps() {
        // String arguments are expected to reach the activity as x 127.1, y 37.5 and zoom 15.
        js.APP_map_view("shop", "127.1", "37.5", "15");
        assertEquals("geo:37.5,127.1?z=15&q=37.5,127.1(shop)", opened());
        js.APP_map_address();
        assertEquals(Common.SERVER_URL + "/map?mode=view", url(a.var_mMap));
    }

    @Test
    public void position() {
        js.APP_my_gps_search("v", "n");
        // No location exists yet, so the no-location message comes first.
        assertEquals(a.getString(R.string.msg_no_location), said());
        Location place = new Location("");
        place.setLatitude(37.5);
        // Only latitude is set, so longitude stays 0.0 in the expected URL. The network fix is
        // used because there is no GPS fix.
        shadowOf(a.getSystemService(LocationManager.class)).setLastKnownLocation("network", place);
        js.APP_my_gps_search("v", "n");
        assertEquals(Common.SERVER_URL + "/gps_search?fn_value=v&fn_name=n&map_x=0.0&map_y=37.5", url(a.var_webview_main));
    }

    @Test
    public void registration() throws Exception {
        serve();
        Common.DEVICE_ID = "dev1";
        js.deviceRegister("true");
        // The post runs on another thread, so this polls up to 99 times at 50 ms, about 5 s, for
        // the stored record.
        for (int i = 0; i < 99 && !AppServer.records.containsKey("dev1"); i++) Thread.sleep(50);
        assertEquals("true", AppServer.records.get("dev1").get("push_sw"));
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        js.deviceRegister("false");
        // With no active network, the test expects the disconnect message instead of a post.
        assertEquals(a.getString(R.string.error_networkDisconnect), said());
    }

    @Test
    public void upload() throws Exception {
        serve();
        File file = new File(a.getCacheDir(), "pick");
        // The contents mix line breaks, a dash and a zero byte, so the upload must carry raw bytes
        // through the multipart body unchanged.
        Files.write(file.toPath(), new byte[]{-119, '\r', '\n', '-', 0});
        js.img_upload_form("photo", "up.png");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent().setData(Uri.fromFile(file)));
        js.img_upload_send("{\"b\":\"둘\"}");
        // The answer reaches the WebView through runOnUiThread, so each wait also idles the main
        // looper.
        for (int i = 0; i < 99 && shadowOf(a.var_webview_main).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // AppServer answers with its record as a sorted map, with upfile replaced by the file
        // name; that text arrives quoted in img_upload_result.
        assertEquals("img_upload_result(\"photo\", \"{b=둘, upfile=up.png}\")", shadowOf(a.var_webview_main).getLastEvaluatedJavascript());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(AppServer.folder, "up.png").toPath()));
    }
}
