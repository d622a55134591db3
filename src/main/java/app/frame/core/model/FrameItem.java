/*
 * Holds the fields of one home screen card, filled by setters and read back by getters whose names
 * differ from the fields. getImageUrl returns image, getPremiumImageUrl returns premiumImage and
 * getShowText returns displayFlag.
 */
package app.frame.core.model;

/**
 * One home screen card. The category and an openURL item's url share one value: the card opens
 * what was set last. displayFlag starts as "" so it can always be compared.
 */
public class FrameItem {

    private String name;
    private String url;
    private String image;
    private int frameCount;
    private String displayFlag = "";
    private String homeItem;
    private String premiumImage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Writes the same field as setUrl, so the later call wins. For example, setUrl("a") followed
     * by setCategory("b") leaves getUrl() returning "b".
     */
    public void setCategory(String category) {
        this.url = category;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public String getShowText() {
        return displayFlag;
    }

    /**
     * Passing null here replaces the empty-string default, so getShowText() can return null
     * afterwards.
     */
    public void setDisplayFlag(String displayFlag) {
        this.displayFlag = displayFlag;
    }

    public void setHomeItem(String homeItem) {
        this.homeItem = homeItem;
    }

    public String getPremiumImageUrl() {
        return premiumImage;
    }

    public void setPremiumImage(String premiumImage) {
        this.premiumImage = premiumImage;
    }
}
