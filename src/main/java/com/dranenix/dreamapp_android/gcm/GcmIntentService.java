package com.dranenix.dreamapp_android.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvetra.imageview.CLImageLoader;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dranenix.dreamapp_android.MainActivity;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Fallback notification id, used when the payload is missing or has no integer KEY_IDN. Pushes
	 * that fall back share it and replace each other.
	 */
	public static final int NOTIFICATION_ID = 2992;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String TAG = "GCM Demo";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling, but the wake lock below is still released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
				//If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.

				sendNotification(extras.getString("acme0"));
				Log.i(TAG, "Received: " + extras.toString());
			}

		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Replaced by the payload's KEY_IDN when present, so pushes with different ids become
		// separate notifications.
		int push_key = NOTIFICATION_ID;

		Intent notificationIntent = new Intent();
		notificationIntent.setPackage(getApplicationContext().getPackageName());
		// If MainActivity is already on top, it is reused and gets the intent through onNewIntent
		// instead of a new instance being stacked.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setClass(this, MainActivity.class);
		notificationIntent.putExtra("TYPE", "PUSH_RECV");

		// PUSH LIST MANAGEMENT on NOTIFICATION CENTER
		// A text message (send error, deleted messages) is no push payload and is not stored.
		PushItem item = null!=msg ? new PushItem(msg) : null;
		if(null!=item && null!=item.getJSON())
		{
			notificationIntent.putExtra("DATA", msg);

			// Seconds since the epoch, not milliseconds; for example, 12345678 ms is stored as
			// "12345".
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();

			item.setRegTime(ts);

			Boolean isTestPush = false;
			// getInt runs first. If KEY_IDN is missing, the TEST flag is never read and both
			// defaults stay.
			try {
				push_key = item.getJSON().getInt(PushItem.KEY_IDN);
				isTestPush = item.getJSON().getBoolean(PushItem.KEY_TEST_FLAG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reload before prepending so the new item goes in front of the persisted list, not
			// whatever the singleton holds in memory.
			PushListManager.sharedInstance(this).loadPushListFromDisk(); // Load First

			PushListManager.sharedInstance(this).addPushItem(item);
			PushListManager.sharedInstance(this).savePushListToDisk();

		}
		// ----------------------------

		boolean isRunning = checkAppIsForeground(getApplicationContext().getPackageName());

		// When the app is in the foreground, deliver the message by broadcast
		// instead of posting a notification
		if (isRunning) {

			Intent pushIntent = new Intent(); // pushIntent

			// Uses the numeric resource id of shopKey, not its text. A receiver must build the
			// same action, e.g. "<package>.<id>.PUSH_RECV".
			pushIntent.setAction(getPackageName().concat(".").concat(String.valueOf(R.string.shopKey)).concat(".").concat("PUSH_RECV"));
			pushIntent.addCategory(Intent.CATEGORY_DEFAULT);

			pushIntent.putExtra("DATA", msg);
			pushIntent.putExtra("TYPE", "PUSH_RECV");
			// Local to this app's process: no other app receives the push.
			LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);
		}
		else
		{
			// The push id is the request code, so each push's notification keeps its own
			// PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes only the same push's.
			PendingIntent notificationHandlerIntent = PendingIntent.getActivity(this, push_key,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			PushItem pushItem = new PushItem(msg);
			long[] pattern = {500,200,150,600};
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			Bitmap bigPicture = null;
			if(null != pushItem.get(PushItem.KEY_IMAGE_FILE) && ((String) pushItem.get(PushItem.KEY_IMAGE_FILE))
					.length() > 0)
			{
				// Runs on the IntentService worker thread, so this blocking download does not
				// stall the UI. The URL is apiURL + "/media/" + file name.
				bigPicture = CLImageLoader
							 .loadImageFromURLSynced(InfoBase
								.sharedInstance(
										getApplicationContext())
								.apiURL().concat("/media/") + pushItem.get(PushItem.KEY_IMAGE_FILE));
			}

			String titleString = (String)pushItem.get(PushItem.KEY_TITLE);
			// A text message has no payload: the text itself is the content.
			String contentString = null != pushItem.getJSON() ? (String)pushItem.get(PushItem.KEY_CONTENT) : msg;

			Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setLargeIcon(icon)
							.setContentTitle(titleString);

			// The big-picture layout is used only when the image actually loaded. Otherwise it
			// falls back to the text style.
			if (null != bigPicture) {
				mBuilder.setStyle(
						new NotificationCompat.BigPictureStyle()
								.bigPicture(bigPicture)
								.setBigContentTitle(titleString)
								.setSummaryText(contentString));
			}
			else
				mBuilder.setStyle(
						new NotificationCompat.BigTextStyle()
								.setBigContentTitle(titleString)
								.setSummaryText(contentString));

			mBuilder.setContentText(contentString)
					.setSound(alarmSound)
							.setVibrate(pattern)
							.setTicker(getString(R.string.notification_ticker))
							.setAutoCancel(true)
					.setPriority(Notification.PRIORITY_HIGH);


			mBuilder.setContentIntent(notificationHandlerIntent);
			mNotificationManager.notify(push_key, mBuilder.build());
		}
	}


	// checks whether the app's process is currently in the foreground

	private boolean checkAppIsForeground(String packageName)
	{
		// Only a process whose name equals the package and whose importance is exactly
		// IMPORTANCE_FOREGROUND counts as running.
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
		Iterator<RunningAppProcessInfo> i = l.iterator();
		while(i.hasNext()) {
			RunningAppProcessInfo info = i.next();
			String name = info.processName;
			int imp = info.importance;

			if(name.equals(packageName)&&  imp == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
		}
		return false;
	}
}
