/*
 * Entity mapped to the block_ayah table that describes one rectangle by its left, top, width and
 * height, tagged with page, ayah, block and surah values and an optional viewport size. Right and
 * bottom edges are not stored; getRight and getBottom compute them from the stored origin and
 * size. Each constructor fills a different subset of fields, and the rest stay null. The primitive
 * getters unbox these fields, so calling one on a field that was never filled throws
 * NullPointerException.
 */
package com.belbezo.android.alqurancordoba.business.sql.impl;

import android.graphics.PointF;
import android.graphics.RectF;

import com.fenvibex.android.entity.BaseEntity;

public class AyahBlockImpl extends BaseEntity {
    public static final String TABLE_NAME = "block_ayah";
    private Float top;
    private Float left;
    private Float height;
    private Float width;
    private Integer page;
    private Integer block;
    private Integer ayah;
    /**
     * Only the constructor that takes viewport arguments, or the setters, fill these two fields;
     * every other constructor leaves them null.
     */
    private Integer viewportWidth;
    private Integer viewportHeight;
    private Integer surah;

    public void addBloc(float left,float top,float width, float height) {
        RectF rect = new RectF();

        rect.left = left;
        rect.right = left + width;
        rect.top = top;
        rect.bottom = top + height;

    }
    public AyahBlockImpl() {

    }

    public AyahBlockImpl(Integer page,Integer ayah,Integer block,float left, float top, float width, float height, int viewportWidth, int viewportHeight) {
        this.page = page;
        this.ayah = ayah;
        this.block = block;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.viewportHeight = viewportHeight;
        this.viewportWidth = viewportWidth;

    }

    /**
     * The long id is narrowed to int, so a value outside int range wraps around; page, ayah and
     * block stay null here.
     */
    public AyahBlockImpl(long id, float left, float top, float width, float height) {
        this.id = (int) id;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public AyahBlockImpl(Integer page,Integer ayah,Integer block,float left, float top, float width, float height) {
        this.page = page;
        this.ayah = ayah;
        this.block = block;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

    }
    /**
     * Converts two corner points into origin and size. top and left are assigned first because
     * height and width are computed from them. For example, topLeft (10, 20) and bottomRight (110,
     * 70) give width 100 and height 50.
     */
    public AyahBlockImpl(long id, PointF topLeft, PointF bottomRight) {
        this.id = (int) id;
        this.left = topLeft.x;
        this.top = topLeft.y;
        this.height = bottomRight.y - top;
        this.width = bottomRight.x - left;
    }

    public void setId(long id) {
        this.id = (int) id;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Derived rather than stored, so it always agrees with top and height; top 20 with height 50
     * gives 70.
     */
    public float getBottom() {
        return this.top + this.height;
    }

    public float getRight() {
        return this.left + this.width;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getBlock() {
        return block;
    }

    public void setBlock(Integer block) {
        this.block = block;
    }

    public Integer getAyah() {
        return ayah;
    }

    public void setAyah(Integer ayah) {
        this.ayah = ayah;
    }

    /**
     * Unboxes the Integer field, so this throws NullPointerException unless a viewport constructor
     * or setViewportWidth ran first; getViewportHeight below behaves the same way.
     */
    public int getViewportWidth() {
        return viewportWidth;
    }

    public void setViewportWidth(int viewportWidth) {
        this.viewportWidth = viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public void setViewportHeight(int viewportHeight) {
        this.viewportHeight = viewportHeight;
    }
    /**
     * No constructor assigns surah, so this throws NullPointerException until setSurah has been
     * called.
     */
    public int getSurah() {
        return surah;
    }

    public void setSurah(int surah) {
        this.surah = surah;
    }
}
