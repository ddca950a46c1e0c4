/*
 * Builder for renaming an OuterGroup. The OK handler copies the typed text into the group's name
 * and into the group name stored on each of its lamps, then passes the lamp list to dbUtils.a on a
 * new thread. Cancel only closes the dialog. The public renamed flag records that OK was pressed,
 * so code holding the builder can check it afterwards.
 */
package com.zalderix.multylamp.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.DbInstance;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class GroupRenameDialog extends AlertDialog.Builder {

    public boolean renamed;

    public GroupRenameDialog(final Context context, final OuterGroup group) {
        super(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setView(view);
        final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
        EditText editText2 = (EditText) view.findViewById(R.id.editText2);
        // The shared layout has two fields; only the first one is used for the name.
        editText2.setVisibility(View.GONE);

        final DbUtils dbUtils = DbInstance.getInstance().getDbUtils(context);

        setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is taken as typed, so an empty field gives the group and all its lamps
                // an empty name.
                group.setName(nameEdit.getText().toString());
                final List<Lamp> lamps = group.getLamps();
                for (int i = 0; i < lamps.size(); i++) {
                    lamps.get(i).setOuterGroupName(group.getName());
                }
                renamed = true;
                // The write runs off the UI thread and the handler returns at once. A DbException
                // is only printed, so the in-memory names stay changed even if nothing was stored.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            dbUtils.a(lamps);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });


    }
}
