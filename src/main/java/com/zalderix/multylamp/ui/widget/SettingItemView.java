/*
 * Draws a settings row: an optional icon on the left, a title and an arrow on the right, with
 * divider lines above and below. initView reads the XML attributes, the declared layout height and
 * the night-mode divider colour. onFinishInflate then builds the three child views sized from that
 * height, so only rows inflated from XML get children. onMeasure updates the height and width that
 * dispatchDraw uses to place the dividers over the children.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.util.DensityUtils;

public class SettingItemView extends RelativeLayout{
    private Paint linePaint;
    private int viewHeight;
    private int viewWidth;
    private int lineStrokeWidth = 2;
    private int lineColor;
    private Drawable iconDrawable;
    private Drawable arrowDrawable;
    private int topLineType;
    private int bottomLineType;
    private String title;
    /**
     * Replaced in initView by DensityUtils' pixel value for 12dp.
     */
    private int padding = 12;
    private Context context;

    public SettingItemView(Context context) {
        super(context);
        this.context = context;
        initView(null, 0);
    }


    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs,0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(attrs,defStyleAttr);
    }

    private void buildChildViews(){
        ImageView iconIV = new ImageView(context);
        iconIV.setImageDrawable(iconDrawable);
        // Icon and arrow are squares with side viewHeight - 2 * padding; a 150 px row with 36 px
        // padding gives 78 px.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(viewHeight-2*padding,viewHeight-2*padding);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.leftMargin = padding;
        iconIV.setLayoutParams(iconParams);
        addView(iconIV);

        TextView titleTV = new TextView(context);
        titleTV.setText(title);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF,iconIV.getId());
        // The wider margin with an icon matches the indent that dispatchDraw gives a type-1
        // divider, so the title and the indented line start at the same x.
        if (iconDrawable ==null){
            titleParams.leftMargin = padding;
        }else {
            titleParams.leftMargin = padding*4;
        }
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleTV.setLayoutParams(titleParams);
        addView(titleTV);

        ImageView arrowIV = new ImageView(context);
        // Falls back to the arrow_right2 drawable when no arrowIcon attribute is given.
        if (arrowDrawable == null){
            this.arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_right2);
        }
        arrowIV.setImageDrawable(arrowDrawable);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(viewHeight-2*padding,viewHeight-2*padding);
        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        arrowParams.rightMargin = padding;
        arrowIV.setLayoutParams(arrowParams);
        arrowIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(arrowIV);
        Log.i("","view 添加完毕");
    }

    private void readAttributes(TypedArray a){
        iconDrawable = a.getDrawable(R.styleable.SettingItemView_itemIcon);
        arrowDrawable = a.getDrawable(R.styleable.SettingItemView_arrowIcon);
        topLineType = a.getInt(R.styleable.SettingItemView_topLineType,0);
        bottomLineType = a.getInt(R.styleable.SettingItemView_bottomLineType,0);
        title = a.getString(R.styleable.SettingItemView_itemTitle);
    }

    private void initView(AttributeSet attrs,int defStyle){
        // With null attrs, as in the one-argument constructor, every attribute takes its default:
        // no drawables, line type 0 and a null title.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingItemView, defStyle,0);
        readAttributes(a);
        a.recycle();
        // The row's layout height from the XML, so the children built when inflation finishes,
        // before any measure, get their size; onMeasure replaces it with the measured height.
        final TypedArray size = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
        // An exact height such as 60dp comes back in pixels; match_parent or wrap_content come
        // back as their negative constants, so the row should declare a fixed height.
        viewHeight = size.getLayoutDimension(0, 0);
        size.recycle();
        padding = DensityUtils.dp2px(context,12);
        // The divider colour is fixed when the view is built from the night-mode flag; later
        // changes do not repaint it.
        if(LampManager.nightMode){
            lineColor = context.getResources().getColor(R.color.line_night);
        } else {
            lineColor = context.getResources().getColor(R.color.line_day);
        }
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Lines are drawn after the children, so they lie on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Log.i("","onDraw view-height:"+viewHeight);
        int startX;
        if(iconDrawable ==null){
            startX = padding;
        }else{
            startX = padding*4;
        }
        // Line type 2 hides the line, 1 indents it past the icon, otherwise full width
        if(topLineType !=2){
            int start1 = topLineType ==1 ? startX:0;
            // Lines sit at y = 2 and y = viewHeight - 2; in a 150 px row the bottom line is at
            // 148. Before the first measure viewWidth is 0.
            canvas.drawLine(start1, lineStrokeWidth,viewWidth,lineStrokeWidth,linePaint);
        }
        if(bottomLineType !=2){
            int start2 = bottomLineType ==1 ? startX:0;
            canvas.drawLine(start2,viewHeight-lineStrokeWidth,viewWidth,viewHeight-lineStrokeWidth,linePaint);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        buildChildViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the XML height, so the lines follow the measured size; the child sizes were
        // already fixed in onFinishInflate.
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        Log.i("","width:"+viewWidth+" height:"+viewHeight);
    }


}
