/*
 * Feeds an expandable list of book headers, each with a single child that shows every chapter
 * number as a tappable button. Unless the adapter is floating, an introduction group is placed
 * first when an intro table is given, and an appendix group is placed last when an appendix table
 * is given. Group positions are therefore shifted by one when the intro group is present. Taps are
 * reported through the ISelectChapter set with setNavigationDrawerFragment, which must be set
 * before any tap.
 */
package com.evbelia.floatingbible.fullbible;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.evbelia.floatingbible.R;

import java.util.Map;

public class MyExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	/**
	 * Each book title maps to its chapter count, and the map's iteration order sets the order of
	 * the groups.
	 */
	private Map<String, Integer> _books; // Book titles
	private ISelectChapter _navDrawer;
	private final Map<String, String> _introToc;
	private final Map<String, String> _appendToc;
	/**
	 * When true, the intro and appendix groups are left out and only books are listed.
	 */
	private final boolean _floating;

	public MyExpandableListAdapter(final Context context, Map<String, Integer> books, Map<String, String> _introToc, Map<String, String> _appendToc,
								   boolean floating) {
		this._context = context;
		this._books = books;
		this._introToc = _introToc;
		this._appendToc = _appendToc;
		this._floating = floating;

	}
	/**
	 * Same as the other constructor, with floating off.
	 */
	public MyExpandableListAdapter(final Context context, Map<String, Integer> books, Map<String, String> _introToc, Map<String, String> _appendToc) {
		this._context = context;
		this._books = books;
		this._introToc = _introToc;
		this._appendToc = _appendToc;
		this._floating = false;

	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Child labels are one-based, so position 0 reads "1".
		return String.valueOf(childPosititon + 1);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final int book;
		final LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The intro group takes position 0, so the book groups begin at position 1 when it is
		// shown.
		final int offset = _introToc != null && !_floating ? 1 : 0;
		ViewGroup intro_container, intro_lay;
		TextView item;
		if (_introToc != null && groupPosition == 0 && !_floating) {
			intro_container = (ViewGroup) inflater.inflate(R.layout.intro_container, null);
			for (int i = 0; i < _introToc.size(); i++) {
				// Inflating with a parent attaches the item and returns the parent itself, so
				// getChildAt(i) picks up the item just added.
				intro_lay = (ViewGroup) inflater.inflate(R.layout.intro_item, intro_container);
				item = (TextView) intro_lay.getChildAt(i);
				// Entries are taken in the map's key order, and that same index is what
				// selectIntroItem receives.
				item.setText(Html.fromHtml(_introToc.keySet().toArray()[i].toString()));
				final int introIndex = i;
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_navDrawer.selectIntroItem(introIndex);
					}
				});
			}
			return intro_container;
		} else if (groupPosition == _books.keySet().size() + offset && !_floating) {

			intro_container = (ViewGroup) inflater.inflate(R.layout.intro_container, null);
			if (_appendToc != null) {
				for (int i = 0; i < this._appendToc.size(); i++) {
					intro_lay = (ViewGroup) inflater.inflate(R.layout.intro_item, intro_container);
					item = (TextView) intro_lay.getChildAt(i);
					item.setText(Html.fromHtml(_appendToc.keySet().toArray()[i].toString()));
					final int appendIndex = i;
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_navDrawer.selectAppendItem(appendIndex);
						}
					});
				}
			}
			return intro_container;
		} else {
			final ViewGroup chap_flow = (ViewGroup) inflater.inflate(R.layout.chap_flow, null);

			book = groupPosition - offset;
			// One button is made per chapter, e.g. a book with 3 chapters gets buttons labeled 1,
			// 2 and 3.
			for (int i = 0; i < _books.get(_books.keySet().toArray()[book]); i++) {

				final TextView chapterItem = (TextView) inflater.inflate(R.layout.chapter_item, null);

				chapterItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label is turned back into a zero-based chapter, so tapping "3"
						// reports chapter 2.
						_navDrawer.revealVerses(
								_books.keySet().toArray()[book].toString(), Integer.parseInt(((TextView) v).getText().toString()) - 1);
					}
				});

				chapterItem.setText(String.valueOf(i + 1));
				chap_flow.addView(chapterItem);
			}
			return chap_flow;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has exactly one child view, holding either the intro links, the appendix
		// links or the chapter buttons.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The labels follow the same layout as getGroupCount, e.g. with 66 books and an intro
		// group, position 0 is the introduction, 1 to 66 are books and 67 is the appendix.
		if (_introToc != null && !_floating) {
			if (groupPosition == 0)
				return this._context.getString(R.string.introduction);
			else if (groupPosition == _books.keySet().size() + 1)
				return this._context.getString(R.string.appendix);
			else
				return _books.keySet().toArray()[groupPosition - 1];
		} else if (groupPosition == _books.keySet().size() && !_floating) {
			return this._context.getString(R.string.appendix);
		}
		return _books.keySet().toArray()[groupPosition];

	}

	@Override
	public int getGroupCount() {
		int result = _books.keySet().size();
		// One slot is added for the appendix and one for the intro when each table exists and the
		// adapter is not floating, e.g. 66 books with both tables give 68 groups.
		return _appendToc != null && !_floating ? _introToc != null ? result + 2 : result + 1
				: _introToc != null && !_floating ? result + 1 : result;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.book_item, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);
		// Positions past 38, or past 39 when the intro group is shown, get the blue-gray
		// background and the rest get the gray one.
		if (groupPosition > 38 + (_introToc != null && !_floating ? 1 : 0)) {
			convertView.setBackgroundColor(_context.getResources().getColor(R.color.material_blue_gray_800));
		} else {
			convertView.setBackgroundColor(_context.getResources().getColor(R.color.material_gray_800));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable because taps are handled by listeners on the views inside
		// them.
		return false;
	}

	/**
	 * Set the Navigation Drawer Fragment so we can tell it what item was
	 * pressed.
	 */
	public void setNavigationDrawerFragment(ISelectChapter navFragment) {
		this._navDrawer = navFragment;
	}

}
