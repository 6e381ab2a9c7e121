// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.resource;

public class ResManager {
    /** No translations: the text given is the text shown. */
    public static String loadKDString(String text, String resId, String module, Object... args) {
        return text;
    }
}
