/*
 * Runs the main screen of a sticky-notes app. It shows the notes held by DBManager in a grid,
 * filtered by the label id stored under "label" in "sticky_prefs", and passes each note action
 * (open, copy, share, reminder, color, delete) to another activity or dialog. Results from those
 * come back through onActivityResult. Data flows one way: DBManager loads notes and broadcasts
 * NOTES_LOADED, and updateGridAdapter then copies or filters mNotesList into
 * NoteAdapter.mLocalList and refreshes the subtitle. mLongPressedNotePosition is shared state. A
 * long press sets it, and the option handlers and the reminder and color results read it later, so
 * it has to index the same note until those results return. The screen also gates startup on the
 * terms screen, handles the quit banner and the interstitial, imports notes from a content
 * provider, and backs up the database file when destroyed.
 */
package com.prineno.stickies

import android.Manifest
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.GridLayoutAnimationController
import android.view.animation.LayoutAnimationController
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prineno.stickies.activity.AboutActivity
import com.prineno.stickies.activity.BaseActivity
import com.prineno.stickies.activity.ManageLabelsActivity
import com.prineno.stickies.activity.NewColorPickerActivity
import com.prineno.stickies.activity.NewNoteActivity
import com.prineno.stickies.activity.NewReminderActivity
import com.prineno.stickies.activity.NoteViewActivity
import com.prineno.stickies.activity.OnboardingActivity
import com.prineno.stickies.activity.SettingsActivity
import com.prineno.stickies.activity.WebViewActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.IOException
import java.util.ArrayList

class NoteItActivity : BaseActivity(), View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Shared manager returned by DBManager.getIntance. Its mNotesList and mTagsList are read
     * directly throughout this class, and the adapter and dialogs work on those lists.
     */
    lateinit var mDbManager: DBManager
    /**
     * Registered in loadData. It is unregistered in onDestroy, but only when the terms have been
     * accepted, because only then does onCreate create it.
     */
    lateinit var mBroadcastReceiver: BroadcastReceiver
    /**
     * The sort button. Its clicks go through the shared onClick to showSortOptions.
     */
    lateinit var mSort: View
    internal var mSort_bg: View? = null
    lateinit var mSubtitle: TextView
    /**
     * Fades each grid cell in. setUpViews builds it, and it is assigned to the grid again after a
     * label is picked so the next layout animates the new set of notes.
     */
    lateinit var mGridLayoutAnimationController: GridLayoutAnimationController
    /**
     * Created in setUpViews, so it stays null when onCreate leaves early for the terms screen. The
     * many !! uses below assume setUpViews has run.
     */
    internal var mNoteAdapter: NoteAdapter? = null
    /**
     * Index into mNoteAdapter.mLocalList, the filtered list shown in the grid, not into
     * DBManager.mNotesList. Copy, share, reminder, color and delete all look up their note through
     * this index, including when the reminder and color pickers return.
     */
    internal var mLongPressedNotePosition: Int = 0
    internal var mReadyForEntryAnimation: Boolean = false
    /**
     * Grid position that getView draws with the pressed background and the entry animation; -1
     * means none. A tap sets it, NOTES_ADDED sets it to 0, and it is reset to -1 after a delete
     * fade or 2 s after an update.
     */
    internal var mCurrentSelectionPos: Int = -1
    /**
     * Grid cell that is fading out for a delete. The fade's end listener clears it again before
     * refreshing the grid.
     */
    internal var mTemporaryAnimatedView: View? = null
    /**
     * Label matched most recently in updateSubtitle.
     */
    lateinit var mCurrentTag: Label
    /**
     * The "sticky_prefs" preferences. The key "label" holds the selected label id, where 0 means
     * all notes, and "sort_option" holds the sort index from 0 to 3.
     */
    lateinit var mPrefs: SharedPreferences
    /**
     * Medium-rectangle banner built in loadQuitBanner. It is placed inside the quit dialog once it
     * has loaded.
     */
    lateinit var mQuitBanner: AdView
    /**
     * Set only by the banner's onAdLoaded. While it is false, confirmQuit shows the inflated
     * placeholder instead of the banner.
     */
    internal var mAdLoaded: Boolean = false
    /**
     * Built by loadAdMobInterstitial only when canLoadBanner(ADMOB) holds. showInterstitial does
     * nothing while this is null or not loaded.
     */
    private var mInterstitial: InterstitialAd? = null
    /**
     * True while a note opened from the grid is on screen. It is kept across recreation through
     * the instance state, and onDestroy skips mDbManager.flush() while it is true. onResume and
     * every onActivityResult set it back to false.
     */
    internal var mPaused: Boolean = false
    /**
     * Message for DIALOG_CONFIRM_REPLACE. readOldStickies formats it before it shows that dialog,
     * so the dialog never reads it uninitialised.
     */
    lateinit var mNoOfStickies: String
    /**
     * Rows read by readOldStickies from the provider. startImporting adds them to the database on
     * a worker thread.
     */
    var mImportedNotesList: ArrayList<Note> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores mPaused so that a recreated activity keeps skipping the flush while a note is
        // still open.
        if (savedInstanceState != null) {
            mPaused = savedInstanceState.getBoolean("paused")
        }
        val context = this
        // Terms gate. When the terms are not accepted, the onboarding screen is started and this
        // activity finishes at once, so no receiver, views or ads are set up. onDestroy checks the
        // same flag before it touches those lateinit fields.
        if (!WebViewActivity.isTOSAccepted(context)) {
            val intent = Intent(context, OnboardingActivity::class.java)
            intent.putExtra("url", "file:///android_asset/tos_sticky.html")
            intent.putExtra("title", getString(R.string.tos_title))
            intent.putExtra("tos", true)
            startActivityForResult(intent, ACTIVITY_TOS)
            finish()
        } else {
            // Starts loading before the views exist. The receiver runs on the main thread, so a
            // NOTES_LOADED broadcast is handled only after onCreate returns, by which time mPrefs
            // and mNoteAdapter have been set.
            loadData()
            // Sends REMINDER_STOP on every start that gets past the terms gate.
            this@NoteItActivity.sendBroadcast(Intent("com.prineno.stickies.REMINDER_STOP"))
            this@NoteItActivity.mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
            setTheme(this@NoteItActivity.mPrefs)
            setContentView(R.layout.main)
            setUpViews()

            setAdHolder(findViewById<ViewGroup>(R.id.ad_holder))
            loadQuitBanner()
            // The interstitial is only requested when AdMob ads are allowed. Otherwise
            // mInterstitial stays null and showInterstitial has no effect.
            if (canLoadBanner(ADMOB)) {
                loadAdMobInterstitial()
            }

        }
        // Runs on both branches, including when the activity is about to finish for the terms
        // screen.
        createNotificationChannel(context)
    }

    override fun onPause() {
        if (mQuitBanner != null) {
            mQuitBanner.pause()
        }
        // Called on every pause, before super.onPause.
        Utils.reloadWidgets(this)
        super.onPause()
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The channel id "stickies" is used with high importance. Creating a channel whose id
            // already exists does not change the importance it was first created with.
            val channel = NotificationChannel("stickies", "Reminders", importance)
            channel.description = "Alarm"
            // Register the channel with the system
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Back never finishes directly. Only the dialog's Quit button, or opening the banner ad,
     * finishes the activity.
     */
    override fun onBackPressed() {
        confirmQuit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // the search button's query: the grid shows the notes whose text holds it
        if (Intent.ACTION_SEARCH == intent.action) {
            // The result replaces mLocalList whatever label is selected. The next
            // updateGridAdapter call (after a sort, a label pick or an edit) brings back the
            // label-filtered list.
            mNoteAdapter!!.mLocalList = mDbManager.query(intent.getStringExtra(SearchManager.QUERY))
            mNoteAdapter!!.notifyDataSetChanged()
            updateSubtitle()
        }
    }

    /**
     * Each resume checks the first-launch flag again and asks DBManager to update reminders.
     */
    override fun onResume() {
        if (mQuitBanner != null) {
            mQuitBanner.resume()
        }
        mPaused = false
        val sp = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
        checkForFirstLaunch(sp)

        if (mDbManager != null) {
            mDbManager.updateReminders(this)
        }
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("paused", mPaused)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sample notes are added only while "firstlaunch" is still true and the database holds no
     * notes. The flag is cleared only once the terms are accepted, so until then the check runs
     * again on every resume.
     */
    private fun checkForFirstLaunch(sp: SharedPreferences) {
        val edit = sp.edit()
        if (sp.getBoolean("firstlaunch", true)) {
            if (mDbManager != null) {
                if (mDbManager.mNotesList.size == 0) {
                    addsampleNote()
                    edit.commit()
                }
                if (WebViewActivity.isTOSAccepted(this)) {
                    edit.putBoolean("firstlaunch", false)
                    edit.commit()
                }
            }
        }
    }

    private fun setTheme(sp: SharedPreferences) {
        sp.getInt("theme", 0)
    }

    fun changeTheme(v: View) {
        getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Sets up the broadcast receiver before loading starts. Registering first means the
     * NOTES_LOADED broadcast from the load cannot go out before a receiver exists.
     */
    private fun loadData() {
        this@NoteItActivity.mBroadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                if ("com.prineno.stickies.REMINDER_PLAYING" == intent.action) {
                    // A reminder that starts playing while this screen is registered is answered
                    // at once with REMINDER_STOP.
                    this@NoteItActivity.sendBroadcast(Intent("com.prineno.stickies.REMINDER_STOP"))
                } else if ("com.prineno.stickies.QUIT" == intent.action) {
                    this@NoteItActivity.finish()
                } else if ("com.gs.note.NOTES_ADDED" == intent.action) {
                    // The first cell is highlighted on the next getView pass after notes are
                    // added.
                    this@NoteItActivity.mCurrentSelectionPos = 0
                } else if ("com.gs.note.NOTES_LOADED" == intent.action) {
                    // Rebuilds the grid from the freshly loaded list, with the label filter
                    // applied.
                    this@NoteItActivity.updateGridAdapter()
                }
            }
        }
        val filter = IntentFilter("com.gs.note.NOTES_LOADED")
        filter.addAction("com.gs.note.NOTES_ADDED")
        filter.addAction("com.prineno.stickies.REMINDER_PLAYING")
        filter.addAction("com.prineno.stickies.QUIT")
        registerReceiver(mBroadcastReceiver, filter)
        this@NoteItActivity.mDbManager = DBManager.getIntance(this)
        this@NoteItActivity.mDbManager.startLoading()
    }

    private fun setUpViews() {
        this@NoteItActivity.mDbManager = DBManager.getIntance(this)
        mAdHolder = findViewById<LinearLayout>(R.id.ad_holder)

        // Each cell fades from transparent to opaque over 400 ms.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 400

        this@NoteItActivity.mGridLayoutAnimationController = GridLayoutAnimationController(anim)
        // Row and column delays are fractions of the 400 ms duration, added per row and per
        // column. For example, the cell in row 2, column 1 starts after (2 × 0.5 + 1 × 0.1) × 400
        // = 440 ms. Direction 0 runs left to right and top to bottom.
        mGridLayoutAnimationController.rowDelay = 0.5f
        mGridLayoutAnimationController.direction = 0
        mGridLayoutAnimationController.columnDelay = 0.1f

        this@NoteItActivity.mSubtitle = findViewById<TextView>(R.id.subtitle)
        // NoteAdapter's init reads mDbManager, which is why mDbManager is assigned above first.
        mNoteAdapter = NoteAdapter()
        val gv = findViewById<GridView>(R.id.note_grid)
        gv.adapter = this@NoteItActivity.mNoteAdapter
        // open the note on selecting a grid item
        findViewById<GridView>(R.id.note_grid).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(arg0: AdapterView<*>, arg1: View, arg2: Int, arg3: Long) {
                // Padding cells and hidden cells carry a null tag, so a tap on them is ignored.
                if (arg1.tag == null) {
                    return
                }
                // The tag holds the note id set in getView, not the grid position.
                // NoteViewActivity receives it as the "id" extra.
                val id = arg1.tag as Int
                mCurrentSelectionPos = arg2
                // Keeps onDestroy from flushing the database while the note screen is open.
                mPaused = true
                val noteVewIntent = Intent(this@NoteItActivity, NoteViewActivity::class.java)
                noteVewIntent.putExtra("id", id)
                this@NoteItActivity.startActivityForResult(noteVewIntent, ACTIVITY_NOTE_VIEW)
            }
        }
        findViewById<GridView>(R.id.note_grid).isAnimationCacheEnabled = false
        findViewById<GridView>(R.id.note_grid).onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(arg0: AdapterView<*>, arg1: View?, arg2: Int, arg3: Long): Boolean {
                // the padding cells after the notes carry no note
                if (arg1?.tag == null) {
                    return false
                }
                this@NoteItActivity.mLongPressedNotePosition = arg2
                this@NoteItActivity.showNoteOptions()
                return true
            }
        }

        // grid view animation
        findViewById<GridView>(R.id.note_grid).layoutAnimation = this@NoteItActivity.mGridLayoutAnimationController
        // The new note comes back under ACTIVITY_NEW_STICKY with an "addednoteid" extra.
        findViewById<View>(R.id.add_note).setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                val i = Intent(this@NoteItActivity, NewNoteActivity::class.java)
                this@NoteItActivity.startActivityForResult(i, ACTIVITY_NEW_STICKY)
            }
        })


        // The query typed into the search UI arrives as an ACTION_SEARCH intent, which onNewIntent
        // handles.
        findViewById<View>(R.id.search_note).setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                this@NoteItActivity.onSearchRequested()
            }
        })

        mSort = findViewById(R.id.sort_note)
        // The sort, menu and labels buttons share this activity's onClick, which tells them apart
        // by view id.
        mSort.setOnClickListener(this)

        findViewById<View>(R.id.menu).setOnClickListener(this)
        findViewById<View>(R.id.labels).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.menu -> {
                showPopup(v)
            }
            R.id.sort_note -> {
                this@NoteItActivity.showSortOptions()
            }
            R.id.labels -> {
                showLabels()
            }
        }
    }

    /**
     * Items picked in this popup go to onMenuItemClick.
     */
    fun showPopup(v: View) {
        val popup = PopupMenu(this, v)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.main_screen, popup.menu)
        popup.setOnMenuItemClickListener(this)
        popup.show()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId
        // MENU_ADD_NOTE is 1. Matching it opens NoteViewActivity with no "id" extra.
        if (id == NoteItActivity.MENU_ADD_NOTE) {
            this@NoteItActivity.startActivityForResult(Intent(this@NoteItActivity, NoteViewActivity::class.java),
                    ACTIVITY_NOTE_VIEW)
        } else if (id == R.id.about_menu) {
            this@NoteItActivity.startActivity(Intent(this@NoteItActivity, AboutActivity::class.java))
        } else if (id == R.id.menu_upgrade) {
            this@NoteItActivity.showDialog(NoteItActivity.DIALOG_UPGRADE)
        } else if (id == R.id.menu_settings) {
            this@NoteItActivity.startActivity(Intent(this@NoteItActivity, SettingsActivity::class.java))
        } else if (id == R.id.menu_manage_labels) {
            this@NoteItActivity.startActivityForResult(Intent(this@NoteItActivity, ManageLabelsActivity::class.java),
                    ACTIVITY_MANAGE_LABELS)
        } else if (id == R.id.menu_rateus) {
            launchPlayStore()
        }
        return true
    }

    /**
     * Managed dialogs. The activity builds each id once and reuses it until removeDialog is called
     * for that id, which is why dialogs whose content depends on the current note or on counts are
     * removed before they are shown again.
     */
    override fun onCreateDialog(id: Int): Dialog {
        val builder: MaterialAlertDialogBuilder
        if (id == DIALOG_OPTION) {
            val context = this

            builder = MaterialAlertDialogBuilder(context)
            // The title and icon come from the long-pressed note at build time. Removing the
            // dialog after every choice or cancel makes the next long press build it again for the
            // new note.
            val note = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition]
            builder.setTitle(note.mContent)
            val colorid = note.mColorId
            // Color ids 0 to 3 map to the yellow, green, blue and pink sticky icons. Any other id
            // leaves the dialog without an icon.
            if (colorid == 0)
                builder.setIcon(Utils.createIconThumbnail(
                        BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky)), context))
            else if (colorid != null && colorid == 1)
                builder.setIcon(Utils.createIconThumbnail(
                        BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_green)), context))
            else if (colorid != null && colorid == 2)
                builder.setIcon(Utils.createIconThumbnail(
                        BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_blue)), context))
            else if (colorid != null && colorid == 3)
                builder.setIcon(Utils.createIconThumbnail(
                        BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_pink)), context))


            builder.setAdapter(OptionsAdapter(), object : DialogInterface.OnClickListener {

                override fun onClick(di: DialogInterface, which: Int) {
                    Log.d("StickyNotes", "option: $which")
                    this@NoteItActivity.removeDialog(DIALOG_OPTION)
                    // which is the row index of OptionsAdapter, whose rows 0 to 4 are labelled in
                    // this same order.
                    when (which) {
                        0 ->// copy to clip board
                            this@NoteItActivity.copyNotetoClipBoard()
                        1 ->// share
                            this@NoteItActivity.shareNote()
                        2 ->// reminder
                            this@NoteItActivity.launchReminder()
                        3 ->
                            this@NoteItActivity.startActivityForResult(Intent(this@NoteItActivity,
                                    NewColorPickerActivity::class.java), ACTIVITY_COLOR_PICKER)
                        4 ->// delete
                            this@NoteItActivity.showDialog(DIALOG_CONFIRM_DELETE)
                    }
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(arg0: DialogInterface) {
                    this@NoteItActivity.removeDialog(DIALOG_OPTION)
                }
            })

            return builder.create()
        } else if (id == DIALOG_CONFIRM_DELETE) {
            builder = MaterialAlertDialogBuilder(this)
            // OK deletes the note at mLongPressedNotePosition through deleteNote.
            builder.setTitle(R.string.confirm_delete).setMessage(R.string.confirm_delete_msg).setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    this@NoteItActivity.deleteNote()
                }
            }).setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    // Dismissing keeps the cached dialog for the next delete, unlike removeDialog.
                    this@NoteItActivity.dismissDialog(DIALOG_CONFIRM_DELETE)
                }
            })
            return builder.create()
        } else if (id == DIALOG_SORT_OPTION) {
            builder = MaterialAlertDialogBuilder(this)
            // The order of the items is the stored "sort_option" value: 0 color, 1 date created, 2
            // date modified, 3 alphabetical. BottomDialog uses the same mapping, and 1 is the
            // default.
            val ops = arrayOf<CharSequence>(getString(R.string.color), getString(R.string.date_created),
                    getString(R.string.date_modified), getString(R.string.alphabetical))
            val preferences = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
            val selected = preferences.getInt("sort_option", 1)
            builder.setTitle(R.string.sort_by).setSingleChoiceItems(ops, selected, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    // Committed synchronously before sortNotes runs, so anything that reads
                    // "sort_option" during the sort sees the new value.
                    this@NoteItActivity.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit().putInt("sort_option", which).commit()
                    this@NoteItActivity.mDbManager.sortNotes()
                    this@NoteItActivity.updateGridAdapter()
                    val gv = findViewById<GridView>(R.id.note_grid)
                    // Setting the adapter again drops the recycled cells and lays the grid out
                    // again from its first item.
                    gv.adapter = this@NoteItActivity.mNoteAdapter
                    // Tells other listeners that every note must be reloaded after the order
                    // changed.
                    this@NoteItActivity.sendBroadcast(Intent("com.prineno.stickies.RELOAD_ALL_NOTES"))
                }

            })

            return builder.create()
        } else if (id == DIALOG_IMPORT) {
            builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.menu_import).setMessage(R.string.import_desc).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.continue_option, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    this@NoteItActivity.readOldStickies()
                }

            }).setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return builder.create()
        } else if (id == DIALOG_UPGRADE_OLD_STICKY) {
            builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.menu_import).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.upgrade_old_sticky).setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

            return builder.create()
        } else if (id == DIALOG_NO_STICKY_FOUND) {
            builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.import_failed).setMessage(R.string.no_stickies_found).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, null)

            return builder.create()
        } else if (id == DIALOG_CONFIRM_REPLACE) {
            builder = MaterialAlertDialogBuilder(this)
            // The message is the count text that readOldStickies formatted just before it showed
            // this dialog.
            builder.setTitle(R.string.menu_import).setMessage(mNoOfStickies).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    this@NoteItActivity.startImporting()
                }

            }).setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return builder.create()
        } else if (id == DIALOG_IMPORTING) {
            // It cannot be cancelled. startImporting removes it on the UI thread once all notes
            // are added.
            val d = ProgressDialog(this)
            d.setCancelable(false)
            d.setMessage(getString(R.string.importing))
            return d
        } else if (id == DIALOG_IMPORT_SUCCESSS) {
            builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.menu_import)
            builder.setMessage(R.string.import_successful).setPositiveButton(R.string.ok, null)
            return builder.create()
        } else if (id == DIALOG_UPGRADE) {
            builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.upgrade).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.go_adfree_msg).setPositiveButton(R.string.purchase, object : DialogInterface.OnClickListener {

                override fun onClick(di: DialogInterface, which: Int) {
                    this@NoteItActivity.launchMarketForUpgrade()
                }
            }).setNegativeButton(R.string.i_love_ads, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return builder.create()

        }
        return super.onCreateDialog(id)
    }

    fun launchPlayStore() {
        // The store link is a string resource followed by this app's own package name.
        val market = Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.market_link) + packageName))
        startActivity(market)
    }

    /**
     * Reads the long-pressed note from the grid's list and puts its text on the clipboard through
     * the older android.text.ClipboardManager text property.
     */
    private fun copyNotetoClipBoard() {
        val content = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition].mContent
        val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
        manager.text = content
    }

    private fun shareNote() {
        val content = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition].mContent
        // Null or empty content shows a toast instead of opening the share chooser.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(applicationContext, getString(R.string.empty_text), Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/*"
            intent.putExtra(Intent.EXTRA_TEXT, content)
            this@NoteItActivity.startActivity(Intent.createChooser(intent, this@NoteItActivity.getText(R.string.share_using)))
        }
    }

    /**
     * Deletes from the database first, then fades the cell out. The grid is refreshed only when
     * the fade ends, so the fading cell still shows the deleted note. If the cell is off screen,
     * getChildAt returns null and the grid is refreshed at once.
     */
    private fun deleteNote() {
        val note = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition]
        this@NoteItActivity.mDbManager.deleteNote(note)
        val gridView = findViewById<GridView>(R.id.note_grid)
        // child views are indexed from the first visible position
        mTemporaryAnimatedView = gridView.getChildAt(mLongPressedNotePosition - gridView.firstVisiblePosition)
        if (mTemporaryAnimatedView != null) {
            val delete_highlight = AlphaAnimation(1.0f, 0.0f)
            delete_highlight.duration = 500
            delete_highlight.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationEnd(arg0: Animation) {
                    this@NoteItActivity.mTemporaryAnimatedView = null
                    this@NoteItActivity.mCurrentSelectionPos = -1
                    this@NoteItActivity.updateGridAdapter()
                }

                override fun onAnimationRepeat(arg0: Animation) {
                }

                override fun onAnimationStart(arg0: Animation) {
                }
            })
            mTemporaryAnimatedView!!.startAnimation(delete_highlight)
        } else {
            this@NoteItActivity.updateGridAdapter()
        }
        // The alarm is cancelled only for notes whose reminder is enabled (value 1).
        val reminderenabled = note.mReminderEnabled
        if (reminderenabled != null && reminderenabled == 1) {
            ReminderHelper.removeReminder(this, note)
        }
    }

    /**
     * Opens the reminder picker for the long-pressed note. Its result returns under
     * ACTIVITY_REMINDER and is applied to the note at the same index.
     */
    private fun launchReminder() {
        val reminderLauncherIntent = Intent(this@NoteItActivity, NewReminderActivity::class.java)
        val note = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition]
        if (note != null) {
            // -1 means no reminder time is set. The picker then starts 10 × 60 × 1000 = 600000 ms,
            // or ten minutes, from now.
            if (note.mReminderTime == -1L) {
                reminderLauncherIntent.putExtra("reminder", System.currentTimeMillis() + 10L * 60 * 1000)
            } else {
                reminderLauncherIntent.putExtra("reminder", note.mReminderTime)
            }
            val reminderenabled: Int = note.mReminderEnabled
            reminderLauncherIntent.putExtra("reminderenabled", reminderenabled)
        }
        startActivityForResult(reminderLauncherIntent, ACTIVITY_REMINDER)
    }

    /**
     * Gives v a touch highlight by flashing animView.
     */
    private fun setAnim(v: View, animView: View) {
        v.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(arg0: View, arg1: MotionEvent): Boolean {
                if (arg1.action == MotionEvent.ACTION_DOWN) {
                    val animHigh = AlphaAnimation(0.0f, 1.0f)
                    animHigh.duration = 500
                    animHigh.repeatCount = 0
                    animView.clearAnimation()
                    animView.visibility = View.VISIBLE
                    animView.startAnimation(animHigh)
                    animView.visibility = View.INVISIBLE
                } else if (arg1.action == MotionEvent.ACTION_OUTSIDE || arg1.action == MotionEvent.ACTION_CANCEL) {
                    val animLow = AlphaAnimation(1.0f, 0.0f)
                    animLow.duration = 500
                    animLow.repeatCount = 0
                    animView.clearAnimation()
                    animView.visibility = View.VISIBLE
                    animView.visibility = View.INVISIBLE
                }
                // Returning false leaves the touch unconsumed, so v's own click and long-click
                // handling still run.
                return false
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any returning screen ends the paused state, so a later onDestroy flushes again.
        this@NoteItActivity.mPaused = false
        if (requestCode == ACTIVITY_TOS) {
            // Anything other than RESULT_OK from the terms screen finishes this activity.
            if (resultCode != RESULT_OK) {
                finish()
            }
        } else if (requestCode == ACTIVITY_NOTE_VIEW) {
            Log.d("", "onActivityResult")
            if (data != null) {
                Log.d("", data.toString())
                // NoteViewActivity reports a deleted note through "deletednoteid", an added one
                // through "addednoteid" and an edited one through "updatednoteid", each -1 when
                // absent. They are checked in that order.
                val deletedNoteId = data.getIntExtra("deletednoteid", -1)
                if (deletedNoteId != -1) {
                    // begin animation for delete
                    val gridView = findViewById<GridView>(R.id.note_grid)
                    val fvp = gridView.firstVisiblePosition
                    val lvp = findViewById<GridView>(R.id.note_grid).lastVisiblePosition
                    Log.d("", " fvp " + fvp + " lvp: " + lvp + " deletedNoteId: " + deletedNoteId + " size: " + mNoteAdapter!!.mLocalList!!.size)
                    // the padding cells after the notes carry no note
                    for (i in fvp..minOf(lvp, mNoteAdapter!!.mLocalList!!.size - 1)) {
                        Log.d("", " i " + i + " noteId: " + mNoteAdapter!!.mLocalList!![i].mNoteId)
                        if (mNoteAdapter!!.mLocalList!![i].mNoteId == deletedNoteId) {
                            // child views are indexed from the first visible position
                            mTemporaryAnimatedView = findViewById<GridView>(R.id.note_grid).getChildAt(i - fvp)
                            break
                        }
                    }
                    if (mTemporaryAnimatedView != null) {
                        // The same 500 ms fade-out that deleteNote uses. Its end listener clears
                        // the highlight and rebuilds the grid.
                        val delete_highlight = AlphaAnimation(1.0f, 0.0f)
                        delete_highlight.duration = 500
                        delete_highlight.setAnimationListener(object : Animation.AnimationListener {

                            override fun onAnimationEnd(arg0: Animation) {
                                this@NoteItActivity.mTemporaryAnimatedView = null
                                this@NoteItActivity.mCurrentSelectionPos = -1
                                this@NoteItActivity.updateGridAdapter()
                            }

                            override fun onAnimationRepeat(arg0: Animation) {
                            }

                            override fun onAnimationStart(arg0: Animation) {
                            }
                        })
                        mTemporaryAnimatedView!!.startAnimation(delete_highlight)
                    } else {
                        Log.d("", " could not find the view to delete ")
                    }
                } else {
                    // update the ui if edit or add
                    val addedNoteId = data.getIntExtra("addednoteid", -1)
                    if (addedNoteId != -1) {
                        updateGridAdapter()
                        val gv = findViewById<GridView>(R.id.note_grid)
                        gv.adapter = this@NoteItActivity.mNoteAdapter
                    } else {
                        val updatedNoteId = data.getIntExtra("updatednoteid", -1)
                        if (updatedNoteId != -1) {
                            updateGridAdapter()
                            // After two seconds the worker thread clears the highlight. Nothing
                            // notifies the adapter, so the highlight disappears only on the next
                            // getView pass.
                            val t = Thread(object : Runnable {

                                override fun run() {
                                    try {
                                        Thread.sleep(2000)
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }

                                    this@NoteItActivity.mCurrentSelectionPos = -1
                                }

                            })
                            t.start()
                        }
                    }
                }
            }
        } else if (requestCode == ACTIVITY_REMINDER) {

            if (resultCode == RESULT_OK) {
                // A missing "reminder" extra gives 0, and a missing "reminderenabled" extra gives
                // 1.
                val reminderTime = data!!.getLongExtra("reminder", 0)
                // Relies on mLongPressedNotePosition still pointing at the note launchReminder was
                // called for.
                val note = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition]
                note.mReminderEnabled = data.getIntExtra("reminderenabled", 1)
                note.mReminderTime = reminderTime
                // save the note
                this@NoteItActivity.mDbManager.updateNote(this, note)
                updateGridAdapter()
                // set up the alarm
                val context = this
                ReminderHelper.addReminder(context, note)
            }

        } else if (requestCode == ACTIVITY_COLOR_PICKER) {
            if (resultCode == RESULT_OK) {
                // A missing "colorid" extra stores -1, which getView and the dialogs match to no
                // icon.
                val colorId = data!!.getIntExtra("colorid", -1)
                val note = mNoteAdapter!!.mLocalList!![mLongPressedNotePosition]
                note.mColorId = colorId
                // save the note
                // update ui
                this@NoteItActivity.mDbManager.updateNote(this, note)
                updateGridAdapter()
                sendBroadcast(Intent("com.prineno.stickies.RELOAD_ALL_NOTES"))
            }
        } else if (requestCode == ACTIVITY_NEW_STICKY) {
            if (data != null) {
                val addedNoteId = data.getIntExtra("addednoteid", -1)
                if (addedNoteId != -1) {
                    updateGridAdapter()
                    val gv = findViewById<GridView>(R.id.note_grid)
                    gv.adapter = this@NoteItActivity.mNoteAdapter
                }
            }
        } else if (requestCode == ACTIVITY_MANAGE_LABELS) {
            // The selected label may have been deleted in the label screen. If no label in
            // mTagsList has that id, the selection falls back to 0 (all notes) and the grid is
            // rebuilt.
            val selectedLabel = mPrefs.getInt("label", 0)
            var hasLabel = false
            for (l in mDbManager.mTagsList) {
                if (l.mId != null && l.mId == selectedLabel) {
                    hasLabel = true
                    break
                }
            }
            if (!hasLabel) {
                mPrefs.edit().putInt("label", 0).commit()
                updateGridAdapter()
            }

            // The interstitial is only offered once there are more than two notes.
            if (mDbManager.mNotesList != null && mDbManager.mNotesList.size > 2)
                showInterstitial()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Adds a single "Share" item with id 0. When menuInfo is not adapter info, the cast fails and
     * the method returns without calling super.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        try {
            val info = menuInfo as AdapterView.AdapterContextMenuInfo

            menu.add(Menu.NONE, 0, Menu.NONE, "Share").setIcon(R.drawable.share_fly)
        } catch (e: ClassCastException) {
            return
        }

        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        return super.onContextItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Teardown runs only when the terms are accepted, because otherwise onCreate finished before
     * setting mQuitBanner, mBroadcastReceiver and the other lateinit fields.
     */
    override fun onDestroy() {
        if (WebViewActivity.isTOSAccepted(this)) {

            if (mQuitBanner != null) {
                mQuitBanner.destroy()
            }
            try {
                // Any exception from unregistering is only printed, so the rest of the teardown
                // still runs.
                unregisterReceiver(mBroadcastReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The flush is skipped while a note opened from the grid is still showing.
            if (!mPaused) {
                if (mDbManager != null) {
                    mDbManager.flush()
                }
            }
            val state = Environment.getExternalStorageState()
            // the temp files and the backup need the storage permission
            if (hasWritePermission() && Environment.MEDIA_MOUNTED == state) {

                // The file work runs off the main thread. The temp folder is deleted first, then
                // startBackUp copies the database.
                val delLite = Thread(object : Runnable {

                    override fun run() {
                        val imagePath = Environment.getExternalStorageDirectory().absolutePath + "/Notepad/temp"
                        val imageDir = File(imagePath)
                        this@NoteItActivity.deleteFiles(imageDir)
                        if (mDbManager != null) {
                            this@NoteItActivity.startBackUp()
                        }
                    }

                })
                delLite.start()
            }
            mInterstitial = null
        }
        super.onDestroy()

    }

    /**
     * Anything other than PERMISSION_DENIED counts as having write access.
     */
    fun hasWritePermission(): Boolean {
        val permissionStatus = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return permissionStatus != PackageManager.PERMISSION_DENIED
    }

    /**
     * Deletes only the direct children of imageDir, then imageDir itself. A non-empty subfolder is
     * not removed, and then imageDir cannot be deleted either. A null or missing folder does
     * nothing.
     */
    private fun deleteFiles(imageDir: File?) {
        if (imageDir != null) {
            if (imageDir.exists()) {
                val files = imageDir.list()
                if (files != null) {
                    for (i in files.indices) {
                        val f = File(imageDir, files[i])
                        f.delete()
                    }
                }
                imageDir.delete()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val mi = menuInflater
        mi.inflate(R.menu.main_screen, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
        menu.removeItem(R.id.menu_upgrade)

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Seeds four labels and two sample notes, but only when external storage is mounted and the
     * "Notepad/noteit" folder does not exist. Each label's id is whatever addTag returns.
     */
    private fun addsampleNote() {
        val state = Environment.getExternalStorageState()
        val path = Environment.getExternalStorageDirectory().absolutePath
        val folder = File(path, "Notepad/noteit")
        if ((Environment.MEDIA_MOUNTED == state) && !folder.exists()) {
            val work = Label(0, "Work")
            work.mId = this@NoteItActivity.mDbManager.addTag(work)

            val persona = Label(0, "Personal")
            persona.mId = this@NoteItActivity.mDbManager.addTag(persona)

            val todo = Label(0, "ToDo")
            todo.mId = this@NoteItActivity.mDbManager.addTag(todo)

            val inspiration = Label(0, "Inspiration")
            inspiration.mId = this@NoteItActivity.mDbManager.addTag(inspiration)

            val note1 = Note()
            note1.mContent = getString(R.string.sample_sticky_features)
            note1.mColorId = 1

            // toInt keeps only the low 32 bits of the millisecond clock, so the id can be
            // negative. For example, 2^32 + 5 becomes 5.
            note1.mNoteId = System.currentTimeMillis().toInt()

            note1.mCreatedTime = System.currentTimeMillis()
            note1.mLastModified = System.currentTimeMillis()
            note1.mTagIds.add(1)
            this@NoteItActivity.mDbManager.addNote(note1)

            val note2 = Note()
            note2.mContent = getString(R.string.sample_sticky_sample)

            note2.mColorId = 0
            // one more than the first, which may have been added within the same millisecond
            note2.mNoteId = note1.mNoteId + 1

            note2.mCreatedTime = System.currentTimeMillis()
            note2.mLastModified = System.currentTimeMillis()
            note2.mTagIds.add(2)
            this@NoteItActivity.mDbManager.addNote(note2)

            Utils.Log("adding sample note...")
        }

    }

    /**
     * Rebuilds mLocalList from DBManager's list. Label 0 gives a shallow clone of every note; any
     * other id keeps only the notes whose mTagIds contain it. Both share Note objects with
     * mNotesList, so changes made through the grid's list reach DBManager's notes.
     */
    private fun updateGridAdapter() {

        val labelid = mPrefs.getInt("label", 0)

        Utils.Log("labelId : $labelid")
        // When DBManager has no list yet, the grid and subtitle are left as they are.
        if (mDbManager.mNotesList != null) {
            if (labelid != 0) {
                val al = ArrayList<Note>()
                for (note in mDbManager.mNotesList) {
                    if (note.mTagIds.contains(labelid)) {
                        al.add(note)
                    }
                }
                this@NoteItActivity.mNoteAdapter!!.mLocalList = al
            } else {
                this@NoteItActivity.mNoteAdapter!!.mLocalList = this@NoteItActivity.mDbManager.mNotesList.clone() as ArrayList<Note>
            }
            this@NoteItActivity.mNoteAdapter!!.notifyDataSetChanged()
            updateSubtitle()
        }
    }

    /**
     * Grid adapter over mLocalList. Cells are NoteIconView instances whose tag is the note id, and
     * the click listeners identify notes through that tag.
     */
    inner class NoteAdapter : BaseAdapter() {
        var mLocalList: ArrayList<Note>? = null

        /**
         * Starts from a clone of the loaded notes when they already exist. Otherwise the list
         * stays null and getCount reports 0 until updateGridAdapter fills it.
         */
        init {
            if (mDbManager != null && mDbManager.mNotesList != null) {
                mLocalList = this@NoteItActivity.mDbManager.mNotesList.clone() as ArrayList<Note>
            }
        }

        /**
         * Adds one row of blank cells after the notes. For example, 7 notes in a 3-column grid
         * give 10 cells, and positions 7 to 9 are invisible.
         */
        override fun getCount(): Int {
            return if (mLocalList == null)
                0
            else
                mLocalList!!.size + findViewById<GridView>(R.id.note_grid).numColumns
        }

        /**
         * Returns null because callers find notes through the cell tag and mLocalList instead.
         */
        override fun getItem(index: Int): Any? {

            return null
        }

        override fun getItemId(id: Int): Long {

            return 0
        }

        override fun getView(position: Int, convertView: View?, arg2: ViewGroup): View {
            // Positions past the end of the list are the padding cells and have no note.
            val note: Note? = if (position < mLocalList!!.size) mLocalList!![position] else null
            var nv: NoteIconView
            if (convertView == null) {
                val inflater = layoutInflater
                nv = inflater.inflate(R.layout.note_iconview, null) as NoteIconView
            } else
                nv = convertView as NoteIconView
            if (note != null) {
                nv.visibility = View.VISIBLE
                // The click handlers read the note id from this tag.
                nv.tag = note.mNoteId
                nv.setText(note.mContent)

                if (note.mReminderEnabled != null && note.mReminderEnabled == 1) {
                    nv.mReminderIndicator.visibility = View.VISIBLE
                } else {
                    nv.mReminderIndicator.visibility = View.INVISIBLE
                }
                // Clears any pressed background that a recycled cell still carries from an earlier
                // highlight.
                nv.setBackgroundDrawable(null)

                // Only the cell at mCurrentSelectionPos gets the pressed background and the entry
                // animation. Every other cell has its animation cleared, so a recycled cell stops
                // animating.
                if (position == mCurrentSelectionPos) {
                    nv.setBackgroundResource(R.drawable.btn_keyboard_key_light_pressed_holo)
                    nv.startEntryAnimation()
                } else {
                    nv.animation = null
                }
                val colorId = note.mColorId

                // Ids 0 to 3 set the matching icon and text color. Any other id leaves whatever
                // icon and color the recycled view had before.
                if (colorId == 0) {
                    nv.mIcon.setImageResource(R.drawable.sticky)
                    nv.mTinySnippet.setTextColor(resources.getColor(R.color.yellow_text))
                } else if (colorId != null && colorId == 1) {
                    nv.mIcon.setImageResource(R.drawable.sticky_green)
                    nv.mTinySnippet.setTextColor(resources.getColor(R.color.green_text))
                } else if (colorId != null && colorId == 2) {
                    nv.mIcon.setImageResource(R.drawable.sticky_blue)
                    nv.mTinySnippet.setTextColor(resources.getColor(R.color.blue_text))
                } else if (colorId != null && colorId == 3) {
                    nv.mIcon.setImageResource(R.drawable.sticky_pink)
                    nv.mTinySnippet.setTextColor(resources.getColor(R.color.pink_text))
                }

            } else {

                // A null tag makes the click and long-click listeners ignore the cell.
                nv.tag = null

                nv.visibility = View.INVISIBLE
            }
            return nv
        }

        fun refreshNotes() {
            // keeps the label filter and the subtitle
            this@NoteItActivity.updateGridAdapter()
        }

    }

    /**
     * Reads notes from another app's content provider. A null cursor shows the upgrade dialog and
     * zero rows show the not-found dialog. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    private fun readOldStickies() {

        val cursor = contentResolver.query(
                Uri.parse("content://com.prineno.stickies.stickyprovider/notes"), null, null, null, null)
        if (cursor != null) {
            if (cursor.count > 0) {
                // Cleared first, so a second import does not repeat earlier rows.
                mImportedNotesList.clear()
                val colId = cursor.getColumnIndexOrThrow("_id")
                val colContent = cursor.getColumnIndexOrThrow("content")
                val colIconUrl = cursor.getColumnIndexOrThrow("customiconfilename")
                val colModifiedDt = cursor.getColumnIndexOrThrow("lastmodified")
                val colRemindTime = cursor.getColumnIndexOrThrow("remindertime")
                val colRemindEnabled = cursor.getColumnIndexOrThrow("reminderenabled")
                val colcolorId = cursor.getColumnIndexOrThrow("colorid")
                val colCreatedTime = cursor.getColumnIndexOrThrow("createdtime")
                if (cursor.moveToFirst()) {
                    do {
                        val importedNote = Note()
                        importedNote.mNoteId = cursor.getInt(colId)
                        importedNote.mContent = cursor.getString(colContent)
                        // The "customiconfilename" column is read as an int and stored in
                        // mFolderId.
                        val iconId = cursor.getInt(colIconUrl)
                        importedNote.mFolderId = iconId
                        importedNote.mLastModified = cursor.getLong(colModifiedDt)
                        importedNote.mReminderTime = cursor.getLong(colRemindTime)
                        importedNote.mReminderEnabled = cursor.getInt(colRemindEnabled)
                        importedNote.mColorId = cursor.getInt(colcolorId)
                        importedNote.mCreatedTime = cursor.getLong(colCreatedTime)
                        mImportedNotesList.add(importedNote)
                    } while (cursor.moveToNext())
                }
                cursor.close()
                // Fills the confirm dialog's message with the row count, for example 3 found
                // notes.
                mNoOfStickies = String.format(getString(R.string.found_x_stickies), mImportedNotesList.size)
                // a kept dialog would show the count of an earlier import
                removeDialog(NoteItActivity.DIALOG_CONFIRM_REPLACE)
                showDialog(NoteItActivity.DIALOG_CONFIRM_REPLACE)


            } else {
                showDialog(NoteItActivity.DIALOG_NO_STICKY_FOUND)
            }
            cursor.close()
        } else {
            showDialog(NoteItActivity.DIALOG_UPGRADE_OLD_STICKY)
        }
    }

    /**
     * Shows the progress dialog, then adds each imported note on a worker thread. The notes keep
     * the ids they had in the provider.
     */
    private fun startImporting() {

        showDialog(NoteItActivity.DIALOG_IMPORTING)
        val t = Thread(object : Runnable {
            override fun run() {
                for (note in this@NoteItActivity.mImportedNotesList) {
                    this@NoteItActivity.mDbManager.addNote(note)
                }
                // Dialogs and the grid must be touched on the UI thread, so the finishing steps
                // are posted back to it.
                this@NoteItActivity.runOnUiThread {
                    this@NoteItActivity.removeDialog(NoteItActivity.DIALOG_IMPORTING)
                    this@NoteItActivity.updateGridAdapter()
                    this@NoteItActivity.showDialog(NoteItActivity.DIALOG_IMPORT_SUCCESSS)
                }
            }
        })
        t.start()
    }

    /**
     * Opens the upgrade listing. When no app can handle the link, it shows a toast instead of
     * crashing.
     */
    private fun launchMarketForUpgrade() {
        val uri = Uri.parse(getString(R.string.market_link_upgrade) + "com.gs.stickitpaid")
        val i = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(i)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Builds the interstitial on the UI thread and starts loading it at once. The listener
     * attached afterwards has no overrides.
     */
    fun loadAdMobInterstitial() {
        this@NoteItActivity.runOnUiThread(object : Runnable {

            override fun run() {

                this@NoteItActivity.mInterstitial = InterstitialAd(this@NoteItActivity)
                mInterstitial!!.adUnitId = Utils.getInterstitialId(this@NoteItActivity)
                val adRequest = AdRequest.Builder().build()
                mInterstitial!!.loadAd(adRequest)
                mInterstitial!!.adListener = object : AdListener() {}
            }
        })
    }

    /**
     * Shows the interstitial only when one exists and has finished loading, so an unloaded or
     * skipped ad is passed over quietly.
     */
    private fun showInterstitial() {
        if (mInterstitial != null) {
            if (mInterstitial!!.isLoaded)
                mInterstitial!!.show()
        }
    }

    /**
     * Builds a new quit dialog on each back press. Its custom view is a fresh LinearLayout holding
     * either the loaded banner or a placeholder.
     */
    private fun confirmQuit() {
        val context = this
        val builder = MaterialAlertDialogBuilder(context)
        builder.setMessage(getString(R.string.confirm_quit)).setCancelable(true).setPositiveButton("Quit", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                this@NoteItActivity.finish()
            }
        }).setNegativeButton(getString(android.R.string.cancel), null)
        builder.setTitle(null)

        val alertDialog = builder.create()
        val adMobLayout = LinearLayout(context)

        // A View can have only one parent. Emptying the layout on dismiss frees the banner so the
        // next quit dialog can add it again.
        alertDialog.setOnDismissListener(DialogInterface.OnDismissListener { adMobLayout.removeAllViews() })

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        if (mQuitBanner != null && this.mAdLoaded) {
            mQuitBanner.layoutParams = params
            adMobLayout.addView(mQuitBanner)
            // Opening the banner ad finishes the activity.
            mQuitBanner.adListener = object : AdListener() {
                override fun onAdOpened() {
                    this@NoteItActivity.finish()
                    super.onAdOpened()
                }

            }
        } else {
            // Used when no banner has loaded. Clicking the placeholder opens a store listing
            // through ACTION_VIEW, and a missing handler is only logged.
            val adView = this.layoutInflater.inflate(R.layout.dummy_rect_ad, null)
            adView.layoutParams = params
            adView.findViewById<RelativeLayout>(R.id.dummy_mrect_ad).setOnClickListener {
                val market = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=expense.tracker"))
                try {
                    this@NoteItActivity.startActivity(market)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            adMobLayout.addView(adView)
        }
        alertDialog.setView(adMobLayout)
        alertDialog.show()
    }

    /**
     * Row 0 is "All" with the total note count, and row i is label i-1 with a count recomputed
     * over all notes. For example, 3 labels give 4 rows.
     */
    private fun labelsDialog() {
        val ai = MaterialAlertDialogBuilder(this)
        val tagsSize = mDbManager.mTagsList.size + 1
        val ls = arrayOfNulls<CharSequence>(tagsSize)
        val selectItem = this@NoteItActivity.mPrefs.getInt("label", 0)
        var selected = 0

        val totalNotes = mDbManager.mNotesList.size
        ls[0] = getString(R.string.all_tag) + " - " + totalNotes

        for (i in 1 until tagsSize) {
            val l = this@NoteItActivity.mDbManager.mTagsList[i - 1]
            if (l.mId == selectItem)
                selected = i
            l.mNoteCount = 0
            for (note in this@NoteItActivity.mDbManager.mNotesList) {
                if (note.mTagIds.contains(l.mId))
                    l.mNoteCount = (l.mNoteCount + 1)
            }
            ls[i] = l.mName + " - " + l.mNoteCount
        }
        ai.setTitle(R.string.labels).setCancelable(true).setSingleChoiceItems(ls, selected, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == 0) {
                    this@NoteItActivity.mPrefs.edit().putInt("label", 0).commit()
                } else {
                    val al = this@NoteItActivity.mDbManager.mTagsList[which - 1]
                    this@NoteItActivity.mPrefs.edit().putInt("label", al.mId).commit()


                }
                dialog.dismiss()
                updateGridAdapter()
                val gv = findViewById<GridView>(R.id.note_grid)
                gv.layoutAnimation = mGridLayoutAnimationController as LayoutAnimationController
            }

        }).setPositiveButton(getString(R.string.manage), object : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                val labels = Intent(this@NoteItActivity, ManageLabelsActivity::class.java)
                startActivityForResult(labels, ACTIVITY_MANAGE_LABELS)
            }
        }).setNegativeButton(getString(R.string.done), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val ald = ai.create()
        ald.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                if (mDbManager.mNotesList != null && mDbManager.mNotesList.size > 2)
                    showInterstitial()
            }

        })
        val window = ald.window
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        ald.show()
    }

    /**
     * The count is taken from mLocalList, so search results and filtered lists show their own
     * size. A selected label id that matches no label shows only the number.
     */
    private fun updateSubtitle() {
        val labelId = mPrefs.getInt("label", 0)
        var noOfNotes = 0
        if (mNoteAdapter != null && mNoteAdapter!!.mLocalList != null) noOfNotes = mNoteAdapter!!.mLocalList!!.size

        var strTag = ""
        if (labelId != 0) {
            for (l in mDbManager.mTagsList) {
                if (l.mId == labelId) {
                    mCurrentTag = l
                    strTag = mCurrentTag.mName
                    break
                }
            }
            if (!TextUtils.isEmpty(strTag))
                mSubtitle.text = strTag + " - " + noOfNotes
            else
                mSubtitle.text = "" + noOfNotes
        } else
            mSubtitle.text = getString(R.string.all_tag) + " - " + noOfNotes
    }

    /**
     * Copies the database file into the Notepad folder on external storage, at most once per
     * Utils.ONE_DAY judged by the copy's last-modified time. It returns true when a copy was made
     * or skipped as recent, and false when storage is not mounted or copying throws IOException.
     */
    internal fun startBackUp(): Boolean {
        val state = Environment.getExternalStorageState()
        Log.d("", mDbManager.readableDatabase.path + " -> " + Environment.getExternalStorageDirectory().absolutePath + " media state: " + state)
        if (Environment.MEDIA_MOUNTED == state) {
            try {
                val src = File(mDbManager.readableDatabase.path)
                val folder = File(Environment.getExternalStorageDirectory().absolutePath, "Notepad")
                val dest = File(folder, src.name)
                if (dest.exists()) {
                    val lastModifiedTime = dest.lastModified()
                    val current = System.currentTimeMillis()
                    // For example, a copy made five hours ago is kept and nothing is copied,
                    // assuming Utils.ONE_DAY is longer than that.
                    if (current - lastModifiedTime < Utils.ONE_DAY) {
                        return true
                    }
                }
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                Utils.copyFile(mDbManager.readableDatabase.path, dest.absolutePath)
                return true
            } catch (io: IOException) {
                Utils.Log("" + io.message)
                io.printStackTrace()
            }

        }
        return false
    }

    /**
     * Returns false when both storage permissions are already granted. Otherwise it requests them
     * with type as the request code and returns true; the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestPermission(type: Int): Boolean {
        val permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionStatus2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        var result = true
        if (permissionStatus == PackageManager.PERMISSION_GRANTED && permissionStatus2 == PackageManager.PERMISSION_GRANTED) {
            result = false
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    type)
        }
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_FILE_ACCESS) {
            // grantResults[0] is the first permission requested, write storage. Refusing it clears
            // "firstlaunch" and closes the screen.
            if (grantResults.size > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadData()
            } else {
                mPrefs.edit().putBoolean("firstlaunch", false).commit()
                finish()
            }
        }
    }

    // load ad
    private fun loadQuitBanner(): AdView {

        val context = this
        // The AdView is always created, so mQuitBanner is set even when ads are not allowed. In
        // that case it is never loaded, mAdLoaded stays false and confirmQuit uses the
        // placeholder.
        mQuitBanner = AdView(context)

        if (canLoadBanner(ADMOB)) {
            mQuitBanner.adSize = AdSize.MEDIUM_RECTANGLE
            mQuitBanner.adUnitId = Utils.getBannerId(context)
            mQuitBanner.adListener = object : AdListener() {

                override fun onAdLoaded() {
                    this@NoteItActivity.mAdLoaded = true
                    super.onAdLoaded()
                }

            }
            val adRequest = AdRequest.Builder().build()
            mQuitBanner.loadAd(adRequest)
        }
        return mQuitBanner
    }

    /**
     * The sheet reaches back to the activity through mActivity, which has to be set before show.
     */
    fun showSortOptions() {
        val bottomDialog = BottomDialog()
        bottomDialog.mActivity = this
        bottomDialog.show(supportFragmentManager, "TAG")
    }

    /**
     * Same steps as the sort choice in DIALOG_SORT_OPTION: commit the index, sort, rebuild the
     * grid and broadcast a reload.
     */
    fun applySort(id: Int) {
        getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit().putInt("sort_option", id).commit()
        this@NoteItActivity.mDbManager.sortNotes()
        this@NoteItActivity.updateGridAdapter()
        val gv = findViewById<GridView>(R.id.note_grid)
        gv.adapter = this@NoteItActivity.mNoteAdapter
        this@NoteItActivity.sendBroadcast(Intent("com.prineno.stickies.RELOAD_ALL_NOTES"))
    }

    /**
     * Passes the note at mLongPressedNotePosition to the bottom sheet, which uses it only for the
     * header.
     */
    fun showNoteOptions() {
        val optionsDialog = OptionsDialog()
        optionsDialog.mActivity = this
        val note = this@NoteItActivity.mNoteAdapter!!.mLocalList!![this@NoteItActivity.mLongPressedNotePosition]
        optionsDialog.mNote = note
        optionsDialog.show(supportFragmentManager, "TAG")
    }

    /**
     * Bottom sheet of note actions. Each row dismisses the sheet, then calls an activity method
     * that finds its note again through mLongPressedNotePosition.
     */
    class OptionsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NoteItActivity
        lateinit var mNote: Note

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            val root = inflater.inflate(R.layout.bottom_sticky_options, container, false)
            // Ids 0 to 3 pick the sticky icon, and any other id leaves the layout's own image.
            val colorId = mNote.mColorId
            if (colorId == 0)
                root.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky)
            else if (colorId != null && colorId == 1)
                root.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_green)
            else if (colorId != null && colorId == 2)
                root.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_blue)
            else if (colorId != null && colorId == 3)
                root.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_pink)
            root.findViewById<TextView>(R.id.title).text = mNote.mContent


            root.findViewById<View>(R.id.copy)!!.setOnClickListener {
                if (dialog != null)
                    dialog!!.dismiss()
                if (mActivity != null)
                    mActivity.copyNotetoClipBoard()
            }
            root.findViewById<View>(R.id.share).setOnClickListener {
                if (dialog != null)
                    dialog!!.dismiss()
                if (mActivity != null)
                    mActivity.shareNote()
            }
            root.findViewById<View>(R.id.reminder).setOnClickListener {
                if (dialog != null)
                    dialog!!.dismiss()
                if (mActivity != null)
                    mActivity.launchReminder()
            }
            root.findViewById<View>(R.id.color).setOnClickListener {
                if (dialog != null)
                    dialog!!.dismiss()
                if (mActivity != null)
                    mActivity.startActivityForResult(Intent(mActivity,
                            NewColorPickerActivity::class.java), ACTIVITY_COLOR_PICKER)
            }
            root.findViewById<View>(R.id.delete).setOnClickListener {
                if (dialog != null)
                    dialog!!.dismiss()
                if (mActivity != null)
                    mActivity.showDialog(DIALOG_CONFIRM_DELETE)
            }
            return root
        }

        /**
         * A transparent window background lets the layout's own background shape show.
         */
        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            val window = dialog.window
            if (window != null)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Bottom sheet with one radio button per sort order. The button checked at first comes from
     * "sort_option".
     */
    class BottomDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NoteItActivity

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            val root = inflater.inflate(R.layout.bottom_sort_options, container, false)
            val preferences = mActivity.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
            val selected = preferences.getInt("sort_option", 1)
            // 0, 1 and 2 check their own button. Any other value checks alphabetical.
            if (selected == 0)
                root.findViewById<RadioButton>(R.id.sort_color).isChecked = true
            else if (selected == 1)
                root.findViewById<RadioButton>(R.id.sort_date_created).isChecked = true
            else if (selected == 2)
                root.findViewById<RadioButton>(R.id.sort_date_modified).isChecked = true
            else
                root.findViewById<RadioButton>(R.id.sort_alphabetical).isChecked = true

            val al = inflater.inflate(R.layout.radio_item, null, false)
            al.findViewById<RadioButton>(R.id.radio).setText(R.string.alphabetical)
            al.findViewById<RadioButton>(R.id.radio).setOnCheckedChangeListener { _, isChecked ->
                applySort(3, isChecked)
            }
            val dm = inflater.inflate(R.layout.radio_item, null, false)
            dm.findViewById<RadioButton>(R.id.radio).setText(R.string.date_modified)
            dm.findViewById<RadioButton>(R.id.radio).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(2, isChecked)
            }
            val dc = inflater.inflate(R.layout.radio_item, null, false)
            dc.findViewById<RadioButton>(R.id.radio).setText(R.string.date_created)
            dc.findViewById<RadioButton>(R.id.radio).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(1, isChecked)
            }
            val cl = inflater.inflate(R.layout.radio_item, null, false)
            cl.findViewById<RadioButton>(R.id.radio).setText(R.string.sort_option_color)
            cl.findViewById<RadioButton>(R.id.radio).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(0, isChecked)
            }
            // The listeners are attached after the initial check, so preselecting a button does
            // not start a sort.
            root.findViewById<RadioButton>(R.id.sort_color).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(0, isChecked)
            }
            root.findViewById<RadioButton>(R.id.sort_date_created).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(1, isChecked)
            }
            root.findViewById<RadioButton>(R.id.sort_date_modified).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(2, isChecked)
            }
            root.findViewById<RadioButton>(R.id.sort_alphabetical).setOnCheckedChangeListener { buttonView, isChecked ->
                applySort(3, isChecked)
            }
            return root
        }

        /**
         * A change listener also fires when a button is unchecked. Only the checked event
         * dismisses the sheet and applies the sort.
         */
        fun applySort(id: Int, isChecked: Boolean) {
            if (isChecked) {
                if (dialog != null)
                    dialog!!.dismiss()
                mActivity.applySort(id)
            }
        }

        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            val window = dialog.window
            if (window != null)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Fixed list of five option rows for DIALOG_OPTION, in the order its click handler expects.
     * Because the data never changes, the observer methods are left empty.
     */
    inner class OptionsAdapter : ListAdapter {

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun getCount(): Int {
            return 5
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val root = (if (convertView == null)
                layoutInflater.inflate(R.layout.option_list_item, null)
            else
                convertView) as LinearLayout

            val option = root.findViewById<TextView>(R.id.option)
            // Above API 10 the text is white; on older versions it uses the mainbg color.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                option.setTextColor(Color.WHITE)
            else
                option.setTextColor(resources.getColor(R.color.mainbg))
            if (position == 0) {
                option.setText(R.string.copy_to_clip)
            } else if (position == 1) {
                option.setText(R.string.share)
            } else if (position == 2) {
                option.setText(R.string.reminder)
            } else if (position == 3) {
                option.setText(R.string.color)
            } else if (position == 4) {
                option.setText(R.string.delete)
            }

            return root
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isEmpty(): Boolean {
            return false
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun registerDataSetObserver(observer: DataSetObserver) {

        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {

        }


    }

    /**
     * Recounts each label's mNoteCount over all notes before the sheet opens. The checked row is
     * the position of the stored label plus one, or 0 for "All" or an unknown id. For example, a
     * stored id matching the third label checks row 3.
     */
    fun showLabels() {
        val labelsDialog = LabelsDialog()
        labelsDialog.mActivity = this
        labelsDialog.mLabelsList = mDbManager.mTagsList
        labelsDialog.mTotalNotes = mDbManager.mNotesList.size
        val selectItem = this@NoteItActivity.mPrefs.getInt("label", 0)
        var selected = 0
        val tagsSize = mDbManager.mTagsList.size + 1
        for (i in 1 until tagsSize) {
            val l = this@NoteItActivity.mDbManager.mTagsList[i - 1]
            if (l.mId == selectItem)
                selected = i
            l.mNoteCount = 0
            for (note in this@NoteItActivity.mDbManager.mNotesList) {
                if (note.mTagIds.contains(l.mId))
                    l.mNoteCount = (l.mNoteCount + 1)
            }
        }
        labelsDialog.mCheckedPos = selected
        labelsDialog.show(supportFragmentManager, "TAG")
    }

    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radio: RadioButton

        init {
            radio = itemView.findViewById<RadioButton>(R.id.radio)
        }
    }

    /**
     * RecyclerView adapter for the labels sheet. Row 0 is "All" and row n shows mLabelsList[n-1];
     * its fields are set by LabelsDialog before it is attached.
     */
    class LabelsAdapter : RecyclerView.Adapter<LabelViewHolder>() {
        lateinit var layoutInflater: LayoutInflater
        lateinit var mLabelsList: ArrayList<Label>
        var mCheckedPos: Int = 0
        var mTotalNotes: Int = 0
        lateinit var mActivity: NoteItActivity
        var mDialog: Dialog? = null

        override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
            if (position == 0) {
                holder.radio.text = mActivity.getString(R.string.all_tag) + " - " + mTotalNotes
            } else {
                holder.radio.text = mLabelsList[position - 1].mName + " - " + mLabelsList[position - 1].mNoteCount
            }
            // The row position is kept on the button so the click handler can map it back to a
            // label.
            holder.radio.tag = position
            holder.radio.isChecked = position == mCheckedPos
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
            val root = layoutInflater.inflate(R.layout.radio_item, null)
            val labelViewHolder = LabelViewHolder(root)

            labelViewHolder.radio.setOnClickListener { v ->
                val button = v as RadioButton
                // Row 0 stores label 0 (all notes), and any other row stores its label's id. Then
                // the sheet closes, the grid is rebuilt and the fade-in animation is set again.
                if (button.isChecked) {
                    val tag = button.tag as Int
                    if (tag == 0) {
                        mActivity.mPrefs.edit().putInt("label", 0).commit()
                    } else {
                        mActivity.mPrefs.edit().putInt("label", mLabelsList[tag - 1].mId!!).commit()
                    }
                    if (mDialog != null)
                        mDialog!!.dismiss()
                    mActivity.updateGridAdapter()
                    val gv = mActivity.findViewById<GridView>(R.id.note_grid)
                    gv.layoutAnimation = mActivity.mGridLayoutAnimationController
                }
            }
            return labelViewHolder
        }

        override fun getItemCount(): Int {
            // One extra row for "All".
            return mLabelsList.size + 1
        }
    }

    /**
     * Bottom sheet listing the labels. The activity fills its fields before show, and they are
     * passed on to the adapter.
     */
    class LabelsDialog : BottomSheetDialogFragment() {
        lateinit var mLabelsList: ArrayList<Label>
        var mTotalNotes: Int = 0
        var mCheckedPos: Int = 0
        lateinit var mActivity: NoteItActivity
        lateinit var adapter: LabelsAdapter

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            val root = inflater.inflate(R.layout.bottom_labels_options, container, false)
            val rv = root.findViewById<RecyclerView>(R.id.labels_list)
            rv.setLayoutManager(LinearLayoutManager(mActivity))
            val adapter = LabelsAdapter()
            adapter.layoutInflater = mActivity.layoutInflater
            adapter.mLabelsList = mLabelsList
            adapter.mCheckedPos = mCheckedPos
            adapter.mTotalNotes = mTotalNotes
            adapter.mActivity = mActivity
            // A DialogFragment creates its dialog before onCreateView, so this reference is
            // already set and lets the adapter close the sheet after a pick.
            adapter.mDialog = dialog
            rv.setAdapter(adapter)
            return root
        }

        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
        }
    }

    /**
     * Request codes for startActivityForResult and ids for showDialog use separate spaces, so
     * ACTIVITY_REMINDER and DIALOG_OPTION can both be 101. PERMISSION_FILE_ACCESS is the request
     * code for the storage permission, and MENU_ADD_NOTE is compared with popup item ids.
     */
    companion object {
        var ACTIVITY_NOTE_VIEW = 100
            private set
        private var ACTIVITY_REMINDER = 101
        private var ACTIVITY_COLOR_PICKER = 102
        private val ACTIVITY_ABOUT = 104
        var ACTIVITY_MANAGE_LABELS = 105
            private set
        private var ACTIVITY_NEW_STICKY = 106
        var ACTIVITY_TOS = 107
            private set
        var DIALOG_OPTION = 101
            private set
        private var DIALOG_CONFIRM_DELETE = 102
        private var DIALOG_SORT_OPTION = 103
        private var DIALOG_IMPORT = 104
        private var DIALOG_NO_STICKY_FOUND = 105
        private var DIALOG_UPGRADE_OLD_STICKY = 106
        private var DIALOG_CONFIRM_REPLACE = 107
        internal var DIALOG_IMPORTING = 108
        internal var DIALOG_IMPORT_SUCCESSS = 109
        private var DIALOG_UPGRADE = 123423
        private var PERMISSION_FILE_ACCESS = 1000
        var CONTEXT_MENU_SHARE = 1
            private set
        var CONTEXT_MENU_SET_REMINDER = 2
            private set
        var CONTEXT_MENU_COLOR = 3
            private set
        var CONTEXT_MENU_DELETE = 4
            private set
        var MENU_ADD_NOTE = 1
            private set
        var MENU_ABOUT = 2
            private set
    }
}
