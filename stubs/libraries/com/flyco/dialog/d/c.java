// Stand-in for FlycoDialog's NormalListDialog: a titled list of menu items (text and optional icon); a picked row
// goes to the item callback with its index. The callback may be set after show().
package com.flyco.dialog.d;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class c extends BaseDialog {

    private final ArrayList<com.flyco.dialog.a.a> items;
    private String title;

    public c(Context context, ArrayList<com.flyco.dialog.a.a> items) {
        super(context, 0.85f, Gravity.CENTER);
        this.items = items;
    }

    public c a(String title) {
        this.title = title;
        return this;
    }

    public c a(com.flyco.a.a_2 showAnim) {
        this.showAnim = showAnim;
        return this;
    }

    public c b(com.flyco.a.a_2 dismissAnim) {
        this.dismissAnim = dismissAnim;
        return this;
    }

    public c a(com.flyco.dialog.b.b listener) {
        this.itemListener = listener;
        return this;
    }

    @Override
    protected void build() {
        panel.setBackground(box());
        if (title != null) {
            panel.addView(label(title, 18, DARK, true));
            panel.addView(line());
        }
        panel.addView(list(new ArrayAdapter<com.flyco.dialog.a.a>(hostContext, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                com.flyco.dialog.a.a item = getItem(position);
                TextView row = label(item.text, 16, DARK, false);
                row.setGravity(Gravity.CENTER_VERTICAL);
                if (item.iconRes != 0) {
                    row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                    row.setCompoundDrawablePadding(dp(12));
                }
                return row;
            }
        }));
    }
}
