/*
 * Converts file names between the Unix form that Ant hands the tasks and the OpenVMS form that the
 * DCL procedures use. The first component of an absolute Unix path is the device, so
 * /dka0/users/me/a.c is dka0:[users.me]a.c and /dka0 is dka0:[000000]. A relative path maps to
 * the current directory: ./sub/b.obj is [.sub]b.obj. A dot inside a directory name is written
 * ^. on the OpenVMS side. Case stays as given.
 */
package org.netbeans.modules.distributed.util;

import java.util.ArrayList;
import java.util.List;

public class FileUtility {

    private FileUtility() {
    }

    /**
     * Converts a Unix path to an OpenVMS file spec. With isDirectory the whole path is a
     * directory; otherwise its last component is the file name.
     */
    public static String unixPathToOpenVMSPath(String path, boolean isDirectory) {
        boolean absolute = path.startsWith("/");
        List parts = new ArrayList();
        String[] split = path.split("/");
        for (int i = 0; i < split.length; i++) {
            if (split[i].length() > 0 && !split[i].equals(".")) {
                parts.add(split[i]);
            }
        }
        String name = "";
        if (!isDirectory && parts.size() > 0) {
            name = (String) parts.remove(parts.size() - 1);
        }
        StringBuffer spec = new StringBuffer();
        if (absolute) {
            if (parts.isEmpty()) {
                return name;
            }
            spec.append((String) parts.remove(0)).append(":[");
            if (parts.isEmpty()) {
                spec.append("000000");
            }
        } else {
            spec.append("[");
        }
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0 || !absolute) {
                spec.append('.');
            }
            spec.append(((String) parts.get(i)).replace(".", "^."));
        }
        return spec.append(']').append(name).toString();
    }

    /**
     * Converts an OpenVMS file spec to a Unix path: dka0:[users.me]a.obj gives
     * /dka0/users/me/a.obj, [.sub]a.obj gives ./sub/a.obj, and a bare name stays as it is.
     */
    public static String openVMSPathToUnixPath(String spec, boolean isDirectory) {
        int colon = spec.indexOf(':');
        int open = spec.indexOf('[');
        int close = spec.indexOf(']');
        if (colon < 0 && (open < 0 || close < open)) {
            return spec;
        }
        StringBuffer path = new StringBuffer();
        if (colon > 0) {
            path.append('/').append(spec.substring(0, colon));
        }
        String name = spec.substring(Math.max(colon, close) + 1);
        if (open >= 0 && close > open) {
            String dirs = spec.substring(open + 1, close);
            if (colon < 0 && (dirs.length() == 0 || dirs.startsWith("."))) {
                path.append('.');
            }
            String[] split = dirs.split("(?<!\\^)\\.");
            for (int i = 0; i < split.length; i++) {
                if (split[i].length() > 0 && !split[i].equals("000000")) {
                    path.append('/').append(split[i].replace("^.", "."));
                }
            }
        }
        if (name.length() > 0) {
            path.append('/').append(name);
        }
        return path.toString();
    }
}
