/*
 * Shows a banner at the bottom of the screen: a placeholder banner is put into a holder that the
 * subclass supplies, and an AdMob adaptive banner replaces it once it loads, if that network is
 * allowed. Whether it is allowed depends on SharedPreferences values kept per network name: the
 * time of the last click and a count of loads for the current day of the year. mInHouseAd and
 * mAdHolder are lateinit and are first set in setAdHolder. A configuration change sets
 * mConfigChange, and the load listener reads and clears it so that the reload after a rotation is
 * not counted.
 */
package com.prineno.stickies.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.prineno.stickies.R
import com.prineno.stickies.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.text.SimpleDateFormat
import java.util.Calendar

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
  /**
   * The placeholder banner inflated by loadDummyAd. It is resized for each orientation and stays
   * in the holder until an AdMob banner loads.
   */
  lateinit var mInHouseAd: View
  internal lateinit var mAdHolder: ViewGroup
  lateinit var mAdmobAdView: AdView
  /**
   * Holds all ad state: each network's last click time, daily count and day, the first launch
   * time, and the banner height for each orientation.
   */
  lateinit var mSP: SharedPreferences
  /**
   * Set on each configuration change and cleared when the next AdMob load succeeds or fails.
   */
  var mConfigChange = false

  val ADMOB = "admob"
  val FB = "fb"

  override fun onCreate(savedInstanceState: Bundle?) {
    mSP = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
    super.onCreate(savedInstanceState)
    // A bottom sheet restored after a rotation lacks what its screen handed it, so it is dropped.
    supportFragmentManager.findFragmentByTag("TAG")?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
  }

  override fun onDestroy() {
    if (::mAdmobAdView.isInitialized) if (mAdmobAdView != null) mAdmobAdView.destroy()
    super.onDestroy()
  }

  override fun onResume() {
    if (::mAdmobAdView.isInitialized) if (mAdmobAdView != null) mAdmobAdView.resume()
    super.onResume()
  }

  /**
   * If an AdMob view exists, a new banner sized for the new width is requested. Otherwise only the
   * placeholder is resized to the height stored for the new orientation.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    mConfigChange = true
    if (::mAdmobAdView.isInitialized) {
      if (mAdmobAdView != null) {
        loadAdmob()
      } else {
        setInhouseBannerHeight()
      }
    } else {
      setInhouseBannerHeight()
    }
    super.onConfigurationChanged(newConfig)
  }

  /**
   * Heights come from what loadAdmob stored for each orientation and default to 50 dp until a size
   * has been recorded. For example, 50 dp at density 2.0 gives 100 px.
   */
  fun setInhouseBannerHeight() {
    val h: Int
    val r = resources
    if (r.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      h = mSP.getInt("banner_height_portrait", 50)
    } else {
      h = mSP.getInt("banner_height_landscape", 50)
    }
    if (mInHouseAd != null) {
      val layoutParams = mInHouseAd.layoutParams
      if (layoutParams != null) {
        layoutParams.height = dip2px(h.toFloat())
        mInHouseAd.layoutParams = layoutParams
      }
    }
  }

  open fun dip2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 2.625 is 131.25,
    // plus 0.5 is 131.75, which gives 131.
    return (dpValue * scale + 0.5f).toInt()
  }

  /**
   * A subclass calls this with its banner container. The placeholder is added first, so the slot
   * is filled whether or not AdMob is allowed to load.
   */
  fun setAdHolder(view: ViewGroup) {
    if (!::mAdmobAdView.isInitialized)
      mSP = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
    mAdHolder = view
    if (mAdHolder != null) {
      mAdHolder.addView(loadDummyAd())
      setInhouseBannerHeight()
      loadBannerAd()
    }
  }

  fun loadBannerAd() {
    // The first launch time is written once and never overwritten.
    if (!mSP.contains("first_launch")) mSP.edit().putLong("first_launch", System.currentTimeMillis()).commit()
    if (canLoadBanner(ADMOB)) {
      loadAdmob()
    }
    //If the ad isn't loadable, the dummy ad stays shown. Clicking on it opens a referral link
  }

  private fun loadDummyAd(): View {
    mInHouseAd = layoutInflater.inflate(R.layout.dummy_banner_ad, null)
    mInHouseAd.setOnClickListener { launchMoney() }
    return mInHouseAd
  }

  /**
   * Returns false while the last click is within the cool-down or the day's count has reached 10.
   * For ADMOB, a click 9 minutes ago is 540000 ms, which is at most 600000, so there is no load. A
   * click time of 0, meaning never clicked, passes the time test.
   */
  internal fun canLoadBanner(network: String): Boolean {
    val lastClick = getAdClickTime(network)
    val adCount = getAdShowCount(network)
    val now = System.currentTimeMillis()

    val instance = Calendar.getInstance()
    // The formatting here is only for logging; any exception it throws is printed and does not
    // change the result.
    try {
      val sdf = SimpleDateFormat("hh:mm:s dd:MM:`Y")

      Utils.Log("current time... " + sdf.format(instance.time))
      instance.timeInMillis = lastClick
      Utils.Log("$network ad clicked on... " + sdf.format(instance.time))
    } catch (e: Exception) {
      e.printStackTrace()
    }

    var possibleToLoadBanner = true

    //Possible to show this network's ad only if it wasn't clicked recently (2 hours for FB, 10 minutes otherwise)
    //and it was shown less than 10 times today
    if (FB == network) {
      if (now - lastClick <= 2 * 60 * 60 * 1000 || adCount >= 10) {
        possibleToLoadBanner = false
      }
    } else {
      if (now - lastClick <= 10 * 60 * 1000 || adCount >= 10) {
        possibleToLoadBanner = false
      }
    }
    Utils.Log("Netowrk : $network CanLoad : $possibleToLoadBanner count : $adCount")
    return possibleToLoadBanner
  }

  internal fun markAdClickTime(network: String) {
    mSP.edit().putLong("${network}_lastClick", System.currentTimeMillis()).commit()
  }

  internal fun getAdClickTime(network: String): Long {
    return mSP.getLong("${network}_lastClick", 0L)
  }

  /**
   * Reading the count also rolls the day over. When the stored day of the year differs from today,
   * today is saved, the count is reset to 0 and 0 is returned.
   */
  fun getAdShowCount(network: String): Int {
    var count = 0
    val day = mSP.getInt("${network}_day", -1)
    val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    if (today != day) {
      mSP.edit().putInt("${network}_day", today).commit()
      mSP.edit().putInt("${network}_adcount", 0).commit()
    } else {
      count = mSP.getInt("${network}_adcount", 0)
    }
    return count
  }

  /**
   * Works like getAdShowCount but adds one. On a new day the count starts at 1 and 1 is returned.
   */
  private fun incrementAdCount(network: String): Int {
    var count = 1
    val day = mSP.getInt("${network}_day", -1)
    val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    if (today != day) {
      mSP.edit().putInt("${network}_day", today).commit()
      mSP.edit().putInt("${network}_adcount", 1).commit()
    } else {
      count = mSP.getInt("${network}_adcount", 0) + 1
      mSP.edit().putInt("${network}_adcount", count).commit()
    }
    return count
  }

  /**
   * Builds a new adaptive banner for the current width. The holder keeps showing the placeholder
   * until onAdLoaded swaps this view in.
   */
  internal fun loadAdmob() {
    // a reload after a rotation replaces the earlier view, which is freed first
    if (::mAdmobAdView.isInitialized) mAdmobAdView.destroy()
    mAdmobAdView = AdView(this)
    val adRequest = AdRequest.Builder().build()
    mAdmobAdView.adUnitId = Utils.getBannerId(this)
    val size = getAdSize()
    val r = resources
    if (r.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // The height of the first adaptive size seen for each orientation is kept, never updated,
      // and later used to size the placeholder.
      if (!mSP.contains("banner_height_portrait"))
        mSP.edit().putInt("banner_height_portrait", size!!.height).commit()
    } else {
      if (!mSP.contains("banner_height_landscape"))
        mSP.edit().putInt("banner_height_landscape", size!!.height).commit()
    }
    mAdmobAdView.setAdSize(size)
    mAdmobAdView.loadAd(adRequest)
    mAdmobAdView.adListener = object : AdListener() {
      override fun onAdLoaded() {
        Utils.Log("Admob loaded...!")
        if (mAdHolder != null) {
          // Removing all views drops the placeholder or an earlier banner before this one is
          // added.
          mAdHolder.removeAllViews()
          mAdHolder.setBackgroundColor(resources.getColor(R.color.admob_ad_bg))
          mAdHolder.addView(mAdmobAdView)
        }

        // A reload triggered by rotation is not counted. The flag is cleared when that load ends,
        // loaded or failed, so only real loads raise the daily count.
        if (mConfigChange) {
          mConfigChange = false
        } else {
          incrementAdCount(ADMOB)
        }
        super.onAdLoaded()
      }

      override fun onAdFailedToLoad(errorCode: Int) {
        Utils.Log("Admob ad failed : $errorCode")
        // only the reload that a rotation triggered is left uncounted
        mConfigChange = false
        super.onAdFailedToLoad(errorCode)
      }

      // Both a click and an opening record the click time, which starts the 10-minute cool-down
      // checked by canLoadBanner.
      override fun onAdClicked() {
        Utils.Log("Admob clicked")
        markAdClickTime(ADMOB)
        super.onAdClicked()
      }

      override fun onAdOpened() {
        Utils.Log("Admob opened")
        markAdClickTime(ADMOB)
        super.onAdOpened()
      }

    }
  }

  /**
   * Converts the screen width from pixels to dp for the adaptive size: 1080 px at density 2.625 is
   * about 411.4, which truncates to 411 dp.
   */
  fun getAdSize(): AdSize? {
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)
    val widthPixels = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density
    val adWidth = (widthPixels / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
  }

  /**
   * Opens a store page from the placeholder. If no app can handle the view intent, the exception
   * is only printed.
   */
  private fun launchMoney() {
    val i = Intent(
      Intent.ACTION_VIEW,
      Uri.parse("https://play.google.com/store/apps/details?id=expense.tracker")
    )
    try {
      startActivity(i)
    } catch (e: ActivityNotFoundException) {
      e.printStackTrace()
    }

  }
}
