// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.ksql.util;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
