/*
 * Derives a display file name from an electronic receipt URL.
 */
package kd.fi.aef.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 电子回单工具类
 */
public class ElecreceiptUtils {

    private static final String DEFAULT_NAME = "elecreceipt";

    private ElecreceiptUtils() {
    }

    /**
     * 回单地址中的文件名：去掉查询串后最后一个 / 之后的部分（已解码），取不到时为 elecreceipt
     */
    public static String getFileName(String url) {
        String path = url;
        // The query string or fragment, whichever starts first, is cut off before the last path
        // segment is taken.
        int end = indexOfAny(path, '?', '#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // For example, ".../files/a%20b.pdf?t=1" gives "a b.pdf" and a URL ending in / gives
        // elecreceipt. Decoding also turns + into a space.
        String name = path.substring(path.lastIndexOf('/') + 1);
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        return name.isEmpty() ? DEFAULT_NAME : name;
    }

    /**
     * Returns the smaller non-negative index of either character, or -1 when neither occurs.
     */
    private static int indexOfAny(String text, char a, char b) {
        int i = text.indexOf(a);
        int j = text.indexOf(b);
        if (i < 0) {
            return j;
        }
        return j < 0 ? i : Math.min(i, j);
    }
}
