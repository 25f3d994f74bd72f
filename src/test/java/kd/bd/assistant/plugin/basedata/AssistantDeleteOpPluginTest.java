/*
 * Runs the delete operation on assistant data details through HostFixture.run, which gives one
 * message list per record in batch order, then counts the rows left in t_bas_assistantdataentry to
 * see whether the store changed.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class AssistantDeleteOpPluginTest extends HostFixture {

    @Test
    void deletesAParentTogetherWithAllItsChildren() throws Exception {
        assertEquals(List.of(List.of(), List.of()), run("delete", DETAIL, "1000", "1001"));
        assertEquals(0L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid IN (1000, 1001)"));
    }

    @Test
    void aReferenceOrAChildLeftBehindBlocksAndPassesUpToTheParents() throws Exception {
        // Record 1002 fails on its own because a Material row references it, and 1000 alone fails
        // because a child stays outside the batch.
        assertEquals(List.of(List.of("已被”Material“引用，不允许删除。")), run("delete", DETAIL, "1002"));
        assertEquals(List.of(List.of("存在下级资料不能删除。")), run("delete", DETAIL, "1000"));
        // Once every material points at child 1001, 1001 fails and its parent 1000 fails with it,
        // so all three rows stay.
        sql("UPDATE t_ext_material SET fcolorid = 1001");
        assertEquals(List.of(List.of("存在下级资料不能删除。"), List.of("已被”Material“引用，不允许删除。")),
                run("delete", DETAIL, "1000", "1001"));
        assertEquals(3L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid IN (1000, 1001, 1002)"));
    }

    @Test
    void aCreateOrgWithoutThePermissionItemFails() throws Exception {
        assertEquals(List.of(List.of("没有组织“East”的辅助资料操作权限。")), run("delete", DETAIL, "1100"));
        assertEquals(1L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid = 1100"));
    }
}
