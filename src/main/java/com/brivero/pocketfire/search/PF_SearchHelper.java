/*
 * Runs a regular expression once against a string and returns the first match's capture groups, or
 * null when nothing matches.
 */
package com.brivero.pocketfire.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PF_SearchHelper {

    public static String[] findMatch(String expr, String searchTerm) {

        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(searchTerm);
        if (m.find()) {


            // Group 0, the whole match, is left out. An optional group that did not take part
            // gives a null entry.
            String[] group = new String[m.groupCount()];
            for (int i = 0; i < m.groupCount(); i++) {
                group[i] = m.group(i + 1);
            }

            return group;
        }


        return null;
    }

}
