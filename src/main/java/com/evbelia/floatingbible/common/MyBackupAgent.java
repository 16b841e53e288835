/*
 * Registers the app's shared preferences file, named by FullBibleActivity.PREFS_FLOATINGBIBLE,
 * with Android's key-value backup under the helper key "prefs".
 */
package com.evbelia.floatingbible.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.evbelia.floatingbible.fullbible.FullBibleActivity;

public class MyBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, FullBibleActivity.PREFS_FLOATINGBIBLE);
		addHelper("prefs", helper);
	}
}
