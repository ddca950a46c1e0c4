package com.meldebex.attr;

/**
 * 属性
 */
public final class Attr {

    /**
     * 可设置的属性
     */
    public static final class Styleable {

        /**
         * Attribute ids in index order, passed together with the MeldeBex_* constants when
         * reading styled attributes; reordering this array shifts every index below.
         */
        public static final int[] MeldeBex = new int[]{
                2130772148,
                2130772149,
                2130772150,
                2130772151,
                2130772152,
                2130772153,
                2130772154,
                2130772155
        };

        /**
         * Each constant is a position in MeldeBex, not an attribute id, so it must match the
         * array order exactly.
         */
        public static final int MeldeBex_min = 0;
        public static final int MeldeBex_max = 1;
        public static final int MeldeBex_progress = 2;
        public static final int MeldeBex_startColor = 3;
        public static final int MeldeBex_endColor = 4;
        public static final int MeldeBex_inactiveColor = 5;
        public static final int MeldeBex_ringBias = 6;
        public static final int MeldeBex_sectionRatio = 7;
    }
}
