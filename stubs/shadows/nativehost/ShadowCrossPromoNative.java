// Stand-in for the game's native library, which implements CrossPromoNative's native methods
// (callbacks into the game) and is not part of this project. A Robolectric shadow: each native
// method that the Java code calls is recorded with its arguments, in order, and printed.
package nativehost;

import com.calranor.crosspromolibtool.CrossPromoNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CrossPromoNative.class)
public class ShadowCrossPromoNative {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static synchronized void record(String method, Object... args) {
        String call = method + Arrays.toString(args);
        calls.add(call);
        System.out.println("native <- " + call);
    }

    @Implementation
    protected void showErrorCallback(int type_of_popup) {
        record("showErrorCallback", type_of_popup);
    }

    @Implementation
    protected void trackCrossPromoActionCallBack(String url, String ctype, String cid) {
        record("trackCrossPromoActionCallBack", url, ctype, cid);
    }

    @Implementation
    protected void fetchDataOnIntervalPassedNative() {
        record("fetchDataOnIntervalPassedNative");
    }

    @Implementation
    protected void setContentAvailable(String value, int ctype) {
        record("setContentAvailable", value, ctype);
    }

    @Implementation
    protected void inGameLocationTriggeredCallback(String inGameLocation) {
        record("inGameLocationTriggeredCallback", inGameLocation);
    }

    @Implementation
    protected void moreGamesOpenedCallback(String id) {
        record("moreGamesOpenedCallback", id);
    }

    @Implementation
    protected void moreGamesContinuedToURLCallback(String url) {
        record("moreGamesContinuedToURLCallback", url);
    }

    @Implementation
    protected void moreGamesClosedCallback(String id) {
        record("moreGamesClosedCallback", id);
    }

    @Implementation
    protected void interstitialOpenedCallback(String id) {
        record("interstitialOpenedCallback", id);
    }

    @Implementation
    protected void interstitialContinuedToURLCallback(String url) {
        record("interstitialContinuedToURLCallback", url);
    }

    @Implementation
    protected void interstitialClosedCallback(String id) {
        record("interstitialClosedCallback", id);
    }

    @Implementation
    protected void bannerOpenedCallback(String id) {
        record("bannerOpenedCallback", id);
    }

    @Implementation
    protected void bannerContinuedToURLCallback(String url) {
        record("bannerContinuedToURLCallback", url);
    }

    @Implementation
    protected void bannerClosedCallback(String id) {
        record("bannerClosedCallback", id);
    }

    @Implementation
    protected static void resumeDownloadNative() {
        record("resumeDownloadNative");
    }
}
