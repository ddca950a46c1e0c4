package com.zalderix.multylamp;

import com.zalderix.multylamp.Bluetooth_SingleLamp_005.R;

/**
 * Attribute arrays of the app's own views, from res/values/attrs.xml.
 */
public final class AppAttrs {

    public static final class SettingItemStyleable {

        public static final int[] SettingItemView = R.styleable.SettingItemView;

        public static final int[] DoubleColorView = R.styleable.DoubleColorView;

        public static final int[] ColorsView = R.styleable.ColorsView;
    }
}
