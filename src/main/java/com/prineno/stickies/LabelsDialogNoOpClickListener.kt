/*
 * Dialog click listener that ignores every click; callers get it only through instance(), which
 * builds one shared object lazily.
 */
package com.prineno.stickies

import android.content.DialogInterface

class LabelsDialogNoOpClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        // no operation
    }

    companion object {
        /**
         * Single instance of the callback
         */
        private var singleton: LabelsDialogNoOpClickListener? = null

        /**
         * Returns the same object on every call after the first.
         */
        fun instance(): LabelsDialogNoOpClickListener {
            if (singleton == null) {
                singleton = LabelsDialogNoOpClickListener()
            }
            return singleton!!
        }
    }
}
