/*
 * Stores one color entry of a custom mode as an xUtils row: its r, g and b values and the lamp id
 * and lamp IP it applies to. It links to its mode by modeId. It can also pass between Android
 * components as a Parcelable. Writing and reading the parcel must keep the same fixed field order.
 */
package com.zalderix.multylamp.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 颜色数据表，以自增id作为主键
 */
@Table(name = "JColor")
public class JColor extends EntityBase implements Parcelable {
    /**
     * The self-defined mode the color belongs to; a mode can hold several colors.
     */
    @Column(column = "modeId")
    private int modeId;

    @Column(column = "r")
    private int r;

    @Column(column = "g")
    private int g;

    @Column(column = "b")
    private int b;

    @Column(column = "lampId")
    private int lampId;

    @Column(column = "lampIp")
    private String lampIp;

    public JColor() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side, or
     * adding a field to only one side, shifts every later value.
     */
    public JColor(Parcel in) {
        modeId = in.readInt();
        r = in.readInt();
        g = in.readInt();
        b = in.readInt();
        lampId = in.readInt();
        lampIp = in.readString();
    }

    /**
     * Android rebuilds objects and arrays from a parcel through this field, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<JColor> CREATOR = new Creator<JColor>() {
        @Override
        public JColor createFromParcel(Parcel in) {
            return new JColor(in);
        }

        @Override
        public JColor[] newArray(int size) {
            return new JColor[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since the parcel carries no file descriptors.
        return 0;
    }

    public int getB() {
        return b;
    }

    public int getG() {
        return g;
    }

    public int getLampId() {
        return lampId;
    }

    public String getLampIp() {
        return lampIp;
    }

    public int getModeId() {
        return modeId;
    }

    public int getR() {
        return r;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public void setLampIp(String lampIp) {
        this.lampIp = lampIp;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setR(int r) {
        this.r = r;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(modeId);
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        dest.writeInt(lampId);
        dest.writeString(lampIp);
    }
}
