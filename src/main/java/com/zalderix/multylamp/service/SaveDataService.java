/*
 * Uses the hardware volume keys as a lamp brightness control while the service runs. A background
 * thread polls the music-stream volume every 200 ms. After each change it pins the volume back to
 * two steps below maximum, so the keys never reach an end of the range. When an increase is seen,
 * each selected lamp in LampManager.selectedLamps is brightened by 10, up to 200. The volatile
 * stopped flag, set in onDestroy, ends the polling loop.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import java.util.List;

public class SaveDataService extends Service {
    public AudioManager audioManager;
    /**
     * Last volume the thread read or pinned, compared each cycle with the live volume.
     */
    private int savedVolume;
    /**
     * Volatile so the polling thread sees the write made in onDestroy on the main thread.
     */
    private volatile boolean stopped;
    private int maxVolume;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.stopped = false;
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Read once, and the pin target maxVolume - 2 is derived from it. With a maximum of 15 the
        // stream is pinned at 13.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.startVolumeListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.stopped = true;
    }

    private Thread volumeThread;

    public void startVolumeListener() {
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.volumeThread = new Thread() {
            public void run() {
                while (!stopped) {
                    // up counts how many of the two checks below fire in one cycle, and down marks
                    // that the decrease check fired.
                    int up = 0, down = 0;
                    try {
                        sleep(200);
                        Log.i("", "sleeping");
                    } catch (InterruptedException ex) {
                        System.out.println("error in onVolumeChangeListener Thread.sleep(20) "
                                + ex.getMessage());
                    }
                    if (savedVolume < audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC)) {
                        // volume increased
                        up++;
                        savedVolume = audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Pinning back to the middle lets the next press be detected again in the
                        // same direction.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                maxVolume - 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                    // When the pin is read back at once, this also fires right after an increase.
                    // Example with pin 13: 13 to 14 gives up 1 and saved 14, then 14 > 13 gives up
                    // 2. A press to 12 fires only here (up 1, down 1), and the next cycle sees 12
                    // < 13 with up 1 only.
                    if (savedVolume > audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC)) {
                        // volume decreased
                        up++;
                        down = 1;
                        savedVolume = audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                maxVolume - 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                    // Only an increase reaches both checks, so up == 2 marks volume-up. The
                    // decrease path alone ends with up 1 and down 1.
                    if (up == 2) {
                        //volume (+) : do some thing
                        Log.i("", "按下了音量+");
                        List<Lamp> lamps = LampManager.selectedLamps;
                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);
                            int lightness = lamp.getLightness();
                            lightness += 10;
                            // Lightness is capped at 200, so for example 195 becomes 200, not 205.
                            if (lightness >= 200) {
                                lightness = 200;
                            }
                            lamp.setLightness(lightness);
                            // The value is stored on the lamp before command 162 is sent, so the
                            // model and the command carry the same level.
                            DataService.getInstance().send(SaveDataService.this, lamp.getIp(), 162, lamp.getLampId(), lamp.getLightness());
                        }
                    } else if (down == 1) {
                        // volume (-) : do some thing
                        System.out.println("按下了音量-");

                    }
                }
            }
        };
        this.volumeThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
