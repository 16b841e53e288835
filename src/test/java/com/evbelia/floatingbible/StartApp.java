/*
 * Runs the app's main Bible screen once under Robolectric from a plain main method and reports
 * what it shows. main hands the nested Screen class to JUnitCore, which applies Screen's
 * Robolectric runner. Screen resets storage, starts the activity and drains its queued work
 * through TestStorage. It then prints the toolbar, chapter and page text and writes a PNG of the
 * window.
 */
package com.evbelia.floatingbible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.FileOutputStream;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test): launches the app's launcher screen under Robolectric, with the download
 * servers' stand-in (stubs/) answering, lets its first-run work finish, prints what the screen
 * shows and saves a screenshot to target/screen.png.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit status 1 on any failure lets a calling script tell a broken start from a good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void start() throws Exception {
			TestStorage.reset();
			FullBibleActivity activity = Robolectric.buildActivity(FullBibleActivity.class).setup().get();
			TestStorage.settle();

			View page = TestStorage.currentPage(activity);
			System.out.println("Toolbar title : " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			System.out.println("Chapter title : " + ((TextView) page.findViewById(R.id.section_textview)).getText());
			System.out.println("Page text     : " + Jsoup.parse(TestStorage.pageHtml(page)).text());
			// Only a dialog still showing counts, and the printed label is the add-language title
			// string, not text read from the dialog.
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
				System.out.println("Dialog open   : " + activity.getString(R.string.add_lang_dialog_title));
			}

			View decor = activity.getWindow().getDecorView();
			// The decor size comes from the layout pass that setup() ran, and native graphics mode
			// makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// The target folder exists because TestStorage.reset created target/test-storage
			// inside it; PNG is lossless, so the quality 100 is ignored.
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot    : target/screen.png");
		}
	}
}
