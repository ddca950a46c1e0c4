/*
 * Builder for renaming one Lamp. OK sets the lamp's name from the text field, marks renamed and
 * passes the lamp to dbUtils.a on a new thread; Cancel only closes the dialog. dbUtils is fetched
 * once in the constructor and captured by the handler.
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
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class LampRenameDialog extends AlertDialog.Builder {

    public boolean renamed;

    public LampRenameDialog(final Context context, final Lamp lamp) {
        super(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setView(view);
        final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
        EditText editText2 = (EditText) view.findViewById(R.id.editText2);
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
                // The name changes in memory at once, before the background call and whatever its
                // outcome; an empty field gives an empty name.
                lamp.setName(nameEdit.getText().toString());
                renamed = true;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // A DbException is printed and otherwise ignored; renamed is already
                            // true by then.
                            dbUtils.a(lamp);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });


    }
}
