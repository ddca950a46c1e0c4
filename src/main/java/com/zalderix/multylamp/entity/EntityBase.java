package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Id;

/**
 * Row id shared by the stored entities; it is assigned when the row is inserted.
 */
public class EntityBase {

    @Id
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
