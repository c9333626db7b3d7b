/*
 * Dialog click handler that ignores every button press.
 */
package com.prineno.stickies.activity

import android.content.DialogInterface

object LabelsDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, id: Int) {
    }
}
