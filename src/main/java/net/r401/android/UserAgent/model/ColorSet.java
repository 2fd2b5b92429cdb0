/*
 * Named reading themes, each packing a text color and a background color as hex digits into one
 * code string.
 */
package net.r401.android.UserAgent.model;

public enum ColorSet {
    WHITE("color_333333_1_999999_2_fefefe"),
    GRAY("color_303030_1_999999_2_f3f3f3"),
    SEPIA("color_333333_1_999999_2_fbf0d9"),
    BLACK("color_efefef_1_afafaf_2_232323");

    public final String colorCode;

    ColorSet(String code) {
        this.colorCode = code;
    }

    /**
     * For WHITE, dropping color_ and everything from _1_ on leaves 333333; getBackgroundColor
     * keeps only what follows _2_, giving fefefe.
     */
    public String getTextColor() {
        return colorCode.replace("color_", "")
                .replaceAll("_1_.*", "");
    }

    public String getBackgroundColor() {
        return colorCode.replace("color_", "")
                .replaceAll(".*_2_", "");
    }
}
