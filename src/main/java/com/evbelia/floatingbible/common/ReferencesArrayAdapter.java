/*
 * Binds a list of Reference objects to rows that show the reference label and its text, with a
 * copy button on each row. The caller's list is given to ArrayAdapter as its backing store and
 * also kept in values, so addAll and clear change that list directly and then notify the list
 * view.
 */
package com.evbelia.floatingbible.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.util.ArrayList;
import java.util.Collection;

public class ReferencesArrayAdapter extends ArrayAdapter<Reference>  {
	private final Context				context;
	private final ArrayList<Reference>	values;

	public ReferencesArrayAdapter(Context context, ArrayList<Reference> values) {
		super(context, R.layout.simple_list_reference, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public void addAll(Collection<? extends Reference> collection) {
		// Adds straight to the shared list instead of going through super, then notifies once.
		values.addAll(collection);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		super.clear();
		values.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is ignored.
		View rowView = inflater.inflate(R.layout.simple_list_reference, parent, false);
		TextView referenceText = (TextView) rowView.findViewById(R.id.reference);
		TextView contentText = (TextView) rowView.findViewById(R.id.text);
		ImageView copy = (ImageView) rowView.findViewById(R.id.copy);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copied text is saved as LAST_RESULT in the app preferences, written
				// synchronously by commit, and also placed on the system clipboard as plain text
				// labelled "copy".
				SharedPreferences prefs = context.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("LAST_RESULT", values.get(pos).content);
				edit.commit();
				ClipboardManager cManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cdata = ClipData.newPlainText("copy", values.get(pos).content);
				cManager.setPrimaryClip(cdata);
			}
		});

		// The label comes from Reference.toString and the body from its content field.
		referenceText.setText(values.get(pos).toString());
		contentText.setText(values.get(pos).content);

		return rowView;
	}
}
