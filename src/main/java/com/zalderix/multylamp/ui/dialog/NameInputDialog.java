/*
 * Builder for a general text prompt that hands the entered text to a TextConfirmListener when OK
 * is pressed, while Cancel only closes. It reuses the two-field input layout with the second field
 * hidden.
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

public class NameInputDialog extends AlertDialog.Builder {

    public NameInputDialog(final Context context, final TextConfirmListener listener) {
        super(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setView(view);
        final EditText nameEdit = (EditText) view.findViewById(R.id.editText1);
        EditText editText2 = (EditText) view.findViewById(R.id.editText2);

        editText2.setVisibility(View.GONE);

        DbInstance.getInstance().getDbUtils(context);

        setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The raw text is passed as typed, even when empty or untrimmed. The listener must
                // be non-null, because it is called without a check.
                listener.onConfirm(nameEdit.getText().toString());
            }
        });


    }

    /**
     * Callback for NameInputDialog; onConfirm runs inside the dialog's click handler, which is on
     * the UI thread.
     */
    public interface TextConfirmListener {
        public void onConfirm(String text);
    }

}
