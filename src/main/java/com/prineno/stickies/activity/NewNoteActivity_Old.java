/*
 * Runs the screen for composing a new sticky note: a StickyView edits the text and posts numbered
 * messages to OptionHandler, which routes them to save, share, copy, reminder, color, label and
 * text-to-speech actions. All choices build up in the single mNote object. saveAndQuit then writes
 * mNote through DBManager, records any widget mapping and reminder, and finishes the activity.
 * Font size and default color come from the "sticky_prefs" store; a change listener is registered
 * in onCreate and removed in onDestroy. Text shared to the app with ACTION_SEND becomes the
 * starting note content.
 */
package com.prineno.stickies.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prineno.stickies.DBManager;
import com.prineno.stickies.FontSizeSelectionActivity;
import com.prineno.stickies.FontStyleAdapter;
import com.prineno.stickies.Label;
import com.prineno.stickies.Note;
import com.prineno.stickies.R;
import com.prineno.stickies.ReminderHelper;
import com.prineno.stickies.StickyView;
import com.prineno.stickies.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Serves as its own click listener for the four color swatches and as the init listener for the
 * text-to-speech engine it creates.
 */
public class NewNoteActivity_Old extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {

	/**
	 * Request code for FontSizeSelectionActivity; its result triggers a reload broadcast whatever
	 * the result code.
	 */
	private static final int ACTIVITY_FONT_SIZE = 12;
	private static final int DIALOG_FONT_STYLE = 102;
	private static final int DIALOG_FONT_SIZE = 103;
	private static final int DIALOG_MORE_OPTIONS = 104;
	/**
	 * Request code for NewReminderActivity; an OK result copies the reminder time and enabled flag
	 * into mNote.
	 */
	private static final int MENU_REMINDER = 10;
	/**
	 * Request code for a voice-data check: a pass builds the engine, anything else opens the
	 * system install screen.
	 */
	private static final int ACTIVITY_TTS_CHECK = 13;
	/**
	 * Request code whose OK result carries a "colorid" extra, with -1 meaning no color.
	 */
	private static final int MENU_COLOR_PICKER = 11;
	StickyView nv;
	/**
	 * Built in the constructor, so onCreate can fill its tags before any other step reads it.
	 */
	Note mNote;
	DBManager mDbManager;
	/**
	 * Given to StickyView in onCreate; every action the view requests arrives here as a Message.
	 */
	OptionHandler mOptionHandler = new OptionHandler();
	View mColorPicker;
	/**
	 * Stays null when speech is turned off or onInit reports failure; handler case 9 checks for
	 * this.
	 */
	private TextToSpeech mTts;
	AdView mAdView;
	LinearLayout mAdHolder;
	/**
	 * Held in a field because onDestroy must unregister this same instance. The preferences store
	 * also keeps listeners only weakly, so the field keeps this one alive.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

	/**
	 * Creating the Note here means mNote is never null in any callback.
	 */
	public NewNoteActivity_Old() {
		mNote = new Note();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.new_note);
		nv = (StickyView) findViewById(R.id.note_view);
		nv.setHandler(mOptionHandler);
		mColorPicker = findViewById(R.id.color_picker);
		View more = findViewById(R.id.more);
		more.setVisibility(View.GONE);
		// Must run before getDefaultLabels and getNoteLabels, since both read
		// mDbManager.mTagsList.
		mDbManager = DBManager.getIntance(this);
		mNote.mTagIds = getDefaultLabels();
		// Applies the stored text size and default color to both the view and mNote.
		calculateFontPrefs();
		nv.mNoteContent.setTextColor(Color.BLACK);
		// Shows the default label, if one matched, in "#name " form.
		nv.mTags.setText(getNoteLabels(mNote));
		Intent recIntent = getIntent();
		String action = recIntent.getAction();
		String type = recIntent.getType();

		// Only plain or wildcard text types are taken; any other shared type leaves the note
		// empty.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type) || "text/*".equals(type)) {
				String text = recIntent.getStringExtra(Intent.EXTRA_TEXT);
				nv.mNoteContent.setText(text);
			}
		}
		mAdHolder = (LinearLayout) findViewById(R.id.ad_holder);

		// Speech is toggled in the default preferences file, not "sticky_prefs", and is on unless
		// set otherwise.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean enabled = pref.getBoolean("prefs_tts", true);
		if (enabled)
			checkForTts();

		loadAds();
		setupSharedPrefsListener();
		// super.onCreate runs last, after the views, ads and listener are set up.
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onBackPressed(){
	
		// An empty note exits at once. Any text goes through confirmQuit, so back never loses it
		// silently.
		String noteText = nv.mNoteContent.getText().toString();
		
		if(TextUtils.isEmpty(noteText)){
			super.onBackPressed();
		}
		else{
			confirmQuit();
		}
		
		
	}
	

	void checkForTts() {
		// Engine start-up is asynchronous; mTts is only usable after onInit reports SUCCESS.
		mTts = new TextToSpeech(this, this);
	}

	
	private void setupSharedPrefsListener(){
		SharedPreferences sp = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				// Only the "fontsizevalue" key updates the view live, with the same 18 dip default
				// that calculateFontPrefs uses.
				if("fontsizevalue".equals(key)){
					nv.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							sharedPreferences.getInt(key, 18));
				}
			}
		};
		sp.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FONT_STYLE: {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			int selected;
			SharedPreferences sp = getSharedPreferences("sticky_prefs",
					Activity.MODE_PRIVATE);
			// The saved style index preselects its row, with 0 when nothing is stored.
			selected = sp.getInt("fontstyle", 0);
			alert.setTitle(R.string.font_style);
			alert.setSingleChoiceItems(new FontStyleAdapter(
					getApplicationContext()), selected,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SharedPreferences sp = getSharedPreferences(
									"sticky_prefs", Activity.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							// The tapped row index is stored as-is and calculateFontPrefs is run
							// again so the view picks it up.
							ed.putInt("fontstyle", id);
							ed.commit();
							calculateFontPrefs();
						}
					});

			AlertDialog fontStyledialog = alert.create();
			return fontStyledialog;
		}
		case DIALOG_FONT_SIZE: {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			int selected;
			// Rows 0 to 3 map from small to extra large; the tapped index is stored under
			// "fontsize".
			String items[] = { getString(R.string.font_size_small),
					getString(R.string.font_size_medium),
					getString(R.string.font_size_large),
					getString(R.string.font_size_xlarge) };
			SharedPreferences sp = getSharedPreferences("sticky_prefs",
					Activity.MODE_PRIVATE);
			selected = sp.getInt("fontsize", 0);
			alert.setTitle(R.string.font_size).setSingleChoiceItems(items,
					selected, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SharedPreferences sp = getSharedPreferences(
									"sticky_prefs", Activity.MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("fontsize", id);
							ed.commit();
							calculateFontPrefs();
						}
					});
			AlertDialog fontSizedialog = alert.create();
			return fontSizedialog;
		}

		case DIALOG_MORE_OPTIONS: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The title reads mNote.mContent, which handler case 7 keeps in step with the editor.
			builder.setTitle(mNote.mContent);

			int thumbResId;
			// Color ids 0 to 3 each pick a matching thumbnail; any other id leaves the dialog with
			// no icon.
			if (mNote.mColorId == 0) {
				thumbResId = R.drawable.sticky;
				BitmapDrawable bitmap = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								thumbResId));

				builder.setIcon(Utils.createIconThumbnail(bitmap, this));
			} else if (mNote.mColorId == 1) {
				thumbResId = R.drawable.sticky_green;
				BitmapDrawable bitmap = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								thumbResId));

				builder.setIcon(Utils.createIconThumbnail(bitmap, this));
			} else if (mNote.mColorId == 2) {
				thumbResId = R.drawable.sticky_blue;
				BitmapDrawable bitmap = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								thumbResId));

				builder.setIcon(Utils.createIconThumbnail(bitmap, this));
			} else if (mNote.mColorId == 3) {
				thumbResId = R.drawable.sticky_pink;
				BitmapDrawable bitmap = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								thumbResId));

				builder.setIcon(Utils.createIconThumbnail(bitmap, this));
			}

			// Item numbers match OptionsAdapter positions. Position 4 has no case, so tapping it
			// only closes the dialog.
			builder.setAdapter(new OptionsAdapter(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Log.d("StickyNotes", "option: " + item);
					// Removing the dialog rather than caching it makes the next showDialog rebuild
					// it with the current title and color.
					removeDialog(DIALOG_MORE_OPTIONS);
					switch (item) {
					case 0:
						copyNotetoClipBoard();
						break;
					case 1:
						launchReminder();
						break;
					case 2:
						showColorPicker();
						break;
					case 3:
						Intent intent = new Intent(NewNoteActivity_Old.this,
								FontSizeSelectionActivity.class);
						startActivityForResult(intent, ACTIVITY_FONT_SIZE);
						break;
					case 5:
						labelsDialog();
						break;

					}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling also removes the dialog, for the same rebuild reason as a tap.
					removeDialog(DIALOG_MORE_OPTIONS);
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			return alert;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Reads text size (default 18 dip) and color (default 0, yellow) and pushes both to the view
	 * and mNote. A color picked earlier therefore becomes the starting color of each new note.
	 */
	private void calculateFontPrefs() {
		SharedPreferences sp = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE);
		sp.getInt("fontstyle", 0);
		int units = sp.getInt("fontsizevalue", 18);
		nv.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, units);
		mNote.mColorId = sp.getInt("colorid", 0);
		nv.updateColor(mNote.mColorId);

		// Resets the typeface to the default each time.
		nv.mNoteContent.setTypeface(null);

	}

	private void launchReminder() {
		Intent i = new Intent(this, NewReminderActivity.class);
		// A note with no reminder (-1) offers now plus 10 minutes, which is 10 × 60 × 1000 =
		// 600,000 ms.
		if (mNote.mReminderTime == -1) {
			long curTime = System.currentTimeMillis() + 10 * 60 * 1000;
			i.putExtra("reminder", curTime);
		} else
			i.putExtra("reminder", mNote.mReminderTime);

		i.putExtra("reminderenabled", mNote.mReminderEnabled);
		startActivityForResult(i, MENU_REMINDER);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case MENU_REMINDER:
			if (resultCode == RESULT_OK) {
				// A missing "reminderenabled" extra counts as enabled (1), and the alarm indicator
				// follows that flag.
				long time = intent.getLongExtra("reminder", 0L);
				mNote.mReminderEnabled = intent.getIntExtra("reminderenabled",
						1);
				mNote.mReminderTime = time;
				if (mNote.mReminderEnabled == 1) {
					nv.setAlarmIndicator(true);
				} else
					nv.setAlarmIndicator(false);

			}

			break;
		case ACTIVITY_FONT_SIZE:
			// Sent on any result code, so other note views refresh after a possible font size
			// change.
			Intent i = new Intent("com.prineno.stickies.RELOAD_ALL_NOTES");
			sendBroadcast(i);
			break;
		case MENU_COLOR_PICKER:
			if (resultCode == RESULT_OK) {
				int color = intent.getIntExtra("colorid", -1);
				// The -1 sentinel skips the view update, but mNote.mColorId still takes the
				// returned value.
				if (color != -1)
					nv.updateColor(color);
				mNote.mColorId = color;

			}
			break;
		case ACTIVITY_TTS_CHECK:
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// A passed check creates the engine; onInit then finishes setup.
				mTts = new TextToSpeech(this, this);
			} else {
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showColorPicker() {
		mColorPicker.setVisibility(View.VISIBLE);
		View yellow = findViewById(R.id.yellow);
		View green = findViewById(R.id.green);
		View blue = findViewById(R.id.blue);
		View pink = findViewById(R.id.pink);

		// Durations grow by 300 ms (400, 700, 1000, 1300), so the swatches fade in one after
		// another, from yellow to pink.
		AlphaAnimation yellowAnim = new AlphaAnimation(0, 1);
		yellowAnim.setDuration(400);

		AlphaAnimation greenAnim = new AlphaAnimation(0, 1);
		greenAnim.setDuration(700);

		AlphaAnimation blueAnim = new AlphaAnimation(0, 1);
		blueAnim.setDuration(1000);

		AlphaAnimation pinkAnim = new AlphaAnimation(0, 1);
		pinkAnim.setDuration(1300);
		yellow.startAnimation(yellowAnim);
		green.startAnimation(greenAnim);
		blue.startAnimation(blueAnim);
		pink.startAnimation(pinkAnim);

	}

	private void saveAndQuit(String noteText) {
		if (!TextUtils.isEmpty(noteText)) {
			mNote.mContent = noteText;
			// The id is the current millis cast to int, keeping only the low 32 bits, so it can be
			// negative.
			mNote.mNoteId = (int) System.currentTimeMillis();
			mDbManager.addNote(mNote);
			Intent i = new Intent();
			// The caller gets the new id back in "addednoteid".
			i.putExtra("addednoteid", mNote.mNoteId.intValue());
			setResult(RESULT_OK, i);
			// The widget mapping and reminder come after addNote, so both use the id just
			// assigned.
			updateAppWidgetPrefs();

			if (mNote.mReminderEnabled == 1) {
				ReminderHelper.addReminder(this, mNote);
			}

			Toast.makeText(NewNoteActivity_Old.this,
					getString(R.string.note_added), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(NewNoteActivity_Old.this,
					getString(R.string.empty_note_discarded), Toast.LENGTH_SHORT).show();
		}
		// The activity finishes on both paths; an empty note is dropped with a toast and nothing
		// is written.
		finish();

	}

	@Override
	public void onClick(View v) {

		// Maps swatches to color ids: yellow 0, green 1, blue 2, pink 3. Each is also saved as
		// "colorid", so it becomes the default that calculateFontPrefs applies next time.
		SharedPreferences sp = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		switch (v.getId()) {
		case R.id.yellow:
			updateColor(0);
			ed.putInt("colorid", 0);
			mColorPicker.setVisibility(View.INVISIBLE);

			break;
		case R.id.green:
			updateColor(1);
			ed.putInt("colorid", 1);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;
		case R.id.blue:
			updateColor(2);
			ed.putInt("colorid", 2);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;

		case R.id.pink:
			updateColor(3);
			ed.putInt("colorid", 3);
			mColorPicker.setVisibility(View.INVISIBLE);
			break;

		}
		// Commits even when no swatch matched, which then writes nothing.
		ed.commit();

	}

	private void copyNotetoClipBoard() {
		if (mNote != null) {
			// Copies the live editor text, so unsaved edits are included.
			String txt = nv.mNoteContent.getText().toString();
			ClipboardManager clpboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			Toast.makeText(NewNoteActivity_Old.this,
					getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
			clpboard.setText(txt);
		}
	}

	private void updateAppWidgetPrefs() {
		// Does its work only when the launching intent has an "appwidgetid" extra other than -1.
		int mAppWidgetId = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt("appwidgetid", -1);
		}
		if (mAppWidgetId == -1)
			return;

		SharedPreferences prefs = getSharedPreferences("widget_mappings",
				MODE_PRIVATE);

		SharedPreferences.Editor ed = prefs.edit();
		// The widget id, as a string, is the key for the note id in "widget_mappings".
		ed.putInt("" + mAppWidgetId, mNote.mNoteId);
		ed.commit();
		// Empties DBManager's cached note list after the mapping changes.
		mDbManager.mNotesList.clear();
	}

	private void updateColor(int color) {
		if (color != -1)
			nv.updateColor(color);
		// The color id is stored in mNote even when it is -1, though the view is left unchanged.
		mNote.mColorId = color;
	}

	/**
	 * Message codes from StickyView: 2 save, 3 copy, 4 share, 5 reminder, 6 color picker, 7
	 * content sync, 8 options dialog, 9 speak, 10 labels.
	 */
	class OptionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// msg.obj must hold the note text as a String; an empty one is discarded by
				// saveAndQuit.
				saveAndQuit((String) msg.obj);
				break;
			case 8:
				showDialog(DIALOG_MORE_OPTIONS);
				break;
			case 3:
				copyNotetoClipBoard();
				break;
			case 7:
				String text = (String) msg.obj;
				// Keeps mNote.mContent current for the options dialog title and shareNote.
				mNote.mContent = text;
				break;
			case 5:
				launchReminder();
				break;
			case 6:
				showColorPicker();
				break;
			case 4:
				String content = (String) msg.obj;
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.empty_text),
							Toast.LENGTH_SHORT).show();
					// Returns early, so super.handleMessage is skipped for an empty share.
					return;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/*");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(shareIntent,
						getText(R.string.share_using)));
				break;
			case 9:
				String txt = (String) msg.obj;
				if (mTts != null) {
					// One message toggles speech: it stops playback if speaking, otherwise it
					// speaks the text and flushes the queue.
					if (mTts.isSpeaking()) {
						mTts.stop();
					} else {
						mTts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
					}
				} else {
					Toast.makeText(NewNoteActivity_Old.this,
							getString(R.string.tts_init_failed),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 10:
				labelsDialog();
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * A fixed six-row list for the options dialog. The click handler uses only row positions, so
	 * getItem returning null and id 0 are not used.
	 */
	class OptionsAdapter implements ListAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll;
			// Rows are inflated once and reused when the list passes back a convertView.
			if (convertView == null) {
				LayoutInflater mInflater = getLayoutInflater();
				ll = (LinearLayout) mInflater.inflate(
						R.layout.option_list_item, null);
			} else {
				ll = (LinearLayout) convertView;
			}

			TextView itemText = (TextView) ll.findViewById(R.id.option);

			// Position 4 has no label
			if (position == 0) {
				itemText.setText(R.string.copy_to_clip);
			} else if (position == 1) {
				itemText.setText(R.string.reminder);
			} else if (position == 2) {
				itemText.setText(R.string.color);
			} else if (position == 3) {
				itemText.setText(R.string.font_size);
			} else if (position == 5) {
				itemText.setText(R.string.labels);
			}

			return ll;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

	}

	/**
	 * Walks mTagsList in order and adds "#name " for each label whose id is in the note. For
	 * example, tag ids {2} with label 2 named Work gives "#Work ". It returns "" when none match.
	 */
	private String getNoteLabels(Note note) {
		String labels = "";
		Label tmpLabel = null;
		Iterator<Label> iterator = mDbManager.mTagsList.iterator();
		while (iterator.hasNext()) {
			tmpLabel = iterator.next();
			if (note.mTagIds.contains(tmpLabel.mId)) {
				labels += ("#" + tmpLabel.mName + " ");
			}

		}
		return labels;

	}

	/**
	 * Gives at most one id: the "label" preference (default 0), and only if a label with that id
	 * exists.
	 */
	private ArrayList<Integer> getDefaultLabels() {
		Intent intent = getIntent();
		intent.getIntExtra("appwidgetid", -1);
		SharedPreferences sp = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE);

		ArrayList<Integer> list = new ArrayList<Integer>();
		if (mDbManager.mTagsList != null) {
			Integer defaultLabelId = sp.getInt("label", 0);
			Label tmpLabel;
			Iterator<Label> iterator = mDbManager.mTagsList.iterator();
			while (iterator.hasNext()) {
				tmpLabel = iterator.next();
				if (tmpLabel.mId == defaultLabelId) {
					list.add(tmpLabel.mId);
					break;
				}

			}
		}
		return list;
	}

	private void labelsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The arrays match mTagsList index for index, so the click's "which" finds the same label
		// again.
		final int size = mDbManager.mTagsList.size();
		String tagsArray[] = new String[size];
		boolean checkedArray[] = new boolean[size];
		Label tmpTag;
		for (int i = 0; i < size; i++) {
			tmpTag = mDbManager.mTagsList.get(i);
			tagsArray[i] = tmpTag.mName;
			checkedArray[i] = false;
			// A label is pre-checked when its id is among the note's current tag ids.
			for (Integer labelId : mNote.mTagIds) {
				if (labelId == tmpTag.mId) {
					checkedArray[i] = true;
					break;
				}
			}
		}
		builder.setTitle(R.string.labels).setCancelable(true)
				.setMultiChoiceItems(tagsArray, checkedArray,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								Label tmpTag = mDbManager.mTagsList.get(which);
								
								// Toggles change mNote.mTagIds at once, so they stay even if the
								// dialog is cancelled rather than closed with Done.
								if(isChecked)
									mNote.mTagIds.add(tmpTag.mId);
								else
									mNote.mTagIds.remove(tmpTag.mId);
							}
						})
				.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					
					}
				});
        
		AlertDialog d = builder.create();
		
		// Done, back and outside taps all dismiss the dialog, so the tag line refreshes on every
		// exit.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				nv.mTags.setText(getNoteLabels(mNote));
				
				
			}
		});
		// Resizes for the keyboard so a long label list stays reachable.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		d.show();

	}

	

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		// Clears the view's handler so it stops sending messages to a destroyed activity.
		nv.mHandler = null;
		
		SharedPreferences sp = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		 // Unregisters the listener with the same store file it was registered on.
		 sp.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * Builds a banner into mAdHolder. The holder is made visible on load and hidden if loading
	 * fails.
	 */
	private void loadAds() {
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(Utils.getBannerId(this));
		AdRequest request = new AdRequest.Builder().build();
		mAdHolder.removeAllViews();
		mAdHolder.addView(mAdView);

		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				mAdHolder.setVisibility(View.VISIBLE);

				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				if (null != mAdHolder)
					mAdHolder.setVisibility(View.GONE);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

		});
		mAdView.loadAd(request);
	}

	@Override
	public void onInit(int status) {
		// The default locale is applied only when it is not reported as unsupported or missing
		// data.
		final Locale loc = Locale.getDefault();

		if (status == TextToSpeech.SUCCESS) {
			int res = mTts.isLanguageAvailable(loc);
			if (res != TextToSpeech.LANG_NOT_SUPPORTED
					&& res != TextToSpeech.LANG_MISSING_DATA) {
				mTts.setLanguage(loc);
			}
		} else {
			// Failure nulls the engine, so handler case 9 shows a toast instead of speaking.
			mTts = null;
		}

	}
	
	/**
	 * Shares mNote.mContent, the text last synced by message 7, while handler case 4 shares the
	 * text sent with its message.
	 */
	void shareNote(){
		String content = mNote.mContent;
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.empty_text),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(shareIntent,
				getText(R.string.share_using)));
	}

	/**
	 * Yes saves through saveAndQuit, where empty text is dropped. No finishes without saving.
	 * Dismissing the dialog keeps the user on the screen.
	 */
	private void confirmQuit(){
		AlertDialog.Builder alert = new AlertDialog.Builder(
				NewNoteActivity_Old.this);

		alert.setMessage(getString(R.string.confirm_save))

		.setIcon(android.R.drawable.ic_dialog_alert)

		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						String text = nv.mNoteContent.getText().toString();
						saveAndQuit(text);

					}
				})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				finish();
			}
			}); 
		

		final AlertDialog dlg = alert.create();

		dlg.show();
	}
}
