/*
 * Shows the swipe_info layout as a screen that closes on the first touch.
 */
package com.prineno.stickies;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

public class SwipeIndicator extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.swipe_info);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event, even the initial press, finishes the activity.
        finish();
        return super.onTouchEvent(event);
    }
}
