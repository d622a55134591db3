/*
 * Holds one frame entry as its raw JSONObject plus separate field values set one by one. Only a
 * few are read back, and under other names: getData returns json, getPage returns code, getPremium
 * returns wm and getPreviewUrl returns preview.
 */
package app.frame.main.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One frame of a category or search list. The whole JSON entry is kept as data; code is the
 * frame's page, wm says whether it is premium ("true") and preview is the preview image URL.
 */
public class FrameItem2 {

    private JSONObject json;
    private String category;
    private String geo;
    private String lang;
    private String img;
    private String type;
    private String name;
    private JSONArray keys;
    private String code;
    private String wm;
    private String preview;

    /**
     * Returns the stored JSONObject reference itself, so any edit made through it is seen by
     * everything holding this item.
     */
    public JSONObject getData() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKeys(JSONArray keys) {
        this.keys = keys;
    }

    public String getPage() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * This is a String, not a boolean, and it is null until setWm has run.
     */
    public String getPremium() {
        return wm;
    }

    public void setWm(String wm) {
        this.wm = wm;
    }

    /**
     * The result is null until setPreview has run.
     */
    public String getPreviewUrl() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
