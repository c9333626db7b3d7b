/*
 * A settings screen that lists every label in DBManager's in-memory mTagsList as an inflated row
 * with edit and delete buttons, plus an add button. All taps go through the single onClick, which
 * copies the tapped row's Label into mClickedTag before opening a delete confirmation or rename
 * dialog; the add dialog reads its text from mTagText. Dialog OK handlers write through DBManager
 * and then rebuild the rows with loadTags, and a delete first fades the row out. Adds and renames
 * are refused when another label already has the same name, ignoring case.
 */
package com.prineno.stickies.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prineno.stickies.DBManager;
import com.prineno.stickies.Label;
import com.prineno.stickies.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class ManageLabelsActivity extends BaseActivity implements
		View.OnClickListener {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_tags);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	LinearLayout mHolder;
	/**
	 * Input field of the add or rename dialog that is open; each dialog builds a new one and its
	 * OK handler reads from it.
	 */
	EditText mTagText;
	/**
	 * Copy of the label the user tapped, shared between onClick and the delete or rename dialog it
	 * opens.
	 */
	Label mClickedTag;
	DBManager mDbManager;
	/**
	 * Mirrors the rows in mHolder, each tagged with its Label, so animateRemove can find a row by
	 * label id.
	 */
	ArrayList<View> mAddedViews = new ArrayList<View>();
	LinearLayout mAdHolder;;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void init() {
		mHolder = (LinearLayout) findViewById(R.id.tags_list);
		// mDbManager must be set before loadTags, which reads its mTagsList.
		mDbManager = DBManager.getIntance(this);
		mAdHolder = (LinearLayout)findViewById(R.id.label_ad_holder);
		setAdHolder(mAdHolder);
		findViewById(R.id.add_label).setOnClickListener(this);
		loadTags();
	}

	/**
	 * Rebuilds every row from mTagsList as it stands at call time; both the holder and mAddedViews
	 * are cleared first so repeated calls do not duplicate rows.
	 */
	private void loadTags() {
		LayoutInflater inflater = getLayoutInflater();
		ArrayList<Label> labels = mDbManager.mTagsList; 
		
		mAddedViews.clear();
		mHolder.removeAllViews();
		
		for (Label label : labels) {
			View labelItem = inflater.inflate(R.layout.tag_item_manage, null);
			((TextView) labelItem.findViewById(R.id.label_name))
					.setText(label.mName);
			((TextView) labelItem.findViewById(R.id.label_name))
					.setTypeface(null);
			View deleteView = labelItem.findViewById(R.id.label_delete);
			deleteView.setOnClickListener(this);
			// The Label tag lets onClick learn which label a button belongs to, since all buttons
			// share one listener.
			deleteView.setTag(label);
			View editView = labelItem.findViewById(R.id.label_edit);
			editView.setTag(label);
			editView.setOnClickListener(this);
			labelItem.setTag(label);
			mAddedViews.add(labelItem);
			mHolder.addView(labelItem);
		}
	}

	/**
	 * Fades out the row of the given label, then reloads the list.
	 */
	private void animateRemove(Label label) {
		View animateView = null;
		for (View v : mAddedViews) {
			Label l = (Label) v.getTag();
			// Compares ids rather than object identity because the caller passes mClickedTag, a
			// copy of the row's Label.
			if (l.mId == label.mId) {
				animateView = v;
				break;
			}
		}
		// When no row matches, nothing fades and the list is not reloaded.
		if (animateView != null) {
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(1000);
			fadeOut.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					// Rebuilding after the fade replaces the faded row with the current contents
					// of mTagsList.
					loadTags();
				}
			});
			animateView.startAnimation(fadeOut);
		}
	}

	private void confirmDelete() {
		OnClickListener okListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The database delete runs at once; the rows are only rebuilt when the 1000 ms
				// fade ends.
				mDbManager.deleteTag(mClickedTag);
				animateRemove(mClickedTag);
			}
		};

		OnClickListener cancelListener = null;

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(
				String.format(getString(R.string.delete_tag_confim),
						mClickedTag.mName))
				.setTitle(R.string.confirm_delete).setCancelable(true)
				.setPositiveButton(getString(R.string.delete), okListener)
				.setNegativeButton(getString(R.string.cancel), cancelListener);
		// Clears the title set in the chain above, so the dialog shows only the formatted message.
		builder.setTitle(null);
		AlertDialog dialog = builder.create();

		dialog.show();

	}

	private void renameDialog() {
		OnClickListener okListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String labelName = mTagText.getText().toString().trim();
				if (TextUtils.isEmpty(labelName)) {
					Toast.makeText(ManageLabelsActivity.this,
							getString(R.string.empty_label), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Only the copy is renamed, so if updateTag refuses a duplicate, the row's own
					// Label keeps its old name.
					mClickedTag.mName = labelName;
					updateTag(mClickedTag);
				}

			}
		};

		OnClickListener cancelListener = null;

		mTagText = new EditText(ManageLabelsActivity.this);
		mTagText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mTagText.setText(mClickedTag.mName);
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.rename_label).setCancelable(true)
				.setView(mTagText)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), cancelListener);

		AlertDialog dialog = builder.create();

		// Resizes the dialog when the soft keyboard opens, so the field and buttons stay visible.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
	}

	private void addDialog() {
		OnClickListener okListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				addTag(mTagText.getText().toString().trim());
			}
		};

		OnClickListener cancelListener = null;

		mTagText = new EditText(ManageLabelsActivity.this);
		mTagText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.add_tag).setCancelable(true)
				.setView(mTagText)
				.setPositiveButton(getString(R.string.save), okListener)
				.setNegativeButton(getString(R.string.cancel), cancelListener);

		AlertDialog dialog = builder.create();

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnDismissListener(new OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				mTagText.setOnEditorActionListener(null);
			}
		});
		dialog.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_label:
			addDialog();
			break;
		case R.id.label_delete:
			Label label = (Label) v.getTag();
			// A fresh copy keeps later edits in the rename dialog off the Label stored in the
			// row's tag.
			this.mClickedTag = new Label(label.mId, label.mName);
			confirmDelete();
			break;
		case R.id.label_edit:
			label = (Label) v.getTag();
			this.mClickedTag = new Label(label.mId, label.mName);
			renameDialog();
			break;
		}
	}

	private void addTag(String text) {
		// Callers pass trimmed text, so input made only of spaces lands here as empty.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, getString(R.string.empty_label),
					Toast.LENGTH_SHORT).show();
			return;
		}

		boolean allowAdd = true;
		// The loop does not break early, so every label is scanned; for example, with "Work"
		// stored, typing "work" sets allowAdd false and shows the duplicate toast.
		for (Label label : mDbManager.mTagsList) {
			if (label.mName.equalsIgnoreCase(text)) {
				allowAdd = false;
			}
		}

		if (allowAdd) {
			Label label = new Label(0, text);
			mDbManager.addTag(label);
			loadTags();
		} else {
			Toast.makeText(this, getString(R.string.label_duplicate),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void updateTag(Label label){
		
		boolean allowRename = true;
		for (Label sLabel : mDbManager.mTagsList) {
			// Skips the label being renamed, so renaming "Work" to "WORK" is allowed, while
			// renaming it to "home" is refused when a different label named "Home" exists.
			if (sLabel.mName.equalsIgnoreCase(label.mName) && sLabel.mId != mClickedTag.mId) {
				allowRename = false;
			}
		}

		if (allowRename) {
			mDbManager.updateTag(label);
			loadTags();
		} else {
			Toast.makeText(this, getString(R.string.label_duplicate),
					Toast.LENGTH_SHORT).show();
		}
	}
}
