/*
 * Stores one saved custom mode as an xUtils table row: an image path, two names, a lamp type, a
 * brightness, a group-control flag, an outer group id and a mode id. The mode id links the mode to
 * its colors. The @Finder on the color list matches this row's modeId against the modeId column of
 * JColor rows, so a color belongs to a mode only by carrying the same number. Beyond starting with
 * an empty color list, nothing here checks values or needs calls in any order.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义模式数据库
 */
@Table(name = "ImageSelfDefine007")
public class ImageSelfDefine007 extends EntityBase {
    /**
     * 是否是组控
     */
    @Column(column = "groupControlling")
    private boolean groupControlling;
    /**
     * 图片路径
     */
    @Column(column = "imagePath")
    private String imagePath;
    /**
     * 模式列表
     */
    @Finder(valueColumn = "modeId", targetColumn = "modeId")
    private List<JColor> JColors;
    @Column(column = "lampType")
    private int lampType;
    @Column(column = "lightness")
    private int lightness;

    /**
     * Join key for the JColor list: a stored mode finds its colors only while this value equals
     * their modeId.
     */
    @Column(column = "modeId")
    private int modeId;

    @Column(column = "name1")
    private String name1;

    @Column(column = "name2")
    private String name2;

    @Column(column = "outerGroupId")
    private int outerGroupId;

    public ImageSelfDefine007() {
        // Starts with an empty list, not null, so a new mode can collect colors before any
        // database load.
        JColors = new ArrayList<JColor>();
    }

    public String getImagePath() {
        return imagePath;
    }

    public List<JColor> getJColors() {
        return JColors;
    }

    public int getLampType() {
        return lampType;
    }

    public int getLightness() {
        return lightness;
    }

    public int getModeId() {
        return modeId;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public int getOuterGroupId() {
        return outerGroupId;
    }

    public boolean isGroupControlling() {
        return groupControlling;
    }

    public void setGroupControlling(boolean groupControlling) {
        this.groupControlling = groupControlling;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public void setJColors(List<JColor> jColors) {
        JColors = jColors;
    }

    public void setLampType(int lampType) {
        this.lampType = lampType;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public void setOuterGroupId(int outerGroupId) {
        this.outerGroupId = outerGroupId;
    }
}
