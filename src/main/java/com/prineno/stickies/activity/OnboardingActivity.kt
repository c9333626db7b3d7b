/*
 * Runs a three- or four-step onboarding pager whose step count depends on whether external storage
 * write permission is already granted. The next button advances the pager; on the last step it
 * either requests that permission or, once it is granted, opens the terms screen for a result.
 * That result is passed back as this activity's own result before it finishes. STEPS_COUNT is
 * shared by the adapter, the page listener and nextScreen, so it must be settled before the
 * adapter is attached. Reflection swaps the pager's scroller for one with a fixed 1.5 second
 * duration.
 */
package com.prineno.stickies.activity

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.prineno.stickies.R
import com.prineno.stickies.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.reflect.Field
import java.util.Arrays

class OnboardingActivity : AppCompatActivity() {
    lateinit var mAdapter: OnBoardingPager
    /**
     * Starts at 4 and drops to 3 in init when permission is already held, which removes the
     * permission step.
     */
    var STEPS_COUNT = 4
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        init()
    }

    fun init() {
        mAdapter = OnBoardingPager()
        // Must run before the adapter is attached, because getCount reads STEPS_COUNT.
        if (hasWritePermission()) {
            STEPS_COUNT = 3
        }
        // Replaces ViewPager's private mScroller field. If the field is missing or cannot be set,
        // the exception is swallowed and the pager keeps its default scroll speed.
        try {
            val mScroller: Field
            mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.setAccessible(true)
            val scroller = FixedSpeedScroller(
                    this, findViewById<ViewPager>(R.id.steps_pager).getContext())
            mScroller.set(findViewById<ViewPager>(R.id.steps_pager), scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }
        findViewById<ViewPager>(R.id.steps_pager).adapter = mAdapter
        findViewById<TextView>(R.id.next_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                nextScreen()
            }
        })
        val animation:ViewPager.PageTransformer = object: ViewPager.PageTransformer {
            // Position is the page's offset from the current page in page widths: 0 is centered,
            // -1 is one page to the left and 1 is one page to the right.
            override fun transformPage(page: View, position:Float){
                Utils.Log("pos : "+position)
                if (position < -1) {
                    // page is off-screen to the left
                    page.setAlpha(0.0f);
                    return;
                } else if (position <= 0) {
                    page.setAlpha(1.0f);
                    page.setTranslationX(0.0f);
                    page.setScaleX(1.0f);
                    page.setScaleY(1.0f);
                } else if (position <= 1) {

                    // This cancels the normal slide, so the incoming page stays where the current
                    // page sits and grows in place. For example, at position 0.5 on a 1000 px page
                    // the translation is -500, and the alpha and scale are both 0.5.
                    page.setTranslationX(-position *  page.getWidth())

                    page.setAlpha(1.0f - Math.abs(position));
                    page.setScaleX(1.0f - Math.abs(position));
                    page.setScaleY(1.0f - Math.abs(position));
                } else {
                    // Pages more than one width to the right are fully transparent.
                    page.setAlpha(0.0f)
                }
            }

        }
        // Draws pages in reverse order.
        findViewById<ViewPager>(R.id.steps_pager).setPageTransformer(true,animation, View.LAYER_TYPE_SOFTWARE)
        findViewById<ViewPager>(R.id.steps_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener { override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // The label is reset on every selection, so swiping back from the last step restores the
        // next text.
        override fun onPageSelected(position: Int) { if (position == STEPS_COUNT - 1)
            findViewById<TextView>(R.id.next_button).setText(R.string.finish)
        else  findViewById<TextView>(R.id.next_button).setText(R.string.next)}
        override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Determine if the app has permission to write to the external storage
     * @return true if permission is already there, false otherwise
     */
    fun hasWritePermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun nextScreen() {
        // On the last step, permission decides whether the terms screen opens now or is requested
        // first. Otherwise the pager moves one page forward with the fixed-speed smooth scroll.
        if (findViewById<ViewPager>(R.id.steps_pager).getCurrentItem() == STEPS_COUNT - 1) {
            if (hasWritePermission()) {
                launchMainScreen()
            } else {
                requestWritePermission(PERMISSION_BACKUP)
            }
        } else {
            findViewById<ViewPager>(R.id.steps_pager).setCurrentItem(findViewById<ViewPager>(R.id.steps_pager).getCurrentItem() + 1, true)
        }
    }

    fun requestWritePermission(permissionFor: Int) {
        // Builds a one-element array holding only the write permission. The answer arrives in
        // onRequestPermissionsResult with permissionFor as its request code.
        val permissions = arrayOfNulls<String>(1)
        Arrays.fill(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.requestPermissions(this, permissions, permissionFor)
    }

    /**
     * Opens the terms page; onboarding closes when the terms screen returns its result.
     */
    fun launchMainScreen() {
        val i = Intent(this, WebViewActivity::class.java)
        i.putExtra("url", "file:///android_asset/tos_sticky.html")
        i.putExtra("title", getString(R.string.tos_title))
        i.putExtra("tos", true)
        // The tos extra and the ACTIVITY_TOS request code bring the terms result back to
        // onActivityResult.
        startActivityForResult(i, ACTIVITY_TOS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == ACTIVITY_TOS) {
            // Any result other than RESULT_OK, including the user leaving the terms screen,
            // cancels the whole onboarding. Both branches finish with a matching result.
            if (resultCode != RESULT_OK) {
                // cancel whole process
                setResult(RESULT_CANCELED)
                finish()
            } else {
                setResult(RESULT_OK)
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Every result must be granted. An empty grantResults (an interrupted request) is not a
        // grant.
        var grantAll = grantResults.isNotEmpty()
        for (aGrantResult in grantResults) {
            if (aGrantResult != PackageManager.PERMISSION_GRANTED) {
                grantAll = false
                break
            }
        }
        // Only the PERMISSION_BACKUP request is handled here. A grant continues to the terms
        // screen, and anything else shows the explanation dialog.
        if (requestCode == PERMISSION_BACKUP) {
            if (grantAll) {
                launchMainScreen()
            } else {
                informAndQuit()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun informAndQuit() {

        // Quit cancels and finishes. Provide requests the permission again, so the flow repeats
        // until the user grants it or quits.
        MaterialAlertDialogBuilder(this).setTitle(R.string.permission_title)
                .setMessage(R.string.provide_permission_bye)
                .setNegativeButton(R.string.quit,DialogInterface.OnClickListener { _, _ ->
                    setResult(RESULT_CANCELED)
                    finish()
                }
               ).setPositiveButton(R.string.provide,DialogInterface.OnClickListener { _, _ ->
            requestWritePermission(PERMISSION_BACKUP)
        }
         )
            .show()
    }

    /**
     * Positions 0 to 2 map to step layouts 1 to 3, and any other position maps to step 4. With
     * STEPS_COUNT at 3, the step 4 layout is never inflated.
     */
    inner class OnBoardingPager() : PagerAdapter() {
        public override fun instantiateItem(collection: ViewGroup,
                                            position: Int): Any {
            val layout: View?
            layout = if (position == 0) {
                layoutInflater.inflate(R.layout.ob_step1, null)
            } else if (position == 1) {
                layoutInflater.inflate(R.layout.ob_step2, null);
            } else if (position == 2) {
                layoutInflater.inflate(R.layout.ob_step3, null);
            } else {
                layoutInflater.inflate(R.layout.ob_step4, null);
            }
            // The inflated view itself is returned as the page key, which is why isViewFromObject
            // compares the view with the key directly.
            collection.addView(layout, 0)
            return layout!!
        }

        override fun getCount(): Int {
            // How many steps
            return STEPS_COUNT
        }

        public override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        public override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is View) {
                container.removeView(`object`)
            }
        }

    }

    /**
     * Every scroll, whether from a swipe settling or from setCurrentItem with smooth scrolling,
     * runs for mDuration instead of the requested time.
     */
    class FixedSpeedScroller : Scroller {
        private val activity: OnboardingActivity
        private val mDuration = 1500 // 1.5 secs
        constructor(activity: OnboardingActivity,context: Context ) : super(context) {
            this.activity = activity
        }
        constructor(activity: OnboardingActivity,context:  Context, interpolator: Interpolator ) : super(context, interpolator) {
            this.activity = activity
        }
        constructor(activity: OnboardingActivity,context:  Context,
                             interpolator: Interpolator, flywheel: Boolean) : super(context, interpolator, flywheel) {
            this.activity = activity
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration)
        }

        /**
         * Without this override, this overload would fall back to the Scroller default duration.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration)
        }

    }


    companion object {
        /**
         * request identifier for the WebViewActivity dialog for Terms of Service
         */
        val ACTIVITY_TOS = 100
    }

    /**
     * Request code for the write permission. It is distinct from ACTIVITY_TOS and is matched in
     * onRequestPermissionsResult.
     */
    val PERMISSION_BACKUP = 6

}
