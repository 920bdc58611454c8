/*
 * Describes one menu entry: title, optional detail, row type, icon resource and text size, all
 * read by the menu adapter. The type must be one of the strings the adapter recognises to get a
 * layout.
 */
package app.common;

public class MenuItem2 {
    private int iconRes;
    private String title;
    private String type;
    private String detail;
    private float textSize;

    /**
     * Leaves detail null, which the adapter displays as empty subtitle text.
     */
    public MenuItem2(String title, String type, int iconRes, float textSize) {
        setTitle(title);
        setType(type);
        setIconRes(iconRes);
        setTextSize(textSize);
    }
    /**
     * Assigns iconRes directly rather than through setIconRes. Both paths store the same value.
     */
    public MenuItem2(String title, String detail, String type, int iconRes, float textSize) {
        setTitle(title);
        setDetail(detail);
        setType(type);
        this.iconRes = iconRes;
        setTextSize(textSize);
    }

    private void   setType(String value) {
        this.type = value;
    }
    private void   setDetail(String value) {
        this.detail = value;
    }
    private void   setTextSize(float value) {
        this.textSize = value;
    }

    public int  getIconRes() {
        return this.iconRes;
    }
    public String  getTitle() {
        return this.title;
    }
    public String  getType() {
        return this.type;
    }
    public String  getDetail() {
        return this.detail;
    }
    /**
     * Used by the adapter in TextView.setTextSize, whose single-argument form takes scaled pixels.
     */
    public float  getTextSize() {
        return this.textSize;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
