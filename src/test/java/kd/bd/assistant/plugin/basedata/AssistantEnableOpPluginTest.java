/*
 * Runs the enable operation on assistant data details: a child needs its parent enabled or enabled
 * in the same batch, and when a form sets useorgid, that org must be the data's create org.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;
import kd.bos.dataentity.OperateOption;

class AssistantEnableOpPluginTest extends HostFixture {

    @Test
    void enablesAParentWithItsChildren() throws Exception {
        assertEquals(List.of(List.of(), List.of()), run("enable", DETAIL, "1003", "1004"));
        assertEquals(2L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid IN (1003, 1004) AND fenable"));
    }

    @Test
    void aDisabledParentOrAnotherFormOrgBlocksAndFailsTheChildrenInTheBatch() throws Exception {
        // Record 1004 alone fails because its parent, GREEN, stays disabled.
        assertEquals(List.of(List.of("上级资料”GREEN“未启用，请先启用。")), run("enable", DETAIL, "1004"));

        // Moving 1004 to create org 101 and adding a grant row for user 1 in org 101 keeps the
        // permission check from failing it. With the form in org 101 (East), 1003 fails as not
        // created there, and 1004 then fails for its parent.
        sql("UPDATE t_bas_assistantdataentry SET fcreateorgid = 101 WHERE fid = 1004");
        sql("INSERT INTO t_perm_grant VALUES (4, 1, 101, 'bos_assistantdata_detail', '4730fc5d000000ac')");
        OperateOption option = OperateOption.create();
        option.setVariableValue("useorgid", "101");
        assertEquals(List.of(List.of("组织“East”不是辅助资料的创建组织，不能启用。"), List.of("上级资料”GREEN“未启用，请先启用。")),
                run(option, "enable", DETAIL, "1003", "1004"));
        // With useorgid 100, 1003 passes the create-org check.
        option.setVariableValue("useorgid", "100");
        assertEquals(List.of(List.of()), run(option, "enable", DETAIL, "1003"));
    }
}
