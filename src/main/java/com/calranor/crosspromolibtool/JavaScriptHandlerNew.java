/*
 * Works as a bridge the same way as JavaScriptHandler, but each method is annotated
 * @JavascriptInterface. That lets a WebView on API 17 or later call them from page script once
 * this object is registered as a JavaScript interface. Each call logs its message, then hands it
 * to the matching CrossPromoNative callback.
 */
package com.calranor.crosspromolibtool;

import android.webkit.JavascriptInterface;

public class JavaScriptHandlerNew {

    CrossPromoNative parentActivity;

    public JavaScriptHandlerNew(CrossPromoNative activity) {
        parentActivity = activity;
    }

    /**
     * WebView invokes interface methods on its own background thread, not the UI thread, so the
     * CrossPromoNative callbacks run on that thread too.
     */
    @JavascriptInterface
    public void setResult(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.setResult is called : " + message);
        parentActivity.javascriptCallFinished(message);
    }

    @JavascriptInterface
    public void updateParamsOnDisplay(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.updateParamsOnDisplay is called : " + message);
        parentActivity.displayJSCallFinished(message);
    }

    @JavascriptInterface
    public void getNavigationHistory(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.getNavigationHistory is called : " + message);
        parentActivity.getPlayerHistoryFromJSFinished(message);
    }
}
