// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** Page-scoped string cache of a view. */
public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
