/*
 * Stores one scene as an xUtils row: its name, order, room, two image paths, default r, g, b and
 * brightness, and a flag for where it was added. Unlike the other entities, it does not extend
 * EntityBase; it uses sceneId as its @Id. Its items list is filled through @Finder, which matches
 * sceneId against the sceneId column of SceneItem rows. An item therefore joins a scene only by
 * carrying the same id.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景
 */
@Table(name = "Scene")
public class Scene {
    /**
     * default的数值
     */
    @Column(column = "defaultB")
    private int defaultB;
    @Column(column = "defaultG")
    private int defaultG;
    @Column(column = "defaultLightness")
    private int defaultLightness;
    @Column(column = "defaultR")
    private int defaultR;
    /**
     * 该场景是否从控制端添加
     */
    @Column(column = "isAddFromControlSide")
    private boolean isAddFromControlSide;
    /**
     * 排序
     */
    @Column(column = "myOrder")
    private int myOrder;
    /**
     * 场景名
     */
    @Column(column = "name")
    private String name;
    /**
     * 房间id
     */
    @Column(column = "roomId")
    private int roomId;
    /**
     * 子items
     */
    @Finder(targetColumn = "sceneId", valueColumn = "sceneId")
    public List<SceneItem> items;
    /**
     * 场景id
     */
    @Id
    private int sceneId;
    /**
     * 位图路径
     */
    @Column(column = "stringBitPicPath")
    private String stringBitPicPath;
    /**
     * 图片路径
     */
    @Column(column = "stringPath")
    private String stringPath;

    public Scene() {
        // items starts empty, not null, so a new scene can collect items before it is saved or
        // loaded.
        items = new ArrayList<>();
    }

    public int getDefaultB() {
        return defaultB;
    }

    public int getDefaultG() {
        return defaultG;
    }

    public int getDefaultLightness() {
        return defaultLightness;
    }

    public int getDefaultR() {
        return defaultR;
    }

    public int getMyOrder() {
        return myOrder;
    }

    public String getName() {
        return name;
    }

    public int getRoomId() {
        return roomId;
    }

    /**
     * Primary key of the row, and also the value a SceneItem must carry to be found as one of this
     * scene's items.
     */
    public int getSceneId() {
        return sceneId;
    }

    public String getStringBitPicPath() {
        return stringBitPicPath;
    }

    public String getStringPath() {
        return stringPath;
    }

    public boolean isAddFromControlSide() {
        return isAddFromControlSide;
    }

    public void setAddFromControlSide(boolean addFromControlSide) {
        isAddFromControlSide = addFromControlSide;
    }

    public void setDefaultB(int defaultB) {
        this.defaultB = defaultB;
    }

    public void setDefaultG(int defaultG) {
        this.defaultG = defaultG;
    }

    public void setDefaultLightness(int defaultLightness) {
        this.defaultLightness = defaultLightness;
    }

    public void setDefaultR(int defaultR) {
        this.defaultR = defaultR;
    }

    /**
     * A plain int used for sorting; nothing here keeps the values unique or free of gaps.
     */
    public void setMyOrder(int myOrder) {
        this.myOrder = myOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    /**
     * Changing the id after items are stored makes the finder look for other rows, since items are
     * matched only by this value.
     */
    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setStringBitPicPath(String stringBitPicPath) {
        this.stringBitPicPath = stringBitPicPath;
    }

    public void setStringPath(String stringPath) {
        this.stringPath = stringPath;
    }
}
