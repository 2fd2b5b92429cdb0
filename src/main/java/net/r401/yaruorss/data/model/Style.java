package net.r401.yaruorss.data.model;

/*

display style of a list item

 */


public class Style {
    public String title;
    public String subtitle;
    public StyleType type;

    /**
     * New styles default to MULTI with empty texts.
     */
    public Style() {
        this.title = "";
        this.subtitle = "";
        this.type = StyleType.MULTI;
    }
}
