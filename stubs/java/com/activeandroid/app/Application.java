// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the application class
// the manifest names, opening the database when the process starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
