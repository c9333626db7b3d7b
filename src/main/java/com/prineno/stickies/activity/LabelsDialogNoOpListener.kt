/*
 * A dialog click listener whose handler ignores every button press.
 */
package com.prineno.stickies.activity

import android.content.DialogInterface

internal object LabelsDialogNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
