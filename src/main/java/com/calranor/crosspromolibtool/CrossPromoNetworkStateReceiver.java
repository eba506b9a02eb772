/*
 * Handles connectivity-change broadcasts. It logs each one and returns early when the
 * "noConnectivity" extra is true. Otherwise it calls CrossPromoNative.resumeDownload() when the
 * "networkInfo" extra reports a CONNECTED state.
 */
package com.calranor.crosspromolibtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

public class CrossPromoNetworkStateReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent) {
        CrossPromoNative.printCrossPromoLogs("CrossPromoNative_BroadCastReceiver", "mBroadcastReceiver: Network connectivity change");
        // getExtras() can be null, and the null check keeps getBoolean from throwing. A missing
        // key defaults to false, so only an explicit true ends processing here.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("noConnectivity", false)) {
            CrossPromoNative.printCrossPromoLogs("CrossPromoNative_BroadCastReceiver", "mBroadcastReceiver: There's no network connectivity");
            return;
        }
        if(intent.getExtras() != null){
            // The extra is cast to NetworkInfo. If it is null or in a state such as CONNECTING,
            // nothing happens.
            final NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                CrossPromoNative.printCrossPromoLogs("CrossPromoNative_BroadCastReceiver", "mBroadcastReceiver: Network " + ni.getTypeName() + " connected");
                CrossPromoNative.printCrossPromoLogs("CrossPromoNative_BroadCastReceiver","BEFORE call CrossPromoNative.resumeDownload()");
                CrossPromoNative.resumeDownload();
                CrossPromoNative.printCrossPromoLogs("CrossPromoNative_BroadCastReceiver","AFTER call CrossPromoNative.resumeDownload()");
            }
        }
    }
}
