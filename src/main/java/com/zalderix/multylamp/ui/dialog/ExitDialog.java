/*
 * Shows the exit choice for an Activity. One button shuts the app down, first switching every
 * known lamp off if the checkbox is ticked. The other button sends the task to the background. The
 * constructor presets the checkbox from PrefsUtils, and the exit path reads that checkbox in
 * closeLamps before it finishes the Activity. The context passed in must be an Activity, or both
 * click handlers fail on the cast.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.util.ActivityUtils;
import com.zalderix.multylamp.util.PrefsUtils;

/*
退出按钮
* */
public class ExitDialog extends Dialog {

    private Button exitButton, backgroundButton;
    private CheckBox closeLampsCheckBox;
    /**
     * Preference key that the constructor reads to preset the checkbox and that the exit handler
     * writes.
     */
    private final String closeAllLampsKey = "closeAllLamps";

    public ExitDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_exit);
        exitButton = (Button) findViewById(R.id.exit);
        backgroundButton = (Button) findViewById(R.id.background);
        closeLampsCheckBox = (CheckBox) findViewById(R.id.checkbox);

        closeLampsCheckBox.setChecked(PrefsUtils.getBoolean(context, closeAllLampsKey));

        // 关闭应用
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppConfig.defaultProduct == ConfigEntity.Product_Entity.Multi)
                    MainActivity.restarting = false;

                // The dialog is dismissed before finish so its window is no longer attached when
                // the Activity goes away. The lamp-off messages and the 500 ms wait still run on
                // the UI thread before finish.
                dismiss();
                closeLamps(context);
                PrefsUtils.putBoolean(context, closeAllLampsKey, closeLampsCheckBox.isChecked());
                LampManager.resetLamps(context);
                ((Activity) context).finish();
            }

        });

        // 放入后台
        backgroundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtils.closeActivity((Activity) context);

                ((Activity) context).moveTaskToBack(true);
                LampManager.rewriteLampTable(context);
                dismiss();
            }

        });
    }

    // 退出APP时，关闭所有灯
    private void closeLamps(Context context) {
        // This only acts when the box is ticked; otherwise the exit goes on with no messages and
        // no delay.
        if (closeLampsCheckBox.isChecked()) {
            {
                for (int i = 0; i < LampManager.allLamps.size(); i++) // 全部灯
                {
                    Lamp lamp = LampManager.allLamps.get(i);
                    // Sends 163 with 0x12 to each lamp in allLamps, the same pair
                    // DoubleColorFragment sends when it turns a lamp off.
                    DataService.getInstance().send(context, lamp.getIp(), 163, lamp.getLampId(), 0x12);
                }
            }
            try {
                // The sleep blocks the caller, which is the exit click on the UI thread; an
                // interrupt only prints and ends the wait early.
                Thread.sleep(500); // 等待消息发送出去
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
