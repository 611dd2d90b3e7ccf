/*
 * Entity describing one zip download: its source and base URLs, the extraction directory, an
 * index, info text, a URL hash, a type string, a message id, and checked, downloaded and
 * needDelete flags. The flags are boxed Booleans, so they read null rather than false until set.
 */
package com.belbezo.android.alqurancordoba.business.sql.impl;

import com.fenvibex.android.entity.BaseEntity;

public class ZipImpl extends BaseEntity {

    private String url;
    private String baseUrl;
    private String extractDir;
    private Integer idx;
    private String info;
    /**
     * These boxed flags default to null, so a caller that unboxes one before it is set gets
     * NullPointerException.
     */
    private Boolean checked;
    private Boolean downloaded;
    private Boolean needDelete;
    private String urlHash;
    private String zipType;
    private Long messageId;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Exposes the idx field; it returns null until setIndex runs.
     */
    public Integer getIndex() {
        return idx;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public Boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getUrlHash() {
        return urlHash;
    }

    public void setUrlHash(String urlHash) {
        this.urlHash = urlHash;
    }

    /**
     * Overload of setId(Integer). A call with a primitive int picks this version because an exact
     * primitive match beats boxing; both versions store the same id field.
     */
    public void setId(int id){
        this.id = id;
    }

    /**
     * Takes a primitive int and boxes it into idx; there is no setter that accepts null.
     */
    public void setIndex(int idx){
        this.idx = idx;
    }

    public String getZipType() {
        return zipType;
    }

    public void setZipType(String zipType) {
        this.zipType = zipType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExtractDir() {
        return extractDir;
    }

    public void setExtractDir(String extractDir) {
        this.extractDir = extractDir;
    }

    public Boolean getNeedDelete() {
        return needDelete;
    }

    public void setNeedDelete(Boolean needDelete) {
        this.needDelete = needDelete;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
