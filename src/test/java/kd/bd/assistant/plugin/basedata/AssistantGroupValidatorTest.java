/*
 * Runs the save operation on assistant data categories. Each record is a string of key=value pairs
 * separated by semicolons, and a record with id updates a stored category. The expected lists give
 * each record's messages in batch order, and reads from t_bas_assistantdatagroup show whether a
 * record was stored.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class AssistantGroupValidatorTest extends HostFixture {

    /**
     * A category record with all required fields, created by the view's root org in the base cloud;
     * the pairs in more replace those.
     */
    private static String category(String number, String more) {
        // With more set to "name=Unit", the record holds name=UNIT and then name=Unit, and the
        // stored name Unit shows that the later pair counts.
        return "number=" + number + ";name=" + number + ";createorg=100;ctrlview=1;ctrlstrategy=5;isgroupcontrol=false;"
                + "fbizcloudid=C1;enable=true;" + more;
    }

    @Test
    void savesNewAndUpdatedCategoriesAndReportsEachFailingOne() throws Exception {
        // The empty number fails only its own record, while the new UNIT and the update of stored
        // category 12 still save.
        assertEquals(List.of(List.of(), List.of("”编码“为空，请检查。"), List.of()),
                run("save", GROUP, category("UNIT", "name=Unit"), category("", "name=Empty"), "id=12;name=Shapes"));
        assertEquals("Unit", stored("SELECT fname FROM t_bas_assistantdatagroup WHERE fnumber = 'UNIT'"));
        assertEquals("Shapes", stored("SELECT fname FROM t_bas_assistantdatagroup WHERE fid = 12"));
        assertEquals(0L, stored("SELECT COUNT(*) FROM t_bas_assistantdatagroup WHERE fname = 'Empty'"));
    }

    @Test
    void requiredFieldsAndTheStoredCloud() throws Exception {
        // Changing the cloud of stored category 11 fails. Each other record blanks one required
        // field and gets only that field's message.
        assertEquals(List.of(List.of("不能直接修改”业务云“。"), List.of("”业务云“不存在，请检查。"), List.of("”名称“为空，请检查。"),
                List.of("”辅助资料管控策略“为空，请检查。"), List.of("”控制视图“不存在，请检查。"), List.of("”创建组织“不存在，请检查。")),
                run("save", GROUP, "id=11;fbizcloudid=C2", category("A", "fbizcloudid="), category("B", "name="),
                        category("C", "ctrlstrategy="), category("D", "ctrlview="), category("E", "createorg=")));
    }

    @Test
    void theCreateOrgMustBeInTheViewAndOnlyItsRootSetsGroupControlOutsideStrategy7() throws Exception {
        // Org 106 lies outside view 1 and org 103 is disabled or archived. Group control needs the
        // view's root org, so C from org 101 fails, and strategy 7 refuses group control even for
        // the root. E, from the root under strategy 5, saves.
        assertEquals(List.of(List.of("创建组织不在控制视图内，保存失败。"), List.of("创建组织已经被禁用或者封存，保存失败。"),
                List.of("只有视图根组织才可以开启集团管控。"), List.of("控制策略为私有的类别，不可以开启集团管控。"), List.of()),
                run("save", GROUP, category("A", "createorg=106"), category("B", "createorg=103"),
                        category("C", "createorg=101;isgroupcontrol=true"), category("D", "ctrlstrategy=7;isgroupcontrol=true"),
                        category("E", "isgroupcontrol=true")));
    }

    @Test
    void noDuplicateNumberOrNameWithinOneCloud() throws Exception {
        // Numbers repeat within cloud C1 against the batch (the second N1) and against the store
        // (COLOR), and a name repeats a stored category of org East. COLOR in cloud C2 saves.
        assertEquals(List.of(List.of(), List.of("N1：组织”Group“在“Base cloud”下存在相同编码的数据。"),
                List.of("COLOR：组织”Group“在“Base cloud”下存在相同编码的数据。"), List.of("Size：组织”East“在“Base cloud”下存在相同名称的数据。"),
                List.of()),
                run("save", GROUP, category("N1", "name=First"), category("N1", "name=Second"), category("COLOR", "name=Colour"),
                        category("N3", "name=Size"), category("COLOR", "fbizcloudid=C2")));
    }

    @Test
    void anUpdateKeepsItsCreateOrgAndACategoryWithDataItsStrategyViewAndGroupControl() throws Exception {
        // Row 1200 puts a detail from org 101 into category 12, so 12 may change neither its
        // strategy nor its group control. Category 10 may not change its create org, and 11, which
        // has details, may not change its view.
        sql("INSERT INTO t_bas_assistantdataentry VALUES (1200, 'SQ', 'Square', 12, NULL, 101, TRUE, TRUE, '6')");
        assertEquals(List.of(List.of("不能直接修改辅助资料分类的创建组织，请在列表界面通过“管理权转让”变更。"),
                List.of("“SIZE”分类下有辅助资料明细，不能变更控制视图。"), List.of("“SHAPE”分类下有辅助资料明细，不能变更控制策略。")),
                run("save", GROUP, "id=10;createorg=101", "id=11;ctrlview=2", "id=12;ctrlstrategy=7"));
        assertEquals(List.of(List.of("“SHAPE”分类下有非集团创建的辅助资料明细，不能设置集团管控。")),
                run("save", GROUP, "id=12;isgroupcontrol=true"));

        // Once category 12 has no details, group control with strategy 5 saves.
        sql("DELETE FROM t_bas_assistantdataentry WHERE fgroupid = 12");
        assertEquals(List.of(List.of()), run("save", GROUP, "id=12;isgroupcontrol=true;ctrlstrategy=5"));
    }
}
