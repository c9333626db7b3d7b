/*
 * Gives touch feedback by showing a separate background view while a finger is down on the
 * observed view, then fading it from full to zero opacity and hiding it on release or cancel.
 */
package com.prineno.stickies

import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Shows the background view on touch down and fades it out on touch up or cancel.
 *
 */
class AnimationTouchListener(val background: View) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Detaches any fade left from an earlier release before showing the view again.
                background.animation = null
                background.visibility = View.VISIBLE
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                // set up the animation
                val alpha = AlphaAnimation(1f, 0f)
                // Duration is in milliseconds, so the fade lasts half a second.
                alpha.duration = 500
                alpha.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        background.visibility = View.INVISIBLE
                    }
                })

                // start the animation
                background.startAnimation(alpha)
            }
            else -> {
            }
        }
        // Not consuming the event lets the touched view's own touch handling run.
        return false
    }
}
