/*
 * Describes one lamp as an xUtils table row: its addresses, color and brightness, its on, music
 * and mode state, its group and room ids, and its alarm and timer settings. The table is created
 * with a unique index on intName, so intName, not lampId, is the value that must differ between
 * stored lamps. The class is Serializable, so whole lamp objects can go through Java
 * serialization. Each method reads or writes a single field.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 数据库lamp
 */
@Table(name = "Lamp",
        execAfterTableCreated = "CREATE UNIQUE INDEX index_name ON Lamp(intName ASC)"
)
public class Lamp extends EntityBase implements Serializable {
    /**
     * 延时关闭时间
     */
    @Column(column = "DelayOFFTime")
    private long DelayOFFTime;
    /**
     * Kept as free text; nothing here checks its format.
     */
    @Column(column = "alarmTime")
    private String alarmTime;
    @Column(column = "b")
    private int b;
    /**
     * A stored column: it holds whatever was last set or saved, and nothing here refreshes it.
     */
    @Column(column = "connected")
    private boolean connected;
    @Column(column = "g")
    private int g;
    /**
     * 组id号
     */
    @Column(column = "groupId")
    private int groupId;
    @Column(column = "hasMusic")
    private boolean hasMusic;
    /**
     * lamp的内部名字，不同于lampId
     */
    @Column(column = "intName")
    private int intName;
    /**
     * ip地址
     */
    @Column(column = "ip")
    private String ip;
    /**
     * 闹钟开关
     */
    @Column(column = "isAlarmOn")
    private boolean isAlarmOn;
    /**
     * 是否打开
     */
    @Column(column = "isOn")
    private boolean isOn;
    /**
     * 定时关灯开关
     */
    @Column(column = "isTimerOFFOn")
    private boolean isTimerOnOFFOn;
    /**
     * 定时开灯开关
     */
    @Column(column = "isTimerONOn")
    private boolean isTimerOnONOn;
    /**
     * Unlike intName, lampId has no unique index, so several stored rows may share a lampId.
     */
    @Column(column = "lampId")
    private int lampId;
    /**
     * 亮度
     */
    @Column(column = "lightness")
    private int lightness;
    @Column(column = "lightness_d")
    private int lightness_d;
    /**
     * mac地址
     */
    @Column(column = "mac")
    private String mac;
    /**
     * 当前使用的模式
     */
    @Column(column = "modeId")
    private int modeId;
    /**
     * 是否是音乐模式
     */
    @Column(column = "musicMode")
    private boolean musicMode;
    @Column(column = "name")
    private String name;
    /**
     * 外部组id
     */
    @Column(column = "outerGroupId")
    private int outerGroupId;
    /**
     * 外部组名
     */
    @Column(column = "outerGroupName")
    private String outerGroupName;
    /**
     * 产品类型
     */
    @Column(column = "productType")
    private int productType;
    @Column(column = "r")
    private int r;
    @Column(column = "roomId")
    private int roomId;
    /**
     * The column names start with a capital letter (TimerOFFTime, TimerONTime), unlike the field
     * names. Raw queries and selectors must use the column names.
     */
    @Column(column = "TimerOFFTime")
    private String timerOFFTime;
    @Column(column = "TimerONTime")
    private String timerONTime;
    /**
     * type and productType are separate int columns; nothing here ties one to the other.
     */
    @Column(column = "type")
    private int type;

    public String getAlarmTime() {
        return alarmTime;
    }

    public int getB() {
        return b;
    }

    public long getDelayOFFTime() {
        return DelayOFFTime;
    }

    public int getG() {
        return g;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getIntName() {
        return intName;
    }

    public String getIp() {
        return ip;
    }

    public int getLampId() {
        return lampId;
    }

    public int getLightness() {
        return lightness;
    }

    public int getLightness_d() {
        return lightness_d;
    }

    public String getMac() {
        return mac;
    }

    public int getModeId() {
        return modeId;
    }

    public String getName() {
        return name;
    }

    public int getOuterGroupId() {
        return outerGroupId;
    }

    public String getOuterGroupName() {
        return outerGroupName;
    }

    public int getProductType() {
        return productType;
    }

    public int getR() {
        return r;
    }

    public int getRoomId() {
        return roomId;
    }

    public String getTimerOFFTime() {
        return timerOFFTime;
    }

    public String getTimerONTime() {
        return timerONTime;
    }

    public int getType() {
        return type;
    }

    public boolean isAlarmOn() {
        return isAlarmOn;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isHasMusic() {
        return hasMusic;
    }

    public boolean isMusicMode() {
        return musicMode;
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * The timed switch-off flag is stored in column isTimerOFFOn although the field is named
     * isTimerOnOFFOn. Selectors must use the column name.
     */
    public boolean isTimerOnOFFOn() {
        return isTimerOnOFFOn;
    }

    /**
     * Likewise, the timed switch-on flag lives in column isTimerONOn.
     */
    public boolean isTimerOnONOn() {
        return isTimerOnONOn;
    }

    /**
     * Writes the same field as setIsAlarmOn; whichever is called last wins.
     */
    public void setAlarmOn(boolean alarmOn) {
        isAlarmOn = alarmOn;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDelayOFFTime(long delayOFFTime) {
        DelayOFFTime = delayOFFTime;
    }

    public void setG(int g) {
        this.g = g;
    }

    /**
     * groupId, outerGroupId, outerGroupName and roomId are set independently. Changing one does
     * not update the others.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHasMusic(boolean hasMusic) {
        this.hasMusic = hasMusic;
    }

    /**
     * Changes the uniquely indexed column. Saving a lamp whose intName another row already has
     * makes the database reject the write.
     */
    public void setIntName(int intName) {
        this.intName = intName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Same field as setAlarmOn, under a second setter name.
     */
    public void setIsAlarmOn(boolean isAlarmOn) {
        this.isAlarmOn = isAlarmOn;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public void setLightness_d(int lightness_d) {
        this.lightness_d = lightness_d;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setMusicMode(boolean musicMode) {
        this.musicMode = musicMode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public void setOuterGroupId(int outerGroupId) {
        this.outerGroupId = outerGroupId;
    }

    public void setOuterGroupName(String outerGroupName) {
        this.outerGroupName = outerGroupName;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void setTimerOFFTime(String timerOFFTime) {
        this.timerOFFTime = timerOFFTime;
    }

    public void setTimerONTime(String timerONTime) {
        this.timerONTime = timerONTime;
    }

    public void setTimerOnOFFOn(boolean timerOnOFFOn) {
        isTimerOnOFFOn = timerOnOFFOn;
    }

    public void setTimerOnONOn(boolean timerOnONOn) {
        isTimerOnONOn = timerOnONOn;
    }

    public void setType(int type) {
        this.type = type;
    }
}
