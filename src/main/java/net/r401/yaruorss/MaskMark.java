/*
 * Maps the six mark lists to bit flags and star icons. Each mark list owns one bit of an item's
 * mask (1, 2, 4, 8, 16, 32), given by getMarkBit. The icon helpers pick a filled star when that
 * bit is set and an outline or neutral star otherwise. resolveMarkType chooses which mark list an
 * action applies to, first from the list being shown and then from the item's flags, and
 * describeMask renders the bit test as text.
 */
package net.r401.yaruorss;

import android.annotation.SuppressLint;

import net.r401.yaruorss.data.model.Base;
import net.r401.yaruorss.data.model.Item;
import net.r401.yaruorss.data.model.ListType;

// List type ordinals 20 to 25 are the six mark lists.
public class MaskMark {
    /**
     * Tests only the type's own bit. With mask 5 (bits 1 and 4) and ordinal 22, bit 4 is set and
     * the result is ic_star3_36dp; with ordinal 21, bit 2 is clear and the result is
     * ic_rstar2_36dp.
     */
    public static int getMarkIcon(ListType type, int mask) {
        boolean marked = ((mask & getMarkBit(type)) != 0);
        if (marked) {
            return getStarIcon36(type);
        } else {
            switch (type.ordinal()) {
                case 21:
                    return R.drawable.ic_rstar2_36dp;
                case 22:
                    return R.drawable.ic_rstar3_36dp;
                case 23:
                    return R.drawable.ic_rstar4_36dp;
                case 24:
                    return R.drawable.ic_rstar5_36dp;
                case 25:
                    return R.drawable.ic_rstar6_36dp;
                // Ordinal 20 and every non-mark type use the first outline star.
                default:
                    return R.drawable.ic_rstar1_36dp;
            }
        }
    }

    public static int getMarkIconForMask(ListType type, int mask) {
        // Anything other than zero or a single bit, for example 6, means several marks and gets
        // the combined star7 icon.
        if (mask != 0 && mask != 1 && mask != 2 && mask != 4 && mask != 8 && mask != 16 && mask != 32) {
            return R.drawable.ic_star7_36dp;
        } else {
            boolean marked;
            if (isMarkType(type)) {
                final int markBit = getMarkBit(type);
                marked = ((mask & markBit) != 0);
                if (marked) {
                    return getStarIcon36(type);
                }
            }
        }
        // Reached when the type is not a mark list or its bit is clear, so the icon follows the
        // mask alone. With ordinal 21 and mask 8 the result is ic_star4_36dp, and mask 1 reaches
        // ic_star1_36dp through default.
        switch (mask) {
            case 0:
                return R.drawable.ic_star0_36dp;
            case 2:
                return R.drawable.ic_star2_36dp;
            case 4:
                return R.drawable.ic_star3_36dp;
            case 8:
                return R.drawable.ic_star4_36dp;
            case 16:
                return R.drawable.ic_star5_36dp;
            case 32:
                return R.drawable.ic_star6_36dp;
            default:
                return R.drawable.ic_star1_36dp;
        }
    }

    public static boolean isMarkType(ListType type) {
        switch (type.ordinal()) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return true;
            default:
                return false;
        }
    }

    /**
     * Non-mark types fall into default and share bit 1 with ordinal 20.
     */
    public static int getMarkBit(ListType type) {
        switch (type.ordinal()) {
            case 21:
                return 2;
            case 22:
                return 4;
            case 23:
                return 8;
            case 24:
                return 16;
            case 25:
                return 32;
            default:
                return 1;
        }
    }

    /**
     * Same mapping as getStarIcon36, at the 24dp size.
     */
    public static int getStarIcon24(ListType type) {
        switch (type.ordinal()) {
            case 21:
                return R.drawable.ic_star2_24dp;
            case 22:
                return R.drawable.ic_star3_24dp;
            case 23:
                return R.drawable.ic_star4_24dp;
            case 24:
                return R.drawable.ic_star5_24dp;
            case 25:
                return R.drawable.ic_star6_24dp;
            default:
                return R.drawable.ic_star1_24dp;
        }
    }

    public static int getStarIcon36(ListType type) {
        switch (type.ordinal()) {
            case 21:
                return R.drawable.ic_star2_36dp;
            case 22:
                return R.drawable.ic_star3_36dp;
            case 23:
                return R.drawable.ic_star4_36dp;
            case 24:
                return R.drawable.ic_star5_36dp;
            case 25:
                return R.drawable.ic_star6_36dp;
            default:
                return R.drawable.ic_star1_36dp;
        }
    }

    /**
     * When the shown list is a mark list, its ordinal picks the MARK constant. Otherwise
     * item.flags must equal exactly one bit, and 0, 1 or combinations such as 6 all give MARK1.
     */
    public static ListType resolveMarkType(Base base, Item item) {
        if (base.type.isMark()) {
            switch (base.type.ordinal()) {
                case 21:
                    return ListType.MARK2;
                case 22:
                    return ListType.MARK3;
                case 23:
                    return ListType.MARK4;
                case 24:
                    return ListType.MARK5;
                case 25:
                    return ListType.MARK6;
                default:
                    return ListType.MARK1;
            }
        }

        switch (item.flags) {
            case 2:
                return ListType.MARK2;
            case 4:
                return ListType.MARK3;
            case 8:
                return ListType.MARK4;
            case 16:
                return ListType.MARK5;
            case 32:
                return ListType.MARK6;
            default:
                return ListType.MARK1;
        }
    }

    @SuppressLint("DefaultLocale")
    public static String describeMask(ListType type) {
        return String.format("mark & %d != 0", getMarkBit(type));
    }
}
