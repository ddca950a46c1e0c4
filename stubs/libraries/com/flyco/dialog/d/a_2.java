// Stand-in for FlycoDialog's ActionSheetDialog: a sheet at the bottom listing the given strings, with an optional
// title and a cancel button; a picked row goes to the item callback with its index.
package com.flyco.dialog.d;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a_2 extends BaseDialog {

    private final String[] items;
    /**
     * This is null by default, so no title row appears unless one is set; FlycoDialog's
     * ActionSheetDialog shows a default title.
     */
    private String title;
    private boolean showTitle = true;
    private String cancelText = "Cancel";

    /**
     * The animateView argument is ignored here, unlike FlycoDialog's ActionSheetDialog, which
     * animates that view behind the sheet.
     */
    public a_2(Context context, String[] items, View animateView) {
        super(context, 0.95f, Gravity.BOTTOM);
        this.items = items;
    }

    public a_2 a(String title) {
        this.title = title;
        return this;
    }

    public a_2 a(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public a_2 b(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public a_2 a(com.flyco.dialog.b.b listener) {
        this.itemListener = listener;
        return this;
    }

    @Override
    protected void build() {
        panel.setPadding(0, 0, 0, dp(8));
        LinearLayout sheet = new LinearLayout(hostContext);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(box());
        if (showTitle && title != null) {
            TextView titleView = label(title, 13, GREY, false);
            titleView.setGravity(Gravity.CENTER);
            sheet.addView(titleView);
            sheet.addView(line());
        }
        sheet.addView(list(new ArrayAdapter<String>(hostContext, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = label(getItem(position), 17, BLUE, false);
                row.setGravity(Gravity.CENTER);
                return row;
            }
        }));
        panel.addView(sheet);

        TextView cancel = label(cancelText, 17, BLUE, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(box());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        panel.addView(cancel, params);
    }
}
