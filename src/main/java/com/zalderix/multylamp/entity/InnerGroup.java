/*
 * Holds a named, numbered group of lamps in memory; it has no table annotations, so the database
 * layer does not store it.
 */
package com.zalderix.multylamp.entity;

import java.util.ArrayList;
import java.util.List;

public class InnerGroup {
    private int id;
    /**
     * 灯列表
     */
    private List<Lamp> lamps;
    private String name;

    public InnerGroup() {
        // The list starts empty, so getLamps returns null only if setLamps was given null.
        this.lamps = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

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
