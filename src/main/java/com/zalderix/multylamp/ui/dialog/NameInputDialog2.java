/*
 * Builder for a one-field text prompt: it inflates the shared input layout, hides the second field
 * and makes nameEdit public. No buttons are set here, so the entered text has to be read through
 * nameEdit by whoever adds them.
 */
package com.zalderix.multylamp.ui.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.entity.Scene;

public class NameInputDialog2 extends AlertDialog.Builder {

    public final EditText nameEdit;

    public NameInputDialog2(final Context context, final Scene scene) {
        super(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setView(view);
        nameEdit = (EditText) view.findViewById(R.id.editText1);
        EditText editText2 = (EditText) view.findViewById(R.id.editText2);
        editText2.setVisibility(View.GONE);
    }

}
