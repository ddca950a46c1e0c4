/*
 * Two enums naming the link type and the product a build uses.
 */
package com.zalderix.multylamp.core;

/**
 * Choices read through AppConfig.
 */
public class ConfigEntity {

    public enum Protocol {
        Bluetooth, WIFI
    }

    public enum Product_Entity {
        Multi, SingleLamp, Test
    }
}
