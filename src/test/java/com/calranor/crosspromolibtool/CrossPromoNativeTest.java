/*
 * Checks the cross-promotion library under Robolectric. ShadowCrossPromoNative appends each native
 * callback to a shared static list as "name[args]", and assertCalls compares that list in order.
 * setUp clears the library's static singleton and that list, builds an activity, binds it with
 * SetActivity and creates the data directory that writePage fills with HTML pages. Page script
 * never runs, so ask and open play the flow by hand: showWebview, then onPageFinished, then the
 * JavaScriptHandlerNew calls setResult and updateParamsOnDisplay the script would make. The
 * remaining tests cover link handling, server info, storage space, the update timer, connectivity
 * broadcasts and activity lifecycle calls.
 */
package com.calranor.crosspromolibtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.calranor.ubilocalnotificationsplugin.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import nativehost.ShadowCrossPromoNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoNativeTest {

    private Activity activity;
    private CrossPromoNative cp;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        // The library's singleton outlives a test in the sandbox: each test starts a new one.
        field("m_instance").set(null, null);
        // calls is static and shared, so without clearing it, callbacks from an earlier test would
        // appear in this test's assertCalls.
        ShadowCrossPromoNative.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cp = CrossPromoNative.getInstance();
        cp.SetActivity(activity, "GOOGLE", "Puzzle", "2.1", "{\"level\":3}");
        dataDir = new File(cp.getFilePath(), "data");
        dataDir.mkdirs();
    }

    /**
     * Reflection helper for the library's private fields; static fields such as m_instance and
     * m_contentType are read or set with a null target.
     */
    private static Field field(String name) throws Exception {
        Field f = CrossPromoNative.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private WebView view(String name) throws Exception {
        return (WebView) field(name).get(cp);
    }

    private static JavaScriptHandlerNew handler(WebView view) {
        return (JavaScriptHandlerNew) shadowOf(view).getJavascriptInterface("MyHandler");
    }

    private void writePage(String name, String content) throws Exception {
        try (FileWriter out = new FileWriter(new File(dataDir, name))) {
            out.write(content);
        }
    }

    /**
     * id is the content type's key name ("MoreGamesID", "InterstitialID" or "BannerID"). Its value
     * is always "page-7", which appears as the last argument of the track and closed callbacks.
     * The size values are percentages of the decor view, passed as strings.
     */
    private static String answer(String id, String width, String height, String position) {
        return "{\"isThereContentToDisplay\":true,\"transparent\":\"true\",\"width\":\"" + width + "\",\"height\":\""
                + height + "\",\"position\":\"" + position + "\",\"" + id + "\":\"page-7\",\"cpedata\":{\"views\":1}}";
    }

    /** Shows a type's page and plays its script's answer to isThereContentToDisplay(). */
    private WebView ask(int type, String result) throws Exception {
        cp.showWebview(type, "");
        WebView view = view("m_webView");
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        // Pins the exact javascript: URL the library loads once the page has finished; setResult
        // then plays the script's return value.
        assertEquals("javascript:window.MyHandler.setResult(isThereContentToDisplay());", shadowOf(view).getLastLoadedUrl());
        handler(view).setResult(result);
        return view;
    }

    /** Shows the more-games page and plays its answers up to display(). */
    private WebView open() throws Exception {
        // The page must exist in dataDir, or showWebview would report not-available instead of
        // loading it.
        writePage("moregames.html", "<html>more games</html>");
        WebView view = ask(CrossPromoNative.CPContentTypes_MOREGAMES, answer("MoreGamesID", "100", "100", "18"));
        handler(view).updateParamsOnDisplay("{\"displaying\":true,\"cpedata\":{\"views\":2}}");
        // Clears the open-time callbacks, so each test using open sees only what its own actions
        // cause, starting at index 0.
        ShadowCrossPromoNative.calls.clear();
        return view;
    }

    private static boolean follow(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static void assertCalls(String... expected) {
        assertEquals(Arrays.asList(expected), ShadowCrossPromoNative.calls);
    }

    @Test
    public void missingPageGivesItsTypesNotAvailableError() {
        cp.showWebview(CrossPromoNative.CPContentTypes_MOREGAMES, "");
        cp.showWebview(CrossPromoNative.CPContentTypes_INTERSTITIAL, "");
        cp.showWebview(CrossPromoNative.CPContentTypes_BANNER, "");
        // No page was written, so each type reports its own error code: 1 for more games, 2 for
        // interstitial, 3 for banner.
        assertCalls("showErrorCallback[1]", "showErrorCallback[2]", "showErrorCallback[3]");
    }

    @Test
    public void pageIsLoadedWithTheDeviceAppAndSavedValues() throws Exception {
        // The params hold an escaped quote and "$1". The expected page shows both inserted
        // unchanged, which a regex replacement string would alter.
        cp.SetActivity(activity, "GOOGLE", "Puzzle", "2.1", "{\"level\":3,\"tag\":\"a\\\"b$1\"}");
        writePage("banner.html", "__STORE__|__DEVICE__|__OS__|__OSVERSION__|__LANG__|__COUNTRY__|__APPNAME__|__APPVERSION__"
                + "|__SCREENDPI__|__GAME_PARAMS__|__CPEDATA__|__PATH_HACK__");
        WebView view = ask(CrossPromoNative.CPContentTypes_BANNER, answer("BannerID", "100", "15", "20"));
        // Every placeholder is replaced in order, and the loaded data ends with a newline the page
        // file did not have.
        assertEquals("GOOGLE|robolectric|android|15|en|US|Puzzle|2.1|160|{\"level\":3,\"tag\":\"a\\\"b$1\"}|{}|file://" + cp.getFilePath() + "/data/\n",
                shadowOf(view).getLastLoadDataWithBaseURL().data);
        // The base URL is the file path itself, one level above the data folder used for
        // __PATH_HACK__.
        assertEquals("file://" + cp.getFilePath(), shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        handler(view).updateParamsOnDisplay("{\"displaying\":true,\"cpedata\":{\"note\":\"\\\"$5\"}}");

        // the page's cpedata is injected next time; invalid game params are kept out
        cp.SetActivity(activity, "GOOGLE", "Puzzle", "2.1", "{not json");
        cp.showWebview(CrossPromoNative.CPContentTypes_BANNER, "");
        // Only the tail is checked: the earlier game params survive the invalid "{not json", and
        // the saved cpedata, with its quote and "$5", is injected verbatim.
        assertTrue(shadowOf(view("m_webView")).getLastLoadDataWithBaseURL().data.endsWith("|{\"level\":3,\"tag\":\"a\\\"b$1\"}|{\"note\":\"\\\"$5\"}|file://" + cp.getFilePath() + "/data/\n"));
    }

    @Test
    public void amazonDevicesUseTheAmazonStore() throws Exception {
        // With the manufacturer set to Amazon, __STORE__ becomes AMAZON even though "GOOGLE" is
        // passed to SetActivity.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Amazon");
        cp.SetActivity(activity, "GOOGLE", "Puzzle", "2.1", "{}");
        writePage("interstitial.html", "__STORE__");
        cp.showWebview(CrossPromoNative.CPContentTypes_INTERSTITIAL, "");
        assertEquals("AMAZON\n", shadowOf(view("m_webView")).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noContentOrUnreadableAnswerGivesNotAvailableError() throws Exception {
        writePage("interstitial.html", "<html/>");
        // A non-object answer, malformed JSON and an explicit false each give one interstitial
        // not-available error, three in all.
        ask(CrossPromoNative.CPContentTypes_INTERSTITIAL, "false");
        ask(CrossPromoNative.CPContentTypes_INTERSTITIAL, "{not json");
        ask(CrossPromoNative.CPContentTypes_INTERSTITIAL, "{\"isThereContentToDisplay\":false,\"cpedata\":{}}");
        assertCalls("showErrorCallback[2]", "showErrorCallback[2]", "showErrorCallback[2]");
    }

    @Test
    public void contentIsShownInAPopupPlacedFromTheAnswer() throws Exception {
        writePage("interstitial.html", "<html/>");
        // The decor view's size is the base the percentage sizes and positions are worked from.
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();

        WebView view = ask(CrossPromoNative.CPContentTypes_INTERSTITIAL, answer("InterstitialID", "80", "50", "18"));
        // Width "80" gives width*8/10 and height "50" gives height/2, and position 18 centres the
        // popup. For a 400×600 view: w=320, x=(400−320)/2=40, h=300, y=(600−300)/2=150.
        assertPopup(view, (width - width * 8 / 10) / 2, (height - height / 2) / 2, width * 8 / 10, height / 2);
        assertEquals("javascript:window.MyHandler.updateParamsOnDisplay(display());", shadowOf(view).getLastLoadedUrl());
        handler(view).updateParamsOnDisplay("{\"displaying\":true,\"cpedata\":{}}");
        assertCalls("trackCrossPromoActionCallBack[open://, 2, page-7]", "interstitialOpenedCallback[page-7]");

        ShadowCrossPromoNative.calls.clear();
        view = ask(CrossPromoNative.CPContentTypes_INTERSTITIAL, answer("InterstitialID", "50", "25", "36"));
        // Position 36 puts the popup at the bottom right: x=W−w, y=H−h. For 400×600 with "50" and
        // "25": w=200, x=200, h=150, y=450.
        assertPopup(view, width - width / 2, height - height / 4, width / 2, height / 4);
    }

    private static void assertPopup(WebView view, int x, int y, int width, int height) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(view, popup.getContentView());
        // The popup's window-level params are on the content view's root, the top view of the
        // popup window, not on the WebView itself.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getRootView().getLayoutParams();
        assertEquals(Arrays.asList(x, y, width, height), Arrays.asList(params.x, params.y, params.width, params.height));
    }

    @Test
    public void displayThatShowsNothingGivesNotAvailableError() throws Exception {
        writePage("banner.html", "<html/>");
        WebView view = ask(CrossPromoNative.CPContentTypes_BANNER, answer("BannerID", "100", "15", "20"));
        // displaying false and an empty answer each count as nothing shown, giving error 3 once
        // per request.
        handler(view).updateParamsOnDisplay("{\"displaying\":false,\"cpedata\":{}}");
        view = ask(CrossPromoNative.CPContentTypes_BANNER, answer("BannerID", "100", "15", "20"));
        handler(view).updateParamsOnDisplay("");
        assertCalls("showErrorCallback[3]", "showErrorCallback[3]");
    }

    @Test
    public void requestWhileOneIsComputingIsIgnored() throws Exception {
        writePage("moregames.html", "<html/>");
        cp.showWebview(CrossPromoNative.CPContentTypes_MOREGAMES, "");
        WebView view = view("m_webView");
        // The more-games answer has not arrived yet, so this banner request is dropped: the
        // WebView is unchanged, the static m_contentType keeps MOREGAMES, and no callback fires.
        cp.showWebview(CrossPromoNative.CPContentTypes_BANNER, "");
        assertEquals(view, view("m_webView"));
        assertEquals(CrossPromoNative.CPContentTypes_MOREGAMES, field("m_contentType").get(null));
        assertCalls();
    }

    @Test
    public void exitAndInGameLocationLinksClose() throws Exception {
        WebView view = open();
        assertTrue(follow(view, "exit://"));
        assertNull(view("m_webView"));
        assertCalls("trackCrossPromoActionCallBack[exit://, 1, page-7]", "moreGamesClosedCallback[page-7]");

        ShadowCrossPromoNative.calls.clear();
        view = open();
        follow(view, "ingamelocation://shop");
        assertCalls("trackCrossPromoActionCallBack[ingamelocation://shop, 1, page-7]", "moreGamesClosedCallback[page-7]",
                "inGameLocationTriggeredCallback[shop]");
    }

    @Test
    public void backLinkGoesBackWhenThePageHasHistory() throws Exception {
        WebView view = open();
        assertTrue(follow(view, "back://"));
        shadowOf(view).setCanGoBack(true);
        assertFalse(follow(view, "back://"));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("trackCrossPromoActionCallBack[back://, 1, page-7]", ShadowCrossPromoNative.calls.get(1));
    }

    @Test
    public void httpLinkClosesAndOpensTheBrowser() throws Exception {
        WebView view = open();
        // An http(s) link closes the popup, reports the URL and then opens it with an ACTION_VIEW
        // intent.
        follow(view, "https://games.example/new");
        assertCalls("trackCrossPromoActionCallBack[https://games.example/new, 1, page-7]", "moreGamesClosedCallback[page-7]",
                "moreGamesContinuedToURLCallback[https://games.example/new]");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://games.example/new", browser.getDataString());
    }

    @Test
    public void purchaseLinkOpensTheStoresPage() throws Exception {
        // Registers a launcher activity for the store's package, so the library can resolve it and
        // aim the store intent at that package.
        Intent playStore = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(playStore, info);

        WebView view = open();
        follow(view, "purchase://com.other.game&from=cp");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.other.game", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertEquals("moreGamesClosedCallback[page-7]", ShadowCrossPromoNative.calls.get(1));

        cp.SetActivity(activity, "amazon", "Puzzle", "2.1", "{}");
        follow(open(), "purchase://p=com.other.game");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksNeedingTheNetworkReportErrorWithoutIt() throws Exception {
        WebView view = open();
        // A null active network means no connection. Both links are still tracked, then each
        // reports error 4, and no activity is started.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        follow(view, "http://games.example");
        follow(view, "externals://games.example");
        assertCalls("trackCrossPromoActionCallBack[http://games.example, 1, page-7]", "showErrorCallback[4]",
                "trackCrossPromoActionCallBack[externals://games.example, 1, page-7]", "showErrorCallback[4]");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void externalLinkOpensTheExternalViewAndItsHistoryCanClose() throws Exception {
        WebView view = open();
        follow(view, "externals://games.example/trailer");
        shadowOf(Looper.getMainLooper()).idle();
        WebView external = view("m_externalView");
        assertEquals("https://games.example/trailer", shadowOf(external).getLastLoadedUrl());
        assertNull(view("m_webView"));
        assertEquals("moreGamesContinuedToURLCallback[https://games.example/trailer]", ShadowCrossPromoNative.calls.get(1));

        // page script reaches only annotated methods
        assertTrue(JavaScriptHandlerNew.class.getMethod("getNavigationHistory", String.class).isAnnotationPresent(JavascriptInterface.class));
        // Asks the external page for its history answer through a javascript: URL; the idle lets
        // that load happen before it is checked.
        cp.getPlayerHistoryFromJS();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.MyHandler.getNavigationHistory(goBackToPreviousVideo());", shadowOf(external).getLastLoadedUrl());
        shadowOf(external).setCanGoBack(true);
        // "false" with history makes the external view go back once. Without history, it closes
        // the external view and reports closed at index 2.
        handler(external).getNavigationHistory("false");
        assertEquals(1, shadowOf(external).getGoBackInvocations());
        shadowOf(external).setCanGoBack(false);
        handler(external).getNavigationHistory("false");
        assertNull(view("m_externalView"));
        assertEquals("moreGamesClosedCallback[page-7]", ShadowCrossPromoNative.calls.get(2));
    }

    /** Robolectric's WebView hands no key to its listener: call the listener as the view would. */
    private static void pressBack(View view) throws Exception {
        // mListenerInfo and its mOnKeyListener are private framework fields. Reading them gets the
        // key listener the library installed, so this depends on View's internals in the Android
        // version Robolectric runs.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Field listener = info.getType().getDeclaredField("mOnKeyListener");
        listener.setAccessible(true);
        ((View.OnKeyListener) listener.get(info.get(view))).onKey(view, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyClosesThePopupAndTheExternalView() throws Exception {
        WebView view = open();
        pressBack(view);
        assertCalls("moreGamesClosedCallback[page-7]");

        view = open();
        follow(view, "external://games.example");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCrossPromoNative.calls.clear();
        pressBack(view("m_externalView"));
        assertCalls("trackCrossPromoActionCallBack[exit://, 1, page-7]", "moreGamesClosedCallback[page-7]");
    }

    private File writeServerInfo(String json) throws Exception {
        // The server info file sits at the top of the library's file path, outside the data
        // folder.
        File info = new File(cp.getFilePath(), "server.json");
        try (FileWriter out = new FileWriter(info)) {
            out.write(json);
        }
        return info;
    }

    @Test
    public void serverInfoGivesZipSizeAndUrl() throws Exception {
        String info = writeServerInfo("{\"filesize\":2048,\"filename\":\"https://cdn.example/cp/data.zip\"}").getPath();
        // filesize is read as an Integer and filename as the download URL.
        assertEquals(Integer.valueOf(2048), cp.getZipSizeOnServer(info));
        assertEquals("https://cdn.example/cp/data.zip", cp.getZipDownloadURL(info));

        String missing = new File(cp.getFilePath(), "none.json").getPath();
        // A missing file, or a filesize that is not a number, gives 0 and an empty URL instead of
        // an exception.
        assertEquals(Integer.valueOf(0), cp.getZipSizeOnServer(missing));
        assertEquals("", cp.getZipDownloadURL(missing));
        info = writeServerInfo("{\"filesize\":\"big\"}").getPath();
        assertEquals(Integer.valueOf(0), cp.getZipSizeOnServer(info));
        assertEquals("", cp.getZipDownloadURL(info));
    }

    @Test
    public void downloadIsDueOnlyForANewUrl() throws Exception {
        String info = writeServerInfo("{\"filesize\":1,\"filename\":\"https://cdn.example/v2.zip\"}").getPath();
        // A download is due while the saved URL differs from the server's: none saved, or "",
        // still differs.
        assertTrue(cp.shouldDownload(info));
        cp.updateZipDownloadURL("");
        assertTrue(cp.shouldDownload(info));
        cp.updateZipDownloadURL("https://cdn.example/v2.zip");
        assertFalse(cp.shouldDownload(info));
        // An info file without a filename never asks for a download.
        assertFalse(cp.shouldDownload(writeServerInfo("{}").getPath()));
    }

    @Test
    public void newDataIsAvailableWhenTheServerDateIsLater() {
        // Dates are HTTP-style strings. With no saved time, any date counts as new; an equal date
        // does not; a later date is accepted even without the weekday.
        assertTrue(cp.IsNewDataAvailable("Tue, 01 Dec 2026 10:00:00 GMT"));
        cp.SetFileModificationTime("Tue, 01 Dec 2026 10:00:00 GMT");
        assertFalse(cp.IsNewDataAvailable("Tue, 01 Dec 2026 10:00:00 GMT"));
        assertTrue(cp.IsNewDataAvailable("02 Dec 2026 08:00:00 GMT"));
    }

    @Test
    public void spaceMustHoldTwiceTheZipAndAMegabyte() {
        // The storage has 1000 free and available blocks, and the test takes the block size as
        // 4096 bytes, so free = 4 096 000.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
        long free = 1000L * 4096;
        // The zip must fit twice plus 1 MiB: (4 096 000 − 1 048 576)/2 = 1 523 712 passes and 1
        // 523 713 fails. A size that is not a number passes.
        assertTrue(cp.checkSpaceAvailable(String.valueOf((free - 1024 * 1024) / 2)));
        assertFalse(cp.checkSpaceAvailable(String.valueOf((free - 1024 * 1024) / 2 + 1)));
        assertTrue(cp.checkSpaceAvailable("not a number"));
    }

    @Test
    public void defaultZipHoldsThePagesAndOldDataIsDeleted() throws Exception {
        File zip = new File(cp.getFilePath(), "data.zip");
        assertTrue(cp.copyDefaultZip(zip.getPath()));
        java.util.List<String> names = new java.util.ArrayList<String>();
        try (java.util.zip.ZipFile entries = new java.util.zip.ZipFile(zip)) {
            entries.stream().forEach(entry -> names.add(entry.getName()));
        }
        // The default zip holds the three pages in this order under data/; copying fails and
        // returns false when the target's folder does not exist.
        assertEquals(Arrays.asList("data/moregames.html", "data/interstitial.html", "data/banner.html"), names);
        assertFalse(cp.copyDefaultZip(new File(cp.getFilePath(), "no/such/dir.zip").getPath()));

        new File(cp.getFilePath(), "tmp/part").mkdirs();
        writePage("moregames.html", "<html/>");
        cp.deleteOldData();
        // deleteOldData removes the data folder with its pages, and deleteOldTmpData removes tmp
        // with its nested folder.
        cp.deleteOldTmpData();
        assertFalse(dataDir.exists());
        assertFalse(new File(cp.getFilePath(), "tmp").exists());
        assertTrue(cp.deleteZipfile(zip.getPath()));
        // deleteZipfile returns true when it removes the file and false once the file is already
        // gone.
        assertFalse(cp.deleteZipfile(zip.getPath()));
    }

    @Test
    public void urlParamsNameTheGameAndLocale() {
        // The game name is form-encoded, with a space as '+' and '&' as %26, and the device locale
        // adds language en and country US.
        assertEquals("https://cp-mob.example/?product=my+game%26co&language=en&country=US", cp.nativeGetURLParams("my game&co"));
    }

    @Test
    public void fetchIsThrottledByTheUpdateInterval() throws Exception {
        // The interval is in seconds: a second manual fetch within it is dropped, and idleFor(1 s)
        // lets the timer fetch again.
        cp.SetUpdateTimeIntervalNative(1);
        try {
            cp.fetchDataManuallyNative();
            cp.fetchDataManuallyNative();
            assertCalls("fetchDataOnIntervalPassedNative[]");
            // once the interval has passed, the timer fetches again
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The timer fires on its own thread, so the second call is polled for, up to 50 × 100
            // ms.
            for (int i = 0; i < 50 && ShadowCrossPromoNative.calls.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertCalls("fetchDataOnIntervalPassedNative[]", "fetchDataOnIntervalPassedNative[]");
        } finally {
            ((java.util.Timer) field("m_timer").get(cp)).cancel();
        }
    }

    private static Intent connectivityChange(android.net.NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Arguments are detailed state (null), type Wi-Fi, subtype 0, available, then the state
        // under test.
        change.putExtra("networkInfo", org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        return change;
    }

    @Test
    public void connectivityBroadcastResumesTheDownloadOnlyWhenConnected() {
        // A change with no network info, one flagged noConnectivity even though connected, and a
        // disconnected one all leave the download alone.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.sendBroadcast(connectivityChange(android.net.NetworkInfo.State.CONNECTED).putExtra("noConnectivity", true));
        activity.sendBroadcast(connectivityChange(android.net.NetworkInfo.State.DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertCalls();

        // Only a connected network without the noConnectivity flag resumes the download.
        activity.sendBroadcast(connectivityChange(android.net.NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertCalls("resumeDownloadNative[]");
    }

    @Test
    public void touchBlackHoleSwallowsTouchesUntilDisabled() {
        TouchBlackHoleView hole = new TouchBlackHoleView(activity);
        android.widget.Button child = new android.widget.Button(activity);
        boolean[] childTouched = {false};
        child.setOnTouchListener((v, event) -> childTouched[0] = true);
        hole.addView(child);
        android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);

        // The view swallows the touch and the child's listener never runs; after
        // disable_touch(false), dispatch returns false and the child is still not touched.
        assertTrue(hole.dispatchTouchEvent(touch));
        hole.disable_touch(false);
        assertFalse(hole.dispatchTouchEvent(touch));
        assertFalse(childTouched[0]);
    }

    @Test
    public void pauseAndResumeReachTheViewsAndRemoveClosesThePopup() throws Exception {
        WebView view = open();
        // The pause and resume calls with argument 1 reach the popup's WebView.
        cp.mOnActivityPause(1);
        assertTrue(shadowOf(view).wasOnPauseCalled());
        cp.mOnActivityResume(1);
        assertTrue(shadowOf(view).wasOnResumeCalled());
        // After these lifecycle calls, the latest popup is no longer showing.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        view = open();
        // removeWebview closes the popup and clears m_webView without sending any callback to the
        // game.
        cp.removeWebview(1);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertNull(view("m_webView"));
        assertCalls();
    }
}
