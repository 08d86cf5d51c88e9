/*
 * Stores a list as one string, with a comma after every item, trailing one included. Parsing drops
 * empty pieces, so the trailing comma and any doubled commas vanish. For example, ["rock","pop"]
 * becomes "rock,pop," and reads back as ["rock","pop"]. A name that contains a comma comes back as
 * two names.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a list of names (the Last.fm tags) in one comma-separated preference.
 */
public class StringUtil {
    private static final String SEPARATOR = ",";

    public static String arrayToString(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            builder.append(item).append(SEPARATOR);
        }
        return builder.toString();
    }

    public static List<String> stringToArray(String text) {
        List<String> list = new ArrayList<>();
        // A null text gives an empty list.
        if (text != null) {
            for (String item : Arrays.asList(text.split(SEPARATOR))) {
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}
