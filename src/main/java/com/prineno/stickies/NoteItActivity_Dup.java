/*
 * Runs the main screen of a sticky-notes app: a grid of note icons filtered by a stored label id,
 * with long-press actions, sorting, label choice, import from an older notes provider, and banner,
 * quit and interstitial ads. Note data lives in the static DBManager, which loadData starts
 * loading once storage permissions are held. A NOTES_LOADED broadcast then drives
 * updateGridAdapter, which copies or filters the manager's list into NoteAdapter.mLocalList and
 * refreshes the subtitle. A long press stores the grid position in mLongPressedNotePosition, and
 * the options dialog, the option handlers and the matching onActivityResult cases all index
 * mLocalList with it. On destroy the manager is flushed unless a note view was open, and a
 * background thread clears a temp folder and copies the database to external storage.
 */
package com.prineno.stickies;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prineno.stickies.activity.AboutActivity;
import com.prineno.stickies.activity.NewColorPickerActivity;
import com.prineno.stickies.activity.ManageLabelsActivity;
import com.prineno.stickies.activity.NewNoteActivity;
import com.prineno.stickies.activity.NoteViewActivity;
import com.prineno.stickies.activity.NewReminderActivity;
import com.prineno.stickies.activity.SettingsActivity;
import com.prineno.stickies.activity.WebViewActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the sort, menu and labels buttons, and as the item listener for
 * the popup menu built in showPopup.
 */
public class NoteItActivity_Dup extends Activity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {
	/**
	 * Request codes for child activities. onActivityResult matches them as literal numbers: 100
	 * note view, 101 reminder, 102 color picker, 105 manage labels, 106 new sticky.
	 */
	public static final int ACTIVITY_NOTE_VIEW = 100;
	/**
	 * Equals Menu.FIRST, which is 1. It is compared against menu resource ids in onMenuItemClick
	 * and onMenuItemSelected.
	 */
	public static final int MENU_ADD_NOTE = Menu.FIRST;
	public static final int MENU_ABOUT = Menu.FIRST + 1;
	private static final int ACTIVITY_COLOR_PICKER = 102;
	private static final int ACTIVITY_ABOUT = 104;
	public static final int ACTIVITY_MANAGE_LABELS = 105;
	private static final int ACTIVITY_NEW_STICKY = 106;
	private static final int ACTIVITY_REMINDER = 101;

	public static final int CONTEXT_MENU_SHARE = Menu.FIRST;
	public static final int CONTEXT_MENU_SET_REMINDER = Menu.FIRST + 1;
	public static final int CONTEXT_MENU_COLOR = Menu.FIRST + 2;
	public static final int CONTEXT_MENU_DELETE = 4;

	/**
	 * Dialog ids for showDialog and onCreateDialog. They share numbers with the request codes
	 * above, but the two sets are looked up separately and never meet.
	 */
	public static final int DIALOG_OPTION = 101;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private static final int DIALOG_SORT_OPTION = 103;
	/** import sticky notes */
	private static final int DIALOG_IMPORT = 104;
	/** 'no stickies found' dialog */
	private static final int DIALOG_NO_STICKY_FOUND = 105;
	/** old stickies could not be found. */
	private static final int DIALOG_UPGRADE_OLD_STICKY = 106;
	/** replace current stickies by old stickies */
	private static final int DIALOG_CONFIRM_REPLACE = 107;
	/** importing in progress */
	private static final int DIALOG_IMPORTING = 108;
	private static final int DIALOG_IMPORT_SUCCESSS = 109;
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_FILE_ACCESS = 1000;

	private static final int DIALOG_UPGRADE = 123423;
	/**
	 * Filled by readOldStickies on the UI thread, then read by startImporting's background thread
	 * to replace the stored notes.
	 */
	public ArrayList<Note> mImportedNotesList = new ArrayList<Note>();
	GridLayoutAnimationController mGridLayoutAnimationController;
	/**
	 * Static, so it is shared by every instance of this activity. It stays null until loadData
	 * runs, which waits until storage permissions are granted. Most dialog and result handlers
	 * dereference it without a check.
	 */
	static DBManager mDbManager;
	AdView mAdView;
	private InterstitialAd mInterstitial;
	private Timer mAdTimer;
	BroadcastReceiver mBroadcastReceiver;
	NoteAdapter mNoteAdapter;
	GridView mNoteGrid;
	Label mCurrentTag;
	AdView mQuitBanner;
	/**
	 * The grid cell currently fading out after a delete. It is reset to null when the fade ends,
	 * so a later lookup starts empty.
	 */
	View mTemporaryAnimatedView;
	/** store the position of the view whose menu is trying to be launched */
	int mLongPressedNotePosition;
	View mSort;
	View mSort_bg;
	TextView mSubtitle;
	LinearLayout mAdHolder, mAdHolder1;
	SharedPreferences mPrefs;
	/**
	 * Message for DIALOG_CONFIRM_REPLACE. readOldStickies builds it with the number of notes
	 * found.
	 */
	String mNoOfStickies;
	/**
	 * Grid position that getView highlights and animates; -1 means none. It is set by a grid
	 * click, set to 0 by a NOTES_ADDED broadcast, and reset to -1 after a delete fade or two
	 * seconds after a note update.
	 */
	int mCurrentSelectionPos = -1;
	boolean mAdLoaded = false;
	boolean mReadyForEntryAnimation;

	/**
	 * True while a note opened from the grid is showing. It survives recreation through the saved
	 * state and is cleared on any activity result. onDestroy skips the database flush while it is
	 * true.
	 */
	boolean mPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity keeps the flag, so a destroy that follows still skips the flush for
		// an open note view.
		if (savedInstanceState != null) {
			mPaused = savedInstanceState.getBoolean("paused");
		}
		// The terms screen is started on top and not waited for. This activity carries on creating
		// its views, and checkForFirstLaunch keeps the first-launch flag set until the terms are
		// accepted.
		if( !WebViewActivity.isTOSAccepted( this )){
			Intent intent =new Intent( this, WebViewActivity.class);
			intent.putExtra( "url", "file:///android_asset/tos_sticky.html");
			intent.putExtra( "title", getString( R.string.tos_title));
			intent.putExtra( "tos", true );
			startActivity( intent );
		}
		// requestPermission returns true when it had to ask. Loading is then deferred to
		// onRequestPermissionsResult, so the grid stays empty until permission arrives.
		if( !requestPermission( PERMISSION_FILE_ACCESS )){
			loadData();
		}

		// Stops a reminder sound that may still be playing when the main screen opens.
		sendBroadcast(new Intent("com.prineno.stickies.REMINDER_STOP"));
		mPrefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		// apply theme
		setTheme(mPrefs);
		// The layout must be set before setUpViews, which looks up views by id in it.
		setContentView(R.layout.main);
		setUpViews();
		// The banner is loaded one second after start. Timer runs its task on its own thread, so
		// the AdView work is posted back to the UI thread. onDestroy cancels the timer.
		mAdTimer = new Timer();
		mAdTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadAds();
					}
				});
			}
		}, 1000);
		// Loaded now so the rectangle ad may already be filled when back is pressed and
		// confirmQuit places it in the dialog.
		loadQuitBanner();
		loadAdMobInterstitial();
		createNotificationChannel(this);
		
	}

	@Override
	protected void onPause() {
		// The null checks are needed because mAdView is created only when the one-second timer
		// fires, so an early pause finds it null.
		if (mAdView != null) {
			mAdView.pause();
		}
		if( mQuitBanner !=null){
			mQuitBanner.pause();
		}
		super.onPause();
	}
	private void createNotificationChannel( Context context) {
		// Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("stickies", "Reminders", importance);
            channel.setDescription("Alarm");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService( NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
	@Override
	public void onBackPressed() {
		confirmQuit();

	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		if( mQuitBanner !=null){
			mQuitBanner.resume();
		}
		mPaused = false;
		// Runs on every resume, not only in onCreate. The first-launch flag can then be cleared
		// after the user returns from the terms screen.
		checkForFirstLaunch(getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE));
		// mDbManager is null until permission is granted and loadData has run.
		if (mDbManager != null) {
			mDbManager.updateReminders(this);
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("paused", mPaused);
		super.onSaveInstanceState(outState);
	}

	/**
	 * firstlaunch defaults to true. While it is set, sample notes are added if the note list is
	 * empty. The flag is cleared only after the terms are accepted, so resumes before that repeat
	 * the check; once a sample note exists, later passes add nothing.
	 */
	private void checkForFirstLaunch(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		if (prefs.getBoolean("firstlaunch", true)) {
			if (mDbManager != null) {
				if (mDbManager.mNotesList.size() == 0) {
					// if no sticky is stored, add a sample note
					addsampleNote();
					e.commit();
				}
				if( WebViewActivity.isTOSAccepted( this)){
					e.putBoolean("firstlaunch", false);
					e.commit();
				}
				
			}
		}
	}

	private void setTheme(SharedPreferences prefs) {
		prefs.getInt("theme", 0);
	}

	public void changeTheme(View v) {
		getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * The receiver is registered before startLoading, so a NOTES_LOADED broadcast sent in response
	 * to the load reaches updateGridAdapter. The receiver stays registered until onDestroy.
	 */
	private void loadData() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A playing reminder is answered at once with a stop broadcast, and the method
				// returns before the note actions are checked.
				if ("com.prineno.stickies.REMINDER_PLAYING".equals(intent
						.getAction())) {
					// send a stop alarm broadcast, otherwise sound will
					// keep looping
					sendBroadcast(new Intent("com.prineno.stickies.REMINDER_STOP"));
					return;
				}

				if ("com.prineno.stickies.QUIT".equals(intent.getAction())) {
					finish();
					return;
				}
				
				// Marks the first cell to be highlighted. It does not redraw anything; the grid
				// picks up the position on the next getView, for example after NOTES_LOADED.
				if ("com.gs.note.NOTES_ADDED".equals(intent.getAction())) {
					mCurrentSelectionPos = 0;
				}
				if ("com.gs.note.NOTES_LOADED".equals(intent.getAction())) {
					updateGridAdapter();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"com.gs.note.NOTES_LOADED");
		intentFilter.addAction("com.gs.note.NOTES_ADDED");
		intentFilter.addAction("com.prineno.stickies.REMINDER_PLAYING");
		intentFilter.addAction("com.prineno.stickies.QUIT");
		registerReceiver(mBroadcastReceiver, intentFilter);
		mDbManager = DBManager.getIntance(NoteItActivity_Dup.this);
		mDbManager.startLoading();
	}

	/**
	 * Wires the grid, its adapter, the click and long-press handlers and the toolbar buttons. The
	 * entry fade lasts 400 ms. Row and column delays are fractions of that duration, so each row
	 * starts 200 ms after the one above and each column 40 ms after its left neighbour.
	 */
	private void setUpViews() {
		mAdHolder = (LinearLayout) findViewById(R.id.ad_holder);
		AlphaAnimation entryAnimation = new AlphaAnimation(0.0f, 1.0f);
		entryAnimation.setDuration(400);
		mGridLayoutAnimationController = new GridLayoutAnimationController(
				entryAnimation);
		mGridLayoutAnimationController.setRowDelay(0.5f);
		mGridLayoutAnimationController
				.setDirection(GridLayoutAnimationController.DIRECTION_TOP_TO_BOTTOM);
		mGridLayoutAnimationController.setColumnDelay(0.1f);
		mSubtitle = (TextView) findViewById(R.id.subtitle);
		mNoteGrid = (GridView) findViewById(R.id.grid_view);
		// At this point the adapter clones the manager's list if it is already loaded; otherwise
		// it stays empty until updateGridAdapter assigns a list.
		mNoteAdapter = new NoteAdapter();
		mNoteGrid.setAdapter(mNoteAdapter);
		mNoteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The tag holds the note id. The padding cells that NoteAdapter adds after the
				// notes carry a null tag and ignore clicks.
				if (v.getTag() != null) {
					mCurrentSelectionPos = position;
					// Marks a note view as open, so a destroy while it shows does not flush the
					// manager.
					mPaused = true;
					Intent intent = new Intent(NoteItActivity_Dup.this,
							NoteViewActivity.class);
					intent.putExtra("id", (Integer) v.getTag());
					startActivityForResult(intent, ACTIVITY_NOTE_VIEW);
							
				}
			}

		});
		mNoteGrid.setAnimationCacheEnabled(false);
		mNoteGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// the padding cells of the last row carry no note
						if (view.getTag() == null) {
							return false;
						}
						// Every long-press option reads the note at this position from the
						// adapter's list, including the result cases 101 and 102 when their
						// activities return.
						mLongPressedNotePosition = position;
						// The option dialog removes itself on a choice or cancel, so the next long
						// press builds it again with the new note's title and icon.
						showDialog(DIALOG_OPTION);
						return true;
					}
				});
		mNoteGrid.setLayoutAnimation(mGridLayoutAnimationController);
		findViewById(R.id.add_note).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NoteItActivity_Dup.this,
						NewNoteActivity.class);
				// Answered by case 106 in onActivityResult, which refreshes the grid when a note
				// id comes back.
				startActivityForResult(intent, ACTIVITY_NEW_STICKY);
			}
		});
		findViewById(R.id.search_note).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Starts the platform search, which this activity does not handle itself.
						onSearchRequested();
					}
				});
		mSort = findViewById(R.id.sort_note);
		mSort.setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.menu_labels).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_labels:
			labelsDialog();
			break;
		case R.id.sort_note:
			showDialog(DIALOG_SORT_OPTION);
			break;
		case R.id.menu:
			showPopup(v);
			break;
		}
	}

	/**
	 * Inflates the same menu resource as onCreateOptionsMenu and sends item clicks to
	 * onMenuItemClick.
	 */
	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		// This activity implements OnMenuItemClickListener
		popup.getMenuInflater().inflate(R.menu.main_screen, popup.getMenu());
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The popup items lead to the same screens as onMenuItemSelected. Every item returns true,
		// so the click counts as handled even when no case matches.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.about_menu:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case NoteItActivity_Dup.MENU_ADD_NOTE:
			startActivityForResult(new Intent(this, NoteViewActivity.class),
					ACTIVITY_NOTE_VIEW);
			break;
		case R.id.menu_manage_labels:
			Intent intent = new Intent(this, ManageLabelsActivity.class);
			startActivityForResult(intent, ACTIVITY_MANAGE_LABELS);
			break;
		case R.id.menu_upgrade:
			showDialog(DIALOG_UPGRADE);
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_OPTION:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The note comes from the adapter's list, which may be filtered by label, not from the
			// manager's full list. The position is therefore only valid for the list currently
			// shown.
			Note note = mNoteAdapter.mLocalList.get(mLongPressedNotePosition);
			builder.setTitle(note.mContent);
			// Color ids 0 to 3 map to yellow, green, blue and pink, as in NoteAdapter.getView. Any
			// other id leaves the dialog without an icon.
			if (note.mColorId == 0) {
				builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.sticky)), this));
			} else if (note.mColorId == 1) {
				builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.sticky_green)), this));
			} else if (note.mColorId == 2) {
				builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.sticky_blue)), this));
			} else if (note.mColorId == 3) {
				builder.setIcon(Utils.createIconThumbnail(new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.sticky_pink)), this));
			}
			// The `which` index follows OptionsAdapter's row order: 0 copy, 1 share, 2 reminder, 3
			// color, 4 delete. Changing one order without the other runs the wrong action.
			builder.setAdapter(new OptionsAdapter(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d("StickyNotes", "option: " + which);
							// Removed rather than dismissed, so its title and icon are not reused
							// for another note.
							removeDialog(DIALOG_OPTION);
							HashMap<String, String> map = new HashMap<String, String>(1);
							map.put("screen", "0");
							switch (which) {
							case 0:
								copyNotetoClipBoard();
								break;
							case 1:
								shareNote();
								break;
							case 2:
								launchReminder();
								break;
							case 3:
								// The chosen color comes back in case 102 of onActivityResult and
								// is written to the long-pressed note.
								startActivityForResult(new Intent(
										NoteItActivity_Dup.this,
										NewColorPickerActivity.class),
										ACTIVITY_COLOR_PICKER);
								break;
							case 4:
								showDialog(DIALOG_CONFIRM_DELETE);
								break;
							}
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_OPTION);
				}
			});
			return builder.create();
		case DIALOG_CONFIRM_DELETE:
			builder = new AlertDialog.Builder(this);
			// Built once and cached, since its text never changes. OK deletes the long-pressed
			// note; Cancel only dismisses.
			builder.setTitle(R.string.confirm_delete)
					.setMessage(R.string.confirm_delete_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									deleteNote();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dismissDialog(DIALOG_CONFIRM_DELETE);
								}
							});
			return builder.create();
		case DIALOG_SORT_OPTION:
			// The item order defines the stored sort_option values: 0 color, 1 date created, 2
			// date modified, 3 alphabetical. When nothing is stored, 1 is checked.
			String[] items = new String[] { getString(R.string.color),
					getString(R.string.date_created),
					getString(R.string.date_modified),
					getString(R.string.alphabetical) };
			int opt = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt("sort_option", 1);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sort_by).setSingleChoiceItems(items, opt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The choice is stored before sortNotes runs, so the manager can read
							// the new option while sorting. The grid is then refilled from the
							// sorted list, the adapter is reattached, and a reload broadcast is
							// sent for other receivers.
							getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
									.putInt("sort_option", which).commit();
							mDbManager.sortNotes();
							updateGridAdapter();
							mNoteGrid.setAdapter(mNoteAdapter);
							sendBroadcast(new Intent(
									"com.prineno.stickies.RELOAD_ALL_NOTES"));
						}
					});
			return builder.create();
		case DIALOG_IMPORT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_import)
					.setMessage(R.string.import_desc)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.continue_option,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Reading the old provider picks which of the three follow-up
									// dialogs appears.
									readOldStickies();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		case DIALOG_NO_STICKY_FOUND:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.import_failed)
					.setMessage(R.string.no_stickies_found)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.ok, null);
			return builder.create();
		// Shown when the old provider cannot be queried at all, as opposed to being queried and
		// returning no rows.
		case DIALOG_UPGRADE_OLD_STICKY:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_import)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.upgrade_old_sticky)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		case DIALOG_CONFIRM_REPLACE:
			builder = new AlertDialog.Builder(this);
			// The message is read when the dialog is created, which is why readOldStickies removes
			// the dialog before each show.
			builder.setTitle(R.string.menu_import)
					.setMessage(mNoOfStickies)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									startImporting();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		case DIALOG_IMPORTING:
			// Cannot be cancelled by the user. startImporting dismisses it from the UI thread once
			// the notes are written.
			final ProgressDialog d = new ProgressDialog(this);
			d.setCancelable(false);
			d.setMessage(getString(R.string.importing));
			return d;
		case DIALOG_IMPORT_SUCCESSS:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_import);
			builder.setMessage(R.string.import_successful).setPositiveButton(
					R.string.ok, null);
			return builder.create();
		case DIALOG_UPGRADE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upgrade)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.go_adfree_msg)
					.setPositiveButton(R.string.purchase,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Opens a store link for the paid version. A missing handler
									// app produces a toast instead of an exception.
									launchMarketForUpgrade();
								}
							})
					.setNegativeButton(R.string.i_love_ads,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Uses the text-only clipboard service. The copied text is the long-pressed note's content.
	 */
	private void copyNotetoClipBoard() {
		final String text = mNoteAdapter.mLocalList.get(mLongPressedNotePosition).mContent;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		Toast.makeText(NoteItActivity_Dup.this,
				getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
		clipboard.setText(text);
	}

	/**
	 * launches a share activity for the currently selected note
	 */
	private void shareNote() {
		final String text = mNoteAdapter.mLocalList.get(mLongPressedNotePosition).mContent;
		// Empty or null content shows a toast and no chooser appears.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.empty_text), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The send intent carries plain text in EXTRA_TEXT, and the user picks the target app
			// from a chooser.
			intent.setType("text/*");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(intent,
					getText(R.string.share_using)));
		}
	}

	/**
	 * The note leaves the database first, then its cell fades over 500 ms and the grid is refilled
	 * when the fade ends. A cell that is off screen has no child view, so the grid is refilled at
	 * once. Any enabled reminder for the note is cancelled as well.
	 */
	private void deleteNote() {
		Note deletedNote = mNoteAdapter.mLocalList.get(mLongPressedNotePosition);
		mDbManager.deleteNote(deletedNote);
		// Child views are indexed from the first visible cell: a note at position 7 with the first
		// visible position at 4 is child 3.
		mTemporaryAnimatedView = mNoteGrid.getChildAt(mLongPressedNotePosition
				- mNoteGrid.getFirstVisiblePosition());
		if (mTemporaryAnimatedView != null) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mTemporaryAnimatedView = null;
					mCurrentSelectionPos = -1;
					updateGridAdapter();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
			mTemporaryAnimatedView.startAnimation(animation);
		} else {
			updateGridAdapter();
		}
		// The Note object is still held here after removal from the manager, so its reminder
		// fields can still be read.
		if (deletedNote.mReminderEnabled == 1) {
			ReminderHelper.removeReminder(this, deletedNote);
		}
	}

	/**
	 * The reminder screen opens with the note's stored time. A stored time of -1 means no
	 * reminder, and the screen then opens at now plus 600000 ms, ten minutes. The result is
	 * handled in case 101.
	 */
	private void launchReminder() {
		Intent intent = new Intent(NoteItActivity_Dup.this,
				NewReminderActivity.class);
		Note note = mNoteAdapter.mLocalList.get(mLongPressedNotePosition);
		if (note != null) {
			if (note.mReminderTime == -1) {
				// launch the reminder with current date + 10 mins if no reminder
				// is set
				intent.putExtra("reminder", System.currentTimeMillis()
						+ (10 * 60 * 1000));
			} else {
				intent.putExtra("reminder", note.mReminderTime);
			}
			intent.putExtra( "reminderenabled", note.mReminderEnabled);
		}

		startActivityForResult(intent, ACTIVITY_REMINDER);
	}

	/**
	 * Shows the background view on touch down and fades it out over 500 ms on touch up, hiding it
	 * when the fade ends. Returning false lets the source view still handle the touch, such as its
	 * click.
	 */
	private void setAnim(View source, final View background) {

		source.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Clears any running fade, so a new press shows the background at full
					// opacity.
					background.setAnimation(null);
					background.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(500);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							background.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					background.startAnimation(animation);
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Any returning child activity ends the paused state, so a later destroy flushes the
		// manager again.
		mPaused = false;
		switch (requestCode) {
		// returning after viewing or editing a note
		case 100:
			// coming back from add, edit, delete operation
			Log.d( "", "onActivityResult");
			if (intent != null) {
				Log.d( "", intent.toString());
				int deletedNoteId = intent.getIntExtra("deletednoteid", -1);
				if (deletedNoteId != -1) {
					// find the view with id
					int fvp = mNoteGrid.getFirstVisiblePosition();
					int lvp = mNoteGrid.getLastVisiblePosition();
					Log.d( "", " fvp " + fvp + " lvp: " + lvp + " deletedNoteId: " + deletedNoteId + " size: " + mNoteAdapter.mLocalList.size());
					// the padding cells after the notes carry no note
					for (int i = fvp; i <= Math.min(lvp, mNoteAdapter.mLocalList.size() - 1); ++i) {
						Log.d( "", " i " + i + " noteId: " + mNoteAdapter.mLocalList.get(i).mNoteId);
						if (mNoteAdapter.mLocalList.get(i).mNoteId == deletedNoteId) {

							mTemporaryAnimatedView = mNoteGrid.getChildAt(i - fvp);
							break;
						}
					}
					// If the deleted note is off screen no view is found and nothing fades here.
					if (mTemporaryAnimatedView != null) {
						// show animation
						AlphaAnimation animation = new AlphaAnimation(1.0f,
								0.0f);
						animation.setDuration(500);
						animation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationEnd(
											Animation animation) {
										mTemporaryAnimatedView = null;
										mCurrentSelectionPos = -1;
										updateGridAdapter();
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationStart(
											Animation animation) {
									}
								});
						mTemporaryAnimatedView.startAnimation(animation);
					}else{
						Log.d( "", " could not find the view to delete ");
					}
				} else if (intent.getIntExtra("addednoteid", -1) != -1) {
					// Reattaching the adapter resets the grid after an addition.
					updateGridAdapter();
					mNoteGrid.setAdapter(mNoteAdapter);

				} else if (intent.getIntExtra("updatednoteid", -1) != -1) {
					// The highlight stays on the clicked position for this refresh. The background
					// thread clears the position after two seconds without redrawing, so the
					// highlight goes away at the next getView for that cell.
					updateGridAdapter();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mCurrentSelectionPos = -1;
						}
					}).start();

				}
			}
			break;
		case 101:
			if (resultCode == RESULT_OK) {
				// coming back after setting a reminder
				long reminderTime = intent.getLongExtra("reminder", 0);
				Note currentNote = mNoteAdapter.mLocalList
						.get(mLongPressedNotePosition);
				currentNote.mReminderEnabled = intent.getIntExtra(
						"reminderenabled", 1);
				currentNote.mReminderTime = reminderTime;
				mDbManager.updateNote(this, currentNote);
				updateGridAdapter();

				ReminderHelper.addReminder(this, currentNote);
			}
			break;
		case 102:
			if (resultCode == RESULT_OK) {
				// A missing extra gives -1, which getView does not map to any icon.
				int colorId = intent.getIntExtra("colorid", -1);
				Note currentNote = mNoteAdapter.mLocalList
						.get(mLongPressedNotePosition);
				currentNote.mColorId = colorId;
				mDbManager.updateNote(this, currentNote);
				updateGridAdapter();
				// Other receivers are told to reload, so views of the same note outside this grid
				// pick up the new color.
				sendBroadcast(new Intent("com.prineno.stickies.RELOAD_ALL_NOTES"));
			}
			break;
		// Runs whatever the result code. If the selected label was deleted on the labels screen,
		// the filter falls back to 0, meaning all notes, and the grid is refilled.
		case 105:
			int labelId = mPrefs.getInt("label", 0);
			boolean found = false;
			for (Label l : mDbManager.mTagsList) {
				if (l.mId == labelId) {
					found = true;
					break;
				}
			}
			if (!found) {
				mPrefs.edit().putInt("label", 0).commit();
				updateGridAdapter();
			}
			// The interstitial is shown only when more than two notes exist and the ad has loaded.
			if (mDbManager.mNotesList != null
					&& mDbManager.mNotesList.size() > 2)
				showInterstitial();
			break;
		case 106:
			if (intent != null) {
				if (intent.getIntExtra("addednoteid", -1) != -1) {
					updateGridAdapter();
					mNoteGrid.setAdapter(mNoteAdapter);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A menu info that is not an adapter context menu info fails the cast and the method returns
	 * before adding anything or calling the superclass.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.add(0, 0, 0, "Share").setIcon(R.drawable.share_fly);
		} catch (ClassCastException e) {
			return;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Grid adapter over mLocalList, either a shallow clone of the manager's list or a
	 * label-filtered list. The count adds one extra row of empty cells: 7 notes in 3 columns give
	 * 10 cells, and positions 7 to 9 are invisible with a null tag.
	 */
	class NoteAdapter extends BaseAdapter {
		ArrayList<Note> mLocalList;

		public NoteAdapter() {
			if (mDbManager != null) {
				if (mDbManager.mNotesList != null) {
					// ArrayList.clone copies the list but not the Note objects. Edits to a Note,
					// such as a new color or reminder, therefore show in both lists, while
					// additions, removals and sorting need a new copy.
					mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
				}
			}
		}

		@Override
		public int getCount() {
			// Before the first load the grid has no cells at all, not even the padding row.
			if (mLocalList == null) {
				return 0;
			}
			return (mLocalList.size() + mNoteGrid.getNumColumns());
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Note mNote = null;
			// Positions past the last note are padding and get no Note.
			if (position < mLocalList.size()) {
				mNote = mLocalList.get(position);
			}
			NoteIconView iconView;
			// Recycled views keep their previous visibility, tag, background and animation, so
			// each of these is set again below on every bind.
			if (convertView == null) {
				iconView = (NoteIconView) getLayoutInflater().inflate(R.layout.note_iconview, null);
			} else {
				iconView = (NoteIconView) convertView;
			}

			if (mNote != null) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setTag(mNote.mNoteId);
				iconView.setText(mNote.mContent);
				if (mNote.mReminderEnabled == 1) {
					iconView.mReminderIndicator.setVisibility(View.VISIBLE);
				} else {
					iconView.mReminderIndicator.setVisibility(View.INVISIBLE);
				}
				iconView.setBackgroundDrawable( null );

				// Only the selected position gets the pressed background and the entry animation;
				// other cells have their animation cleared so a recycled view does not replay it.
				if( position == mCurrentSelectionPos ){
					iconView.setBackgroundResource(
						R.drawable.btn_keyboard_key_light_pressed_holo
					);
					iconView.startEntryAnimation();
				}else{
					iconView.setAnimation( null );
				}

				if (mNote.mColorId == 0) {// yellow
					iconView.mIcon.setImageResource(R.drawable.sticky);
					iconView.mTinySnippet.setTextColor( getResources().getColor( R.color.yellow_text ));
				} else if (mNote.mColorId == 1) {// green
					iconView.mIcon.setImageResource(R.drawable.sticky_green);
					iconView.mTinySnippet.setTextColor( getResources().getColor( R.color.green_text ));
				} else if (mNote.mColorId == 2) {// blue
					iconView.mIcon.setImageResource(R.drawable.sticky_blue);
					iconView.mTinySnippet.setTextColor( getResources().getColor( R.color.blue_text ));
				} else if (mNote.mColorId == 3) {// pink
					iconView.mIcon.setImageResource(R.drawable.sticky_pink);
					iconView.mTinySnippet.setTextColor( getResources().getColor( R.color.pink_text ));
				}

			} else {
				iconView.setTag(null);
				iconView.setVisibility(View.INVISIBLE);
			}

			return iconView;
		}

		/**
		 * Refills from the manager's list under the current label filter and updates the subtitle.
		 */
		public void refreshNotes() {
			// keeps the label filter and the subtitle
			updateGridAdapter();
		}
	}

	/**
	 * A fixed five-row list for the long-press dialog. Its content never changes, so observer
	 * registration is ignored and there is a single view type.
	 */
	class OptionsAdapter implements ListAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout optionIcon = null;
			if (convertView == null) {
				optionIcon = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
			} else {
				optionIcon = (LinearLayout) convertView;
			}
			TextView option = (TextView) optionIcon.findViewById(R.id.option);
			// Above API level 10 the text is white; older levels use the mainbg color resource.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				option.setTextColor(Color.WHITE);
			} else
				option.setTextColor( getResources().getColor( R.color.mainbg));
			if (position == 0) {
				option.setText( R.string.copy_to_clip);
			} else if (position == 1) {
				option.setText( R.string.share);
			} else if (position == 2) {
				option.setText( R.string.reminder);
			} else if (position == 3) {
				option.setText( R.string.color);
			} else if (position == 4) {
				option.setText( R.string.delete);
			}
			return optionIcon;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return 5;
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
		public int getItemViewType(int position) {
			return 0;
		}
	}

	/**
	 * Builds a smart banner, puts it in the ad holder and requests an ad. A load shows the holder;
	 * a failure empties the holder and sets its height to 0 so it takes no space. The timer in
	 * onCreate calls this on the UI thread.
	 */
	private void loadAds() {

		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setAdUnitId( Utils.getBannerId(this));
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		mAdHolder.removeAllViews();
		mAdHolder.addView(mAdView);
		mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				mAdHolder.setVisibility(View.VISIBLE);
				mAdLoaded = true;
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.d("NoteView", "Ad failed....");
				if( mAdHolder != null ){
					mAdHolder.removeAllViews();
				}
				ViewGroup.LayoutParams params = mAdHolder.getLayoutParams();
				params.height = 0;
				mAdHolder.setLayoutParams(params);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
		});
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		if (mAdTimer != null)
			mAdTimer.cancel();
		if (mAdView != null)
			mAdView.destroy();
		if (mQuitBanner != null)
			mQuitBanner.destroy();
		// unregisterReceiver throws when nothing was registered, for example when permission was
		// refused and loadData never ran. The catch lets the rest of onDestroy continue.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A destroy while a note view from the grid is open skips the flush.
		if (!mPaused) {
			if (mDbManager != null) {
				mDbManager.flush();
			}
		}
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Temp-file removal and the backup run on a separate thread that outlives the
			// activity. They use the static mDbManager, not views.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// delete all cached files
					File f = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/Notepad/temp");
					deleteFiles(f);
					if (mDbManager != null) {
						startBackUp();
					}
				}
			}).start();
		}
		mInterstitial = null;
		super.onDestroy();
	}

	/**
	 * Removes only the files directly inside the folder, then the folder itself. If a subfolder
	 * remains, File.delete on the non-empty folder returns false and the folder stays.
	 */
	private void deleteFiles(File dir) {
		// delete all cached files
		if (dir.exists()) {
			String[] files = dir.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					new File(dir, files[i]).delete();
				}
			}
			dir.delete();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_screen, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			// The upgrade item is removed on every menu preparation, so the options menu never
			// offers it.
			getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
			menu.removeItem(R.id.menu_upgrade);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns the superclass result rather than true, so the item continues through the
		// default dispatch after the screen is started.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.about_menu:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_upgrade:
			showDialog( DIALOG_UPGRADE );
			break;
		case MENU_ADD_NOTE:
			startActivityForResult(new Intent(this, NoteViewActivity.class),
					ACTIVITY_NOTE_VIEW);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Runs only when external storage is mounted and the noteit folder does not exist there. Four
	 * labels are added, taking their ids from addTag. Two notes are then stored with tag ids 1 and
	 * 2.
	 */
	private void addsampleNote() {
		final String state = Environment.getExternalStorageState();
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "Notepad/noteit");
		// has the user already deleted all default notes ?
		if ( Environment.MEDIA_MOUNTED.equals(state) && !folder.exists()) {
			Label tag = new Label(0, "Work");
			tag.mId = mDbManager.addTag(tag);
			Label tag1 = new Label(0, "Personal");
			tag1.mId = mDbManager.addTag(tag1);
			tag = new Label(0, "ToDo");
			tag.mId = mDbManager.addTag(tag);
			Label tag2 = new Label(0, "Inspiration");
			tag2.mId = mDbManager.addTag(tag2);

			Note note = new Note();
			note.mContent = getString(R.string.sample_sticky_features);
			note.mColorId = 1;
			// The cast keeps the low 32 bits of the current time in milliseconds.
			note.mNoteId = (int) System.currentTimeMillis();
			note.mCreatedTime = System.currentTimeMillis();
			note.mLastModified = System.currentTimeMillis();
			note.mTagIds.add(1);
			mDbManager.addNote(note);

			Note note1 = new Note();
			note1.mContent = getString(R.string.sample_sticky_sample);
			note1.mColorId = 0;
			// one more than the first, which may have been added within the same millisecond
			note1.mNoteId = note.mNoteId + 1;
			note1.mCreatedTime = System.currentTimeMillis();
			note1.mLastModified = System.currentTimeMillis();
			note1.mTagIds.add(2);
			mDbManager.addNote(note1);

			Utils.Log("adding sample note...");
		}
	}

	/**
	 * A stored label of 0 shows every note. Any other value keeps the notes whose mTagIds contain
	 * it: with label 5, a note tagged [2, 5] is kept and one tagged [2] is dropped. Nothing
	 * happens while the manager's list is null.
	 */
	private void updateGridAdapter() {
		Integer labelId = mPrefs.getInt("label", 0);
		Utils.Log("labelId : " + labelId);
		// update the adapter with new list from full list.
		if( mDbManager.mNotesList != null ){
			if (labelId != 0) {
				ArrayList<Note> filteredList = new ArrayList<Note>();
				for (Note note : mDbManager.mNotesList) {
					if (note.mTagIds.contains(labelId)) {
						filteredList.add(note);
					}
				}
				mNoteAdapter.mLocalList = filteredList;
			} else {
				// The adapter holds a clone, so sorting or editing mDbManager.mNotesList does not
				// change what the grid shows until this method runs again.
				mNoteAdapter.mLocalList = (ArrayList<Note>) mDbManager.mNotesList.clone();
			}
			mNoteAdapter.notifyDataSetChanged();
			updateSubtitle();
		}
	}

	/**
	 * Queries the old notes provider and copies each row into a new Note. A null cursor means the
	 * provider is unavailable and shows the upgrade dialog; zero rows show the not-found dialog.
	 * getColumnIndexOrThrow throws if a column is missing.
	 */
	private void readOldStickies() {
		Cursor c = getContentResolver().query(
				Uri.parse("content://com.prineno.stickies.stickyprovider/notes"),
				null, null, null, null);

		if (c != null) {
			// pick the necessary columns from cursor
			if (c.getCount() > 0) {
				mImportedNotesList.clear();
				int _id = c.getColumnIndexOrThrow("_id");
				int content = c.getColumnIndexOrThrow("content");
				int customiconfilename = c
						.getColumnIndexOrThrow("customiconfilename");
				int lastmodified = c.getColumnIndexOrThrow("lastmodified");
				int remindertime = c.getColumnIndexOrThrow("remindertime");
				int reminderenabled = c.getColumnIndexOrThrow("reminderenabled");
				int colorid = c.getColumnIndexOrThrow("colorid");
				int createdtime = c.getColumnIndexOrThrow("createdtime");

				if (c.moveToFirst()) {
					do {
						Note note = new Note();
						note.mNoteId = c.getInt(_id);
						note.mContent = c.getString(content);
						// The old provider's customiconfilename column is stored in mFolderId.
						note.mFolderId = c.getInt(customiconfilename);
						note.mLastModified = c.getLong(lastmodified);
						note.mReminderTime = c.getLong(remindertime);
						note.mReminderEnabled = c.getInt(reminderenabled);
						note.mColorId = c.getInt(colorid);
						note.mCreatedTime = c.getLong(createdtime);
						mImportedNotesList.add(note);
					} while (c.moveToNext());
				}
				c.close();

				mNoOfStickies = getString(R.string.found_x_stickies);
				// The placeholder "xxx" in the message is replaced by the count, so 12 notes give
				// the string with 12 in its place.
				mNoOfStickies = mNoOfStickies.replace("xxx", ""
						+ mImportedNotesList.size());
				// a kept dialog would show the count of an earlier import
				removeDialog(DIALOG_CONFIRM_REPLACE);
				showDialog(DIALOG_CONFIRM_REPLACE);

			} else {
				showDialog(DIALOG_NO_STICKY_FOUND);
			}
			c.close();
		} else {
			showDialog(DIALOG_UPGRADE_OLD_STICKY);
		}
	}

	/**
	 * Replaces the stored notes with the imported ones, without merging. The writes run on a
	 * background thread behind the non-cancelable progress dialog. The UI thread then dismisses
	 * the dialog, refills the grid, replays the entry animation and reports success.
	 */
	private void startImporting() {
		showDialog(DIALOG_IMPORTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDbManager.deleteAllAnotes();
				for (Note note : mImportedNotesList) {
					mDbManager.addNote(note);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_IMPORTING);
						mNoteAdapter.refreshNotes();
						mNoteAdapter.notifyDataSetChanged();

						mGridLayoutAnimationController.start();

						showDialog(DIALOG_IMPORT_SUCCESSS);
					}
				});
			}
		}).start();
	}

	private void launchMarketForUpgrade() {
		Uri marketUri = Uri.parse(getString(R.string.market_link_upgrade) + "com.gs.stickitpaid");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			// startActivity throws ActivityNotFoundException when no app can open the URI; the
			// toast replaces the crash.
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates and requests the interstitial on the UI thread. It is shown later by
	 * showInterstitial only if it has finished loading.
	 */
	public void loadAdMobInterstitial() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mInterstitial = new InterstitialAd(NoteItActivity_Dup.this);

				mInterstitial.setAdUnitId(Utils.getInterstitialId(NoteItActivity_Dup.this));
				AdRequest adRequest = new AdRequest.Builder()
					.build();
				mInterstitial.loadAd(adRequest);
				mInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}
				});
			}
		});
	}

	/**
	 * Shows nothing when the interstitial was never created or has not loaded.
	 */
	private void showInterstitial() {
		if (mInterstitial != null){
			if( mInterstitial.isLoaded() ){
				mInterstitial.show();
			}
		}
	}

	/**
	 * A new dialog is built on each back press. The preloaded quit banner is placed in a holder
	 * layout, and opening the ad finishes the activity.
	 */
	private void confirmQuit() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.confirm_quit)).setCancelable(true)
				.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						finish();
					}
				}).setNegativeButton(getString(android.R.string.cancel), null);
		alert.setTitle(null);
		final AlertDialog dialog = alert.create();
		final LinearLayout nativeAdHolder = new LinearLayout(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// A view can have only one parent, so the banner is detached on dismiss. Otherwise
				// adding it to the next dialog's holder would throw.
				nativeAdHolder.removeAllViews();
			}
		});
		final LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		adParams.gravity = Gravity.CENTER_HORIZONTAL;
		if( mQuitBanner != null ){
			mQuitBanner.setLayoutParams(adParams);
			nativeAdHolder.addView(mQuitBanner);
			mQuitBanner.setAdListener(new AdListener(){
				@Override
				public void onAdOpened(){
					finish();
					super.onAdOpened();
				}
			});
		}
			
		dialog.setView( nativeAdHolder);
		dialog.show();
	}

	/**
	 * Lists "All - n" followed by each label with its note count, counted by scanning every note's
	 * tag ids. Item i maps to mTagsList at i - 1: with labels Work and Home and the stored label
	 * being Home's id, Home is item 2 and starts checked. The counts are written back into each
	 * Label's mNoteCount.
	 */
	private void labelsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String labels[] = null;
		int selectedItem = 0;
		labels = new String[mDbManager.mTagsList.size() + 1];
		Integer mLabelId = mPrefs.getInt("label", 0);
		int l = mDbManager.mNotesList.size();

		labels[0] = getString(R.string.all_tag) + " - " + l;

		for (int i = 1; i < labels.length; ++i) {
			Label t = mDbManager.mTagsList.get( i-1);
			if (mLabelId.equals(t.mId)) {
				selectedItem = i;
			}
			t.mNoteCount = 0;
			for (int k = 0; k < l; k++) {
				if (mDbManager.mNotesList.get(k).mTagIds
						.contains(t.mId)) {
					t.mNoteCount++;
				}
			}
			labels[i] = t.mName + " - " + t.mNoteCount;
		}
		builder.setTitle(R.string.labels).setCancelable(true)
				.setSingleChoiceItems(labels, selectedItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int which) {
								// Item 0 stores label 0, which updateGridAdapter treats as no
								// filter.
								if (which == 0) {
									// store this value in preference
									mPrefs.edit().putInt("label", 0)
											.commit();
								} else{
									Label currentLabel = mDbManager.mTagsList.get(which - 1);
									mPrefs.edit().putInt(
											"label",
											currentLabel.mId)
											.commit();
								}
								dialog.dismiss();
								updateGridAdapter();
								// The layout animation is set again so the refilled grid fades in
								// row by row.
								mNoteGrid
										.setLayoutAnimation(mGridLayoutAnimationController);
							}
						})
				.setPositiveButton(getString(R.string.manage),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										NoteItActivity_Dup.this,
										ManageLabelsActivity.class);
								startActivityForResult(intent,
										ACTIVITY_MANAGE_LABELS);
							}
						})
				.setNegativeButton(getString(R.string.done),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		android.app.AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the labels dialog by any path can show the interstitial when more than
				// two notes exist.
				if (mDbManager.mNotesList != null
						&& mDbManager.mNotesList.size() > 2)
					showInterstitial();
			}
		});
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}

	/**
	 * Shows the current label's name and the count of notes in the adapter, for example "Work -
	 * 3". If the stored id matches no label, only the count is shown; label 0 shows the all-notes
	 * string with the count. The matched label is kept in mCurrentTag.
	 */
	private void updateSubtitle() {
		Integer mLabelId = mPrefs.getInt("label", 0);
		int count = 0;
		if (mNoteAdapter == null || mNoteAdapter.mLocalList == null) {
			count = 0;
		} else {
			count = mNoteAdapter.mLocalList.size();
		}
		if (mLabelId != 0) {
			String tagName = "";
			for (Label t : mDbManager.mTagsList) {
				if (mLabelId.equals(t.mId)) {
					mCurrentTag = t;
					tagName = mCurrentTag.mName;
					break;
				}
			}
			if (!TextUtils.isEmpty(tagName)) {
				mSubtitle.setText(tagName + " - " + count);
			} else {
				mSubtitle.setText("" + count);
			}
		} else {
			mSubtitle.setText(getString(R.string.all_tag) + " - " + count);
		}
	}

	/**
	 * Copies the database file into a Notepad folder on external storage under the same file name.
	 * A copy modified less than 86,400,000 ms, 24 hours, ago is kept and true returned. False
	 * means storage is not mounted or the copy threw.
	 */
	boolean startBackUp() {
		String state = Environment.getExternalStorageState();
		Log.d( "", mDbManager.getReadableDatabase().getPath() 
				+ " -> " + Environment.getExternalStorageDirectory()
				.getAbsolutePath() + " media state: " + state);
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File src = null;
			File f1 = null;
			try {
				src = new File(mDbManager.getReadableDatabase()
						.getPath());
				File folder = new File(Environment
						.getExternalStorageDirectory()
						.getAbsolutePath(), "Notepad");
				f1 = new File(folder, src.getName());
				if (f1.exists()) {
					long t = f1.lastModified();
					// 24 hours 60min 60s 1000ms
					if (System.currentTimeMillis() - t < (24 * 60 * 60 * 1000)) {
						return true;
					}
				}
				// mkdirs also creates any missing parent folders.
				if (!folder.exists()) {
					folder.mkdirs();
				}
				Utils.copyFile(mDbManager.getReadableDatabase()
						.getPath(), f1.getAbsolutePath());
				return true;
			} catch (IOException inex) {
				Utils.Log("" + inex.getMessage());
				inex.printStackTrace();
			}
		}
		return false;
	}



 	/**
 	 * Returns true and asks for both storage permissions when either read or write is missing.
 	 * Returns false without asking when both are already granted.
 	 */
 	private boolean requestPermission( int requestId ){
 		boolean retVal = false;
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			 || ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions( this, new String[ ]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, requestId );
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
		switch ( requestCode ){
			case PERMISSION_FILE_ACCESS:{
				// Only the first result, the write permission, decides the outcome. An empty
				// array, as when the request is interrupted, counts as a refusal.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
					// permission granted.
					loadData();
				}else{
					//no permission, finish the activity there by acknowledging the first launch.
					mPrefs.edit().putBoolean( "firstlaunch", false ).commit();
					finish();
				}
			}
			
		}
	}

	/**
	 * Builds a medium-rectangle banner with the same unit id as the main banner and requests an
	 * ad. It is attached to a layout only when confirmQuit shows it.
	 */
	private AdView loadQuitBanner(){
		mQuitBanner = new AdView(this);
		mQuitBanner.setAdSize(AdSize.MEDIUM_RECTANGLE );
		mQuitBanner.setAdUnitId( Utils.getBannerId(this));
		AdRequest adRequest = new AdRequest.Builder()
			.build();

		mQuitBanner.loadAd(adRequest);
		return mQuitBanner;
	}
}
