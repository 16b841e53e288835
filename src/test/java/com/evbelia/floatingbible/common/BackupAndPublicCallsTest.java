package com.evbelia.floatingbible.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgentHelper;
import android.content.Context;

import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupAndPublicCallsTest {
	private Context	context;

	@Before
	public void setUp() throws Exception {
		TestStorage.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void backupAgentBacksUpTheAppPreferences() throws Exception {
		assertEquals(MyBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
		MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
		Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
		Map<?, ?> helpers = (Map<?, ?>) field(dispatcher, "mHelpers");
		assertEquals(Collections.singleton("prefs"), helpers.keySet());
		assertArrayEquals(new String[] { FullBibleActivity.PREFS_FLOATINGBIBLE }, (String[]) field(helpers.get("prefs"), "mPrefGroups"));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void jsonParserFindsTheUrlOfTheNameWithOrWithoutLp() throws Exception {
		String json = "{\"files\":{\"E\":{\"MP3\":[{\"file\":{\"url\":\"https://a.example/bi12_E_01.mp3\"}},"
				+ "{\"file\":{\"url\":\"https://a.example/nwt_E_19.mp3\"}}]}}}";
		assertEquals("https://a.example/nwt_E_19.mp3", new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "nwt_E_19"));
		assertEquals("https://a.example/bi12_E_01.mp3", new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "bi12lp_E_01"));
		assertNull(new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "sjj_E"));
	}
}
