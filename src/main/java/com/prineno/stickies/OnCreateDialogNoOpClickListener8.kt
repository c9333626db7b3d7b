/*
 * Dialog click listener whose onClick ignores both the dialog and the button index; the private
 * constructor means the only instance is the one instance() creates and keeps in the companion.
 */
package com.prineno.stickies

import android.content.DialogInterface

/**
 * A no op click listener.
 *
 */
internal class OnCreateDialogNoOpClickListener8 private constructor() : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface,
                         which: Int) {
        // DO NOTHING.
    }

    companion object {

        /**
         * Reference to the instance.
         */
        private var singleton: OnCreateDialogNoOpClickListener8? = null

        /**
         * Constructs on the first call only, then returns that same object.
         */
        fun instance(): OnCreateDialogNoOpClickListener8 {
            if (singleton == null) {
                singleton = OnCreateDialogNoOpClickListener8()
            }
            return singleton!!
        }

    }

}
