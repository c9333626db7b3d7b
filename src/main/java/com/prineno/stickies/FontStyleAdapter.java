/*
 * Supplies the rows of a single-choice font list. Each row is a platform check-text view. When
 * that position's entry in Constants.FONTS is not null, the row shows sample text in the typeface
 * loaded from that asset path; when it is null, it shows Default in the system typeface. The row
 * count depends on store validity, and which rows are enabled depends on mPaid. The rows never
 * change, so observers are not kept and items carry no objects or ids.
 */
package com.prineno.stickies;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

public class FontStyleAdapter implements ListAdapter{
	Context mContext;
	/**
	 * When false, isEnabled allows positions 0 to 6 only.
	 */
	public boolean mPaid = true;
	public FontStyleAdapter(Context context) {
		mContext = context;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mPaid;
	}

	@Override
	public boolean isEnabled(int arg0) {
		return mPaid ? true : (arg0 <= 6);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver arg0) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0) {}

	@Override
	public int getCount() {
		// All fonts when Utils.isStoreValid is true, else the first 6.
		return Utils.isStoreValid(mContext) ? Constants.FONTS.length : 6;
	}

	@Override
	public Object getItem(int arg0) {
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
		LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CheckedTextView textView;
        // Reuses a recycled row when the list passes one.
        if(convertView == null){
        	textView =
            	 (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
        }else{
        	textView = (CheckedTextView) convertView;
        }
         
        textView.setTextColor(Color.BLACK);
        if(Constants.FONTS[position] != null){
        	textView.setText("Sticky Notes");
        	 // A new Typeface is created from assets on every call, recycled rows included.
        	 textView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), Constants.FONTS[position]));
        }else{
        	textView.setText("Default");
        	textView.setTypeface(null);
        }
        return textView;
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
	public int getItemViewType(int position) {
		return 0;
	}
}
