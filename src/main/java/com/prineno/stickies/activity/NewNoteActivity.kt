/*
 * Runs the screen for writing a new sticky note: a StickyView shows the text, and a single Note
 * object in memory collects content, color, labels and reminder settings until the note is saved.
 * The view reports user actions as Handler messages to OptionHandler, which sends them to copy,
 * share, speech, reminder, color and label helpers. Those helpers open dialogs, bottom sheets or
 * child activities, and results come back through onActivityResult or listener callbacks that
 * write into the same Note. saveAndQuit stores the note through DBManager, maps it to a
 * home-screen widget when one was given, and schedules its reminder. Font size and color are read
 * from the "sticky_prefs" store, which a change listener also watches while the activity is alive.
 */
package com.prineno.stickies.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prineno.stickies.DBManager
import com.prineno.stickies.FontSizeSelectionActivity
import com.prineno.stickies.FontStyleAdapter
import com.prineno.stickies.Label
import com.prineno.stickies.Note
import com.prineno.stickies.R
import com.prineno.stickies.ReminderHelper
import com.prineno.stickies.StickyView
import com.prineno.stickies.Utils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements View.OnClickListener for the four color swatches and TextToSpeech.OnInitListener so
 * speech setup reports back to onInit.
 */
class NewNoteActivity : BaseActivity(), View.OnClickListener, TextToSpeech.OnInitListener {
    /**
     * Stays null until checkForTts runs and is set back to null when engine setup fails, so every
     * use first checks for null.
     */
    private var mTts: TextToSpeech? = null
    /**
     * Made when the activity is constructed, so Handler() binds to the main thread's looper;
     * StickyView posts its option messages here.
     */
    internal var mOptionHandler = OptionHandler()
    lateinit var mColorPicker: View
    /**
     * The one note being edited; every dialog and callback in this class writes into this
     * instance, and saveAndQuit stores it.
     */
    internal var mNote: Note
    lateinit var mDbManager: DBManager
    lateinit var mOnSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    lateinit var nv: StickyView

    init {
        mNote = Note()
    }

    /**
     * Returns a list with at most one id: the label whose id equals the saved "label" preference.
     * For example, with labels of ids 3 and 5 and a saved value of 5, the result is [5]; if no
     * label has the saved id (default 0), the list is empty and the note starts with no labels.
     */
    private fun getDefaultLabels(): ArrayList<Int> {
        intent.getIntExtra("appwidgetid", -1)
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        val labels = ArrayList<Int>()
        if (mDbManager.mTagsList != null) {
            // 0 is used when no default label was ever saved.
            val defaultLabel = prefs.getInt("label", 0)
            // only the first label matching the saved default is used
            for (label in mDbManager.mTagsList) {
                if (label.mId == defaultLabel) {
                    labels.add(label.mId)
                    break
                }
            }
        }
        return labels
    }

    /**
     * The order of steps matters: nv must be found before calculateFontPrefs and the tag line
     * touch it, and mDbManager must exist before getDefaultLabels and getNoteLabels read its label
     * list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.new_note)
        nv = findViewById(R.id.note_view)
        nv.setHandler(mOptionHandler)

        mColorPicker = findViewById(R.id.color_picker)
        val shareView = findViewById<View>(R.id.share)
        shareView.visibility = View.GONE

        mDbManager = DBManager.getIntance(this)

        // The default labels go on the note before the tag line below is drawn from them.
        mNote.mTagIds = getDefaultLabels()
        calculateFontPrefs()
        nv.mNoteContent.setTextColor(Color.BLACK)
        val tags = nv.mTags
        tags.text = getNoteLabels(mNote)

        val action = intent.action
        val type = intent.type
        // When another app shares plain text into this screen, that text becomes the starting note
        // content; other actions or MIME types start with an empty note.
        if (Intent.ACTION_SEND == action && type != null) {
            if ("text/plain" == type || "text/*" == type) {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                nv.mNoteContent.setText(text)
            }
        }

        setAdHolder(findViewById<ViewGroup>(R.id.ad_holder))

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Speech setup is on unless the user turned the "prefs_tts" setting off; without it mTts
        // stays null and the TTS option only shows a failure toast.
        if (prefs.getBoolean("prefs_tts", true)) {
            checkForTts()
        }
        setupSharedPrefsListener()

        super.onCreate(savedInstanceState)
    }

    /**
     * Leaving with text asks whether to save; leaving with an empty note closes the screen without
     * saving anything.
     */
    override fun onBackPressed() {
        val noteContent = nv.mNoteContent
        val noteText = noteContent.text.toString()
        if (!TextUtils.isEmpty(noteText)) {
            confirmQuit()
        } else {
            super.onBackPressed()
        }
    }

    internal fun checkForTts() {
        mTts = TextToSpeech(this, this)
    }

    /**
     * The listener is kept in a field so onDestroy can unregister the same instance; until then,
     * any change to "fontsizevalue" resizes the note text right away.
     */
    private fun setupSharedPrefsListener() {
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        mOnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
                if ("fontsizevalue" == key) {
                    // 18 dip is the size used when the key has been removed.
                    val size = prefs.getInt(key, 18)
                    nv.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
                }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener)
    }

    /**
     * Builds the dialogs for the older showDialog API. The two font dialogs save the chosen row
     * index and reapply font settings; the options dialog lists actions for the current note.
     */
    override fun onCreateDialog(id: Int): Dialog {
        if (id == DIALOG_FONT_SIZE) {
            val builder = MaterialAlertDialogBuilder(this)
            val items = arrayOf(getString(R.string.font_size_small), getString(R.string.font_size_medium), getString(R.string.font_size_large), getString(R.string.font_size_xlarge))
            val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
            // Preselects the row saved last time, or the first row if nothing was saved.
            val checkedPos = prefs.getInt("fontsize", 0)
            builder.setTitle(R.string.font_size).setSingleChoiceItems(items, checkedPos, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, pos: Int) {
                    di.dismiss()
                    getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE).edit().putInt("fontsize", pos).commit()
                    calculateFontPrefs()
                }
            })

            return builder.create()
        } else if (id == DIALOG_FONT_STYLE) {
            val builder = MaterialAlertDialogBuilder(this)
            val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
            val checkedPos = prefs.getInt("fontstyle", 0)
            builder.setTitle(R.string.font_style)

            val adapter = FontStyleAdapter(applicationContext)
            builder.setSingleChoiceItems(adapter, checkedPos, object : DialogInterface.OnClickListener {

                override fun onClick(di: DialogInterface, pos: Int) {
                    di.dismiss()
                    getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE).edit().putInt("fontstyle", pos).commit()
                    calculateFontPrefs()
                }
            })

            return builder.create()
        } else if (id == DIALOG_MORE_OPTIONS) {
            val builder = MaterialAlertDialogBuilder(this)
            // The title and the icon below are taken from the note as it is when the dialog is
            // built.
            builder.setTitle(mNote.mContent)
            when (mNote.mColorId) {
                0 -> builder.setIcon(Utils.createIconThumbnail(BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky)), this))
                1 -> builder.setIcon(Utils.createIconThumbnail(BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_green)), this))
                2 -> builder.setIcon(Utils.createIconThumbnail(BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_blue)), this))
                3 -> builder.setIcon(Utils.createIconThumbnail(BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.sticky_pink)), this))
            }
            builder.setAdapter(OptionsAdapter(), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, pos: Int) {
                    Log.d("StickyNotes", "option: $pos")
                    // The dialog is removed rather than just closed, so the next request builds it
                    // again with the note's current title and color.
                    removeDialog(DIALOG_MORE_OPTIONS)
                    when (pos) {
                        0 -> copyNotetoClipBoard()
                        1 -> launchReminder()
                        2 -> showColorPicker()
                        3 -> fontSizeSelection()
                        // Row positions match OptionsAdapter.getView: 0 copy, 1 reminder, 2 color,
                        // 3 font size, 5 labels.
                        5 -> labelsDialog()
                    }
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {

                override fun onCancel(di: DialogInterface) {
                    // Cancelling removes the dialog too, for the same rebuild reason.
                    removeDialog(DIALOG_MORE_OPTIONS)
                }
            })
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(true)
            return dialog
        }

        return super.onCreateDialog(id)
    }

    fun fontSizeSelection() {
        val fontSizeIntent = Intent(this, FontSizeSelectionActivity::class.java)
        startActivityForResult(fontSizeIntent, ACTIVITY_FONT_SIZE)
    }

    /**
     * Applies saved text size and color to the view and note. Text size comes from "fontsizevalue"
     * in dip (default 18), the color id from "colorid" (default 0), and the typeface is reset to
     * the platform default.
     */
    private fun calculateFontPrefs() {
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        prefs.getInt("fontstyle", 0)
        val textSize = prefs.getInt("fontsizevalue", 18)
        nv.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize.toFloat())

        // The saved color becomes the new note's color as well as the view's, so a saved note
        // keeps the last color picked.
        mNote.mColorId = prefs.getInt("colorid", 0)
        val color = mNote.mColorId
        nv.updateColor(color)

        val noteContent = nv.mNoteContent
        noteContent.typeface = null
    }

    /**
     * Opens the reminder screen with a suggested time. A note without a reminder (time -1) is
     * offered now plus 600000 ms, which is ten minutes ahead; otherwise its stored time is passed
     * back. The answer arrives in onActivityResult under MENU_REMINDER.
     */
    private fun launchReminder() {
        val reminder = Intent(this, NewReminderActivity::class.java)
        // -1 is the note's value for "no reminder time set".
        if (mNote.mReminderTime == -1L)
            reminder.putExtra("reminder", System.currentTimeMillis() + 600000)
        else
            reminder.putExtra("reminder", mNote.mReminderTime)
        reminder.putExtra("reminderenabled", mNote.mReminderEnabled)
        startActivityForResult(reminder, MENU_REMINDER)
    }

    /**
     * Sorts results by request code. Reminder and color results change the note only on RESULT_OK;
     * a font-size return always broadcasts a reload; the speech-data check either builds the
     * engine or opens the installer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MENU_REMINDER) {
            if (resultCode == Activity.RESULT_OK) {
                // reminder present
                val reminder = data?.getLongExtra("reminder", 0)
                // Missing extras fall back to a time of 0 and an enabled flag of 1, and the alarm
                // icon is shown only when the flag is exactly 1.
                mNote.mReminderEnabled = data?.getIntExtra("reminderenabled", 1)
                mNote.mReminderTime = reminder!!
                if (mNote.mReminderEnabled == 1) {
                    nv.setAlarmIndicator(true)
                } else {
                    nv.setAlarmIndicator(false)
                }
            }
        } else if (requestCode == MENU_COLOR_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                val returnedColorId = data?.getIntExtra("colorid", -1)

                // A returned id of -1 leaves the view's color unchanged, but the note's color id
                // is still set to it on the line below.
                if (returnedColorId == null || returnedColorId != -1) {
                    nv.updateColor(returnedColorId!!)
                }

                mNote.mColorId = returnedColorId
            }
        } else if (requestCode == ACTIVITY_FONT_SIZE) {
            // Sent whatever the result code, so other screens reload their notes after the
            // font-size screen closes.
            sendBroadcast(Intent("com.prineno.stickies.RELOAD_ALL_NOTES"))
        } else if (requestCode == ACTIVITY_TTS_CHECK) {
            // A passing voice-data check builds the engine again; any other code sends the user to
            // install speech data.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // TTS is available; let's use it!
                mTts = TextToSpeech(this, this)
            } else {
                // Ask the handler to install a TTS engine
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installIntent)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows the swatch row and fades each swatch in. All four fades start together but last 400,
     * 700, 1000 and 1300 ms, so they finish one after another, 300 ms apart.
     */
    private fun showColorPicker() {
        mColorPicker.visibility = View.VISIBLE
        val yellow = findViewById<View>(R.id.yellow)
        val green = findViewById<View>(R.id.green)
        val blue = findViewById<View>(R.id.blue)
        val pink = findViewById<View>(R.id.pink)
        val yellowAnim = AlphaAnimation(0.0f, 1.0f)
        yellowAnim.duration = 400

        val greenAnim = AlphaAnimation(0.0f, 1.0f)
        greenAnim.duration = 700

        val blueAnim = AlphaAnimation(0.0f, 1.0f)
        blueAnim.duration = 1000

        val pinkAnim = AlphaAnimation(0.0f, 1.0f)
        pinkAnim.duration = 1300

        yellow.startAnimation(yellowAnim)
        green.startAnimation(greenAnim)
        blue.startAnimation(blueAnim)
        pink.startAnimation(pinkAnim)
    }

    /**
     * Saves the note only when the text is not empty, and finishes the activity in both cases. On
     * save, the caller gets RESULT_OK with "addednoteid", the widget mapping is written, and a
     * reminder is scheduled if enabled.
     */
    private fun saveAndQuit(noteText: String) {
        if (!TextUtils.isEmpty(noteText)) {
            mNote.mContent = noteText
            // The current time in milliseconds is narrowed from Long to Int, which keeps only its
            // low 32 bits; that value is the note's id.
            mNote.mNoteId = System.currentTimeMillis().toInt()
            //save to db
            mDbManager.addNote(mNote)

            val intent = Intent()
            // The caller gets the new id so it can find the note it just added.
            intent.putExtra("addednoteid", mNote.mNoteId!!)
            setResult(Activity.RESULT_OK, intent)

            // Must run after the id is set, since the widget mapping stores that id.
            updateAppWidgetPrefs()

            // Only the flag value 1 schedules a reminder; 0 or an unset flag saves the note
            // without one.
            if (mNote.mReminderEnabled == 1) {
                ReminderHelper.addReminder(this, mNote)
            }
            Toast.makeText(this, getString(R.string.note_added), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT).show()
        }
        // Runs for empty text too, so discarding an empty note also closes the screen.
        finish()
    }

    /**
     * Handles taps on the four swatch views: each sets the color on the view and note, saves the
     * id to "colorid" and hides the swatch row. Colors map yellow 0, green 1, blue 2, pink 3,
     * matching the ids read by calculateFontPrefs.
     */
    override fun onClick(view: View) {
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        val edit = prefs.edit()
        when (view.id) {
            R.id.yellow -> {
                updateColor(0)
                edit.putInt("colorid", 0)
                mColorPicker.visibility = View.INVISIBLE
            }
            R.id.green -> {
                updateColor(1)
                edit.putInt("colorid", 1)
                mColorPicker.visibility = View.INVISIBLE
            }
            R.id.blue -> {
                updateColor(2)
                edit.putInt("colorid", 2)
                mColorPicker.visibility = View.INVISIBLE
            }
            R.id.pink -> {
                updateColor(3)
                edit.putInt("colorid", 3)
                mColorPicker.visibility = View.INVISIBLE
            }
        }
        // Runs for every click, even when the id matched no swatch and nothing was put.
        edit.commit()
    }

    /**
     * Same as a swatch tap without hiding the picker: the color is applied and kept as the default
     * for later notes.
     */
    fun changeColor(color: Int) {
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        val edit = prefs.edit()
        updateColor(color)
        edit.putInt("colorid", color).commit()
    }

    /**
     * Copies what is on screen, which may be newer than mNote.mContent, through the older
     * text-only clipboard API.
     */
    fun copyNotetoClipBoard() {
        var clip: String
        if (mNote != null) {
            //Copy text to clipboard
            val noteContent = nv.mNoteContent
            clip = noteContent.text.toString()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
            clipboard.text = clip
        }
    }

    /**
     * Runs only when the activity was started with an "appwidgetid" extra; -1 means no widget
     * asked for this note.
     */
    private fun updateAppWidgetPrefs() {
        val extras = intent.extras
        var appWidgetId = -1
        if (extras != null) {
            appWidgetId = extras.getInt("appwidgetid", -1)
        }
        if (appWidgetId != -1) {
            val prefs = getSharedPreferences("widget_mappings", Activity.MODE_PRIVATE)
            val editor = prefs.edit()
            // The widget id, as a string key, is mapped to the new note id in the
            // "widget_mappings" store.
            editor.putInt(appWidgetId.toString(), mNote.mNoteId!!)
            editor.commit()
            // Empties the manager's in-memory note list after the widget mapping is written.
            mDbManager.mNotesList.clear()
        }
    }

    /**
     * A color id of -1 leaves the view as it is but is still stored on the note. Unlike onClick
     * and changeColor, this does not write the id to preferences.
     */
    private fun updateColor(colorId: Int) {
        if (colorId != -1) {
            nv.updateColor(colorId)
        }
        mNote.mColorId = colorId
    }

    /**
     * Widgets are reloaded on every pause, whether or not anything was saved.
     */
    override fun onPause() {

        // Refresh the home screen widgets
        Utils.reloadWidgets(this@NewNoteActivity)

        super.onPause()
    }

    /**
     * Stops speech, detaches the handler from the view so it no longer sends messages here, and
     * unregisters the preference listener added in setupSharedPrefsListener.
     */
    override fun onDestroy() {
        if (mTts != null) {
            mTts?.stop()
            mTts?.shutdown()
        }

        nv.mHandler = null
        val prefs = getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
        prefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener)
        super.onDestroy()
    }

    /**
     * Called by the speech engine once it has started up.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val availableStatus = mTts?.isLanguageAvailable(Locale.getDefault())
            // The device's default locale is set only when the engine reports data for it;
            // otherwise the engine keeps its own language.
            if (availableStatus != TextToSpeech.LANG_MISSING_DATA && availableStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
                mTts?.setLanguage(Locale.getDefault())
            }
        } else {
            // TTS initialization failed.
            mTts = null
        }
    }

    /**
     * Dispatches StickyView's option messages by msg.what. SAVE_QUIT, SHARE, NEW_NOTE_TEXT and TTS
     * must carry the note text as a String in msg.obj, or the cast throws.
     */
    inner class OptionHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == NoteViewActivity.OPTION_COPY) {
                copyNotetoClipBoard()
            } else if (msg.what == NoteViewActivity.OPTION_SAVE_QUIT) {
                // The text comes from the message rather than the field, so what gets saved is
                // exactly what the view sent.
                val noteText = msg.obj as String
                saveAndQuit(noteText)
            } else if (msg.what == NoteViewActivity.OPTION_SHARE) {
                val noteText = msg.obj as String
                // share note in db
                if (TextUtils.isEmpty(noteText)) {
                    Toast.makeText(applicationContext, getString(R.string.empty_text), Toast.LENGTH_SHORT).show()
                    return
                } else {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/*"
                    share.putExtra(Intent.EXTRA_TEXT, noteText)
                    startActivity(Intent.createChooser(share, getText(R.string.share_using)))
                }
            } else if (msg.what == NoteViewActivity.OPTION_SET_REMINDER) {
                launchReminder()
            } else if (msg.what == NoteViewActivity.OPTION_COLOR_PICKER) {
                showColorPicker()
            } else if (msg.what == NoteViewActivity.OPTION_NEW_NOTE_TEXT) {
                val noteText = msg.obj as String
                // Keeps mNote.mContent in step with typing; shareNote and the options sheet title
                // read this field.
                mNote.mContent = noteText
            } else if (msg.what == NoteViewActivity.OPTION_TTS) {
                val noteText = msg.obj as String
                if (mTts != null) {
                    // The same message toggles speech: it stops speech already playing, or speaks
                    // the text with QUEUE_FLUSH, which drops anything queued before.
                    if (mTts!!.isSpeaking) {
                        mTts?.stop()
                    } else {
                        mTts?.speak(noteText, TextToSpeech.QUEUE_FLUSH, null)
                    }
                } else {
                    Toast.makeText(this@NewNoteActivity, getString(R.string.tts_init_failed), Toast.LENGTH_SHORT).show()
                }
            } else if (msg.what == NoteViewActivity.OPTION_MORE_OPTIONS) {
                showNoteOptions()
            } else if (msg.what == NoteViewActivity.OPTION_LABELS) {
                showLabels()
            }

            super.handleMessage(msg)
        }
    }

    /**
     * A fixed list of rows for the options dialog. Its contents never change, so observers are
     * ignored and every row is enabled.
     */
    inner class OptionsAdapter : ListAdapter {
        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        /**
         * Nothing is kept, since the data never changes and no observer ever needs a call.
         */
        override fun registerDataSetObserver(observer: DataSetObserver) {

        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {

        }

        /**
         * The dialog shows this many rows; positions not handled in getView keep the layout's
         * default text.
         */
        override fun getCount(): Int {
            return 6
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // A recycled row is used again as it is; only a fresh one is inflated, with no parent.
            if (convertView == null) {
                val inflater = layoutInflater
                convertView = inflater.inflate(R.layout.option_list_item, null) as LinearLayout
            }

            val option = convertView.findViewById<TextView>(R.id.option)
            // The position-to-text mapping must stay in line with the click handler in
            // onCreateDialog.
            if (position == 0) {
                option?.text = getString(R.string.copy_to_clip)
            } else if (position == 1) {
                option?.text = getString(R.string.reminder)
            } else if (position == 2) {
                option?.text = getString(R.string.color)
            } else if (position == 3) {
                option?.text = getString(R.string.font_size)
            } else if (position == 5) {
                option?.text = getString(R.string.labels)
            }

            return convertView
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun isEmpty(): Boolean {
            return false
        }
    }

    /**
     * Asks whether to save before leaving. Yes saves whatever is in the text field now; No closes
     * without saving. Dismissing the dialog any other way keeps the user on this screen.
     */
    private fun confirmQuit() {
        val builder = MaterialAlertDialogBuilder(this)
        val confirmTxt = getString(R.string.confirm_save)
        builder.setMessage(confirmTxt).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                // Reads the text field directly, so unsent edits are saved too.
                saveAndQuit(nv.mNoteContent.text.toString())
            }
        }).setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                finish()
            }
        })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shows every label as a checkbox row, checked when its id is already on the note. Each tap
     * adds or removes that label's id on mNote.mTagIds at once, and closing the dialog redraws the
     * tag line.
     */
    private fun labelsDialog() {
        val builder = MaterialAlertDialogBuilder(this)

        // Both arrays line up with mTagsList by index, so row i stands for label i.
        val distinctArray = arrayOfNulls<CharSequence>(mDbManager.mTagsList.size)
        val checkedPos = BooleanArray(mDbManager.mTagsList.size)
        (0 until mDbManager.mTagsList.size).forEach { i ->
            val label = mDbManager.mTagsList[i]
            distinctArray[i] = label.mName
            checkedPos[i] = false
            for (id in mNote.mTagIds) {
                if (id == label.mId) {
                    checkedPos[i] = true
                    break
                }
            }
        }

        builder.setTitle(R.string.labels).setCancelable(true).setMultiChoiceItems(distinctArray, checkedPos, object : DialogInterface.OnMultiChoiceClickListener {

            override fun onClick(di: DialogInterface, which: Int, isChecked: Boolean) {
                // which is the row index, and so also the index into mTagsList.
                val label = mDbManager.mTagsList[which]
                if (isChecked) {
                    mNote.mTagIds.add(label.mId)
                } else {
                    mNote.mTagIds.remove(label.mId)
                }
            }
        }).setPositiveButton(getString(R.string.done), DialogInterface.OnClickListener { _, _ -> })

        val alert = builder.create()
        // Runs on every dismissal, whether by the Done button or by cancelling, so the tag line
        // always shows the latest choices.
        alert.setOnDismissListener { dialog -> updateTagsText() }
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        alert.show()
    }

    fun updateTagsText() {
        val tags = nv.mTags
        tags.text = getNoteLabels(mNote)
    }

    /**
     * Builds the tag line in the order of mTagsList, not the order ids were added. For labels Work
     * (id 3) and Home (id 5) and a note holding [5], the result is "#Home " with a trailing space;
     * no matching ids gives an empty string.
     */
    private fun getNoteLabels(note: Note): String {
        val sb = StringBuilder()
        for (label in mDbManager.mTagsList) {
            if (note.mTagIds.contains(label.mId)) {
                sb.append("#").append(label.mName).append(" ")
            }
        }
        return sb.toString()
    }

    /**
     * The sheet receives this activity and the note itself, so its actions go back to this
     * screen's methods.
     */
    fun showNoteOptions() {
        val fragment = OptionsDialog()
        fragment.mActivity = this
        fragment.mNote = mNote
        fragment.show(supportFragmentManager, "TAG")
    }

    /**
     * Bottom sheet with the note's icon and title and six actions; each action closes the sheet
     * and then calls a method on mActivity. Both fields must be set before it is shown, as
     * showNoteOptions does.
     */
    class OptionsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NewNoteActivity
        var mNote: Note? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.bottom_sticky_detail_options, container, false)

            // Color ids 0 to 3 choose the icon; any other value leaves the layout's default image.
            when (mNote?.mColorId) {
                0 -> view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky)
                1 -> view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_green)
                2 -> view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_blue)
                3 -> view.findViewById<ImageView>(R.id.note_icon).setImageResource(R.drawable.sticky_pink)
            }
            view.findViewById<TextView>(R.id.title).text = mNote?.mContent
            view.findViewById<TextView>(R.id.copy).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.copyNotetoClipBoard()
            }
            view.findViewById<TextView>(R.id.share).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.shareNote()
            }
            view.findViewById<TextView>(R.id.reminder).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.showReminderOptions()
            }
            view.findViewById<TextView>(R.id.color).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.showColorOptions()
            }
            view.findViewById<TextView>(R.id.textsize).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.fontSizeSelection()
            }
            view.findViewById<TextView>(R.id.labels).setOnClickListener { v ->
                dialog?.dismiss()
                mActivity.showLabels()
            }

            return view
        }

        /**
         * Makes the window background transparent so the sheet layout's own background shows.
         */
        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Shares mNote.mContent, which OPTION_NEW_NOTE_TEXT messages keep up to date; empty content
     * only shows a toast.
     */
    internal fun shareNote() {
        val noteText = mNote.mContent
        if (TextUtils.isEmpty(noteText)) {
            Toast.makeText(applicationContext, getString(R.string.empty_text), Toast.LENGTH_SHORT).show()
        } else {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/*"
            share.putExtra(Intent.EXTRA_TEXT, noteText)
            startActivity(Intent.createChooser(share, getText(R.string.share_using)))
        }
    }

    /**
     * mCheckedPos is built in parallel with mTagsList, so index i in it matches row i of
     * mLabelsList in the adapter.
     */
    fun showLabels() {
        val fragment = LabelsDialog()
        fragment.mActivity = this
        fragment.mLabelsList = mDbManager.mTagsList
        // The count of notes in the manager's list goes to the sheet as well.
        fragment.mTotalNotes = mDbManager.mNotesList.size

        val distinctArray = arrayOfNulls<CharSequence>(mDbManager.mTagsList.size)
        val checkedPos = BooleanArray(mDbManager.mTagsList.size)
        (0 until mDbManager.mTagsList.size).forEachIndexed { i, _ ->
            val label = mDbManager.mTagsList[i]
            distinctArray[i] = label.mName
            checkedPos[i] = false
            for (id in mNote.mTagIds) {
                if (id == label.mId) {
                    checkedPos[i] = true
                    break
                }
            }
        }
        // The array goes by reference to the dialog and then to its adapter, so ticks made in the
        // adapter change this same array.
        fragment.mCheckedPos = checkedPos
        fragment.show(supportFragmentManager, "TAG")
    }

    /**
     * Each checkbox keeps its row position in its tag, so the one listener made in
     * onCreateViewHolder knows which label to add to or remove from mNote.mTagIds. mCheckedPos
     * holds the state shown when a row is bound, and follows each toggle.
     */
    class LabelsAdapter : RecyclerView.Adapter<LabelViewHolder>() {
        var mTotalNotes = 0
        lateinit var layoutInflater: LayoutInflater
        lateinit var mLabelsList: ArrayList<Label>
        lateinit var mActivity: NewNoteActivity
        var mDialog: Dialog? = null
        /**
         * Placeholder array; LabelsDialog replaces it with one sized to the label list before the
         * list is drawn.
         */
        public var mCheckedPos = BooleanArray(1)

        /**
         * The tag written here is the only link between a checkbox and its row, so it must be set
         * on every bind, recycled views included.
         */
        override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
            holder.checkbox.text = mLabelsList[position].mName
            holder.checkbox.tag = position
            holder.checkbox.isChecked = mCheckedPos[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
            // Inflated with no parent, so the row has no layout params from the list.
            val layout = layoutInflater.inflate(R.layout.checkbox_item, null)
            val labelViewHolder = LabelViewHolder(layout)
            labelViewHolder.checkbox.setOnClickListener { v ->
                val cb = v as CheckBox
                val isChecked = cb.isChecked
                val pos = cb.tag as Int
                mCheckedPos[pos] = isChecked
                if (isChecked) {
                    // Uses the manager's label list rather than mLabelsList; showLabels passes
                    // that same list in, so the indexes match.
                    mActivity.mNote.mTagIds.add(mActivity.mDbManager.mTagsList[pos].mId)
                } else {
                    mActivity.mNote.mTagIds.remove(mActivity.mDbManager.mTagsList[pos].mId)
                }
            }
            return labelViewHolder
        }

        override fun getItemCount(): Int {
            // One row per label.
            return mLabelsList.size
        }

    }

    /**
     * Holds the row's checkbox, found once when the holder is made.
     */
    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkbox: CheckBox

        init {
            checkbox = itemView.findViewById<CheckBox>(R.id.checkbox)
        }
    }

    /**
     * Bottom sheet that holds the label checklist. showLabels must set mActivity, mLabelsList and
     * mCheckedPos before it is shown, because onCreateView passes them all straight to the
     * adapter.
     */
    class LabelsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NewNoteActivity
        lateinit var mLabelsList: ArrayList<Label>
        var mTotalNotes = 0
        /**
         * Replaced by showLabels before the sheet is shown.
         */
        public var mCheckedPos = BooleanArray(1)

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.bottom_labels_options, container, false)

            val recyclerView = view.findViewById<RecyclerView>(R.id.labels_list)
            // Lays out the label rows in a vertical list.
            recyclerView.layoutManager = LinearLayoutManager(mActivity)

            val adapter = LabelsAdapter()
            adapter.layoutInflater = mActivity.layoutInflater
            adapter.mLabelsList = mLabelsList
            // Passes the array on by reference, so toggles in the adapter are seen here too.
            adapter.mCheckedPos = mCheckedPos
            adapter.mTotalNotes = mTotalNotes
            adapter.mActivity = mActivity
            adapter.mDialog = dialog

            recyclerView.adapter = adapter
            return view
        }

        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
        }

        /**
         * Redraws the tag line only when the sheet is cancelled; by then the adapter has already
         * changed the note's ids.
         */
        override fun onCancel(dialog: DialogInterface) {
            mActivity.updateTagsText()
            super.onCancel(dialog)
        }


    }

    /**
     * The picked color returns through onActivityResult under MENU_COLOR_PICKER.
     */
    fun showColorOptions() {
        val launchColorPicker = Intent(this, NewColorPickerActivity::class.java)
        startActivityForResult(launchColorPicker, MENU_COLOR_PICKER)
    }

    /**
     * Does the same work as launchReminder: a note without a reminder is offered a time ten
     * minutes ahead, and the result comes back under MENU_REMINDER.
     */
    fun showReminderOptions() {
        val launchReminder = Intent(this, NewReminderActivity::class.java)
        if (mNote.mReminderTime == -1L)
            launchReminder.putExtra("reminder", System.currentTimeMillis() + 600000)
        else
            launchReminder.putExtra("reminder", mNote.mReminderTime)
        launchReminder.putExtra("reminderenabled", mNote.mReminderEnabled)
        startActivityForResult(launchReminder, MENU_REMINDER)
    }

    /**
     * Bottom sheet for picking a reminder date and time for mNoteTemp. The five date fields hold
     * the pending choice, the picker callbacks update them and the button labels, and saveReminder
     * writes them to the note and the alarm icon.
     */
    class ReminderDialog : BottomSheetDialogFragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            mHour = hourOfDay
            mMinute = minute
            updateTime()
            // the time-passed mark follows the time too
            updateDate()
        }

        /**
         * month is zero-based, as Calendar expects, and is kept that way for every later
         * calendar.set call.
         */
        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            mYear = year
            mMonth = month
            mDay = dayOfMonth

            updateDate()
        }

        /**
         * mActivity and mNoteTemp must be set before the sheet is shown, because onCreateView
         * reads both at once.
         */
        lateinit var mActivity: NewNoteActivity
        lateinit var mNoteTemp: Note
        lateinit var mDatePickerDialog: DatePickerDialog
        lateinit var mTimePickerDialog: TimePickerDialog
        lateinit var mRoot: View

        /**
         * Pending reminder parts in Calendar terms: month is zero-based and hour is 0 to 23.
         */
        private var mYear: Int = 0
        private var mMonth: Int = 0
        private var mDay: Int = 0
        private var mHour: Int = 0
        private var mMinute: Int = 0


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            // Initialize datepicker and timepicker
            val cal = Calendar.getInstance()
            // A note without a reminder time (-1) starts ten minutes ahead (600000 ms); otherwise
            // it starts at the stored time.
            if (mNoteTemp.mReminderTime == -1L) {
                cal.timeInMillis = System.currentTimeMillis() + 600000
            } else {
                cal.timeInMillis = mNoteTemp.mReminderTime
            }
            mDay = cal.get(Calendar.DAY_OF_MONTH)
            mMonth = cal.get(Calendar.MONTH)
            mYear = cal.get(Calendar.YEAR)
            mHour = cal.get(Calendar.HOUR_OF_DAY)
            mMinute = cal.get(Calendar.MINUTE)
            // The values given to the constructors are replaced right away by the updateDate and
            // updateTime calls that follow.
            mDatePickerDialog = DatePickerDialog(mActivity, this@ReminderDialog, 2012, 1, 1)
            mDatePickerDialog.updateDate(mYear, mMonth, mDay)
            mTimePickerDialog = TimePickerDialog(mActivity, this@ReminderDialog, 1, 1, false)
            mTimePickerDialog.updateTime(mHour, mMinute)


            val view = inflater.inflate(R.layout.bottom_reminder, container, false)

            view.findViewById<Button>(R.id.time_picker).setOnClickListener { view -> mTimePickerDialog.show() }
            view.findViewById<Button>(R.id.date_picker).setOnClickListener { view -> mDatePickerDialog.show() }

            view.findViewById<ImageView>(R.id.discard).setOnClickListener { view -> dialog?.dismiss() }
            view.findViewById<ImageView>(R.id.save).setOnClickListener { view -> saveReminder() }

            // The switch is turned on only for a flag of exactly 1; null or 0 leaves it as the
            // layout sets it.
            if (mNoteTemp.mReminderEnabled != null && mNoteTemp.mReminderEnabled!! == 1) {
                val toggle = view.findViewById<Switch>(R.id.enabled)
                toggle.isChecked = true
            }

            // mRoot must be set before updateTime and updateDate, because both look up their
            // buttons through it.
            mRoot = view
            updateTime()
            updateDate()
            return view
        }

        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        /**
         * Builds the time from the pending fields, stores it and the switch state on mNoteTemp,
         * sets the alarm icon on the activity's view and closes the sheet.
         */
        public fun saveReminder() {
            val calendar = Calendar.getInstance()
            // set() changes only the fields listed, so seconds and milliseconds keep the values
            // from the moment getInstance ran.
            calendar.set(mYear, mMonth, mDay, mHour, mMinute)
            mNoteTemp.mReminderTime = calendar.timeInMillis

            val reminderEnabled = mRoot.findViewById<Switch>(R.id.enabled)
            if (reminderEnabled.isChecked) {
                mNoteTemp.mReminderEnabled = 1
                mActivity.nv.setAlarmIndicator(true)
            } else {
                mNoteTemp.mReminderEnabled = 0
                mActivity.nv.setAlarmIndicator(false)
            }

            dialog?.dismiss()
        }

        /**
         * Shows the date as an abbreviated month, a two-digit day and then mYear, and shows the
         * "time passed" mark when the chosen moment is already in the past.
         */
        private fun updateDate() {
            val calendar = Calendar.getInstance()
            calendar.set(mYear, mMonth, mDay, mHour, mMinute)
            val date = calendar.time
            // The pattern uses the device's default locale for the month name.
            val sdf = SimpleDateFormat("MMM dd")

            mRoot.findViewById<Button>(R.id.date_picker).text = (sdf.format(date).toString() + " " + mYear)

            if (isDatePassed()) {
                mRoot.findViewById<TextView>(R.id.time_passed).visibility = View.VISIBLE
            } else {
                mRoot.findViewById<TextView>(R.id.time_passed).visibility = View.INVISIBLE
            }
        }

        /**
         * Shows a 12-hour time with an AM/PM marker, for example 14:05 shows as "2:05 PM".
         */
        private fun updateTime() {
            val calendar = Calendar.getInstance()
            calendar.set(mYear, mMonth, mDay, mHour, mMinute)
            val date = calendar.time
            val sdf = SimpleDateFormat("h:mm a")
            mRoot.findViewById<Button>(R.id.time_picker).text = (sdf.format(date))
        }

        /**
         * True when the chosen year, month, day, hour and minute fall before the current time.
         */
        private fun isDatePassed(): Boolean {
            val cal = Calendar.getInstance()
            cal.set(mYear, mMonth, mDay, mHour, mMinute)
            return cal.timeInMillis < System.currentTimeMillis()
        }
    }

    /**
     * Bottom sheet of four color tiles; a tap sets ids 0 to 3 on the activity's view and note
     * through updateColor and closes the sheet, without saving the choice to preferences.
     */
    class ColorsDialog : BottomSheetDialogFragment() {
        lateinit var mActivity: NewNoteActivity

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.bottom_sticky_colors, container, false)

            view.findViewById<ImageView>(R.id.sticky).setOnClickListener { view ->
                mActivity.updateColor(0)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky1).setOnClickListener { view ->
                mActivity.updateColor(1)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky2).setOnClickListener { view ->
                mActivity.updateColor(2)
                dialog?.dismiss()
            }
            view.findViewById<ImageView>(R.id.sticky3).setOnClickListener { view ->
                mActivity.updateColor(3)
                dialog?.dismiss()
            }
            return view
        }

        /**
         * The transparent window lets the rounded sheet layout show through, as in the other
         * sheets.
         */
        override fun setupDialog(dialog: Dialog, style: Int) {
            super.setupDialog(dialog, style)
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Request codes and dialog ids used in this activity; each value differs so that
     * onActivityResult and onCreateDialog can tell the calls apart.
     */
    companion object {

        /**
         * Request codes for child activities whose results onActivityResult checks.
         */
        private val ACTIVITY_FONT_SIZE = 12
        private val ACTIVITY_TTS_CHECK = 13

        private val MENU_REMINDER = 10
        private val MENU_COLOR_PICKER = 11

        /**
         * Ids passed to the older showDialog and removeDialog calls and matched in onCreateDialog.
         */
        private val DIALOG_FONT_SIZE = 103
        private val DIALOG_FONT_STYLE = 102
        private val DIALOG_MORE_OPTIONS = 104
    }
}
