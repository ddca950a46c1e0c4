/*
 * Holds a named, numbered group of lamps in memory; it has no table annotations.
 */
package com.zalderix.multylamp.entity;

import java.util.List;

public class OuterGroup {
    private int id;
    /**
     * lamp列表
     */
    private List<Lamp> lamps;
    /**
     * 组名
     */
    private String name;

    public int getId() {
        return id;
    }

    /**
     * lamps has no initial value, so this returns null until setLamps is called.
     */
    public List<Lamp> getLamps() {
        return lamps;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLamps(List<Lamp> lamps) {
        this.lamps = lamps;
    }

    public void setName(String name) {
        this.name = name;
    }
}
