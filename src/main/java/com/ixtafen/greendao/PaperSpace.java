/*
 * Plain holder for one PAPER_SPACE row, with a field for each column. PaperSpaceDao fills it from
 * cursors by position, and binds its values back by position, with the six-argument constructor
 * and the setters.
 */
package com.ixtafen.greendao;

public class PaperSpace {

    /**
     * Stays null until insert. Left null, the row gets an id from SQLite, which is then written
     * back here.
     */
    private Long id;
    /** Not-null value. */
    private String spaceid;
    /** Not-null value. */
    private String name;
    /**
     * Primitive int, so it can never be null. It maps to the NOT NULL IS_WORK column, and a new
     * object holds 0.
     */
    private int isWork;
    private String coverPath;
    /**
     * Nullable, like coverPath. A null value stays unbound on write, so the column stores NULL.
     */
    private String cover;

    public PaperSpace() {
    }

    public PaperSpace(Long id, String spaceid, String name, int isWork, String coverPath, String cover) {
        this.id = id;
        this.spaceid = spaceid;
        this.name = name;
        this.isWork = isWork;
        this.coverPath = coverPath;
        this.cover = cover;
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

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setName(String name) {
        this.name = name;
    }

    /** Not-null value. */
    public String getName() {
        return name;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getIsWork() {
        return isWork;
    }

    public void setIsWork(int isWork) {
        this.isWork = isWork;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getCover() {
        return cover;
    }

}
