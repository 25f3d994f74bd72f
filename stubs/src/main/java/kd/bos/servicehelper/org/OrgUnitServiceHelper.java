/*
 * Stand-in for the host platform's SDK: org structure lookups over the stored rows of
 * bos_org_structure (view, org, parent).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Reads bos_org_structure rows for the given views; getAllSubordinateOrgMap collects each org's
 * descendants breadth-first from a parent-to-children map, and getRootOrgId keeps, per view, the
 * last row whose parent is null or 0.
 */
public class OrgUnitServiceHelper {

    /**
     * Each org to all orgs below it in the view's structure, and itself when includeSelf.
     */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        try (DataSet ds = structure("org, parent", new QFilter("view", "=", viewId))) {
            for (Row row : ds) {
                children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
            }
        }
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> subordinates = new ArrayList<>();
            if (includeSelf) {
                subordinates.add(orgId);
            }
            Deque<Long> todo = new ArrayDeque<>(children.getOrDefault(orgId, List.of()));
            while (!todo.isEmpty()) {
                Long org = todo.pop();
                subordinates.add(org);
                todo.addAll(children.getOrDefault(org, List.of()));
            }
            result.put(orgId, subordinates);
        }
        return result;
    }

    /**
     * Each view to its org with no parent.
     */
    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> result = new HashMap<>();
        try (DataSet ds = structure("view, org, parent", new QFilter("view", "in", viewIds))) {
            for (Row row : ds) {
                Long parentId = row.getLong("parent");
                if (parentId == null || parentId == 0L) {
                    result.put(row.getLong("view"), row.getLong("org"));
                }
            }
        }
        return result;
    }

    private static DataSet structure(String fields, QFilter filter) {
        return ORM.create().queryDataSet(OrgUnitServiceHelper.class.getName(), "bos_org_structure", fields, new QFilter[]{filter});
    }
}
