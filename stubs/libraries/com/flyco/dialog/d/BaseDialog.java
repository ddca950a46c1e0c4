// Stand-in for FlycoDialog's BaseDialog: an untitled Dialog around a vertical panel built in code; it plays the
// show animation on the panel when shown and the dismiss animation before it closes.
package com.flyco.dialog.d;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Unlike FlycoDialog's BaseDialog, this class is not generic and has no chained setters: the width
 * scale and the gravity are fixed once by the constructor.
 */
public abstract class BaseDialog extends Dialog {

    static final int BLUE = 0xFF1E88E5;
    static final int DARK = 0xFF333333;
    static final int GREY = 0xFF8F8F8F;
    static final int LINE = 0xFFDDDDDD;

    protected final Context hostContext;
    protected final LinearLayout panel;
    protected com.flyco.a.a_2 showAnim;
    protected com.flyco.a.a_2 dismissAnim;
    protected com.flyco.dialog.b.b itemListener;
    private boolean closing;

    protected BaseDialog(Context context, float widthScale, int gravity) {
        super(context);
        hostContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        setContentView(panel);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * widthScale),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(gravity);
    }

    protected abstract void build();

    @Override
    public void show() {
        panel.removeAllViews();
        build();
        super.show();
        if (showAnim != null) {
            showAnim.playOn(panel, null);
        }
    }

    @Override
    public void dismiss() {
        if (dismissAnim == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (closing) {
            return;
        }
        closing = true;
        // Posted so that a host finishing right after dismiss() closes the window at once instead of leaking it.
        panel.post(new Runnable() {
            @Override
            public void run() {
                Runnable close = new Runnable() {
                    @Override
                    public void run() {
                        closing = false;
                        BaseDialog.super.dismiss();
                    }
                };
                // When the host activity is already finishing, this stub skips the dismiss
                // animation and closes at once; FlycoDialog's BaseDialog plays it in every case.
                if (hostContext instanceof Activity && ((Activity) hostContext).isFinishing()) {
                    close.run();
                } else {
                    dismissAnim.playOn(panel, close);
                }
            }
        });
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                hostContext.getResources().getDisplayMetrics());
    }

    protected TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(hostContext);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        return view;
    }

    protected GradientDrawable box() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(8));
        return drawable;
    }

    protected View line() {
        View view = new View(hostContext);
        view.setBackgroundColor(LINE);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    /** A list whose row clicks go to the item callback set at the time of the click. */
    protected ListView list(ListAdapter adapter) {
        ListView list = new ListView(hostContext);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(LINE));
        list.setDividerHeight(1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemListener != null) {
                    itemListener.a(parent, view, position, id);
                }
            }
        });
        return list;
    }
}
