// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public class QCP {
    public static final String equals = "=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
}
