/*
 * Runs under Robolectric and checks the clipboard-to-search path end to end. A clip holding two
 * references makes the created CBWatcherService start TextSearch, which lists two rows, each with
 * its reference and verse text. Copying the same clip again starts nothing. Tapping a row opens
 * FullBibleActivity at that verse. Once the service is destroyed, a new clip starts nothing
 * either.
 */
package com.evbelia.floatingbible.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.common.CBWatcherService;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

	@Test
	public void copiedReferencesAreListedOnceAndATapOpensTheVerse() throws Exception {
		TestStorage.reset();
		TestStorage.install(1);
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<CBWatcherService> watcher = Robolectric.buildService(CBWatcherService.class).create();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the service was created before this, so setting the primary clip is what makes it
		// start an activity, which the next line reads back from the application's shadow.
		clipboard.setPrimaryClip(ClipData.newPlainText("copy", "John 3:16; Romans 5:8"));

		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(TextSearch.class.getName(), search.getComponent().getClassName());
		// The activity is built from the exact intent the service sent, so it runs on whatever
		// that intent carries rather than on a hand-made one.
		TextSearch activity = Robolectric.buildActivity(TextSearch.class, search).setup().get();
		ListView list = activity.findViewById(R.id.search_result_list);
		// Two references in the clip give two rows, so neither reference was dropped or listed
		// twice.
		assertEquals(2, list.getAdapter().getCount());
		View john = list.getAdapter().getView(0, null, list);
		assertEquals("John 3:16", ((TextView) john.findViewById(R.id.reference)).getText().toString());
		assertTrue(((TextView) john.findViewById(R.id.text)).getText().toString().contains("For God so loved the world"));

		clipboard.setPrimaryClip(ClipData.newPlainText("copy", "John 3:16; Romans 5:8"));
		// getNextStartedActivity consumes what it returns, so null here means that copying the
		// same text again started no second search after the first one was read.
		assertNull(shadowOf(app).getNextStartedActivity());

		View romans = list.getAdapter().getView(1, null, list);
		// Position 1 with id 1 taps the second row, the Romans reference, so the extras below must
		// describe Romans 5:8 and not John.
		list.performItemClick(romans, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullBibleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Romans", opened.getStringExtra("selectedBook"));
		assertEquals(5, opened.getIntExtra("selectedChap", 0));
		assertEquals("v45005008", opened.getStringExtra("selectedVerse"));

		// After destroy the service must stop reacting, so the later clip is expected to start no
		// activity.
		watcher.destroy();
		clipboard.setPrimaryClip(ClipData.newPlainText("copy", "John 3:17"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
