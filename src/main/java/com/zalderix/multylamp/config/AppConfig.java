package com.zalderix.multylamp.config;

import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.ui.activity.ControlActivity;

/**
 * Which link and which product this build drives. The shipped values match the package name
 * (Bluetooth, SingleLamp); the fields stay writable so a start-up can pick others.
 */
public class AppConfig {

    public static ConfigEntity.Protocol defaultProtocol = ConfigEntity.Protocol.Bluetooth;

    public static ConfigEntity.Product_Entity defaultProduct = ConfigEntity.Product_Entity.SingleLamp;

    /**
     * Screen opened once the lamps of a SingleLamp or Test product are connected.
     */
    public static Class<?> controlActivityClass = ControlActivity.class;
}
