package com.zalderix.multylamp.ui.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;

public class MusicVolumeFragment extends Fragment {

    private CircularSeekBar seekBar;

    /**
     * With a max volume of 15, volumeOffset is 5 and the dial max is 10.
     */
    private int volumeOffset; //音量偏移

    private boolean  userVisible;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_volume,container,false);
        seekBar = (CircularSeekBar) view.findViewById(R.id.doubleColorView);
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeOffset = maxVolume/3;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume-volumeOffset);
        // Volumes below the offset clamp to 0: with max 15, volume 3 gives progress 0 and volume 8
        // gives progress 3.
        seekBar.setProgress((currentVolume-volumeOffset) >=0?(currentVolume-volumeOffset):0);
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Progress 3 or less mutes the stream instead of mapping to progress+offset. With
                // offset 5, progress 4 sets volume 9 and progress 3 sets 0. FLAG_PLAY_SOUND plays
                // the system feedback tone.
                int volume = seekBar.getProgress()<=3?0:(int) seekBar.getProgress()+volumeOffset;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            userVisible = true;
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeOffset = maxVolume/3;
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Recomputed on every show because the volume may have changed elsewhere while the
            // page was hidden.
            seekBar.setProgress((currentVolume-volumeOffset)>=0?(currentVolume-volumeOffset):0);
        }


    }



}
