/*
 * Holds the data for one row of the information list, read by the information list adapter to pick
 * a layout by kind and fill the title, subtitle, detail, icon and extra views. Values are fixed at
 * construction because the setters are private.
 */
package app.common;

public class InfoItem {

    /**
     * Drawable resource id that the adapter passes straight to ImageView.setImageResource.
     */
    private int icon;
    private String title;
    private String kind;
    private String subtitle;
    private String value;
    private String extra;

    private boolean expanded = false;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean clickable = true;

    private String hint = "";
    private String footer = "";

    /**
     * The argument order is title, subtitle, value, kind, icon, extra, so kind is fourth even
     * though it drives layout choice. value ends up in the row's detail view.
     */
    public InfoItem(String title, String subtitle, String value, String kind, int icon, String extra) {
        setTitle(title);
        setSubtitle(subtitle);
        setValue(value);
        setExtra(extra);
        setKind(kind);
        setIcon(icon);
    }

    private void setTitle(String value) {
        this.title = value;
    }

    private void setKind(String value) {
        this.kind = value;
    }

    private void setSubtitle(String value) {
        this.subtitle = value;
    }

    private void setValue(String value) {
        this.value = value;
    }

    private void setExtra(String value) {
        this.extra = value;
    }

    private void setIcon(int value) {
        this.icon = value;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    public String getKind() {
        return this.kind;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getValue() {
        return this.value;
    }

    public String getExtra() {
        return this.extra;
    }

}
