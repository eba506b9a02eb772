/*
 * A LinearLayout that never forwards touches to its children, because dispatchTouchEvent skips
 * super. It returns touch_disabled, which starts true, to report each event as consumed. Calling
 * disable_touch(false) makes it report events as unconsumed instead.
 */
package com.calranor.crosspromolibtool;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchBlackHoleView extends LinearLayout {

    public TouchBlackHoleView(Context context) {
        super(context);
    }

    private boolean touch_disabled = true;

    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.v("TouchBlackHoleView", "----TouchBlackHoleView touched returning------------");
        return touch_disabled;
    }

    public void disable_touch(boolean disable) {
        touch_disabled = disable;
    }

}
