/*
 * Returning false leaves each touch event to the view's own handling as well. On release the
 * background fades out over 500 ms when a note is open, and is hidden at once when none is.
 */
package com.prineno.stickies.activity

import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Shows the delete button background while the view is touched and hides it again on release.
 */
internal class DeleteButtonTouchListener(private val activity: NoteViewActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // show delete button background
                activity.mDeleteButtonBg.setAnimation(null)
                activity.mDeleteButtonBg.visibility = View.VISIBLE
            }

            MotionEvent.ACTION_UP -> if (activity.mNote != null) {
                val animation = AlphaAnimation(1f, 0f)
                animation.duration = 500
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        // An AlphaAnimation only changes how the view is drawn, so without this
                        // the background would reappear at full opacity when the fade ends.
                        activity.mDeleteButtonBg.setVisibility(View.INVISIBLE)
                    }

                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationStart(animation: Animation) {}
                })
                activity.mDeleteButtonBg.startAnimation(animation)
            } else {
                activity.mDeleteButtonBg.visibility = View.INVISIBLE
            }
        }
        // False does not consume the event, so the view's onTouchEvent, such as click handling,
        // still receives it.
        return false
    }
}
