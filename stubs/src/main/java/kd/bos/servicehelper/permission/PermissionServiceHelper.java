/*
 * Stand-in for the host platform's SDK: the current user and the permission items granted to users,
 * stored as rows of bos_permgrant (user, org, entity, permitem).
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static long currentUserId;

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }

    /**
     * Whether the current user holds the permission item on the entity in the org.
     */
    public static boolean hasPermission(long orgId, String entity, String permItemId) {
        return QueryServiceHelper.queryOne("bos_permgrant", "id", new QFilter[]{new QFilter("user", "=", currentUserId),
                new QFilter("org", "=", orgId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId)}) != null;
    }
}
