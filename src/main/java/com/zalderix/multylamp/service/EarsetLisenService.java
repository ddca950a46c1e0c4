package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * 监听service点击事件
 */
public class EarsetLisenService extends Service {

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
		audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		//解注册eventReceiver
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
	}
}
