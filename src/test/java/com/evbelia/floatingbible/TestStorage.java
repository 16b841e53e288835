package com.evbelia.floatingbible;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evbelia.floatingbible.common.DownloadAndDecompressEpub;
import com.evbelia.floatingbible.common.LangListDownloader;
import com.evbelia.floatingbible.common.Utils;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: a fresh, empty external storage at one fixed place (EpubUtils keeps the paths it
 * first sees), the preferences the app shares, and AsyncTasks that run when the test asks.
 */
public final class TestStorage {
	/**
	 * Absolute and the same for every test in the process, because EpubUtils keeps the paths it
	 * first sees.
	 */
	public static final File			ROOT		= new File("target/test-storage").getAbsoluteFile();
	private static PausedExecutorService	background;

	private TestStorage() {
	}

	/** Empties the storage and Utils' per-process cache; returns the app's folder in it. */
	public static File reset() throws Exception {
		// Deleted before being recreated, so no file from an earlier test survives.
		delete(ROOT);
		ROOT.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
		// Utils keeps this map in a static field; without clearing it, answers would come from an
		// earlier test's files.
		Field cache = Utils.class.getDeclaredField("cachedIsEpub");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		Context context = RuntimeEnvironment.getApplication();
		// The settings field is static and the app reads it directly, so every test starts from
		// the application's preferences.
		FullBibleActivity.settings = context.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
		// From here on, AsyncTasks wait in this executor until settle() runs them.
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return new File(ROOT, "FloatingBible");
	}

	/** Runs the queued background work and the main looper (its delayed posts too) until both are idle. */
	public static void settle() {
		// At most 50 rounds; if work keeps arriving, it returns quietly with work still pending.
		// Each round runs the queued tasks, then advances the main looper one second so that
		// delayed posts run too.
		for (int i = 0; i < 50; i++) {
			int ran = background.runAll();
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
			// Stops only when a round ran nothing and nothing new is queued, because main-thread
			// code can queue further tasks.
			if (ran == 0 && !background.hasQueuedTasks()) {
				return;
			}
		}
	}

	/** Loads the language list and installs the Bibles of the given languages, through the app's own download code. */
	public static void install(int... langIds) {
		Context context = RuntimeEnvironment.getApplication();
		// The list comes first because the Bible URL and file name below are looked up in it.
		new LangListDownloader(context).execute();
		settle();
		for (int id : langIds) {
			String url = new Utils(context, id).getBibleUrl(context, Utils.getLangFromId(context, id));
			new DownloadAndDecompressEpub(context, url, Utils.getBibleFileName(context, id), null).execute(url);
			// Each download is settled before the next one starts.
			settle();
		}
	}

	/** Tells the page's WebView client that the page finished loading, as a WebView does. */
	public static ShadowWebView finishLoading(View page) {
		WebView webView = page.findViewById(R.id.section_webview);
		ShadowWebView shadow = (ShadowWebView) Shadows.shadowOf(webView);
		// Robolectric's WebView never finishes a load on its own, so the client's page-finished
		// work runs only through this call.
		shadow.getWebViewClient().onPageFinished(webView, "file:///");
		return shadow;
	}

	/**
	 * Calls a method of the "Android" interface the page's WebView was given, as the page script does:
	 * on a looper thread of its own, then lets the main looper run what it posted.
	 */
	public static void callPage(View page, String method, Object... args) throws Exception {
		// Only methods declared on the bridge's own class are searched, and the first one with the
		// right name and argument count is called.
		Object bridge = ((ShadowWebView) Shadows.shadowOf((WebView) page.findViewById(R.id.section_webview))).getJavascriptInterface("Android");
		for (java.lang.reflect.Method candidate : bridge.getClass().getDeclaredMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				candidate.setAccessible(true);
				Throwable[] failure = new Throwable[1];
				// The page script calls the bridge off the main thread; this thread gets a looper
				// so that handlers created there work.
				Thread bridgeThread = new Thread(() -> {
					android.os.Looper.prepare();
					try {
						candidate.invoke(bridge, args);
					} catch (Throwable e) {
						// Failures arrive wrapped in InvocationTargetException and are rethrown on
						// the caller's thread as an AssertionError.
						failure[0] = e;
					}
				});
				bridgeThread.start();
				bridgeThread.join();
				if (failure[0] != null) {
					throw new AssertionError(failure[0]);
				}
				// idle() runs only what is due now, not delayed posts.
				ShadowLooper.shadowMainLooper().idle();
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** An asset's text, as the app reads it. */
	public static String asset(String name) throws java.io.IOException {
		java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
		// Decoded with the platform's default charset.
		String text = new String(in.readAllBytes());
		in.close();
		return text;
	}

	/** The view of the pager's current chapter on the main screen. */
	public static View currentPage(android.app.Activity activity) {
		ViewPager pager = activity.findViewById(R.id.pager);
		// getView() is null until the fragment's view is made, so call this after settle().
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** The HTML the page's WebView was last given. */
	public static String pageHtml(View page) {
		WebView webView = page.findViewById(R.id.section_webview);
		// Throws NullPointerException if the WebView was never given HTML through
		// loadDataWithBaseURL.
		return ((ShadowWebView) Shadows.shadowOf(webView)).getLastLoadDataWithBaseURL().data;
	}

	private static void delete(File file) {
		// listFiles is null for plain files and absent paths, which ends the recursion; failed
		// deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
