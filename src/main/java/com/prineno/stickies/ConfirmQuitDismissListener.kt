package com.prineno.stickies

import android.content.DialogInterface
import android.widget.LinearLayout

/**
 * Clears the native ad holder when the quit confirmation dialog is dismissed.
 *
 */
class ConfirmQuitDismissListener : DialogInterface.OnDismissListener {
    constructor(holder: LinearLayout?) {
        nativeAdHolder = holder
    }

    private var nativeAdHolder: LinearLayout? = null
    /**
     * Fires on every dismissal, however it happened; the holder must be non-null by then or !!
     * throws.
     */
    override fun onDismiss(dialog: DialogInterface) {

        //remove the ad view from the layout
        nativeAdHolder!!.removeAllViews()
    }

}
