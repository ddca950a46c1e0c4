// Stand-in for FlycoDialog's NormalDialog: an alert with a title, a text and up to three buttons; a button without
// a callback closes the dialog. Callbacks may be set after show().
package com.flyco.dialog.d;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 extends BaseDialog {

    /**
     * With no title set, build() shows no title line here, whereas the library's NormalDialog
     * shows a default Chinese title.
     */
    private String title;
    private String content = "";
    private boolean showTitle = true;
    private int buttonCount = 2;
    /**
     * The default labels here are English words, whereas the library's NormalDialog defaults to
     * Chinese labels for its buttons.
     */
    private String[] buttonTexts = {"Cancel", "OK"};
    private com.flyco.dialog.b.a[] callbacks;

    public b_2(Context context) {
        super(context, 0.85f, Gravity.CENTER);
    }

    public b_2 a(String title) {
        this.title = title;
        return this;
    }

    public b_2 b(String content) {
        this.content = content;
        return this;
    }

    public b_2 a(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public b_2 a(int buttonCount) {
        this.buttonCount = buttonCount;
        return this;
    }

    public b_2 a(String... buttonTexts) {
        this.buttonTexts = buttonTexts;
        return this;
    }

    public b_2 a(com.flyco.a.a_2 showAnim) {
        this.showAnim = showAnim;
        return this;
    }

    public b_2 b(com.flyco.a.a_2 dismissAnim) {
        this.dismissAnim = dismissAnim;
        return this;
    }

    public void a(com.flyco.dialog.b.a... callbacks) {
        this.callbacks = callbacks;
    }

    public void c() {
        dismiss();
    }

    @Override
    protected void build() {
        panel.setBackground(box());
        if (showTitle && title != null) {
            panel.addView(label(title, 18, DARK, true));
        }
        TextView text = label(content, 16, DARK, false);
        text.setLineSpacing(0, 1.2f);
        panel.addView(text);
        panel.addView(line());
        LinearLayout row = new LinearLayout(hostContext);
        for (int i = 0; i < buttonCount && i < buttonTexts.length; i++) {
            if (buttonTexts[i].trim().isEmpty()) {
                continue;
            }
            if (row.getChildCount() > 0) {
                View divider = new View(hostContext);
                divider.setBackgroundColor(LINE);
                row.addView(divider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            TextView button = label(buttonTexts[i], 16, BLUE, false);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null && index < callbacks.length && callbacks[index] != null) {
                        callbacks[index].a();
                    } else {
                        dismiss();
                    }
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(row);
    }
}
