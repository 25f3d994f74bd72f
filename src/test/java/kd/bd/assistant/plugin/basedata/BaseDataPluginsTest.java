/*
 * Disabling, enabling and submitting categories each go through with no messages. Both categories
 * lose fenable and regain it, and a submit with an id updates the stored category.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class BaseDataPluginsTest extends HostFixture {

    @Test
    void disablingEnablingAndSubmittingCategoriesGoThrough() throws Exception {
        assertEquals(List.of(List.of(), List.of()), run("disable", GROUP, "10", "11"));
        assertEquals(0L, stored("SELECT COUNT(*) FROM t_bas_assistantdatagroup WHERE fid IN (10, 11) AND fenable"));
        assertEquals(List.of(List.of(), List.of()), run("enable", GROUP, "10", "11"));
        assertEquals(2L, stored("SELECT COUNT(*) FROM t_bas_assistantdatagroup WHERE fid IN (10, 11) AND fenable"));
        // Submit takes an id=12 record and updates category 12's stored name.
        assertEquals(List.of(List.of()), run("submit", GROUP, "id=12;name=Shapes"));
        assertEquals("Shapes", stored("SELECT fname FROM t_bas_assistantdatagroup WHERE fid = 12"));
    }
}
