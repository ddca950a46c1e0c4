/*
 * Holds the switch button's attribute id array together with index constants that locate each id
 * within it.
 */
package me.evdanor.switchbutton;

/**
 * 按钮属性
 */
public final class SwitchButtonAttr {

    /**
     * 可设置的属性
     */
    public static final class Styleable {

        /**
         * Each SwitchButton_* constant below is a position in this array, so inserting or moving
         * an id shifts them.
         */
        public static final int[] SwitchButton = new int[]{
                2130772162,
                2130772163,
                2130772164,
                2130772165,
                2130772166,
                2130772167,
                2130772168
        };

        /**
         * Indexes run 0 to 6, one per entry; for example, SwitchButton_sliderDrawable = 3 selects
         * the fourth id, 2130772165.
         */
        public static final int SwitchButton_frameDrawable = 0;
        public static final int SwitchButton_stateDrawable = 1;
        public static final int SwitchButton_stateMaskDrawable = 2;
        public static final int SwitchButton_sliderDrawable = 3;
        public static final int SwitchButton_withTextInterval = 4;
        public static final int SwitchButton_rightText = 5;
        public static final int SwitchButton_textClickToggles = 6;
    }
}
