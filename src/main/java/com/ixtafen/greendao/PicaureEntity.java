/*
 * Holds one PICAURE_ENTITY row: a record keyed by spaceid and name, with an optional path and text
 * and a set of optional background settings. PicaureEntityDao builds it with the full constructor
 * in column order, refills it through the setters and reads it through the getters when binding.
 * The boxed Float and String fields carry null for columns stored as NULL.
 */
package com.ixtafen.greendao;

/**
 * Entity mapped to table "PICAURE_ENTITY".
 */
public class PicaureEntity {

    /**
     * Null until insert. The DAO then stores the SQLite row id here.
     */
    private Long id;
    /** Not-null value. */
    private String spaceid;
    /** Not-null value. */
    private String name;
    private String path;
    /**
     * Primitive int for the NOT NULL ISHAVEBG column, so a new object stores 0 unless set.
     */
    private int ishavebg;
    private String text;
    private String bgUrl;
    /**
     * Boxed Float, so null can mean no value, stored as NULL, rather than 0.0. The same holds for
     * bgY, bgScale and bgAlpha.
     */
    private Float bgX;
    private Float bgY;
    private Float bgScale;
    private Float bgAlpha;
    private String bgColor;

    public PicaureEntity() {
    }

    /**
     * The parameters follow the table's column order, 0 through 11. readEntity passes cursor
     * values in exactly this sequence, so reordering them would put values into the wrong fields.
     */
    public PicaureEntity(Long id, String spaceid, String name, String path, int ishavebg, String text, String bgUrl, Float bgX, Float bgY, Float bgScale, Float bgAlpha, String bgColor) {
        this.id = id;
        this.spaceid = spaceid;
        this.name = name;
        this.path = path;
        this.ishavebg = ishavebg;
        this.text = text;
        this.bgUrl = bgUrl;
        this.bgX = bgX;
        this.bgY = bgY;
        this.bgScale = bgScale;
        this.bgAlpha = bgAlpha;
        this.bgColor = bgColor;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getSpaceid() {
        return spaceid;
    }

    public void setSpaceid(String spaceid) {
        this.spaceid = spaceid;
    }

    /** Not-null value. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIshavebg() {
        return ishavebg;
    }

    public void setIshavebg(int ishavebg) {
        this.ishavebg = ishavebg;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    public Float getBgX() {
        return bgX;
    }

    public void setBgX(Float bgX) {
        this.bgX = bgX;
    }

    public Float getBgY() {
        return bgY;
    }

    public void setBgY(Float bgY) {
        this.bgY = bgY;
    }

    public Float getBgScale() {
        return bgScale;
    }

    public void setBgScale(Float bgScale) {
        this.bgScale = bgScale;
    }

    public Float getBgAlpha() {
        return bgAlpha;
    }

    public void setBgAlpha(Float bgAlpha) {
        this.bgAlpha = bgAlpha;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

}
