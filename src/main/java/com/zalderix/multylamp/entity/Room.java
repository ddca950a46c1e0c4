/*
 * Database row for a room, mapped to the Room table with its name and picture path columns; the
 * row id comes from EntityBase, and MoveRoomActivity stores it on a lamp as its room id.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 房间
 */
@Table(name = "Room")
public class Room extends EntityBase {
    /**
     * 房间名
     */
    @Column(column = "name")
    private String name;
    /**
     * 房间图片路径
     */
    @Column(column = "picPath")
    private String picPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
