package com.belbezo.android.alqurancordoba.business;

import com.fenvibex.android.entity.BaseEntity;

import java.util.Date;

/**
 * A bookmarked page; Sqlite2Manager sets createdOn when it saves a new one.
 */
public class Bookmark extends BaseEntity {
    private Integer page;
    private Date createdOn;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Date getCreatedOn() {
        return createdOn;
    }
}
