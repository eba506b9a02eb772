/*
 * Forwards string messages from page script to the CrossPromoNative it was built with. Each method
 * logs the message and passes it to one matching callback. None carries @JavascriptInterface, so a
 * WebView on API 17 or later does not expose them; JavaScriptHandlerNew is the annotated
 * counterpart.
 */
package com.calranor.crosspromolibtool;

public class JavaScriptHandler {

    /**
     * Set once by the constructor and read by every method. If it is null, each call throws after
     * logging.
     */
    CrossPromoNative parentActivity;

    public JavaScriptHandler(CrossPromoNative activity) {
        parentActivity = activity;
    }

    public void setResult(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.setResult is called : " + message);
        parentActivity.javascriptCallFinished(message);
    }

    public void updateParamsOnDisplay(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.updateParamsOnDisplay is called : " + message);
        parentActivity.displayJSCallFinished(message);
    }

    public void getNavigationHistory(String message) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_JavaScriptHandler", "----JavaScriptHandler.getNavigationHistory is called : " + message);
        parentActivity.getPlayerHistoryFromJSFinished(message);
    }
}
