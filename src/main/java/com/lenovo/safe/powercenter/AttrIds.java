/*
 * Groups fixed attribute id arrays in a nested holder class, with no behavior beyond creating
 * them.
 */
package com.lenovo.safe.powercenter;

/**
 * AttrIds class to store all attribute ids.
 *
 */
public final class AttrIds {
    public static final class Styleable {
        public static final int[] viewAttrs;
        public static final int[] itemAttrs;
        public static final int[] dialogAttrs;
        public static final int[] iconAttrs;
        static {
            // Each array is built once, when Styleable is first initialized. Final fixes the
            // reference but not the elements, so all callers share the same contents and can alter
            // them.
            viewAttrs = new int[] {
                    2130771986, 2130771987,
                    2130771988, 2130771989,
                    2130771990 };
            itemAttrs = new int[] { 2130771968,
                    2130771969, 2130771970,
                    2130771971, 2130771972,
                    2130771973, 2130771974, 2130771975 };
            dialogAttrs = new int[] { 2130771976, 2130771977,
                    2130771978, 2130771979,
                    2130771980, 2130771981,
                    2130771982, 2130771983,
                    2130771984, 2130771985 };
            iconAttrs = new int[] { 2130771991 };
        }
    }


}
