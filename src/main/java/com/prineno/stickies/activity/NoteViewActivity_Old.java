/*
 * Shows sticky notes one per page in a ViewPager, or a single blank page for writing a new note
 * when the launching intent has no "id" extra. Notes come from the shared DBManager list, copied
 * or filtered by label into mNotesList. StickyAdapter builds a StickyView for each page and gives
 * it OptionHandler, whose messages drive saving, sharing, speech, reminders, labels and color
 * changes. mNote is the note being acted on; page changes, loadNote and the broadcast receiver
 * update it. Each edit writes through DBManager, sets a result naming the changed note and
 * broadcasts RELOAD_ALL_NOTES; changing font or color preferences rebuilds the pager adapter and
 * keeps the current page.
 */
package com.prineno.stickies.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.prineno.stickies.DBManager;
import com.prineno.stickies.FontSizeSelectionActivity;
import com.prineno.stickies.FontStyleAdapter;
import com.prineno.stickies.Label;
import com.prineno.stickies.Note;
import com.prineno.stickies.R;
import com.prineno.stickies.ReminderHelper;
import com.prineno.stickies.StickyView;
import com.prineno.stickies.SwipeIndicator;
import com.prineno.stickies.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnClickListener for the four color swatch views handled in onClick, and
 * OnInitListener so the TextToSpeech engine created here reports back to onInit.
 */
public class NoteViewActivity_Old extends Activity implements OnClickListener,
		OnInitListener {

	DBManager mDbManager;
	Note mNote;
	PagerAdapter mStickyAdapter;
	ImageView mDeleteButtonBg;
	View mColorPicker;
	/**
	 * Text size in dip, read from "fontsizevalue" with a default of 18 and applied to every page
	 * built by StickyAdapter.
	 */
	float mFontSize;
	int mFontStyle;
	ViewPager mNotePager;
	/**
	 * onActivityResult matches request codes 10, 11 and 12 as literals, so renumbering
	 * MENU_REMINDER, MENU_COLOR_PICKER or ACTIVITY_FONT_SIZE must be mirrored there; 12 is shared
	 * with MENU_EXPORT_IMAGE.
	 */
	private static final int MENU_COLOR_PICKER = 11;
	private static final int MENU_EXPORT_IMAGE = 12;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 101;
	private static final int DIALOG_FONT_SIZE = 103;
	private static final int DIALOG_FONT_STYLE = 102;
	private static final int DIALOG_MORE_OPTIONS = 104;
	
	private static final int ACTIVITY_FONT_SIZE = 12;
	private static final int ACTIVITY_TTS_CHECK = 13;
	private static final int MENU_REMINDER = 10;

	View mAdHolder;
	/**
	 * Message.what codes that OptionHandler switches on; the handler reaches each StickyView
	 * through setHandler in StickyAdapter.
	 */
	public static final int OPTION_SAVE = 1;
	public static final int OPTION_SAVE_QUIT = 2;
	public static final int OPTION_COPY = 3;
	public static final int OPTION_SHARE = 4;
	public static final int OPTION_SET_REMINDER = 5;
	public static final int OPTION_COLOR_PICKER = 6;
	public static final int OPTION_NEW_NOTE_TEXT = 7;
	public static final int OPTION_MORE_OPTIONS = 8;
	public static final int OPTION_TTS = 9;
	public static final int OPTION_LABELS = 10;
	/**
	 * Stays -1 unless the intent has an "appwidgetid" extra; when set, updateAppWidgetPrefs maps
	 * the saved note to that widget and updateGridAdapter skips label filtering.
	 */
	int mWidgetIdOfLauncher = -1;
	View mNoteView;

	TextView mNoteModified;
	TextView mNoteNumber;
	/**
	 * Loaded by setTheme and used to show the swipe hint only once across launches.
	 */
	boolean mSwipeHelpShown = false;
	private TextToSpeech mTts;
	OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
	SharedPreferences mPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
		// A new note (-1) leaves the keyboard state at its default so it can open for typing,
		// while an existing note starts with it hidden; both resize the layout around it.
		if (getNoteIdFromExtras() == -1) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		// A new note restores its unsaved draft text, an existing note restores the pager
		// position; mSavedPos stays -1 when nothing was saved, and setUpViews relies on that to
		// choose between jumping to the note and restoring the page.
		if (getNoteIdFromExtras() == -1) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("newnotetext")) {
				mNewNoteText = savedInstanceState.getString("newnotetext");
			}
		} else {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("currentpos")) {
				mSavedPos = savedInstanceState.getInt("currentpos");
			}
		}
		// Must be assigned before setUpViews, because updateGridAdapter reads the "label" filter
		// from mPrefs.
		mPrefs=getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		setTheme();
		setContentView(R.layout.note_view);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Speech is set up only when "prefs_tts" is on (default true); otherwise mTts stays null
		// and OPTION_TTS shows a failure toast.
		if (preferences.getBoolean("prefs_tts", true)) {
			checkForTts();
		}
		setUpViews();

		// Opening a note asks for any reminder that is currently sounding to stop.
		sendBroadcast(new Intent("com.prineno.stickies.REMINDER_STOP"));

		loadAds();

		// Registered last and unregistered in onDestroy with the same listener object.
		setupSharedPrefsListener();
	}

	void checkForTts() {
		// Passing this as the init listener means onInit decides whether mTts is kept or reset to
		// null.
		mTts = new TextToSpeech(this, this);
	}

	private void setupSharedPrefsListener() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		mOnSharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// Only the "fontsizevalue" key matters; installing a new adapter forces every page
				// to be rebuilt with the new mFontSize, and setCurrentItem(pos, false) returns to
				// the same page without animation.
				if ("fontsizevalue".equals(key)) {

					mFontSize = prefs.getInt(key, 18);
					int pos = mNotePager.getCurrentItem();
					mStickyAdapter = new StickyAdapter();
					mNotePager.setAdapter(mStickyAdapter);
					mNotePager.setCurrentItem(pos, false);

				}
			}
		};

		prefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	/**
	 * Only reads the swipe-hint flag from "sticky_prefs".
	 */
	private void setTheme() {
		SharedPreferences crossPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		mSwipeHelpShown = crossPrefs.getBoolean("swipe_help_shown", false);
	}

	private void setUpViews() {

		// Font values must be loaded before the adapter exists, since instantiateItem reads
		// mFontSize.
		calculateFontPrefs();
		
		mWidgetIdOfLauncher = getIntent().getExtras() != null
				? getIntent().getExtras().getInt("appwidgetid", -1)
				: -1;

		mColorPicker = findViewById(R.id.color_picker);

		mAdHolder = findViewById(R.id.ad_holder);

		mDbManager = DBManager.getIntance(this);

		// If DBManager already holds notes, the local list is filled now; otherwise mNotesList
		// stays null until the background load below.
		if (mDbManager.mNotesList != null) {
			updateGridAdapter();
		}

		mNotePager = (ViewPager) findViewById(R.id.note_list);

		mStickyAdapter = new StickyAdapter();

		mNotePager.setAdapter(mStickyAdapter);

		// With no local notes, DBManager loads on a worker thread and the list, adapter refresh
		// and swipe hint are then handled on the UI thread.
		if (mNotesList == null || mNotesList.size() == 0) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					mDbManager.loadSynchronous();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mNotesList != null) {
								int size = mNotesList.size();
							}
							// Copies from DBManager only if the local list is still empty, then
							// refreshes the pager so its page count follows the loaded notes.
							if ((mNotesList == null || mNotesList.size() == 0)
									&& mDbManager.mNotesList != null) {
								updateGridAdapter();
							}
							mStickyAdapter.notifyDataSetChanged();
							// The swipe hint appears only for an existing note when there is more
							// than one note to swipe through, and the flag is committed so later
							// launches skip it.
							if (!mSwipeHelpShown
									&& getNoteIdFromExtras() != -1
									&& mDbManager.mNotesList.size() > 1) {

								startActivity(new Intent(NoteViewActivity_Old.this,
										SwipeIndicator.class));
								getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
										.putBoolean("swipe_help_shown", true)
										.commit();
							}

						}
					});

				}
			}).start();

		} else if (!mSwipeHelpShown && getNoteIdFromExtras() != -1
				&& mDbManager.mNotesList.size() > 1) {

			startActivity(new Intent(NoteViewActivity_Old.this, SwipeIndicator.class));
			getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit().putBoolean(
					"swipe_help_shown", true).commit();
		}

		mDeleteButtonBg = (ImageView) findViewById(R.id.delete_button_bg);

		// REMINDER_PLAYING is answered with REMINDER_STOP so a reminder firing while this screen
		// is open is silenced; any other action (the notes-loaded broadcast) finds the launched
		// note again and moves the pager to it.
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if ("com.prineno.stickies.REMINDER_PLAYING".equals(intent.getAction())) {

					sendBroadcast(new Intent("com.prineno.stickies.REMINDER_STOP"));
					return;
				}
				int id = getNoteIdFromExtras();
				if (id != -1) {
					loadNote(id);
					if (mStickyAdapter != null) {
						mStickyAdapter.notifyDataSetChanged();
					}
					int cursorIndex = getCurrentNoteIndex();

					if (cursorIndex != -1) {
						mNotePager.setCurrentItem(cursorIndex, false);
					}

				}
			}
		};

		mDelete = findViewById(R.id.delete);
		mDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_DELETE);
				
			}
		});
		// Returns false so the click listener still receives the tap; this listener only drives
		// the highlight behind the delete button.
		mDelete.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN :
						// Clears any fade still running from an earlier release before showing the
						// highlight again.
						mDeleteButtonBg.setAnimation(null);
						mDeleteButtonBg.setVisibility(View.VISIBLE);
						break;
					case MotionEvent.ACTION_UP :
						// With a current note the highlight fades out over 500 ms and is hidden
						// when the fade ends; with none it is hidden at once.
						if (mNote != null) {
							AlphaAnimation anim = new AlphaAnimation(1, 0);
							anim.setDuration(500);
							anim.setAnimationListener(new AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									mDeleteButtonBg.setVisibility(View.INVISIBLE);

								}
							});
							mDeleteButtonBg.startAnimation(anim);
						} else {
							mDeleteButtonBg.setVisibility(View.INVISIBLE);
						}
						break;
				}
				return false;
			}
		});

		// One receiver handles both the notes-loaded and reminder-playing actions.
		IntentFilter filter = new IntentFilter("com.gs.note.NOTES_LOADED");
		filter.addAction("com.prineno.stickies.REMINDER_PLAYING");
		registerReceiver(mBroadcastReceiver, filter);
		int id = getNoteIdFromExtras();

		// A note that has not been saved yet cannot be deleted, so the button is removed.
		if (id == -1) {
			mDelete.setVisibility(View.GONE);
		}

		// On a fresh launch for an existing note the pager jumps to that note and its notification
		// is cancelled; after a restore the saved page is used instead.
		if (id != -1 && mSavedPos == -1) {
			loadNote(id);
			int cursorIndex = getCurrentNoteIndex();

			if (cursorIndex != -1) {
				mNotePager.setCurrentItem(cursorIndex, false);
			}
			clearNotification(id);
		} else if (mSavedPos != -1) {
			mNotePager.setCurrentItem(mSavedPos);
		}

		mNotePager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {

				// Keeps mNote in step with the visible page and stops speech so it does not keep
				// reading the previous note.
				mNote = mNotesList.get(pos);
				if (mTts != null) {
					mTts.stop();
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	private void clearNotification(int id) {

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notifications are cancelled by note id, so each note's notification uses its id.
		nm.cancel(id);

	}

	BroadcastReceiver mBroadcastReceiver;
	View mDelete;
	int mSavedPos = -1;
	HashMap<Integer, View> mViewMap = new HashMap<>();
	private void launchMarketForUpgrade() {
	}
	@Override
	protected void onNewIntent(Intent intent) {

		// Replacing the stored intent makes later getNoteIdFromExtras calls return the new note
		// id.
		setIntent(intent);
		// a note id changes the page count (a new note has one page)
		if (mStickyAdapter != null) {
			mStickyAdapter.notifyDataSetChanged();
		}
		// When the new intent has no id this is -1; loadNote then finds no match and leaves mNote
		// as it was.
		int id = intent.getIntExtra("id", -1);
		clearNotification(id);
		loadNote(id);
		int index = getCurrentNoteIndex();
		if (index != -1) {
			mNotePager.setCurrentItem(index);
		}
		super.onNewIntent(intent);
	}

	
	@Override
	protected void onDestroy() {

		// Undoes the receiver, ad, speech engine and preference listener set up in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		if (mAdView != null) {
			mAdView.destroy();
		}
		if(mTts!=null){
			mTts.stop();
			mTts.shutdown();
		}
		getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		super.onDestroy();
	}

	/**
	 * Returns -1 both when there are no extras and when "id" is missing; everywhere in this class
	 * -1 means new-note mode.
	 */
	private int getNoteIdFromExtras() {

		Bundle bd = getIntent().getExtras();
		int id = -1;
		if (bd != null) {
			id = bd.getInt("id", -1);
		}
		return id;
	}

	/**
	 * Linear scan by id that stops at the first match and leaves mNote unchanged when none
	 * matches.
	 */
	private void loadNote(int id) {
		for (int i = 0; i < mNotesList.size(); i++) {
			if (mNotesList.get(i).mNoteId.equals(id)) {
				mNote = mNotesList.get(i);
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
			// Confirming deletes the current note, cancels its notification, returns its id as
			// "deletednoteid", asks for a reload and closes the screen; with no current note it
			// only closes.
			case DIALOG_CONFIRM_DELETE :
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.confirm_delete)
						.setMessage(R.string.confirm_delete_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (mNote != null) {
											mDbManager.deleteNote(mNote);
											Intent intent = new Intent();
											clearNotification(mNote.mNoteId);
											intent.putExtra("deletednoteid",
													mNote.mNoteId);
											setResult(RESULT_OK, intent);
											sendBroadcast(new Intent("com.prineno.stickies.RELOAD_ALL_NOTES"));
										}
										finish();
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dismissDialog(DIALOG_CONFIRM_DELETE);
									}
								});
				dialog = builder.create();
				break;
			// Preselects the stored "fontstyle" index, stores the picked index and rebuilds the
			// pager at the same page.
			case DIALOG_FONT_STYLE :

				builder = new AlertDialog.Builder(this);

				SharedPreferences crossPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
				int val = crossPrefs.getInt("fontstyle", 0);

				builder.setTitle(R.string.font_style);
				builder.setSingleChoiceItems(new FontStyleAdapter(
						getApplicationContext()), val,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
										.putInt("fontstyle", which).commit();
								calculateFontPrefs();
								int pos = mNotePager.getCurrentItem();
								mStickyAdapter = new StickyAdapter();
								mNotePager.setAdapter(mStickyAdapter);
								mNotePager.setCurrentItem(pos, false);
							}
						});

				dialog = builder.create();

				break;
			// Stores the picked index (0 small through 3 extra large) under "fontsize", rebuilds
			// the pager at the current page and asks all notes to reload.
			case DIALOG_FONT_SIZE :

				builder = new AlertDialog.Builder(this);

				String[] items = {getString(R.string.font_size_small),
						getString(R.string.font_size_medium),
						getString(R.string.font_size_large),
						getString(R.string.font_size_xlarge)};

				crossPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
				val = crossPrefs.getInt("fontsize", 0);

				builder.setTitle(R.string.font_size)
						.setSingleChoiceItems(items, val,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
												.edit().putInt(
														"fontsize", which)
												.commit();
										calculateFontPrefs();
										int pos = mNotePager.getCurrentItem();
										mStickyAdapter = new StickyAdapter();
										mNotePager.setAdapter(mStickyAdapter);
										mNotePager.setCurrentItem(pos, false);
										sendBroadcast(new Intent(
												"com.prineno.stickies.RELOAD_ALL_NOTES"));
									}
								});

				dialog = builder.create();

				break;
			// Titled with the note's text and iconed by its color id 0 to 3; any other id leaves
			// the dialog without an icon.
			case DIALOG_MORE_OPTIONS :

				builder = new AlertDialog.Builder(this);
				builder.setTitle(mNote != null ? mNote.mContent : "");
				//resource image
				int colorId = (mNote != null ? mNote.mColorId : 0);
				if (colorId == 0) {
					
					builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
							BitmapFactory.decodeResource(getResources(),
									R.drawable.sticky)), this));
				} else if (colorId == 1) {
					
					builder.setIcon(Utils
							.createIconThumbnail(new BitmapDrawable(
									BitmapFactory.decodeResource(getResources(),
											R.drawable.sticky_green)), this));
				} else if (colorId == 2) {
					
					builder.setIcon(Utils
							.createIconThumbnail(new BitmapDrawable(
									BitmapFactory.decodeResource(getResources(),
											R.drawable.sticky_blue)), this));
				} else if (colorId == 3) {
					
					builder.setIcon(Utils
							.createIconThumbnail(new BitmapDrawable(
									BitmapFactory.decodeResource(getResources(),
											R.drawable.sticky_pink)), this));
				}
				builder.setAdapter(new OptionsAdapter(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d("StickyNotes", "option: " + which);
								// Managed dialogs are cached by showDialog, so removing this one
								// after a click or cancel makes the next showDialog rebuild it
								// with the current note's title and icon.
								removeDialog(DIALOG_MORE_OPTIONS);
								// These indices must follow the row order in
								// OptionsAdapter.getView.
								switch (which) {
									case 0 :
										copyNotetoClipBoard();
										break;
									case 1 :
										shareNote();
										break;
									case 2 :
										launchReminder();
										break;
									case 3 :
										showColorPicker();
										break;
									case 4 :
										startActivityForResult(new Intent(
												NoteViewActivity_Old.this,
												FontSizeSelectionActivity.class),
												ACTIVITY_FONT_SIZE);
										break;
									case 5:
										labelsDialog();
										break;
								}
							}
						});
				builder.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(DIALOG_MORE_OPTIONS);

					}
				});
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				break;
		}
		return dialog;
	}

	/**
	 * Returns mNote's position in mNotesList by id, or -1 when there is no current note or it is
	 * not in the list, for example when a label filter excludes it.
	 */
	private int getCurrentNoteIndex() {
		if (mNote != null) {
			for (int i = 0; i < mNotesList.size(); i++) {
				if (mNotesList.get(i).mNoteId.equals(mNote.mNoteId)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Stores the note id under the widget id as a string key in "widget_mappings"; mNote must be
	 * non-null here.
	 */
	private void updateAppWidgetPrefs() {

		if (mWidgetIdOfLauncher != -1) {
			SharedPreferences prefs = getSharedPreferences("widget_mappings",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("" + mWidgetIdOfLauncher, mNote.mNoteId);
			edit.commit();
		}
	}

	/**
	 * Fixed six-row list for the more-options dialog; observers are ignored because the rows never
	 * change.
	 */
	class OptionsAdapter implements ListAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout item = null;
			TextView option;
			if (convertView == null) {
				item = (LinearLayout) getLayoutInflater().inflate(
						R.layout.option_list_item, null);
			} else {
				item = (LinearLayout) convertView;
			}

			option = (TextView) item.findViewById(R.id.option);

			if (position == 0) {
				option.setText(R.string.copy_to_clip);
			} else if (position == 1) {
				option.setText(R.string.share);
			} else if (position == 2) {
				option.setText(R.string.reminder);
			} else if (position == 3) {
				option.setText(R.string.color);
			} else if (position == 4) {
				option.setText(R.string.font_size);
			}else if (position == 5) {
				option.setText(R.string.labels);
			}

			return item;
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

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

	/**
	 * A null mNote or an id of -1 means a new note: it gets an id from the current time cast to
	 * int, which keeps only the low 32 bits and may be negative, and is added with its id returned
	 * as "addednoteid".
	 */
	private void saveNote(String content) {

		if (mNote == null || mNote.mNoteId == -1) {

			if (mNote == null) {
				mNote = new Note();
			}

			mNote.mContent = content;
			mNote.mNoteId = (int) System.currentTimeMillis();
			mDbManager.addNote(mNote);

			Intent intent = new Intent();
			intent.putExtra("addednoteid", mNote.mNoteId.intValue());
			setResult(RESULT_OK, intent);

		} else {
			// An existing note is written only when its text changed; TextUtils.equals also treats
			// two nulls as equal.
			if (!TextUtils.equals(mNote.mContent, content)) {
				mNote.mContent = content;
				updateDB();
			}
		}
		sendBroadcast(new Intent("com.prineno.stickies.RELOAD_ALL_NOTES"));
	}

	/**
	 * Requires a non-null mNote and skips the write when the color is unchanged.
	 */
	private void saveColor(int id) {
		if (id != mNote.mColorId) {
			mNote.mColorId = id;
			updateDB();
		}
	}

	private void saveReminderTime(int isReminderChecked,
			long reminderTime) {

		// Falls back to the note on the visible page when none is selected.
		if (mNote == null) {
			int pos = mNotePager.getCurrentItem();
			mNote = mNotesList.get(pos);
		}

		if (isReminderChecked != mNote.mReminderEnabled
				|| reminderTime != mNote.mReminderTime) {
			mNote.mReminderTime = reminderTime;
			mNote.mReminderEnabled = isReminderChecked;
			updateDB();
		}

		// The reminder is registered again even when time and flag are unchanged.
		ReminderHelper.addReminder(this, mNote);

	}

	/**
	 * The write runs on a worker thread locked on mDbManager so updates run one after another; the
	 * result extra and reload broadcast are sent at once without waiting for it.
	 */
	private void updateDB() {
		new Thread() {

			@Override
			public void run() {

				synchronized (mDbManager) {
					mDbManager.updateNote(NoteViewActivity_Old.this, mNote);
					super.run();
				}
			}
		}.start();

		Intent intent = new Intent();
		intent.putExtra("updatednoteid", mNote.mNoteId.intValue());
		setResult(RESULT_OK, intent);

		sendBroadcast(new Intent("com.prineno.stickies.RELOAD_ALL_NOTES"));
	}

	/**
	 * Defaults are style 0 and size 18 when the keys are absent.
	 */
	private void calculateFontPrefs() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		mFontStyle = prefs.getInt("fontstyle", 0);
		mFontSize = prefs.getInt("fontsizevalue", 18);
	}

	class StickyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			// New-note mode always shows one page; otherwise one page per note in mNotesList.
			return getNoteIdFromExtras()==-1?1:mNotesList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return arg0 == ((StickyView) arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			StickyView noteView = (StickyView) getLayoutInflater().inflate(
					R.layout.sticky, null);

			noteView.setHandler(mOptionHandler);
			noteView.mNoteContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					mFontSize);
			noteView.mNoteContent.setTextColor(Color.BLACK);
			noteView.mNoteContent.setTypeface(null);

			// Existing notes fill the page from mNotesList with its position and count; a new note
			// takes the color from "colorid", makes sure mNote exists to carry that color, and
			// restores any draft text.
			if (NoteViewActivity_Old.this.getNoteIdFromExtras() != -1) {
				noteView.updateNote(mNotesList.get(position), position,
						mNotesList.size());
			} else {
				SharedPreferences shPrefs = getSharedPreferences(
						"sticky_prefs", Context.MODE_PRIVATE);
				noteView.updateColor(shPrefs.getInt("colorid", 0));
				if (mNote == null) {
					mNote = new Note();
				}
				mNote.mColorId = shPrefs.getInt("colorid", 0);
				if(mNewNoteText != null){
					noteView.mNoteContent.setText(mNewNoteText);
				}
			}
			// The page's tag is its note id, which labelsDialog uses with findViewWithTag to
			// refresh the label line.
			noteView.mTags.setText(getNoteLabels(noteView.mNote));
			if(noteView.mNote != null){
				noteView.setTag(noteView.mNote.mNoteId);
			}
			((ViewPager) container).addView(noteView, 0);

			return noteView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((StickyView) object);

		}
	}

	public ArrayList<Note> mNotesList;
	OptionHandler mOptionHandler = new OptionHandler();
	String mNewNoteText = null;

	/**
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread.
	 */
	class OptionHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String text;
			switch (msg.what) {
				case NoteViewActivity_Old.OPTION_SAVE :

					 text = (String) msg.obj;
					saveNote(text);
					break;
				// Saves, maps the note to the launching widget if there is one, asks for reminders
				// to be set again and closes.
				case NoteViewActivity_Old.OPTION_SAVE_QUIT :
					text = (String) msg.obj;
					saveNote(text);
					updateAppWidgetPrefs();
					sendBroadcast(new Intent("com.prineno.stickies.SET_REMINDERS"));
					finish();
					break;
				case NoteViewActivity_Old.OPTION_COLOR_PICKER : 
					showColorPicker();
					break;
				case NoteViewActivity_Old.OPTION_MORE_OPTIONS :
					showDialog(DIALOG_MORE_OPTIONS);
					break;
				case NoteViewActivity_Old.OPTION_LABELS :
					mModified=true;
					labelsDialog();
					break;
				case NoteViewActivity_Old.OPTION_SET_REMINDER : 
					launchReminder();
					break;
				case NoteViewActivity_Old.OPTION_COPY : 
					copyNotetoClipBoard();
					break;
				// Shares the text carried in the message rather than mNote's stored content; empty
				// text shows a toast and returns before super.handleMessage.
				case NoteViewActivity_Old.OPTION_SHARE : 
					 text = (String) msg.obj;

					if (TextUtils.isEmpty(text)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.empty_text),
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/*");
					i.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(i,
							getText(R.string.share_using)));
					break;
				// Keeps the unsaved text so onSaveInstanceState and a rebuilt page can restore it.
				case NoteViewActivity_Old.OPTION_NEW_NOTE_TEXT : 
					text = (String) msg.obj;
					mNewNoteText = text;
					break;
				case NoteViewActivity_Old.OPTION_TTS : 
					text = (String) msg.obj;
					// Acts as a toggle: a second request while speaking stops speech, otherwise
					// QUEUE_FLUSH drops anything queued and reads this text.
					if (mTts != null) {
						if (mTts.isSpeaking()) {
							mTts.stop();
						} else {

							mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
						}
					} else {
						Toast.makeText(NoteViewActivity_Old.this,
								getString(R.string.tts_init_failed),
								Toast.LENGTH_SHORT).show();
					}
					break;
				
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {

		// The editor is committed even when the clicked view matches no swatch, which writes
		// nothing.
		Editor editor=getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit();
		
		
		switch (v.getId()) {
			// Swatches map to color ids 0 yellow, 1 green, 2 blue and 3 pink, which are both
			// applied and remembered as the default for new notes.
			case R.id.yellow :
				updateColor(0);
				editor.putInt("colorid", 0);
				mColorPicker.setVisibility(View.INVISIBLE);
				break;
			case R.id.green :
				updateColor(1);
				editor.putInt("colorid", 1);
				mColorPicker.setVisibility(View.INVISIBLE);
				break;
			case R.id.blue :
				updateColor(2);
				editor.putInt("colorid", 2);
				mColorPicker.setVisibility(View.INVISIBLE);
				break;
			case R.id.pink :
				updateColor(3);
				editor.putInt("colorid", 3);
				mColorPicker.setVisibility(View.INVISIBLE);
				break;
		}
		editor.commit();
		

	}

	/**
	 * Ignores -1; a saved note is persisted and the pager rebuilt, while an unsaved note only
	 * recolors the single page at child 0.
	 */
	private void updateColor(int id) {

		if (id != -1) {

			if (mNote == null) {
				mNote = new Note();
			}

			if (mNote.mNoteId != -1) {
				saveColor(id);
				int pos = mNotePager.getCurrentItem();
				mStickyAdapter = new StickyAdapter();
				mNotePager.setAdapter(mStickyAdapter);
				mNotePager.setCurrentItem(pos, false);
			} else {
				mNote.mColorId = id;
				((StickyView) mNotePager.getChildAt(0)).updateColor(id);
			}
		}
	}

	private void showColorPicker() {
		startActivityForResult(new Intent(getApplicationContext(),
				NewColorPickerActivity.class), MENU_COLOR_PICKER);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first closes the inline color picker panel and only then falls through to the
		// default behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mColorPicker.getVisibility() == View.VISIBLE) {
			mColorPicker.setVisibility(View.INVISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void copyNotetoClipBoard() {

		if (mNote != null) {
			String content = mNote.mContent;
			
			ClipboardManager clipboard = (ClipboardManager) NoteViewActivity_Old.this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			Toast.makeText(NoteViewActivity_Old.this,
					getString(R.string.text_copied), Toast.LENGTH_SHORT)
					.show();
			clipboard.setText(content);
		}
	}

	/**
	 * Mirrors the restore in onCreate: draft text for a new note, pager position for an existing
	 * one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(getNoteIdFromExtras()==-1){
			outState.putString("newnotetext", mNewNoteText);
		}else{
			outState.putInt("currentpos", mNotePager.getCurrentItem());
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case MENU_REMINDER :
				launchReminder();
				break;
			case MENU_COLOR_PICKER :
				startActivityForResult(new Intent(getApplicationContext(),
						NewColorPickerActivity.class), MENU_COLOR_PICKER);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 11 :
				if (resultCode == RESULT_OK) {
					// Applies the picked color, then writes 0 back to "colorid".
					int colorId = data.getIntExtra("colorid", 0);
					updateColor(colorId);
					getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
							.putInt("colorid", 0).commit();
				}
				break;
			case 10 :
				// Reminder screen result; the enabled flag defaults to 1 if absent, and the pager
				// is rebuilt so the page shows the new reminder state.
				if (resultCode == RESULT_OK) {
					long reminderTime = data.getLongExtra("reminder", 0);
					saveReminderTime(data.getIntExtra("reminderenabled", 1),
							reminderTime);
					sendBroadcast(new Intent("com.prineno.stickies.SET_REMINDERS"));
					int pos = mNotePager.getCurrentItem();
					mStickyAdapter = new StickyAdapter();
					mNotePager.setAdapter(mStickyAdapter);
					mNotePager.setCurrentItem(pos, false);

				}
				break;
			case 12 :
				// The font size screen's result is not checked; all notes are asked to reload
				// either way.
				sendBroadcast(new Intent("com.prineno.stickies.RELOAD_ALL_NOTES"));
				break;
			case ACTIVITY_TTS_CHECK :
				// On a voice-data check pass the engine is created, otherwise the system installer
				// for speech data is opened.
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					mTts = new TextToSpeech(this, this);
				} else {
					Intent installIntent = new Intent();
					installIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void launchReminder() {
		Intent intent = new Intent(NoteViewActivity_Old.this,
				NewReminderActivity.class);
		if (mNote != null) {
			// A time of -1 means no reminder yet, so the picker starts 10 minutes ahead: 10 × 60 ×
			// 1000 = 600000 ms after now.
			if (mNote.mReminderTime == -1) {
				intent.putExtra("reminder", System.currentTimeMillis() + (10l
						* 60l * 1000l));
			} else {
				intent.putExtra("reminder", mNote.mReminderTime);
			}
			intent.putExtra("reminderenabled", mNote.mReminderEnabled);
		}

		// Uses MENU_REMINDER (10) so the result lands in case 10 of onActivityResult.
		startActivityForResult(intent, MENU_REMINDER);
	}

	@Override
	public void onInit(int status) {
		// Switches to the device locale only when the engine has it; otherwise the engine keeps
		// its own language. A failed init resets mTts to null.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			int result = mTts.isLanguageAvailable(locale);
			if (result != TextToSpeech.LANG_MISSING_DATA
					&& result != TextToSpeech.LANG_NOT_SUPPORTED) {
				mTts.setLanguage(locale);
			}
		} else {

			mTts = null;
		}
	}

	/**
	 * Shares mNote's stored content, falling back to the visible page's note when none is
	 * selected.
	 */
	void shareNote() {
		if (mNote == null) {
			int pos = mNotePager.getCurrentItem();
			mNote = mNotesList.get(pos);
		}

		if (mNote != null) {
			String content = mNote.mContent;

			if (TextUtils.isEmpty(content)) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.empty_text), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/*");
			i.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(i,
					getText(R.string.share_using)));
		}
	
	}
	
	/**
	 * Checkboxes follow mTagsList order and start checked for labels already on mNote; each toggle
	 * is written at once, so Done needs no action.
	 */
	private void labelsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		int size = mDbManager.mTagsList.size();
		final String[] items = new String[size];
		boolean[] values = new boolean[size];
		
		for (int i = 0; i < size; i++) {
			Label tag = mDbManager.mTagsList.get(i);
			items[i] = tag.mName;
			values[i] = false;

			if (mNote == null){
				continue;
			}
			for (Integer tagId : mNote.mTagIds) {
				if (tagId == tag.mId) {
					values[i] = true;
					break;
				}
			}
		}

		builder.setTitle(R.string.labels)
		 .setCancelable(true)
		 .setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				
				Label tag = mDbManager.mTagsList.get(which);
				if (isChecked) {
					addNoteTag(tag);

				} else {
					removeNoteTag(tag);
				}
				
			}
		})
		.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		AlertDialog dialog2 = builder.create();
		
		dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// On dismiss the label line of the page tagged with this note's id is redrawn.
		dialog2.setOnDismissListener(new OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(mNote != null){
				View view = mNotePager.findViewWithTag(mNote.mNoteId);
				if(view != null && view instanceof StickyView){
					StickyView stickyView = (StickyView)view;
					stickyView.mTags.setText(getNoteLabels(mNote));
				}
			}
		}
	});
		dialog2.show();
	
	}
	
	private void addNoteTag(Label tag) {
		mNote.mTagIds.add(tag.mId);
		mDbManager.updateNoteTag(NoteViewActivity_Old.this,mNote);

	}

	private void removeNoteTag(Label tag) {
		mNote.mTagIds.remove(tag.mId);
		mDbManager.updateNoteTag(NoteViewActivity_Old.this,mNote);
	}
	
	/**
	 * Builds "#name " for each label the note carries, in mTagsList order: labels work and home
	 * give "#work #home ". Returns "" for a null note or no label list.
	 */
	private String getNoteLabels(Note note) {

		String tags = "";
		if (note != null && mDbManager.mTagsList != null) {

			for (Label tag : mDbManager.mTagsList) {

				if (note.mTagIds.contains(tag.mId)) {

					tags += "#" + tag.mName + " ";
				}
			}
		}
		return tags;
	}
	private void updateGridAdapter() {

		// A stored label id of 0 means no filter; widget launches also show every note.
		Integer tagId = mPrefs.getInt("label",0);
		Log.d("ABCD", "labelId : " + tagId); 
		
		if (tagId != 0 && mWidgetIdOfLauncher == -1) {
			
			ArrayList<Note> filterList = new ArrayList<Note>();
			// The filtered list is built only when DBManager has loaded notes; otherwise
			// mNotesList is left as it was.
			if (mDbManager.mNotesList != null) {

				for (Note note : mDbManager.mNotesList) {
					if (note.mTagIds.contains(tagId)) {
						filterList.add(note);
					}
				}
				mNotesList = filterList;
			}
		} else {
			// ArrayList.clone is shallow, so the local list can change independently but holds the
			// same Note objects as DBManager.
			mNotesList = (ArrayList<Note>) mDbManager.mNotesList.clone();
		}
	}
	AdView mAdView;

	/**
	 * The banner is put into an emptied holder, which is shown when an ad loads and hidden if
	 * loading fails.
	 */
	private void loadAds() {
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(Utils.getBannerId(this));
		AdRequest ar=new AdRequest.Builder().build();
		
		((RelativeLayout) mAdHolder).removeAllViews();
		((RelativeLayout) mAdHolder).addView(mAdView);
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				mAdHolder.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int error) {

				super.onAdFailedToLoad(error);

				if (mAdHolder != null) {
					mAdHolder.setVisibility(View.GONE);
				}

			}

			@Override
			public void onAdLeftApplication() {

				super.onAdLeftApplication();
			}
		});
		mAdView.loadAd(ar);
	}
	
	boolean mModified=false;
}
