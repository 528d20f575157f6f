package com.galviren.library.store;

import java.util.Date;

/**
 * Row id and creation time shared by the local table models.
 */
public class BaseModel {

    private int id;
    private Date createdAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
