package com.belbezo.android.alqurancordoba.business.sql.impl;

import com.fenvibex.android.entity.BaseEntity;

/**
 * One hadits of table hadist_arbain (HadistArbainManagerImpl).
 */
public class HadistArbainImpl extends BaseEntity {
    private Integer number;
    private Integer juz;
    private Integer page;
    private String title;
    private String content;

    public void setId(long id) {
        this.id = (int) id;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setJuz(int juz) {
        this.juz = juz;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
