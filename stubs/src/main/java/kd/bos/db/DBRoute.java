/*
 * Stand-in for the host platform's SDK: a database route. The stand-in host has one database, so
 * every route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute();
}
