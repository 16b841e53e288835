/*
 * Launched with a file URI and an int "LANG" extra, this activity passes the file's path and the
 * language to an AnnotateAsyncTask and then closes at once. The task's callbacks report progress
 * and the result as notifications. A partial wake lock is held from the task's start until its
 * result arrives. A result that starts with "OK" gives a notification that opens the path as a
 * PDF; any other result gives a failure notification that carries the result text.
 */
package com.evbelia.floatingbible.annotator;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.File;

public class AutomaticBibleReferences extends Activity {

	private String outputFile;
	private Resources res;
	private String fileName;
	private String lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences go into a static field, so other code that reads
		// FullBibleActivity.settings finds it set.
		FullBibleActivity.settings = getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);

		res = getResources();
		Intent intent = getIntent();
		Uri originalFile = intent.getData();
		// The output path is the input path, so on success the notification opens the same file
		// that was passed in.
		outputFile = originalFile.getPath();
		fileName = (new File(originalFile.getPath())).getName();
		// The intent must carry extras. getInt returns 0 when "LANG" is absent, and the value is
		// kept as a string for the task's parameters.
		lang = intent.getExtras().getInt("LANG")+"";

		AnnotateAsyncTask annot = new AnnotateAsyncTask(AutomaticBibleReferences.this) {
			// The lock is created and acquired in onPreExecute and released in onPostExecute, so
			// the CPU keeps running while the screen is off.
			PowerManager.WakeLock wl = null;
			@Override
			protected void onPreExecute() {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"MyWakelockTag");
				wl.acquire();
			}
			@Override
			protected void onPostExecute(String result) {
				wl.release();
				// Only a result with the "OK" prefix counts as success. Any other string is shown
				// as the subtext of the failure notification.
				if(result.startsWith("OK")){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(outputFile)), "application/pdf");
					// FLAG_ONE_SHOT lets this pending intent be used only once.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(AutomaticBibleReferences.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(AutomaticBibleReferences.this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(res.getString(R.string.app_name))
							.setContentText(fileName+" "+res.getString(R.string.success))
							.setContentIntent(resultPendingIntent)
							.setAutoCancel(true);
					NotificationManager mNotifyMgr = 
							(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Builds the notification and issues it.
					mNotifyMgr.notify(2, mBuilder.build());	
				}else{
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(AutomaticBibleReferences.this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(res.getString(R.string.app_name))
							.setContentText(res.getString(R.string.failed)+" "+fileName+".")
							.setSubText(result)
							.setAutoCancel(true);
					NotificationManager mNotifyMgr = 
							(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Builds the notification and issues it.
					mNotifyMgr.notify(2, mBuilder.build());	
				}

 
			}

			@Override
			protected void onProgressUpdate(String...params) {

				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(AutomaticBibleReferences.this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(res.getString(R.string.app_name))
				.setContentText(fileName+" "+res.getString(R.string.processing))
				.setSubText(params[0])
				.setAutoCancel(true);
				NotificationManager mNotifyMgr = 
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotifyMgr.notify(params[0].startsWith(res.getString(R.string.error_tag))?3:2, mBuilder.build());	
			}
		};
		annot.execute(outputFile,""+lang);
		// The activity finishes right after execute. The task keeps running and reports only
		// through notifications.
		finish();
	}



}
