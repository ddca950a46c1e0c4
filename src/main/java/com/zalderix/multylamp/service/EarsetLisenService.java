/*
 * While running, it routes media button presses to MediaButtonReceiver and shows the lamp
 * notification; onDestroy undoes both. onBind returns null, so the service is only ever started,
 * never bound.
 */
package com.zalderix.multylamp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.activity.SplashActivity3;

/**
 * 监听service点击事件, and the app's notification
 */
public class EarsetLisenService extends Service {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "lamps";

	private AudioManager audioManager;
	private ComponentName mediaButtonComponent;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//初始化
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
		// Stays registered for the service's lifetime, so headset buttons reach
		// MediaButtonReceiver while the service runs.
		audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
		showLampNotification();
	}

	/**
	 * The ongoing notification, for as long as the app runs: its buttons switch all lamps (11) or
	 * the lamps of rooms 1 to 3 (12 to 14, by their stored names) through NotificationReceiver, and
	 * a tap on it brings the app back through SplashActivity3.
	 */
	private void showLampNotification() {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_lamps);
		int[] buttons = {R.id.notify_all, R.id.notify_room1, R.id.notify_room2, R.id.notify_room3};
		DbUtils db = DbInstance.getInstance().getDbUtils(this);
		for (int i = 0; i < buttons.length; i++) {
			// Index 0, the all-lamps button, keeps the layout's own text. Buttons 1 to 3 show the
			// name of the room whose id equals the index, or an empty label if no such room
			// exists; a failed lookup leaves the layout text in place.
			if (i > 0) {
				try {
					Room room = db.findFirst(Selector.from(Room.class).where("id", "=", i));
					views.setTextViewText(buttons[i], room != null ? room.getName() : "");
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(this, NotificationReceiver.class).putExtra("JellyfishButtonId", 11 + i);
			// Each button gets its own request code, 11 to 14. PendingIntents that differ only in
			// extras would otherwise be the same one, and FLAG_UPDATE_CURRENT would give every
			// button the last id.
			views.setOnClickPendingIntent(buttons[i], PendingIntent.getBroadcast(this, 11 + i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 and later need the channel to exist before notify; creating an existing
		// channel again leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// Ongoing, so the user cannot swipe it away; onDestroy cancels it by the same id.
		manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_switch_on)
				.setContent(views)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity3.class), 0))
				.build());
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		//解注册eventReceiver
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
