// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
