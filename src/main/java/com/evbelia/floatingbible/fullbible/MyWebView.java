/*
 * A WebView that replaces the text-selection action mode with its own menu of highlight colours,
 * copy, copy-with-reference and bookmark actions. Each menu item runs a named JavaScript function
 * in the loaded page. The active mode is kept so dissmissActionMode can close it from outside, and
 * the field is cleared when the mode ends.
 */
package com.evbelia.floatingbible.fullbible;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evbelia.floatingbible.R;

public class MyWebView extends WebView {
	/**
	 * The action mode currently shown, or null once it has been destroyed.
	 */
	private ActionMode mode;
	private final Context context;

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Type 0 is the primary action mode, so the custom menu appears as a bar rather than
			// as a floating toolbar.
			mode = super.startActionMode(
					new CustomizedSelectActionModeCallBack(), 0);
		} else {
			// Below KitKat the caller's callback is kept, so the custom menu is not used on this
			// path.
			mode = super.startActionMode(callback, 0);
		}
		return mode;
	}

	@Override
	public ActionMode startActionMode(android.view.ActionMode.Callback arg0) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Marshmallow, the call is routed to the two-argument version so that the same
			// custom callback and primary type apply.
			return startActionMode(arg0, 0);
		}
		mode = super.startActionMode(
				new CustomizedSelectActionModeCallBack());
		return mode;
	}

	private class CustomizedSelectActionModeCallBack implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Menu items are matched to page functions by id; an unknown id returns false so the
			// system can handle it.
			switch (item.getItemId()) {
			case R.id.high_yellow:
				MyWebView.this
						.loadUrl("javascript:highlightAndSave('yellow');");
				break;
			case R.id.high_green:
				MyWebView.this
						.loadUrl("javascript:highlightAndSave('green');");
				break;
			case R.id.high_orange:
				MyWebView.this
						.loadUrl("javascript:highlightAndSave('orange');");
				break;
			case R.id.high_red:
				MyWebView.this.loadUrl("javascript:highlightAndSave('red');");
				break;
			case R.id.high_blue:
				MyWebView.this.loadUrl("javascript:highlightAndSave('blue');");
				break;
			case R.id.copy:
				MyWebView.this
						.loadUrl("javascript:getSelectedTextForClipboard();");
				break;
			case R.id.copyWithRef:
				MyWebView.this
						.loadUrl("javascript:getSelectedTextAndRefForClipboard();");
				break;
			case R.id.bookmark:
				MyWebView.this
						.loadUrl("javascript:bookmarkForClipboard();");
				break;
			default:
				return false;
			}

			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.my_custom_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			MyWebView.this.mode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the system the menu was not changed.
			return false;
		}

	}

	public MyWebView(Context context) {
		super(context);
		this.context = context;
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}

	/**
	 * Finishing the mode triggers onDestroyActionMode, which clears the field; when no mode is
	 * showing it does nothing.
	 */
	public void dissmissActionMode() {
		if (mode != null)
			mode.finish();
	}

}
