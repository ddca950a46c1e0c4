/*
 * Builds the settings screen from seven SettingItemView rows in fragment_setting and gives each
 * row a click action. Five rows open an activity, and the other two show a dialog: the hardware
 * update dialog and the data reset dialog. initView must run before bindClickListeners, since the
 * listeners are attached to the fields it fills. Confirming the data reset dialog clears
 * preferences through PrefsUtils.clearAll and finishes the host activity. The hardware dialog's
 * callbacks call only dialog.c().
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyco.dialog.d.b_2;
import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.ui.widget.SettingItemView;
import com.zalderix.multylamp.util.PrefsUtils;

public class SettingFragment extends Fragment {

    private SettingItemView deviceManageItem;
    private SettingItemView updateHardwareItem;
    private SettingItemView dataResetItem;
    private SettingItemView nightModeItem;
    private SettingItemView helpItem;
    private SettingItemView feedbackItem;
    private SettingItemView aboutItem;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Order matters: bindClickListeners dereferences the fields that initView assigns.
        initView(view);
        bindClickListeners();
        return view;
    }

    private void initView(View view) {
        deviceManageItem = (SettingItemView) view.findViewById(R.id.deviceManage);
        updateHardwareItem = (SettingItemView) view.findViewById(R.id.updateHardware);
        dataResetItem = (SettingItemView) view.findViewById(R.id.dataReset);
        nightModeItem = (SettingItemView) view.findViewById(R.id.nightMode);
        helpItem = (SettingItemView) view.findViewById(R.id.help);
        feedbackItem = (SettingItemView) view.findViewById(R.id.feedback);
        aboutItem = (SettingItemView) view.findViewById(R.id.about);
    }

    private void bindClickListeners() {
        deviceManageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation row starts its activity with a plain intent, with no extras and
                // no result expected.
                Intent intent = new Intent(getActivity(), DeviceManageActivity.class);
                startActivity(intent);
            }
        });

        updateHardwareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHardwareUpdateDialog();
            }
        });

        dataResetItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataResetDialog();
            }
        });

        nightModeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NightModeActivity.class);
                startActivity(intent);
            }
        });

        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The message text is fixed from string resources, and both button callbacks only call
     * dialog.c(), so neither button starts any other work.
     */
    private void showHardwareUpdateDialog() {
        com.flyco.a.a.a enterAnim = new com.flyco.a.a.a();
        com.flyco.a.b.a exitAnim = new com.flyco.a.b.a();
        final b_2 dialog = new b_2(getActivity());
        dialog.b(getString(R.string.HardwareIsNewest)).a("", "  " + getString(R.string.OK) + "  ").a(getString(R.string.HardwareUpdate)).a(enterAnim).b(exitAnim).show();
        dialog.a(new com.flyco.dialog.b.a() {
                      @Override
                      public void a() {
                          dialog.c();
                      }
                  },
                new com.flyco.dialog.b.a() {
                    @Override
                    public void a() {
                        dialog.c();
                    }
                });
    }

    private void showDataResetDialog() {
        com.flyco.a.a.a enterAnim = new com.flyco.a.a.a();
        com.flyco.a.b.a exitAnim = new com.flyco.a.b.a();
        final b_2 dialog = new b_2(getActivity());
        // The text joins two alert strings (dataAlert1 ends in a space); the first button is Cancel
        // and the second Confirm, matching the order of the two callbacks below.
        dialog.b(getString(R.string.dataAlert1) + getString(R.string.dataAlert2)).a(getString(R.string.Cancel), getString(R.string.Confirm)).a(getString(R.string.KindlyReminder)).a(enterAnim).b(exitAnim).show();
        dialog.a(new com.flyco.dialog.b.a() {
                      @Override
                      public void a() {
                          // The Cancel callback only calls dialog.c() and leaves preferences
                          // untouched.
                          dialog.c();
                      }
                  },
                new com.flyco.dialog.b.a() {
                    @Override
                    public void a() {
                        // Clears preferences through the application context. It then calls
                        // dialog.c() and finishes the host activity, so the user leaves the screen
                        // once the reset is confirmed.
                        PrefsUtils.clearAll(getActivity().getApplicationContext());
                        dialog.c();
                        getActivity().finish();
                    }
                });
    }
}
