// Stand-in for the Cosmic platform's DBRoute: the name of a database; every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
