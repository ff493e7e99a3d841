/* Stand-in for the host platform's database route; every route leads to the one database of the stand-in. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
}
