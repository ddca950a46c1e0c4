/*
 * Stores one lamp's settings within a scene: lampId, intName and mac to identify the lamp, r, g, b
 * and lightness, an on flag, and the two values x and y. sceneId links the row to its Scene
 * through the Scene's @Finder on the same column.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 场景中每个lamp的模式信息存储
 */
@Table(name = "SceneItem")
public class SceneItem extends EntityBase {
    /**
     * 颜色
     */
    @Column(column = "b")
    private int b;
    @Column(column = "g")
    private int g;
    /**
     * lamp的内部名
     */
    @Column(column = "intName")
    private int intName;
    @Column(column = "lampId")
    private int lampId;
    @Column(column = "lightness")
    private int lightness;
    /**
     * lamp的mac地址
     */
    @Column(column = "mac")
    private String mac;
    @Column(column = "r")
    private int r;
    /**
     * 场景id
     */
    @Column(column = "sceneId")
    private int sceneId;
    @Column(column = "x")
    private int x;
    @Column(column = "y")
    private int y;
    @Column(column = "isOn")
    private boolean isOn;

    public SceneItem() {
        // New items start switched on, while every other field declared here starts at zero or
        // null.
        isOn = true;
    }

    public int getB() {
        return b;
    }

    public int getG() {
        return g;
    }

    public int getIntName() {
        return intName;
    }

    public int getLampId() {
        return lampId;
    }

    public int getLightness() {
        return lightness;
    }

    public String getMac() {
        return mac;
    }

    public int getR() {
        return r;
    }

    public int getSceneId() {
        return sceneId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setIntName(int intName) {
        this.intName = intName;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Since the constructor sets items on, calling setOn(false) is the only way an item ends up
     * off.
     */
    public void setOn(boolean on) {
        isOn = on;
    }

    public void setR(int r) {
        this.r = r;
    }

    /**
     * Must equal the owning Scene's sceneId for this item to appear in that scene's items list.
     */
    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
