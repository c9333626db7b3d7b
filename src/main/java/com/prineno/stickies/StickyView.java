/*
 * Renders one sticky note inside a RelativeLayout and turns user actions into Handler messages
 * instead of acting on them itself. After inflation it wires up its child views. updateNote then
 * fills them from a Note, and each edit or button tap is posted to the Handler given by
 * setHandler, tagged with an option code from NoteViewActivity and usually carrying the current
 * text as the message object. The Handler is the only outlet, so setHandler has to run before the
 * user can type or tap, and detaching from the window drops it again.
 */
package com.prineno.stickies;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prineno.stickies.activity.NoteViewActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StickyView extends RelativeLayout implements View.OnClickListener {
    public EditText mNoteContent;
    public TextView mNoteNumber;
    public TextView mNoteModified;
    View mDone, mCopy, mShare, mReminder, mAlarmIndicator, mColorPicker;
    public TextView mTags;
    ImageView mStickyColor;
    /**
     * Note currently displayed; null means the view holds a new, unsaved note, which changes how
     * text edits are reported.
     */
    public Note mNote;
    /**
     * Receiver of every action message; cleared on detach, after which taps are ignored.
     */
    public Handler mHandler;

    public StickyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Child lookups can only succeed here, once the layout's children have been inflated.
        mNoteContent = (EditText) findViewById(R.id.note_content);
        mNoteNumber = (TextView) findViewById(R.id.note_number);
        mNoteModified = (TextView) findViewById(R.id.note_modified);
        mDone = findViewById(R.id.note_done);
        mCopy = findViewById(R.id.copy_done);
        mShare = findViewById(R.id.share_done);
        mReminder = findViewById(R.id.note_reminder);
        mAlarmIndicator = findViewById(R.id.alarm_indicator);
        mStickyColor = (ImageView) findViewById(R.id.sticky_color);
        mColorPicker = findViewById(R.id.color_picker_button);
        mTags = (TextView) findViewById(R.id.tags);

        findViewById(R.id.tts).setOnClickListener(this);
        findViewById(R.id.more_menu).setOnClickListener(this);
        mDone.setOnClickListener(this);
        mCopy.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mReminder.setOnClickListener(this);
        mColorPicker.setOnClickListener(this);
        mTags.setOnClickListener(this);
        // Fires on the programmatic setText in updateNote as well as on typing.
        mNoteContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mNote != null) {
                    String text = mNoteContent.getText().toString();
                    // Skips the save when the text matches the stored content. That is the case
                    // right after updateNote loads a note, because mNote is assigned before
                    // setText.
                    if (!text.equals(mNote.mContent)) {
                        Message msg = Message.obtain(null, NoteViewActivity.Companion.getOPTION_SAVE(), text);
                        mHandler.sendMessage(msg);
                    }
                }
                else {
                    // Without a note, every change, including clearing the field, is sent as draft
                    // text for a new note.
                    String text = mNoteContent.getText().toString();
                    Message msg = Message.obtain(null, NoteViewActivity.Companion.getOPTION_NEW_NOTE_TEXT(), text);
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // The preference defaults to true; when it is off, the text-to-speech button is removed
        // and the share button is shown in its place.
        if (!PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("prefs_tts", true)) {
            findViewById(R.id.tts).setVisibility(View.GONE);
            mShare.setVisibility(View.VISIBLE);
        }
        super.onFinishInflate();
    }

    public void updateNote(Note note, int pos, int count) {
        mNote = note;
        // A null note leaves every child showing the previous values, while mNote becomes null so
        // later edits go out as new-note text.
        if (mNote != null) {
            mDone.setVisibility(View.VISIBLE);
            // Position is zero-based, so pos 0 of 5 notes shows "1 / 5".
            mNoteNumber.setText((pos + 1) + " / " + count);
            Date modD = new Date(mNote.mLastModified);
            // Formats mLastModified, a millisecond timestamp, as hour, minutes and AM/PM marker
            // followed by short month and day, in the default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a, MMM d");
            mNoteModified.setText(formatter.format(modD));
            mNoteContent.setText(mNote.mContent);
            int sLen = mNote.mContent.length();
            // Puts the cursor after the last character; an empty note skips the call.
            if (sLen > 0) {
                mNoteContent.setSelection(sLen);
            }
            // Only the value 1 shows the alarm indicator; any other value hides it but keeps its
            // space, because INVISIBLE is used rather than GONE.
            if (mNote.mReminderEnabled == 1) {
                mAlarmIndicator.setVisibility(View.VISIBLE);
            }
            else {
                mAlarmIndicator.setVisibility(View.INVISIBLE);
            }
            updateColor(note.mColorId);
        }
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the Handler means onClick sends nothing once the view has left the window.
        mHandler = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        // Taps before setHandler or after detach are dropped, as are ids not listed below.
        if (mHandler != null) {
            switch (v.getId()) {
                case R.id.note_done:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_SAVE_QUIT(), mNoteContent.getText()
                            .toString()));
                    break;
                case R.id.note_reminder:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_SET_REMINDER(), mNoteContent
                            .getText().toString()));
                    break;
                case R.id.share_done:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_SHARE(), mNoteContent.getText()
                            .toString()));
                    break;
                case R.id.copy_done:
                    // Copy is the only action sent without the note text.
                    mHandler.sendEmptyMessage(NoteViewActivity.Companion.getOPTION_COPY());
                    break;
                case R.id.more_menu:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_MORE_OPTIONS(), mNoteContent
                            .getText().toString()));
                    break;
                case R.id.color_picker_button:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_COLOR_PICKER(), mNoteContent
                            .getText().toString()));
                    break;
                case R.id.tags:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_LABELS(), mNoteContent.getText()
                            .toString()));
                    break;
                case R.id.tts:
                    mHandler.sendMessage(Message.obtain(null, NoteViewActivity.Companion.getOPTION_TTS(), mNoteContent.getText()
                            .toString()));
                    break;
            }
        }
    }

    public void setAlarmIndicator(boolean enabled) {
        if (enabled) {
            mAlarmIndicator.setVisibility(View.VISIBLE);
        }
        else {
            mAlarmIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void updateColor(int colorID) {
        if (mNote != null) {
            // Writes the choice back into the note object as well as into the views.
            mNote.mColorId = colorID;
        }
        // Ids 0 to 3 each pick a matching background drawable and text color; any other id leaves
        // both as they were.
        if (colorID == 0) {
            mStickyColor.setBackgroundResource(R.drawable.sticky);
            mNoteContent.setTextColor(this.getResources().getColor(R.color.yellow_text));
        }
        else if (colorID == 1) {
            mStickyColor.setBackgroundResource(R.drawable.sticky_green);
            mNoteContent.setTextColor(this.getResources().getColor(R.color.green_text));
        }
        else if (colorID == 2) {
            mStickyColor.setBackgroundResource(R.drawable.sticky_blue);
            mNoteContent.setTextColor(this.getResources().getColor(R.color.blue_text));
        }
        else if (colorID == 3) {
            mStickyColor.setBackgroundResource(R.drawable.sticky_pink);
            mNoteContent.setTextColor(this.getResources().getColor(R.color.pink_text));
        }
    }

}
