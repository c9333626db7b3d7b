/*
 * Lets the user pick one of four note colours from a bottom sheet and returns the chosen index to
 * the calling activity. The activity only hosts the sheet: onCreate drops any sheet the fragment
 * manager restored under "TAG" and shows a fresh ColorsDialog, after setting that sheet's
 * mActivity back-reference. A swatch tap stores its index under "colorid" with RESULT_OK and
 * finishes the activity. Any dismissal or cancel of the sheet also finishes the activity, so the
 * activity does not outlive its sheet.
 */
package com.prineno.stickies.activity

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.prineno.stickies.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class NewColorPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet restored after a rotation lacks its activity: a new one takes its place.
        supportFragmentManager.findFragmentByTag("TAG")?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        showColorOptions()
    }

    fun showColorOptions() {
        val bottomSheetFragment = ColorsDialog()
        // mActivity is lateinit, so it must be assigned before show; a tap or dismissal reaching
        // the sheet without it would throw.
        bottomSheetFragment.mActivity = this
        bottomSheetFragment.show(supportFragmentManager, "TAG")
    }

    class ColorsDialog : BottomSheetDialogFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.bottom_sticky_colors, container, false)

            // Swatch ids map to fixed indexes, from sticky giving 0 to sticky3 giving 3. The
            // result is set before the dismiss because onDismiss finishes the activity.
            view.findViewById<ImageView>(R.id.sticky).setOnClickListener {
                returnResult(0)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky1).setOnClickListener {
                returnResult(1)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky2).setOnClickListener {
                returnResult(2)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky3).setOnClickListener {
                returnResult(3)
                dialog?.dismiss()
            }

            return view
        }

        lateinit var mActivity: NewColorPickerActivity

        /**
         * Gives the bottom sheet's dialog window a transparent background.
         */
        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        }

        fun returnResult(colorId: Int) {
            val i = Intent()
            i.putExtra("colorid", colorId)
            mActivity.setResult(RESULT_OK, i)
            mActivity.finish()
        }

        /**
         * Closing the sheet without tapping a swatch finishes with no result set, so the caller
         * receives the platform default RESULT_CANCELED.
         */
        override fun onDismiss(dialog: DialogInterface) {
            mActivity.finish()
            super.onDismiss(dialog)
        }

        override fun onCancel(dialog: DialogInterface) {
            mActivity.finish()
            super.onCancel(dialog)
        }
    }
}
