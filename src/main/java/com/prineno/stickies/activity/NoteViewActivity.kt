/*
 * Shows sticky notes one page per note in a swipeable pager, or a single blank page when no note
 * id is passed in, and handles saving, colour, reminder, labels, sharing, copying and speech for
 * the note on screen. StickyAdapter builds the pages from mNotesList, which updateGridAdapter
 * fills from the shared DBManager lists. Each page sends its user actions back as Message codes to
 * OptionHandler. mNote always tracks the note being acted on and is changed by page swipes,
 * loadNote and the save paths. Results from the reminder and colour screens come back through
 * onActivityResult. Most writes end by setting an activity result and broadcasting
 * RELOAD_ALL_NOTES so other screens and widgets reload.
 */
package com.prineno.stickies.activity

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.text.ClipboardManager
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener

import com.prineno.stickies.DBManager
import com.prineno.stickies.FontSizeSelectionActivity
import com.prineno.stickies.FontStyleAdapter
import com.prineno.stickies.Label
import com.prineno.stickies.Note
import com.prineno.stickies.R
import com.prineno.stickies.ReminderHelper
import com.prineno.stickies.StickyView
import com.prineno.stickies.SwipeIndicator
import com.prineno.stickies.Utils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.util.Locale

/**
 * The activity runs in one of two modes, chosen by getNoteIdFromExtras: -1 means composing a new
 * note on one page, and any other value means browsing the existing notes with that note selected.
 * It is its own click listener for the colour swatches and its own TextToSpeech init listener.
 */
class NoteViewActivity : BaseActivity(), View.OnClickListener, TextToSpeech.OnInitListener {
    /**
     * Null until TextToSpeech initialises, and set back to null by onInit on failure, so
     * OptionHandler can tell whether speech is usable.
     */
    private var mTts: TextToSpeech? = null

    companion object {
        /**
         * Request codes for startActivityForResult, matched in onActivityResult.
         */
        private const val ACTIVITY_FONT_SIZE = 12
        private const val ACTIVITY_TTS_CHECK = 13

        private const val MENU_REMINDER = 10

        private const val MENU_COLOR_PICKER = 11
        private const val MENU_EXPORT_IMAGE = 12

        /**
         * Ids for the showDialog/onCreateDialog managed dialogs. The Activity caches each dialog
         * by id after the first build unless removeDialog is called.
         */
        private const val DIALOG_CONFIRM_DELETE = 101
        private const val DIALOG_FONT_STYLE = 102
        private const val DIALOG_FONT_SIZE = 103
        private const val DIALOG_MORE_OPTIONS = 104

        /**
         * Message.what codes that the pages send to OptionHandler. Each value has its own branch
         * in handleMessage.
         */
        val OPTION_SAVE = 1
        val OPTION_SAVE_QUIT = 2
        val OPTION_COPY = 3
        val OPTION_SHARE = 4
        val OPTION_SET_REMINDER = 5
        val OPTION_COLOR_PICKER = 6
        val OPTION_NEW_NOTE_TEXT = 7
        val OPTION_MORE_OPTIONS = 8
        val OPTION_TTS = 9
        val OPTION_LABELS = 10
    }

    /**
     * Assigned in onCreate before setUpViews, because updateGridAdapter reads the label filter
     * from it.
     */
    lateinit var mPrefs: SharedPreferences

    /**
     * Created while the activity is constructed, on the main thread, so it uses the main looper.
     * Every page receives it through setHandler.
     */
    internal var mOptionHandler: OptionHandler = OptionHandler()

    internal var mFontStyle: Int = 0
    /**
     * Text size in dip for each page's note text. calculateFontPrefs and the preference listener
     * set it, and every new StickyAdapter applies it.
     */
    internal var mFontSize: Float = 0.toFloat()

    /**
     * Home screen widget id that launched the activity, or -1. When it is set,
     * updateAppWidgetPrefs records which note the widget shows, and updateGridAdapter turns off
     * the label filter.
     */
    internal var mWidgetIdOfLauncher = -1

    /**
     * The note the current action applies to. Null until a note is loaded, a page is selected, or
     * the new-note page creates one. Several actions fall back to the pager's current item when it
     * is null.
     */
    internal var mNote: Note? = null

    /**
     * Pager position restored from saved state in edit mode. It stays -1 when there is none, so
     * setUpViews selects the note by id instead.
     */
    internal var mSavedPos = -1

    internal var mStickyAdapter: PagerAdapter? = null

    /**
     * Draft text of a new note. OPTION_NEW_NOTE_TEXT keeps it up to date, it is saved across
     * recreation, and it is put back into the page when the page is recreated.
     */
    internal var mNewNoteText: String? = null

    internal var mViewMap: java.util.HashMap<Int, View> = java.util.HashMap<Int, View>()

    lateinit var mNotePager: ViewPager

    lateinit var mColorPicker: View

    lateinit var mDbManager: DBManager

    /**
     * Notes shown in the pager, possibly filtered by label. It is a copy, so filtering never
     * changes DBManager's own list.
     */
    var mNotesList: ArrayList<Note>? = null

    internal var mNoteModified: TextView? = null
    internal var mNoteNumber: TextView? = null
    internal var mNoteView: View? = null

    /**
     * Read from prefs in setTheme, so the swipe hint is shown at most once per install.
     */
    internal var mSwipeHelpShown: Boolean = false

    internal var mModified = false

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly. It is
     * unregistered in onDestroy.
     */
    lateinit var mOnSharedPreferenceChangeListener: OnSharedPreferenceChangeListener

    lateinit var mBroadcastReceiver: BroadcastReceiver

    lateinit var mDeleteButtonBg: ImageView

    lateinit var mDelete: View

    /**
     * Read again on every call rather than cached, so after onNewIntent calls setIntent the pager
     * count and mode follow the new intent. Returns -1 both when there are no extras and when "id"
     * is missing.
     */
    fun getNoteIdFromExtras(): Int {
        val extras = intent.extras
        return extras?.getInt("id", -1) ?: -1
    }

    /**
     * Matches on note id, not on the object, so it still works after the lists are rebuilt.
     * Returns -1 when mNote is null or is not in the filtered mNotesList, and callers then leave
     * the pager where it is.
     */
    private fun getCurrentNoteIndex(): Int {
        if (mNote != null) {
            for (i in 0 until mNotesList!!.size) {
                if (mNotesList!![i].mNoteId == mNote!!.mNoteId) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Order matters here: the soft-input mode and saved state depend on the mode, mPrefs must
     * exist before setUpViews reads the label filter, and setTheme loads the swipe-help flag that
     * setUpViews checks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val noteId = getNoteIdFromExtras()

        // When editing an existing note the keyboard starts hidden, so the note is read first. A
        // new note keeps the default state so it can be typed into at once.
        if (noteId != -1) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

            if (savedInstanceState != null && savedInstanceState.containsKey("currentpos")) {
                mSavedPos = savedInstanceState.getInt("currentpos")
            }
        } else {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            if (savedInstanceState != null && savedInstanceState.containsKey("newnotetext")) {
                mNewNoteText = savedInstanceState.getString("newnotetext")
            }
        }

        mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
        setTheme()
        setContentView(R.layout.note_view)
        val defaultPrefs = PreferenceManager
            .getDefaultSharedPreferences(this)
        // Speech is enabled by default; it is off only when the user turned the setting off.
        if (defaultPrefs.getBoolean("prefs_tts", true)) {
            checkForTts()
        }
        setUpViews()

        // Opening a note stops any reminder that is playing.
        val reminderStopIntent = Intent("com.prineno.stickies.REMINDER_STOP")
        sendBroadcast(reminderStopIntent)

        setupSharedPrefsListener()
    }

    /**
     * Home screen widgets are refreshed every time the activity leaves the foreground, so edits
     * made here show on them.
     */
    override fun onPause() {

        // Refresh the home screen widgets
        Utils.reloadWidgets(this@NoteViewActivity)

        super.onPause()
    }

    internal fun checkForTts() {
        // The engine starts asynchronously, and onInit reports the result later.
        mTts = TextToSpeech(this, this)
    }

    private fun setupSharedPrefsListener() {
        val prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
        mOnSharedPreferenceChangeListener = object : OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
                // Only the numeric size key triggers a redraw. A new adapter is set because
                // PagerAdapter.notifyDataSetChanged does not recreate pages that already exist, so
                // the pages would keep the old text size. The current position is saved and
                // restored without animation so the user stays on the same note.
                if ("fontsizevalue" == key) {
                    // Defaults to 18 when the key was removed, matching calculateFontPrefs.
                    mFontSize = sharedPreferences.getInt(key, 18).toFloat()

                    val currentItem = mNotePager.currentItem
                    mStickyAdapter = StickyAdapter()
                    mNotePager.adapter = mStickyAdapter
                    mNotePager.setCurrentItem(currentItem, false)
                }
            }
        }

        prefs
            .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener)
    }

    /**
     * Despite its name it loads only the swipe-help flag. Nothing else about the theme is set
     * here.
     */
    private fun setTheme() {
        val persister = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)

        mSwipeHelpShown = persister.getBoolean("swipe_help_shown", false)
    }

    private fun setUpViews() {
        // Must run before the first StickyAdapter is created, because instantiateItem reads
        // mFontSize.
        calculateFontPrefs()

        val extras = intent.extras

        if (extras != null) {
            mWidgetIdOfLauncher = extras.getInt("appwidgetid", -1)
        }

        mColorPicker = findViewById(R.id.color_picker)

        val relative = findViewById<ViewGroup>(R.id.ad_holder)

        setAdHolder(relative)

        // mNotesList is filled only when DBManager already has notes in memory. Otherwise it stays
        // null and the loader thread below is started.
        mDbManager = DBManager.getIntance(this)
        if (mDbManager.mNotesList != null) {
            updateGridAdapter()
        }

        mNotePager = findViewById(R.id.note_list)
        mStickyAdapter = StickyAdapter()
        mNotePager.adapter = mStickyAdapter

        if (mNotesList == null || (mNotesList != null && mNotesList!!.size == 0)) {
            // Nothing is loaded yet, so the notes are loaded off the main thread. The pager was
            // already given an adapter above.
            Thread(LoadNotesRunnable(this)).start()
        } else {
            // Show the swipe help if the note being edited is not new note.
            if (!mSwipeHelpShown && getNoteIdFromExtras() != -1) {

                // The swipe hint is only useful when there is more than one note to swipe to. The
                // flag is committed right away so the hint is not shown again.
                if (mDbManager.mNotesList.size > 1) {
                    startActivity(Intent(this, SwipeIndicator::class.java))
                    val persister = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                    persister.edit().putBoolean("swipe_help_shown", true).commit()
                }
            }
        }


        mDeleteButtonBg = findViewById(R.id.delete_button_bg)

        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Stop the playing reminder
                if ("com.prineno.stickies.REMINDER_PLAYING" == intent.action) {
                    val i = Intent("com.prineno.stickies.REMINDER_STOP")
                    sendBroadcast(i)
                } else {
                    // Any other action is the notes-loaded one from the filter below. The current
                    // note is found again by id in mNotesList, the pages are refreshed, and the
                    // pager jumps to that note if it is present.
                    val nid = getNoteIdFromExtras()
                    if (nid != -1) {
                        loadNote(nid)
                        mStickyAdapter?.notifyDataSetChanged()
                        val pos = getCurrentNoteIndex()
                        if (pos != -1) {
                            mNotePager.setCurrentItem(pos, false)
                        }
                    }
                }
            }
        }

        mDelete = findViewById(R.id.delete)

        mDelete.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View) {
                showDialog(DIALOG_CONFIRM_DELETE)
            }
        })

        mDelete.setOnTouchListener( object : View.OnTouchListener {
            var mGestureDetector: GestureDetector? = null

            init {
                mGestureDetector = GestureDetector(this@NoteViewActivity, object : GestureDetector.OnGestureListener {
                    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
                        return false
                    }

                    override fun onShowPress(motionEvent: MotionEvent) {

                    }

                    override fun onScroll(motionEvent: MotionEvent?, motionEvent1: MotionEvent, v: Float, v1: Float): Boolean {
                        return false
                    }

                    override fun onLongPress(motionEvent: MotionEvent) {

                    }

                    // A delete swipe must be mostly horizontal and faster than 3000 px/s. For
                    // example, velocityX -3500 with velocityY 1200 passes both tests and asks for
                    // confirmation, while velocityX 2500 is too slow and is ignored.
                    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 3000) {
                            showDialog(DIALOG_CONFIRM_DELETE)
                            return true
                        }
                        return false
                    }


                    override fun onDown(motionEvent: MotionEvent): Boolean {
                        return false
                    }
                })
            }

            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {

                val action = motionEvent.action
                // The background highlight shows only while the finger is down, and it is hidden
                // again on release or cancel.
                if (action == MotionEvent.ACTION_DOWN) {
                    mDeleteButtonBg.visibility = View.VISIBLE
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    mDeleteButtonBg.visibility = View.INVISIBLE
                }
                // a touch that is no fling stays unconsumed, so the click still opens the dialog
                return mGestureDetector!!.onTouchEvent(motionEvent)
            }
        })

        // Registered after every field the receiver uses is set up. It is unregistered in
        // onDestroy.
        val filter = IntentFilter("com.gs.note.NOTES_LOADED")
        filter.addAction("com.prineno.stickies.REMINDER_PLAYING")
        registerReceiver(mBroadcastReceiver, filter)

        val noteId = getNoteIdFromExtras()

        // A note that has not been saved yet cannot be deleted, so the delete button is hidden.
        if (noteId == -1) {
            mDelete.visibility = View.GONE
        }

        // A restored position wins over the id in the intent, so after a rotation the user stays
        // on the note they swiped to, not the one they opened.
        if (noteId != -1 && mSavedPos == -1) {
            loadNote(noteId)
            val pos = getCurrentNoteIndex()
            if (pos != -1) {
                mNotePager.setCurrentItem(pos, false)
            }

            // The notification for a note uses the note id as its notification id, so opening the
            // note removes it.
            clearNotification(noteId)

        } else if (mSavedPos != -1) {
            mNotePager.setCurrentItem(mSavedPos)
        }

        mNotePager.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {

            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }

            override fun onPageSelected(arg0: Int) {
                // The page position indexes mNotesList, so mNote follows the visible page.
                mNote = mNotesList!![arg0]
                // Stop reading if the user swipes to another note
                if (mTts != null) {
                    mTts!!.stop()
                }
            }

        })
    }

    /**
     * Cancels the notification whose id equals the note id. Cancelling an id that has no
     * notification does nothing.
     */
    private fun clearNotification(noteId: Int) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(noteId)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent must come first: StickyAdapter.getCount and getNoteIdFromExtras read the
        // activity's intent, so the count has to reflect the new id before the adapter is
        // notified.
        setIntent(intent)
        // a note id changes the page count (a new note has one page)
        mStickyAdapter?.notifyDataSetChanged()
        val noteId = intent.getIntExtra("id", -1)
        clearNotification(noteId)
        loadNote(noteId)
        val pos = getCurrentNoteIndex()
        if (pos != -1) {
            mNotePager.setCurrentItem(pos)
        }
        super.onNewIntent(intent)
    }

    override fun onDestroy() {
        // Undoes what setUpViews and onCreate registered: the receiver, the speech engine and the
        // preference listener.
        unregisterReceiver(mBroadcastReceiver)
        if (mTts != null) {
            mTts!!.stop()
            mTts!!.shutdown()
        }
        val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
        pref.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener)
        super.onDestroy()
    }

    /**
     * Linear search by id, and the first match wins. When nothing matches, mNote keeps its
     * previous value.
     */
    private fun loadNote(noteId: Int) {
        for (note in mNotesList!!) {
            val nid = note.mNoteId
            if (nid != null && nid == noteId) {
                mNote = note
                break
            }
        }
    }

    /**
     * Called once per id by the managed dialog system. The delete, font size and font style
     * dialogs are then reused, while the more-options dialog calls removeDialog so it is built
     * again with the current note.
     */
    override fun onCreateDialog(id: Int): Dialog? {
        var di: Dialog? = null
        if (id == DIALOG_CONFIRM_DELETE) {
            val ab = MaterialAlertDialogBuilder(this@NoteViewActivity)
            ab
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_msg)
                .setPositiveButton(R.string.ok,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Deletes the current note, reports its id as "deletednoteid" to the
                            // caller, and tells other screens to reload. The activity finishes
                            // even when there was no note to delete.
                            if (mNote != null) {
                                mDbManager.deleteNote(mNote!!)
                                val i = Intent()
                                clearNotification(mNote!!.mNoteId!!)
                                i.putExtra("deletednoteid", mNote!!.mNoteId)
                                setResult(Activity.RESULT_OK, i)

                                val intent = Intent("com.prineno.stickies.RELOAD_ALL_NOTES")
                                sendBroadcast(intent)
                            }

                            finish()
                        }
                    })
                .setNegativeButton(R.string.cancel,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dismissDialog(DIALOG_CONFIRM_DELETE)
                        }
                    })

            di = ab.create()

        } else if (id == DIALOG_FONT_SIZE) {
            val ab = MaterialAlertDialogBuilder(this@NoteViewActivity)
            // The order of these four labels gives the index stored under "fontsize", which is
            // also used to preselect the current choice.
            val items = arrayOf<CharSequence>(getString(R.string.font_size_small),
                getString(R.string.font_size_medium),
                getString(R.string.font_size_large),
                getString(R.string.font_size_xlarge))
            val preferences = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
            val fontSize = preferences.getInt("fontsize", 0)
            ab
                .setTitle(R.string.font_size)
                .setSingleChoiceItems(items, fontSize, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                        // Saves the chosen index, re-reads the font prefs, and rebuilds the pager
                        // so the pages pick up the change.
                        pref.edit().putInt("fontsize", which).commit()
                        calculateFontPrefs()
                        val currentItem = mNotePager.currentItem
                        mStickyAdapter = StickyAdapter()
                        mNotePager.adapter = mStickyAdapter
                        mNotePager.setCurrentItem(currentItem, false)

                        val intent = Intent("com.prineno.stickies.RELOAD_ALL_NOTES")
                        sendBroadcast(intent)
                    }
                })
            di = ab.create()
        } else if (id == DIALOG_FONT_STYLE) {
            val ab = MaterialAlertDialogBuilder(this@NoteViewActivity)
            val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
            // The stored style index preselects the matching row of FontStyleAdapter.
            val fontStyle = pref.getInt("fontstyle", 0)
            ab
                .setTitle(R.string.font_style)
                .setSingleChoiceItems(FontStyleAdapter(applicationContext), fontStyle,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()

                            val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                            pref.edit().putInt("fontstyle", which).commit()
                            calculateFontPrefs()
                            val currentItem = mNotePager.currentItem
                            mStickyAdapter = StickyAdapter()
                            mNotePager.adapter = mStickyAdapter
                            mNotePager.setCurrentItem(currentItem, false)
                        }
                    })

            di = ab.create()
        } else if (id == DIALOG_MORE_OPTIONS) {
            val context = this@NoteViewActivity
            val ab = MaterialAlertDialogBuilder(context)

            // The dialog's title is the note text, and its icon is the thumbnail for the note's
            // colour id from 0 to 3. Any other colour id leaves the dialog without an icon.
            ab.setTitle(if (mNote != null) mNote!!.mContent else "")

            val colorId = if (mNote != null) mNote!!.mColorId else 0

            when (colorId) {
                0 -> {
                    ab.setIcon(Utils.createIconThumbnail(
                        BitmapDrawable(
                            BitmapFactory.decodeResource(resources,
                                R.drawable.sticky)), context))
                }

                1 -> {
                    ab.setIcon(
                        Utils.createIconThumbnail(
                            BitmapDrawable(BitmapFactory.decodeResource(resources,
                                R.drawable.sticky_green)), context))
                }

                2 -> {
                    ab.setIcon(
                        Utils.createIconThumbnail(
                            BitmapDrawable(BitmapFactory.decodeResource(resources,
                                R.drawable.sticky_blue)), context))
                }

                3 -> {
                    ab.setIcon(
                        Utils.createIconThumbnail(
                            BitmapDrawable(BitmapFactory.decodeResource(resources,
                                R.drawable.sticky_pink)), context))
                }
            }

            val clickListener = object : DialogInterface.OnClickListener {
                // The which index is the row position from OptionsAdapter, so the two orders must
                // match: 0 copy, 1 share, 2 reminder, 3 colour, 4 font size, 5 labels.
                // removeDialog drops the cached dialog so the next one shows the current note.
                override fun onClick(dialog: DialogInterface, which: Int) {

                    Log.d("StickyNotes", "option: $which")
                    removeDialog(DIALOG_MORE_OPTIONS)
                    if (which == 0) {
                        copyNotetoClipBoard()
                    } else if (which == 1) {
                        shareNote()
                    } else if (which == 2) {
                        launchReminder()
                    } else if (which == 3) {
                        showColorPicker()
                    } else if (which ==4) {
                        fontSizeSelector()
                    } else if (which ==5) {
                        showLabels()
                    }
                }
            }

            ab.setAdapter(OptionsAdapter(), clickListener)
                .setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        removeDialog(DIALOG_MORE_OPTIONS)
                    }
                })

            val dialog = ab.create()
            // Tapping outside cancels the dialog, and the cancel listener also removes it from the
            // cache.
            dialog.setCanceledOnTouchOutside(true)
            di = dialog
        }

        return di
    }

    private fun fontSizeSelector() {
        val intent = Intent(this, FontSizeSelectionActivity::class.java)
        startActivityForResult(intent, ACTIVITY_FONT_SIZE)
    }

    /**
     * Records which note a launching widget shows, under the widget id as a string key. For
     * example, widget 42 showing note 7 stores "42" -> 7. It does nothing when the activity was
     * not started from a widget.
     */
    private fun updateAppWidgetPrefs() {
        if (mWidgetIdOfLauncher != -1) {
            val prefs = getSharedPreferences("widget_mappings", MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putInt(mWidgetIdOfLauncher.toString() + "", mNote!!.mNoteId!!)

            editor.commit()
        }
    }

    /**
     * An existing note has a non-null id other than -1 and is written only when its text changed.
     * Otherwise a new note is created with the current time in milliseconds, converted to Int, as
     * its id, added, and reported as "addednoteid". The reload broadcast is sent in both cases.
     */
    private fun saveNote(newText: String) {
        if (mNote != null && (mNote!!.mNoteId == null || mNote!!.mNoteId != -1)) {
            if (!TextUtils.equals(mNote!!.mContent, newText)) {
                mNote!!.mContent = newText
                updateDB()
            }
        } else {
            if (mNote == null) {
                mNote = Note()
            }

            mNote!!.mContent = newText
            mNote!!.mNoteId = System.currentTimeMillis().toInt()
            mDbManager.addNote(mNote)

            val intent = Intent()
            intent.putExtra("addednoteid", mNote!!.mNoteId)

            setResult(Activity.RESULT_OK, intent)
        }

        val intent = Intent("com.prineno.stickies.RELOAD_ALL_NOTES")
        sendBroadcast(intent)
    }

    /**
     * The database is written only when the colour is new or was never set.
     */
    private fun saveColor(colorId: Int) {
        if (mNote!!.mColorId == null || colorId != mNote!!.mColorId) {
            mNote!!.mColorId = colorId
            updateDB()
        }
    }

    /**
     * When no note is selected yet, the note on the current page is used. The database is written
     * only when the enabled flag or the time changed, but ReminderHelper.addReminder is called
     * every time.
     */
    private fun saveReminderTime(reminderEnabled: Int, reminderTime: Long) {
        if (mNote == null) {
            val currentItem = mNotePager.currentItem
            mNote = mNotesList!![currentItem]
        }

        if (mNote!!.mReminderEnabled == null
            || reminderEnabled != mNote!!.mReminderEnabled || reminderTime != mNote!!.mReminderTime) {
            mNote!!.mReminderTime = reminderTime
            mNote!!.mReminderEnabled = reminderEnabled
            updateDB()
        }

        ReminderHelper.addReminder(this, mNote!!)
    }

    /**
     * The database write runs on its own thread, locked on mDbManager so concurrent updates from
     * this screen run one at a time. The result intent and reload broadcast are sent from the
     * calling thread without waiting for the write.
     */
    private fun updateDB() {
        val t = object : Thread() {
            override fun run() {
                synchronized(mDbManager) {
                    mDbManager.updateNote(this@NoteViewActivity, mNote)
                    super.run()
                }
            }

        }

        t.start()

        val intent = Intent()
        intent.putExtra("updatednoteid", mNote!!.mNoteId)

        setResult(Activity.RESULT_OK, intent)

        val broadcastIntent = Intent("com.prineno.stickies.RELOAD_ALL_NOTES")
        sendBroadcast(broadcastIntent)
    }

    /**
     * Reads the style index (default 0) and the size in dip (default 18).
     */
    private fun calculateFontPrefs() {
        val persister = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
        mFontStyle = persister.getInt("fontstyle", 0)

        mFontSize = persister.getInt("fontsizevalue", 18).toFloat()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == MENU_REMINDER) {
            if (resultCode == Activity.RESULT_OK) {
                // Defaults of 0 ms and enabled = 1 apply when the extras are missing. The pager is
                // rebuilt so the page shows the new reminder.
                val reminderTime = data?.getLongExtra("reminder", 0L)
                val reminderEnabled = data?.getIntExtra("reminderenabled", 1)

                saveReminderTime(reminderEnabled!!, reminderTime!!)
                val intent = Intent("com.prineno.stickies.SET_REMINDERS")
                sendBroadcast(intent)
                val currentItem = mNotePager.currentItem
                mStickyAdapter = StickyAdapter()
                mNotePager.adapter = mStickyAdapter
                mNotePager.setCurrentItem(currentItem, false)
            }
        } else if (requestCode == ACTIVITY_FONT_SIZE) {
            // Only asks other screens to reload. The size change on this screen comes through the
            // preference listener when "fontsizevalue" changes.
            val intent = Intent("com.prineno.stickies.RELOAD_ALL_NOTES")
            sendBroadcast(intent)
        } else if (requestCode == ACTIVITY_TTS_CHECK) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The TTS voice data is available
                mTts = TextToSpeech(this, this)
            } else {
                // TTS voice data is missing, send the user to install it
                val installData = Intent()
                installData.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installData)
            }

        } else if (requestCode == MENU_COLOR_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // Applies the chosen colour to this note, then resets the stored default colour
                // for new notes to 0.
                val colorId = data?.getIntExtra("colorid", 0)

                updateColor(colorId!!)

                val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                pref.edit().putInt("colorid", 0).commit()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the reminder editor prefilled from mNote. When the note has no reminder time (-1), the
     * editor starts 10 minutes from now (600000 ms added). For example, at 1,000,000 ms it passes
     * 1,600,000.
     */
    internal fun launchReminder() {

        val intent = Intent(this, NewReminderActivity::class.java)

        if (mNote != null) {
            if (mNote!!.mReminderTime == -1L) {
                intent.putExtra("reminder", System.currentTimeMillis() + 10 * 60 * 1000)
            } else {
                intent.putExtra("reminder", mNote!!.mReminderTime)
            }
            intent.putExtra("reminderenabled", mNote!!.mReminderEnabled!!)
        }

        startActivityForResult(intent, MENU_REMINDER)
    }

    /**
     * Handles the inline colour swatches: yellow 0, green 1, blue 2, pink 3. Each applies the
     * colour, stores it as the default, and hides the picker. The edit is committed once at the
     * end, and for any other view id the commit is empty.
     */
    override fun onClick(v: View) {
        val pref = getSharedPreferences("sticky_prefs", MODE_PRIVATE)
        val editor = pref.edit()

        when (v.id) {
            R.id.yellow -> {
                updateColor(0)

                editor.putInt("colorid", 0)

                // The chosen colour is also stored as the default for the next new note.
                mColorPicker.visibility = View.INVISIBLE
            }

            R.id.green -> {
                updateColor(1)
                editor.putInt("colorid", 1)

                mColorPicker.visibility = View.INVISIBLE
            }

            R.id.blue -> {
                updateColor(2)

                editor.putInt("colorid", 2)

                mColorPicker.visibility = View.INVISIBLE
            }

            R.id.pink -> {
                updateColor(3)

                editor.putInt("colorid", 3)

                mColorPicker.visibility = View.INVISIBLE
            }
        }

        editor.commit()
    }

    /**
     * -1 means no colour was chosen. A saved note is written through saveColor and the pager is
     * rebuilt. A note not saved yet only gets the colour in memory, and the single page, the
     * pager's only child, is recoloured in place.
     */
    private fun updateColor(colorid: Int) {
        if (colorid == -1) return
        if (mNote == null) {
            mNote = Note()
        }

        if (mNote!!.mNoteId == null || mNote!!.mNoteId != -1) {
            saveColor(colorid)

            val currentItem = mNotePager.currentItem
            mStickyAdapter = StickyAdapter()
            mNotePager.adapter = mStickyAdapter
            mNotePager.setCurrentItem(currentItem, false)
        } else {
            mNote!!.mColorId = colorid
            val v = mNotePager.getChildAt(0)
            (v as StickyView).updateColor(colorid)
        }
    }

    private fun showColorPicker() {
        val i = Intent(applicationContext, NewColorPickerActivity::class.java)
        startActivityForResult(i, MENU_COLOR_PICKER)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first closes the inline colour picker if it is open, and only a second press goes
        // to the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mColorPicker.visibility == View.VISIBLE) {
                mColorPicker.visibility = View.INVISIBLE
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Does nothing when no note is selected.
     */
    internal fun copyNotetoClipBoard() {
        if (mNote != null) {
            val text = mNote!!.mContent
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
            clipboard.text = text
        }
    }

    /**
     * Fixed six-row list for the more-options dialog. Its positions must match the which values in
     * that dialog's click listener. The rows never change, so data set observers are ignored.
     */
    internal inner class OptionsAdapter : ListAdapter {
        override fun getCount(): Int {
            return 6
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            var convertView = cv
            if (convertView == null) {
                // Rows are inflated only when there is none to reuse, and the label is then set by
                // position.
                convertView = layoutInflater.inflate(R.layout.option_list_item, null) as LinearLayout
            }

            val tv = convertView.findViewById<TextView>(R.id.option)

            if (position == 0) {
                tv.setText(R.string.copy_to_clip)
            } else if (position == 1) {
                tv.setText(R.string.share)
            } else if (position == 2) {
                tv.setText(R.string.reminder)
            } else if (position == 3) {
                tv.setText(R.string.color)
            } else if (position == 4) {
                tv.setText(R.string.font_size)
            }

            else if (position == 5) {
                tv.setText(R.string.labels)
            }

            return convertView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isEmpty(): Boolean {
            return false
        }

        override fun registerDataSetObserver(observer: DataSetObserver) {

        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {

        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getViewTypeCount(): Int {
            return 1
        }
    }

    /**
     * In new-note mode it shows exactly one blank page. Otherwise it shows one page per entry in
     * mNotesList, and page position equals list index.
     */
    internal inner class StickyAdapter : PagerAdapter() {
        override fun getCount(): Int {
            val num: Int
            if (getNoteIdFromExtras() == -1) {
                num = 1
            } else {
                num = mNotesList!!.size
            }

            return num
        }

        /**
         * Each page view is also its own key object, so views are matched by identity.
         */
        override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
            val sv = arg1 as StickyView
            return arg0 === sv
        }

        /**
         * Builds a page with the current text size and the shared handler. In edit mode it binds
         * the note at this position. In new-note mode it applies the stored default colour to both
         * the page and mNote, creating mNote if needed, and restores any draft text.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val v = layoutInflater.inflate(R.layout.sticky, null) as StickyView

            v.setHandler(mOptionHandler)
            v.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize)
            v.mNoteContent.setTextColor(Color.BLACK)
            v.mNoteContent.typeface = null

            if (getNoteIdFromExtras() != -1) {
                val note = mNotesList!![position]
                v.updateNote(note, position, mNotesList!!.size)
            } else {
                val prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                v.updateColor(prefs.getInt("colorid", 0))
                if (mNote == null) {
                    mNote = Note()
                }
                mNote!!.mColorId = prefs.getInt("colorid", 0)

                if (mNewNoteText != null) {
                    v.mNoteContent.setText(mNewNoteText)
                }
            }

            val tagsView = v.mTags
            tagsView.text = getNoteLabels(v.mNote)

            if (v.mNote != null) {
                // The page is tagged with its note id so updateTagsText can find it with
                // findViewWithTag. A page whose mNote is null gets no tag.
                v.tag = v.mNote!!.mNoteId
            }

            (container as ViewPager).addView(v, 0)
            return v
        }

        override fun destroyItem(container: ViewGroup, position: Int, arg2: Any) {
            (container as ViewPager).removeView(arg2 as StickyView)
        }
    }

    /**
     * Receives the pages' Message codes on the main thread and sends each to the matching action.
     * For OPTION_SAVE, OPTION_SAVE_QUIT, OPTION_SHARE, OPTION_NEW_NOTE_TEXT and OPTION_TTS,
     * msg.obj must hold the note text as a String.
     */
    internal inner class OptionHandler : Handler() {
        override fun handleMessage(msg: Message) {
            val what = msg.what
            if (what == OPTION_COPY) {
                copyNotetoClipBoard()
            } else if (what == OPTION_SAVE) {
                saveNote(msg.obj as String)
            } else if (what == OPTION_SAVE_QUIT) {
                // Saving must come before updateAppWidgetPrefs, because a new note only gets its
                // id inside saveNote, and the widget mapping reads that id.
                saveNote(msg.obj as String)
                updateAppWidgetPrefs()
                sendBroadcast(Intent("com.prineno.stickies.SET_REMINDERS"))
                finish()
            } else if (what == OPTION_SHARE) {
                val newText = msg.obj as String
                // An empty note is not shared. A toast explains why and the handler returns early.
                if (TextUtils.isEmpty(newText)) {
                    Toast.makeText(applicationContext,
                        getString(R.string.empty_text),
                        Toast.LENGTH_SHORT).show()
                    return
                }

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/*"
                shareIntent.putExtra(Intent.EXTRA_TEXT, newText)
                startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)))
            } else if (what == OPTION_SET_REMINDER) {
                launchReminder()
            } else if (what == OPTION_COLOR_PICKER) {
                showColorPicker()
            } else if (what == OPTION_NEW_NOTE_TEXT) {
                // Caches the draft so onSaveInstanceState and a rebuilt page can restore it.
                mNewNoteText = msg.obj as String
            } else if (what == OPTION_TTS) {
                val newText = msg.obj as String

                // The same message toggles speech: it stops reading if reading is in progress, or
                // else starts reading the whole text and replaces anything queued.
                if (mTts != null) {
                    if (mTts!!.isSpeaking) {
                        mTts!!.stop()
                    } else {
                        mTts!!.speak(newText, TextToSpeech.QUEUE_FLUSH, null)
                    }
                } else {
                    Toast.makeText(this@NoteViewActivity, getString(R.string.tts_init_failed),
                        Toast.LENGTH_SHORT).show()
                }
            } else if (what == OPTION_MORE_OPTIONS) {
                showNoteOptions()
            } else if (what == OPTION_LABELS) {
                // mModified is only set here, and the labels sheet is then opened.
                mModified = true
                showLabels()
            }
            super.handleMessage(msg)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A new note saves its draft text, and edit mode saves the page position. onCreate reads
        // back the matching key.
        if (getNoteIdFromExtras() == -1) {
            outState.putString("newnotetext", mNewNoteText)
        } else {
            outState.putInt("currentpos", mNotePager.currentItem)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Implements TextToSpeech.OnInitListener.
     */
    override fun onInit(status: Int) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            // Use the default locale if the engine supports it.
            val loc = Locale.getDefault()
            // The language is set only when the engine has data for the default locale. Otherwise
            // the engine keeps its own default.
            val result = mTts!!.isLanguageAvailable(loc)
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                // The language is available.
                mTts!!.language = loc
            }
        } else {
            // Initialization failed.
            mTts = null
        }
    }

    /**
     * Falls back to the note on the current page when none is selected, then shares the text
     * through the system chooser, or shows a toast if the text is empty.
     */
    internal fun shareNote() {
        if (mNote == null) {
            val currentItem = mNotePager.currentItem
            mNote = mNotesList!![currentItem]
        }

        if (mNote != null) {
            val newText = mNote!!.mContent
            if (TextUtils.isEmpty(newText)) {
                Toast.makeText(applicationContext,
                    getString(R.string.empty_text),
                    Toast.LENGTH_SHORT).show()


            } else {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/*"
                shareIntent.putExtra(Intent.EXTRA_TEXT, newText)
                startActivity(Intent.createChooser(shareIntent, getText(R.string.share_using)))
            }
        }
    }

    private fun labelsDialog() {
        val builder = MaterialAlertDialogBuilder(this)

        val size = mDbManager.mTagsList.size
        val items = arrayOfNulls<CharSequence>(size)
        val checkedItems = BooleanArray(size)

        for (i in 0 until size) {
            val d = mDbManager.mTagsList[i]
            items[i] = d.mName
            checkedItems[i] = false

            if (mNote != null) {
                for (oid in mNote!!.mTagIds) {
                    if (oid == d.mId) {
                        checkedItems[i] = true
                        break
                    }
                }
            }
        }

        val clickListener = object : DialogInterface.OnMultiChoiceClickListener {
            override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
                val tag = mDbManager.mTagsList[which]

                if (isChecked) {
                    addNoteTag(tag)
                } else {
                    removeNoteTag(tag)
                }
            }
        }

        builder
            .setTitle(R.string.labels)
            .setCancelable(true)
            .setMultiChoiceItems(items, checkedItems, clickListener)
            .setPositiveButton(getString(R.string.done), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        val dialog = builder.create()
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                updateTagsText()
            }
        })

        dialog.show()
    }

    /**
     * Refreshes only the label line of the page showing mNote. It returns quietly when that page
     * is not attached to the pager.
     */
    fun updateTagsText() {

        if (mNote != null) {
            val stickyView = mNotePager.findViewWithTag<View>(mNote!!.mNoteId) ?: return

            if (stickyView is StickyView) {
                val tagsView = stickyView.mTags
                tagsView.text = getNoteLabels(mNote)
            }
        }
    }

    /**
     * Changes the note's tag ids in memory and saves them through DBManager.updateNoteTag. Add and
     * remove are kept separate so each checkbox change is saved right away.
     */
    private fun addNoteTag(tag: Label) {
        mNote!!.mTagIds.add(tag.mId)
        mDbManager.updateNoteTag(this, mNote)
    }

    private fun removeNoteTag(tag: Label) {
        mNote!!.mTagIds.remove(tag.mId)
        mDbManager.updateNoteTag(this, mNote)
    }

    /**
     * Builds the label line in mTagsList order, with each matching tag written as "#name" followed
     * by a space. For example, tags Work and Home give "#Work #Home ". A null note gives an empty
     * string.
     */
    private fun getNoteLabels(noteMatch: Note?): String {
        var label = ""

        if (noteMatch != null) {
            if (mDbManager.mTagsList != null) {
                for (tag in mDbManager.mTagsList) {
                    if (noteMatch.mTagIds.contains(tag.mId)) {
                        label += "#" + tag.mName + " "
                    }
                }
            }
        }

        return label
    }

    /**
     * The "label" pref holds the label id chosen for filtering, where 0 means all notes. A launch
     * from a widget always shows all notes. For example, with label 5 only notes whose mTagIds
     * contain 5 are kept.
     */
    fun updateGridAdapter() {
        val labelId = mPrefs.getInt("label", 0)
        Log.d("ABCD", "labelId : $labelId")
        if (labelId != 0 && mWidgetIdOfLauncher == -1) {
            val tempList = ArrayList<Note>()
            if (mDbManager.mNotesList != null) {
                for (note in mDbManager.mNotesList) {
                    if (note.mTagIds.contains(labelId)) {
                        tempList.add(note)
                    }
                }
                // When DBManager's list is still null, mNotesList keeps its previous value.
                mNotesList = tempList
            }
        } else {
            mNotesList = ArrayList(mDbManager.mNotesList)
        }
    }

    /**
     * The activity and note are passed in through fields before show, because the sheet reads them
     * in onCreateView.
     */
    fun showNoteOptions() {
        val fullScreenDialog = OptionsDialog()
        fullScreenDialog.mActivity = this
        fullScreenDialog.mNote = mNote
        fullScreenDialog.show(supportFragmentManager, "TAG")
    }

    /**
     * Prepares the labels sheet. The checked flags are built in the same order as mTagsList, so
     * index i of mCheckedPos belongs to tag i. mNote falls back to the current page's note so the
     * changes apply to the note being viewed.
     */
    fun showLabels() {
        val optionsDialog = LabelsDialog()
        optionsDialog.mActivity = this
        // This is the same list object the adapter later indexes with mTagsList positions, so the
        // two stay aligned.
        optionsDialog.mLabelsList = mDbManager.mTagsList
        optionsDialog.mTotalNotes = mDbManager.mNotesList.size

        if (mNote == null) {
            mNote = mNotesList!![mNotePager.currentItem]
        }

        val size = mDbManager.mTagsList.size
        val items = arrayOfNulls<String>(size)
        val checkedItems = BooleanArray(size)

        for (i in 0 until size) {
            val d = mDbManager.mTagsList[i]
            items[i] = d.mName
            checkedItems[i] = false

            if (mNote != null) {
                for (oid in mNote!!.mTagIds) {
                    if (oid == d.mId) {
                        checkedItems[i] = true
                        break
                    }
                }
            }
        }

        optionsDialog.mCheckedPos = checkedItems

        optionsDialog.show(supportFragmentManager, "TAG")
    }

    /**
     * Bottom sheet with the per-note actions. Each row dismisses the sheet and then calls the
     * matching method on mActivity, which must be set before the sheet is shown.
     */
    class OptionsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NoteViewActivity
        var mNote: Note? = null

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout to use as dialog or embedded fragment
            val view = inflater.inflate(R.layout.bottom_sticky_detail_options, container, false)

            // The header icon follows the note's colour id. A null note or any other colour id
            // keeps the layout's default image.
            when (mNote?.mColorId) {
                0 -> { view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky) }
                1 -> { view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_green) }
                2 -> { view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_blue) }
                3 -> { view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_pink) }
            }

            view.findViewById<TextView>(R.id.title).text = mNote?.mContent

            view.findViewById<TextView>(R.id.copy).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                    mActivity.copyNotetoClipBoard() } })
            view.findViewById<TextView>(R.id.share).setOnClickListener(object : View.OnClickListener {  override fun onClick(v: View) {
                dialog?.dismiss()

                mActivity.shareNote()
            }
            })
            view.findViewById<TextView>(R.id.reminder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                    dialog?.dismiss()
                mActivity.launchReminder()
            }
            })

            view.findViewById<TextView>(R.id.color).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                    mActivity.showColorPicker()
                }
            })

            view.findViewById<TextView>(R.id.textsize).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                    mActivity.fontSizeSelector()
                }
            })

            view.findViewById<TextView>(R.id.labels).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                    mActivity.showLabels()
                }
            })

            return view
        }

        /**
         * A transparent window background lets the sheet layout's own background and shape show.
         */
        override fun setupDialog(dialog: Dialog, style: Int)
        {
            super.setupDialog(dialog, style)
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Bottom sheet listing every label with a checkbox. All fields are filled by showLabels before
     * show, and the checked flags array is handed straight to the adapter.
     */
    class LabelsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NoteViewActivity
        lateinit var mLabelsList: ArrayList<Label>
        var mTotalNotes = 0
        var mCheckedPos = BooleanArray(1)

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // Inflate the layout to use as dialog or embedded fragment
            val view = inflater.inflate(R.layout.bottom_labels_options, container, false)
            val labelsAdapter = LabelsAdapter()
            labelsAdapter.layoutInflater = mActivity.layoutInflater
            labelsAdapter.mLabelsList = mLabelsList
            labelsAdapter.mCheckedPos= mCheckedPos
            labelsAdapter.mTotalNotes = mTotalNotes
            labelsAdapter.mActivity = mActivity
            labelsAdapter.mDialog = dialog
            view.findViewById<RecyclerView>(R.id.labels_list).layoutManager = LinearLayoutManager(mActivity)
            view.findViewById<RecyclerView>(R.id.labels_list).adapter = labelsAdapter
            return view
        }

        override fun setupDialog(dialog: Dialog, style: Int)
        {
            super.setupDialog(dialog, style)
        }

        /**
         * A cancelled sheet refreshes the page's label line so it shows the changes made in the
         * sheet.
         */
        override fun onCancel(dialog: DialogInterface) {
            mActivity.updateTagsText()
            super.onCancel(dialog)
        }

    }

    /**
     * Binds one checkbox per label. mCheckedPos is the same array the sheet holds, so a toggle
     * survives rows being recycled while scrolling.
     */
    class LabelsAdapter : RecyclerView.Adapter<LabelViewHolder>() {
        var mDialog: Dialog? = null
        lateinit var layoutInflater: LayoutInflater
        lateinit var mLabelsList: ArrayList<Label>
        var mTotalNotes = 0
        var mCheckedPos = BooleanArray(1)
        lateinit var mActivity: NoteViewActivity

        override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {

            holder.checkbox.text = mLabelsList[position].mName
            // The position is kept in the view tag because the click listener is created once per
            // holder, while the bound position changes on each reuse.
            holder.checkbox.setTag(position)
            holder.checkbox.isChecked = mCheckedPos[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
            val view: View = layoutInflater.inflate(R.layout.checkbox_item, null)
            val viewHolder = LabelViewHolder(view)

            viewHolder.checkbox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val checkbox = v as CheckBox

                    val checked = checkbox.isChecked
                    val which = checkbox.tag as Int
                    mCheckedPos[which] = checked
                    // mLabelsList is the same list as mDbManager.mTagsList, so the adapter
                    // position stored in the checkbox tag indexes both. addNoteTag and
                    // removeNoteTag change the note's ids and save them.
                    val tag = mActivity.mDbManager.mTagsList[which]
                    if (checked) {
                        mActivity.addNoteTag(tag)
                    } else {
                        mActivity.removeNoteTag(tag)
                    }
                }
            })
            return viewHolder
        }

        override fun getItemCount(): Int {
            return mLabelsList.size
        }

    }

    /**
     * Looks up the checkbox once per row, so binding does not search the view tree again.
     */
    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkbox: CheckBox

        init {
            checkbox = itemView.findViewById<CheckBox>(R.id.checkbox)
        }
    }

    private fun launchMarketForUpgrade() {
    }

}
