/*
 * Edits schedules for the selected lamps: a timer-on time, a timer-off time, an alarm time, a
 * countdown that turns the lamps off after a delay, and music mode, plus the shared power menu
 * item. When the view is created, the first selected lamp fills the switches. Every change is
 * written to each lamp in LampManager.selectedLamps and sent through DataService. encodeTime packs
 * each time into three values, either as clock fields or as seconds until that time. While the
 * fragment is visible to the user, a java.util.Timer runs refreshDelayOffState once a second on
 * the UI thread to count the delay-off down and clear the switch when it runs out.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.util.DialogHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.evdanor.switchbutton.SwitchButton;

public class TimerFragment extends Fragment {
    @ViewInject(R.id.switch_main_1)
    private SwitchButton timerOnSwitch;

    @ViewInject(R.id.switch_main_2)
    private SwitchButton timerOffSwitch;

    @ViewInject(R.id.switch_main_3)
    private SwitchButton alarmSwitch;

    @ViewInject(R.id.switch_main_4)
    private SwitchButton delayOffSwitch;

    @ViewInject(R.id.switch_main_5)
    private SwitchButton musicSwitch;
    /**
     * Mirrors setUserVisibleHint, and the delay-off listener ignores switch changes while this is
     * false.
     */
    private boolean userVisible;
    /**
     * Created in onCreateView and cancelled in onDestroyView, and setUserVisibleHint schedules
     * the countdown task only while it exists.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The first selected lamp, whose delay-off time drives the countdown display for the whole
     * selection.
     */
    private Lamp lamp;
    private List<Lamp> lamps;
    /**
     * Set just before refreshDelayOffState unchecks the switch itself, so the delay-off listener
     * can tell that change from a user's and skip sending the cancel command. The listener clears
     * the flag again.
     */
    private boolean delayOffExpired;

  /**
   * Adds three minutes to the first lamp's pending delay-off deadline, or to now if none is
   * pending, and gives every selected lamp that same deadline. For example, with two minutes left
   * the new deadline is now plus five minutes and the label reads "5m ". With nothing pending it
   * reads "3m ". Only local state and the label change here, so callers must send the command.
   */
  private void extendDelayOff() {
        long now = System.currentTimeMillis();
        long start = now;

        if(lamp.getDelayOFFTime()>now)
        {
            start = lamp.getDelayOFFTime();
        }
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            // extend by three minutes
            lamp.setDelayOFFTime(start+180000L);
        }

      // Whole minutes left, truncated, so 5.5 minutes shows as 5.
      int delayTime = (int) ((lamp.getDelayOFFTime()-now)/1000/60);

        delayOffSwitch.setRightText(delayTime + "m ");
    }

    /**
     * Converts the stored delay-off deadline to its local hour, minute and second, then encodes it
     * like any other scheduled time.
     */
    private int[] encodeDelayOff(Lamp lamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lamp.getDelayOFFTime());

        return encodeTime(lamp, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * Product type 1 receives the clock time as hour, minute and second. Other lamps receive the
     * seconds from now until the next occurrence of that time, split into three base-256 digits
     * from high to low. For example, at 10:00:00 a target of 09:00 lies 3,600,000 ms in the past,
     * so a day is added. That gives 82,800 s, which encodes as 1, 67, 112 because 1*65536 + 67*256
     * + 112 = 82800.
     */
    private int[] encodeTime(Lamp lamp, int hour, int minute, int second) {
          int[] time = new int[3];
        if (lamp.getProductType() == 1) {
            time[0] = hour;
            time[1] = minute;
            time[2] = second;
        } else {
            Calendar now = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            long remainderTime = calendar.getTimeInMillis() - now.getTimeInMillis();
            // A time that has already passed today is taken to mean the same time tomorrow.
            if (remainderTime < 0) {
                remainderTime = 24 * 60 * 60 * 1000 + remainderTime;
            }
            remainderTime = remainderTime / 1000;
            Log.i("","time:"+remainderTime);
            time[0] = (int) (remainderTime / (256 * 256));
            time[1] = (int) (remainderTime % (256 * 256)) / 256;
            time[2] = (int) (remainderTime % 256);
        }

        return time;
    }

    /**
     * Runs at view creation and then every second while the fragment is visible. While the
     * deadline is ahead, it shows the remaining minutes and seconds and keeps the switch checked.
     * Once the deadline has passed, a switch that is still checked gets unchecked. delayOffExpired
     * must be set before setChecked fires the listener.
     */
    private void refreshDelayOffState() {
        if (lamp.getDelayOFFTime() > System.currentTimeMillis()) {
            Log.i("","lamp.getDelayOFFTime()>System.currentTimeMillis()");
            int minute = (int) ((lamp.getDelayOFFTime() - System.currentTimeMillis()) / 1000 / 60);
            int secend = (int) ((lamp.getDelayOFFTime() - System.currentTimeMillis()) / 1000 % 60);
            delayOffSwitch.setRightText(minute+"m"+secend+"s");
            delayOffSwitch.setChecked(true);
        } else if (delayOffSwitch.isChecked()) {
            Log.i("","lamp.getDelayOFFTime()<System.currentTimeMillis()"+"+delayOFF.isChecked-"+delayOffSwitch.isChecked());
            delayOffExpired = true;
            delayOffSwitch.setChecked(false);
            Log.i("","delayOFF.isChecked:"+delayOffSwitch.isChecked());
        }
    }

    /**
     * Opens a time picker, and picking a time stores it on every selected lamp and sends it with
     * command 0xd3.
     */
    @OnClick(R.id.switch_main_3)
    public void OnAlarmClick(View view) {
        Dialog dialog = DialogHelper.createTimePickerDialog(getActivity(), R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setAlarmOn(true);
                    // Stored unpadded as hour:minute, such as 9:5, while the label shows 09:05.
                    // The switch listeners split this string on the colon and parse both parts, so
                    // it must keep that form.
                    lamp.setAlarmTime(hour + ":" + minute);
                    alarmSwitch.setChecked(true);
                    String hourStr = hour > 9 ? "" + hour : "0" + hour;
                    String minuteStr = minute > 9 ? "" + minute : "0" + minute;
                    alarmSwitch.setRightText(hourStr + ":" + minuteStr);
                    int[] time = encodeTime(lamp, hour, minute, 0);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 0xd3, lamp.getLampId(), time[0], time[1], time[2]);
                }
            }
        },null);
        // Cancelling inverts the switch's checked state, which fires its change listener and sends
        // the matching enable or disable command for the new state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alarmSwitch.setChecked(!alarmSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * A click while the switch is unchecked only checks it, which leaves the listener to start a
     * three-minute delay. A click while it is checked adds three minutes and resends the deadline.
     */
    @OnClick(R.id.switch_main_4)
    public void OnDelayOFFClick(View view) {
        Log.i("", "OnDelayOFFClick");
        if (!delayOffSwitch.isChecked()) {
            delayOffSwitch.setChecked(true);
            return;
        }
        extendDelayOff();

        for (int i = 0; i < lamps.size(); i++) {
            // Encodes the deadline extendDelayOff has just given to every lamp, in each lamp's
            // own form.
            int[] time = encodeDelayOff(lamps.get(i));
            DataService.getInstance().send(getActivity(), lamps.get(i).getIp(), 0xb7, lamps.get(i).getLampId(), time[0], time[1], time[2]);
        }

    }

    /**
     * Same flow as the alarm, but it stores the timer-off time and sends command 0xb3.
     */
    @OnClick(R.id.switch_main_2)
    public void OnTimerOFFClick(View view) {
        Dialog dialog = DialogHelper.createTimePickerDialog(getActivity(), R.style.DateDialogTheme, "Select Your Time",  new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnOFFOn(true);
                    lamp.setTimerOFFTime(hour + ":" + minute);
                    timerOffSwitch.setChecked(true);
                    String hourStr = hour > 9 ? "" + hour : "0" + hour;
                    String minuteStr = minute > 9 ? "" + minute : "0" + minute;
                    timerOffSwitch.setRightText(hourStr + ":" + minuteStr);
                    int[] time = encodeTime(lamp, hour, minute, 0);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb3, lamp.getLampId(), time[0], time[1], time[2]);
                }
            }
        },null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timerOffSwitch.setChecked(!timerOffSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Same flow again for the timer-on time, using command 0xb1.
     */
    @OnClick(R.id.switch_main_1)
    public void OnTimerOnClick(View view) {
        Dialog dialog = DialogHelper.createTimePickerDialog(getActivity(), R.style.DateDialogTheme, "Select Your Time",  new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnONOn(true);
                    lamp.setTimerONTime(hour + ":" + minute);
                    timerOnSwitch.setChecked(true);
                    String hourStr = hour > 9 ? "" + hour : "0" + hour;
                    String minuteStr = minute > 9 ? "" + minute : "0" + minute;
                    timerOnSwitch.setRightText(hourStr + ":" + minuteStr);
                    int[] time = encodeTime(lamp, hour, minute, 0);
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb1, lamp.getLampId(), time[0], time[1], time[2]);
                }
            }
        } ,null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timerOnSwitch.setChecked(!timerOnSwitch.isChecked());
            }
        });
        dialog.show();
    }

    final int channelCount = 3;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The icon follows the first selected lamp's power state, and item id 200 is handled in
        // onOptionsItemSelected.
        Lamp lamp = LampManager.selectedLamps.get(0);
        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        // Fills the @ViewInject fields and binds the @OnClick methods, and every switch used below
        // depends on this.
        ViewUtils.inject(this, view);
        timer = new Timer();
        lamps = LampManager.selectedLamps;
        // Throws if no lamp is selected, and the first lamp fills every switch.
        lamp = LampManager.selectedLamps.get(0);

        for (Lamp lamp : lamps) {
            // A default of 00:00 is stored on each lamp when no time exists, so the switch
            // listeners always have a time string to parse, and the switch a time to tap.
            if (lamp.getTimerONTime() == null) {
                lamp.setTimerONTime("00:00");
            }
            if (lamp.getTimerOFFTime() == null) {
                lamp.setTimerOFFTime("00:00");
            }
            if (lamp.getAlarmTime() == null) {
                lamp.setAlarmTime("00:00");
            }
        }
        timerOnSwitch.setRightText(lamp.getTimerONTime());
        timerOffSwitch.setRightText(lamp.getTimerOFFTime());
        alarmSwitch.setRightText(lamp.getAlarmTime());

        timerOnSwitch.setChecked(lamp.isTimerOnONOn());
        timerOffSwitch.setChecked(lamp.isTimerOnOFFOn());
        alarmSwitch.setChecked(lamp.isAlarmOn());
        // Called before the delay-off listener is attached, so checking the switch here sends
        // nothing.
        refreshDelayOffState();
        // Lamps without music support hide the switch entirely.
        if (lamp.isHasMusic()) {
            musicSwitch.setChecked(lamp.isMusicMode());
        } else {
            musicSwitch.setVisibility(View.GONE);
        }


        // Turning the switch off sends 0xb2 with no time. Turning it on resends each lamp's stored
        // timer-on time after encoding it for that lamp.
        timerOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnONOn(checked);
                    timerOnSwitch.setChecked(checked);
                    if (!checked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb2, lamp.getLampId());
                    } else {
                        String timeStr = lamp.getTimerONTime();
                        int hour = Integer.parseInt(timeStr.split(":")[0]);
                        int minute = Integer.parseInt(timeStr.split(":")[1]);
                        int[] time = encodeTime(lamp, hour, minute, 0);
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb1, lamp.getLampId(), time[0], time[1], time[2]);
                    }
                }
            }
        });

        // Mirrors the timer-on listener: 0xb4 clears the timer and 0xb3 sends the stored off time.
        timerOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnOFFOn(checked);
                    timerOffSwitch.setChecked(checked);
                    if (!checked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb4, lamp.getLampId());
                    } else {
                        String timeStr = lamp.getTimerOFFTime();
                        int hour = Integer.parseInt(timeStr.split(":")[0]);
                        int minute = Integer.parseInt(timeStr.split(":")[1]);
                        int[] time = encodeTime(lamp, hour, minute, 0);
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb3, lamp.getLampId(), time[0], time[1], time[2]);
                    }
                }
            }
        });

        // Same pattern for the alarm: 0xd4 clears it and 0xd3 sends the stored alarm time.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setAlarmOn(checked);
                    alarmSwitch.setChecked(checked);
                    if (!checked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xd4, lamp.getLampId());
                    } else {
                        String timeStr = lamp.getAlarmTime();
                        int hour = Integer.parseInt(timeStr.split(":")[0]);
                        int minute = Integer.parseInt(timeStr.split(":")[1]);
                        int[] time = encodeTime(lamp, hour, minute, 0);
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xd3, lamp.getLampId(), time[0], time[1], time[2]);  //Set Alarm
                    }
                }
            }
        });

        delayOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean checked) {
                Log.i("","delayOFF onCheckedChanged:"+checked);
                // This change came from refreshDelayOffState on expiry, so the listener consumes
                // the flag and sends nothing because the countdown has already ended.
                if(delayOffExpired)
                {
                    delayOffExpired = false;
                    return;
                }
                if(!userVisible)
                {
                    return;
                }
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    if (!checked) {
                        // A zero deadline counts as not pending wherever it is compared with the
                        // current time, and 0xb8 cancels the delay on the lamp.
                        lamp.setDelayOFFTime(0L);
                        delayOffSwitch.setRightText("00 M ");
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xb8, lamp.getLampId());
                    } else {
                        // Ends the handler when the first lamp already has a pending deadline.
                        // Rechecking the switch during a countdown, as refreshDelayOffState does,
                        // therefore neither extends nor resends it. extendDelayOff sets the
                        // deadline of every lamp, so it runs once, before the first lamp's send.
                        if (i == 0) {
                            if(lamp.getDelayOFFTime()>System.currentTimeMillis())
                            {
                                return;
                            }
                            extendDelayOff();
                        }
                        int[] time = encodeDelayOff(lamp);
                        DataService.getInstance().send(getActivity(), lamps.get(i).getIp(), 0xb7, lamps.get(i).getLampId(), time[0], time[1], time[2]);
                    }
                }
            }
        });


        musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                for (int i = 0; i < lamps.size(); i++) {
                    // Reads the switch itself rather than the checked argument, and the two agree
                    // when called from a change event.
                    lamps.get(i).setMusicMode(musicSwitch.isChecked());
                    DataService.getInstance().send(getActivity(), lamps.get(i).getIp(), 0xa6, lamps.get(i).getLampId(), checked ? 0x11 : 0x12);   //Send the music mode to lamp
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 200:
                // All selected lamps are set to the opposite of the first lamp's state, so a mixed
                // selection becomes uniform.
                Lamp lamp = LampManager.selectedLamps.get(0);
                boolean isOn = lamp.isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp selectedLamp = lamps.get(i);
                    selectedLamp.setOn(!isOn);
                    DataService.getInstance().send(getActivity(), selectedLamp.getIp(), 163, selectedLamp.getLampId(), selectedLamp.isOn() ? 0x11 : 0x12);
                }
                // Rebuilds the menu so that the icon picks up the new state.
                getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown thread ends with its view; onCreateView starts a new one.
        timer.cancel();
        timer = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            if (timer != null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // The timer thread may not touch views, so the refresh is posted to
                            // the UI thread. Once the fragment is detached, getActivity() can
                            // return null, and the resulting exception is swallowed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDelayOffState();
                                }
                            });
                        } catch (Exception e) {
                            // the fragment may no longer be attached
                        }
                    }
                };
                // Runs first with no delay, then every 1000 ms.
                timer.schedule(timerTask, 0L, 1000L);
            }
        } else {
            if (timer != null) {
                if (timerTask != null) {
                    timerTask.cancel();
                }
            }
        }
    }
}
