/*
 * Runs the disable operation on assistant data details: a parent goes through when its children
 * are disabled in the same batch, and each record's messages come back in batch order.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class AssistantDisableOpPluginTest extends HostFixture {

    @Test
    void disablesAParentWithItsChildren() throws Exception {
        assertEquals(List.of(List.of(), List.of()), run("disable", DETAIL, "1000", "1001"));
        assertEquals(0L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid IN (1000, 1001) AND fenable"));
    }

    @Test
    void onlyAnEnabledChildLeftBehindBlocksAndThatPassesUp() throws Exception {
        assertEquals(List.of(List.of("存在下级资料不能禁用。")), run("disable", DETAIL, "1000"));
        // Record 1003 goes through alone, so a child left behind that is already disabled, as 1004
        // is in the seed, does not block.
        assertEquals(List.of(List.of()), run("disable", DETAIL, "1003"));
        // Adding enabled child 1005 under 1001 and marking 1001 as no leaf makes 1001 fail, and
        // that failure passes up to 1000, so both stay enabled.
        sql("INSERT INTO t_bas_assistantdataentry VALUES (1005, 'DEEPRED', 'Deep red', 10, 1001, 100, TRUE, TRUE, '5')");
        sql("UPDATE t_bas_assistantdataentry SET fisleaf = FALSE WHERE fid = 1001");
        assertEquals(List.of(List.of("存在下级资料不能禁用。"), List.of("存在下级资料不能禁用。")),
                run("disable", DETAIL, "1000", "1001"));
        assertEquals(2L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fid IN (1000, 1001) AND fenable"));
    }
}
