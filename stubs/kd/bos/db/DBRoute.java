// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.db;


/** Names the database a statement goes to; the stand-in has one database for all routes. */
public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
