package com.fensalor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtil {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    /**
     * Return true if the uri starts with a scheme, as in "http:" or "mailto:".
     */
    public static boolean isAbsoluteURI(String uri) {
        return SCHEME.matcher(uri).find();
    }

    /**
     * Resolve ".", ".." and doubled "/" in a path. ".." above the root is dropped.
     */
    public static String normalize(String path) {
        List<String> segs = new ArrayList<String>();
        String[] parts = path.split("/", -1);
        for (String s : parts) {
            if (s.equals("..")) {
                if (!segs.isEmpty())
                    segs.remove(segs.size() - 1);
            } else if (!s.isEmpty() && !s.equals(".")) {
                segs.add(s);
            }
        }
        String last = parts[parts.length - 1];
        boolean dir = last.isEmpty() || last.equals(".") || last.equals("..");
        String res = (path.startsWith("/") ? "/" : "") + String.join("/", segs);
        return dir && !segs.isEmpty() ? res + "/" : res;
    }
}
