/*
 * Orders SortModel entries by comparing their sort-letter strings, for use when sorting lists.
 * Each entry needs non-empty sort letters, because the first character is taken with substring.
 */
package com.sydarex.util;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {
    // Entries whose sort letters start with "#" are ordered after all others
    @Override
    public int compare(SortModel o1, SortModel o2) {
        // The starting value of 1 covers the remaining case, where only o1 starts with "#".
        int ret = 1;

        String s1 = o1.getSortLetters().substring(0, 1);
        String s2 = o2.getSortLetters().substring(0, 1);
        if (s1.equals("#") && s2.equals("#")) {
            ret = o1.getSortLetters().compareTo(o2.getSortLetters());
        } else if (s2.equals("#")) {
            ret = -1;
        } else if (!s1.equals("#")) {
            ret = o1.getSortLetters().compareTo(o2.getSortLetters());
        }

        return ret;
    }
}
