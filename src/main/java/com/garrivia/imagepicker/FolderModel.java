package com.garrivia.imagepicker;

/**
 * Plain holder for a folder's name and path. Both start null until set, and the setters store what
 * they are given.
 */
public class FolderModel {

    private String name;
    private String path;

    /**
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The path
     */
    public String getPath() {
        return path;
    }

    /**
     *
     * @param path
     * The path
     */
    public void setPath(String path) {
        this.path = path;
    }

}
