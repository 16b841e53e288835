/*
 * Shows every language name from Utils.getLangArray in a list dialog and reports taps to a
 * subclass. Tapping a name calls onAddLang and tapping the delete icon calls onRemoveLang; both
 * receive the language id, after the dialog is hidden. The delete icon appears only on rows whose
 * name is in Utils.filterAvailableLanguages. Row positions map to ids through
 * Utils.getIdOfLangIndex, so the list must keep the order of getLangArray.
 */
package com.evbelia.floatingbible.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbelia.floatingbible.R;

import java.util.ArrayList;
import java.util.List;

public abstract class LanguageDialog extends Dialog {

	public LanguageDialog(final Context context) {
		super(context);

		setTitle(R.string.add_lang_dialog_title);

		LayoutInflater inflater = LayoutInflater.from(context);
		View content = inflater.inflate(R.layout.lang_list, null, false);

		ListView lv = (ListView) content.findViewById(R.id.list);
		ArrayList<String> values = new ArrayList<String>();
		String[] array = Utils.getLangArray(context);
		for (int i = 0; i < array.length; i++) {
			values.add(array[i]);
		}
		LangAdapter adapter = new LangAdapter(context, values);
		lv.setAdapter(adapter);

		setContentView(content);
	}

	protected abstract void onAddLang(int langId);

	protected abstract void onRemoveLang(int langId);

	private class LangAdapter extends ArrayAdapter<String> {
		private final Context		context;
		private final List<String>	values;
		private final List<String>	filteredLangs;

		public LangAdapter(Context context, List<String> values) {
			super(context, R.layout.simple_list_lang, values);
			this.context = context;
			this.values = values;
			// The list of languages that get a delete icon is fetched once, when the adapter is
			// built.
			this.filteredLangs = Utils.filterAvailableLanguages(context);
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolderItem viewHolder = null;
			View rowView = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.simple_list_lang, parent, false);

				viewHolder = new ViewHolderItem();
				viewHolder.text = (TextView) rowView.findViewById(R.id.text);
				viewHolder.delete = (ImageView) rowView.findViewById(R.id.delete);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) rowView.getTag();
			}

			// Matching compares display strings, so a row's name must equal the filtered entry
			// exactly.
			if (filteredLangs.contains(values.get(pos))) {
				viewHolder.delete.setVisibility(View.VISIBLE);
			} else {
				viewHolder.delete.setVisibility(View.GONE);
			}

			viewHolder.text.setText(values.get(pos));

			// Listeners are set on every bind, not only when the row is created, because a
			// recycled row may have been showing a different position.
			viewHolder.text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int langId = Utils.getIdOfLangIndex(context, pos);
					// hide keeps the dialog object alive rather than dismissing it.
					hide();
					onAddLang(langId);
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int langId = Utils.getIdOfLangIndex(context, pos);
					hide();
					onRemoveLang(langId);
				}
			});

			return rowView;
		}
	}

	static class ViewHolderItem {
		TextView	text;
		ImageView	delete;
	}
}
