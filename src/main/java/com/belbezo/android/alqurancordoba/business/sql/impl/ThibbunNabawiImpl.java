/*
 * Entity that carries a name, a URL and a review text, extending the web adapter's BaseEntity.
 */
package com.belbezo.android.alqurancordoba.business.sql.impl;

import com.fenvibex.android.webadapter.entity.BaseEntity;

public class ThibbunNabawiImpl extends BaseEntity {

    private String url;
    private String textReview;

    public ThibbunNabawiImpl() {
        super();
    }

    public ThibbunNabawiImpl(String name, String url, String textReview) {
        // name is a field inherited from BaseEntity; the constructor fills it with the other two
        // fields.
        this.name = name;
        this.url = url;
        this.textReview = textReview;
    }
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTextReview() {
        return textReview;
    }

    public void setTextReview(String textReview) {
        this.textReview = textReview;
    }
}
