/*
 * Runs the save operation on assistant data details. Each record is a string of key=value pairs,
 * parent=#n points at the n-th record of the same batch, and a record with id updates a stored
 * one. The expected lists hold each record's messages in batch order, and queries on
 * t_bas_assistantdataentry show which records were stored.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class AssistantSaveValidatorTest extends HostFixture {

    @Test
    void savesNewAndUpdatedRecordsAndReportsEachFailingOne() throws Exception {
        // PALE names PINK, the first record, as its parent through #1, and the join shows that
        // PINK's new id reached PALE. The empty name fails only ROSE.
        assertEquals(List.of(List.of(), List.of("”名称“为空，请检查。"), List.of(), List.of()), run("save", DETAIL,
                "number=PINK;name=Pink;group=10;createorg=100;parent=1000;enable=true",
                "number=ROSE;name=;group=10;createorg=100;enable=true",
                "number=PALE;name=Pale pink;group=10;createorg=100;parent=#1;enable=true",
                "id=1002;name=Sky blue"));
        assertEquals("PINK", stored("SELECT p.fnumber FROM t_bas_assistantdataentry c JOIN t_bas_assistantdataentry p"
                + " ON c.fparentid = p.fid WHERE c.fnumber = 'PALE'"));
        assertEquals("Sky blue", stored("SELECT fname FROM t_bas_assistantdataentry WHERE fid = 1002"));
        assertEquals(0L, stored("SELECT COUNT(*) FROM t_bas_assistantdataentry WHERE fnumber = 'ROSE'"));
    }

    @Test
    void requiredFieldsAndNoDelimiterInANumber() throws Exception {
        // Category 13 has no view and category 14 no create org, so details D and E fail on their
        // category's view and org.
        sql("INSERT INTO t_bas_assistantdatagroup VALUES (13, 'NOVIEW', 'No view', 100, NULL, '5', FALSE, 'C1', TRUE),"
                + " (14, 'NOORG', 'No org', NULL, 1, '5', FALSE, 'C1', TRUE)");
        // F.1 fails because its number holds a dot, and each other record blanks one required
        // field.
        assertEquals(List.of(List.of("”编码“为空，请检查。"), List.of("”创建组织“不存在，请检查。"), List.of("”类别“不存在，请检查。"),
                List.of("”类别视图“不存在，请检查。"), List.of("”类别创建组织“不存在，请检查。"), List.of("编码不能包含“.”。")),
                run("save", DETAIL, "number=;name=A;group=10;createorg=100", "number=B;name=B;group=10;createorg=",
                        "number=C;name=C;group=;createorg=100", "number=D;name=D;group=13;createorg=100",
                        "number=E;name=E;group=14;createorg=100", "number=F.1;name=F;group=10;createorg=100"));
    }

    @Test
    void parentCategoryDisabledParentAndTheFieldsAnUpdateMayNotChange() throws Exception {
        // M is in category 11 while its parent 1000 is not, and N's parent 1003 (GREEN) is
        // disabled. The updates of 1001, 1002 and 1000 try to change the create org, the category
        // and the enable flag, which a save may not change. Changing only the name, as for 1004,
        // saves.
        assertEquals(List.of(List.of("辅助资料的类别与其上级辅助资料类别不一致。"), List.of("保存失败，上级辅助资料”GREEN“为禁用状态。"),
                List.of("不能修改辅助资料的创建组织，请在列表界面通过“管理权转让”变更。"), List.of("不能修改辅助资料类别信息。"),
                List.of("不能修改辅助资料的使用状态，请通过启用或禁用操作更新数据使用状态。"), List.of()),
                run("save", DETAIL, "number=M;name=M;group=11;createorg=101;parent=1000;enable=true",
                        "number=N;name=N;group=10;createorg=100;parent=1003;enable=true",
                        "id=1001;createorg=101", "id=1002;group=11", "id=1000;enable=false", "id=1004;name=Pale green"));
    }

    @Test
    void theCreateOrgMustBeInTheViewUsableTheRootUnderGroupControlAndUnderTheCategoryOrg() throws Exception {
        // With group control on for category 12, only org Group may create details in it, so A4
        // from org 101 fails.
        sql("UPDATE t_bas_assistantdatagroup SET fisgroupcontrol = TRUE WHERE fid = 12");
        // A1's org 106 lies outside the view, and orgs 103 and 104 are disabled or archived. A5's
        // org 102 is neither category 11's create org nor below it, while A6 from org 105 saves.
        assertEquals(List.of(List.of("创建组织不在控制视图内，保存失败。"), List.of("创建组织已经被禁用或者封存，保存失败。"),
                List.of("创建组织已经被禁用或者封存，保存失败。"), List.of("类别”SHAPE“开启了集团管控，该类别下的辅助资料只能由“Group”组织创建。"),
                List.of("辅助资料的创建组织与类别的创建组织不相等，同时也不是类别创建组织的下级，保存失败。"), List.of()),
                run("save", DETAIL, "number=A1;name=A1;group=10;createorg=106", "number=A2;name=A2;group=10;createorg=103",
                        "number=A3;name=A3;group=10;createorg=104", "number=A4;name=A4;group=12;createorg=101",
                        "number=A5;name=A5;group=11;createorg=102", "number=A6;name=A6;group=11;createorg=105"));
    }

    @Test
    void duplicateNumbersAndNamesInTheBatchAndStoredPerCreateOrgUnderStrategy7() throws Exception {
        // The second X repeats a number within the batch, and Y's name Red repeats a stored name.
        // In category 11, numbers are compared per create org, so S from 105 saves but S from 101
        // repeats a stored number of East.
        assertEquals(List.of(List.of(), List.of("X：组织“Group”存在相同编码的数据。"), List.of("Red：组织“Group”存在相同名称的数据，"
                + "如需新增同名的数据，请开启单据参数：辅助资料名称允许重复（“单据参数”左树选择【基础服务云】-【企业建模】-【辅助资料】）。"),
                List.of(), List.of("S：组织“East”存在相同编码的数据。")),
                run("save", DETAIL, "number=X;name=X1;group=10;createorg=100", "number=X;name=X2;group=10;createorg=100",
                        "number=Y;name=Red;group=10;createorg=100", "number=S;name=Small shop;group=11;createorg=105",
                        "number=S;name=Small east;group=11;createorg=101"));
        // A bill parameter row setting assistantnamevalidator to true lets the repeated name Red
        // save.
        sql("INSERT INTO t_billparameter VALUES (1, 'bos_assistantdata_detail', 'assistantnamevalidator', 'true')");
        assertEquals(List.of(List.of()), run("save", DETAIL, "number=Y;name=Red;group=10;createorg=100"));
    }

    @Test
    void aTreeSavedInOneBatchKeepsOneCreateOrgUnlessGroupShared() throws Exception {
        // In private category 11, T2 from org 105 (ES) under T1 from 101 fails, and T3 fails
        // because its parent T2 failed. U2 from 101 under U1 from 100 fails the same way in
        // category 12, while V2 from 101 under V1 in category 10 saves.
        assertEquals(List.of(List.of(), List.of("保存失败，组织“ES”不是上级辅助资料”T1“的创建组织，私有策略下，所有层级资料的创建组织需要一致。"),
                List.of("上级资料新增失败，对应的下级资料也不能新增。"), List.of(),
                List.of("保存失败，组织“E”不是上级辅助资料”U1“的创建组织，资料创建组织范围内共享下，所有层级资料的创建组织需要一致。"),
                List.of(), List.of()),
                run("save", DETAIL, "number=T1;name=T1;group=11;createorg=101;enable=true",
                        "number=T2;name=T2;group=11;createorg=105;parent=#1;enable=true",
                        "number=T3;name=T3;group=11;createorg=105;parent=#2;enable=true",
                        "number=U1;name=U1;group=12;createorg=100;enable=true",
                        "number=U2;name=U2;group=12;createorg=101;parent=#4;enable=true",
                        "number=V1;name=V1;group=10;createorg=100;enable=true",
                        "number=V2;name=V2;group=10;createorg=101;parent=#6;enable=true"));
    }

    @Test
    void aParentOutsideTheBatchMustBeOneTheCreateOrgMayUse() throws Exception {
        // Row 1101 is a detail of org 105 in category 11, and row 1006 has no create org.
        sql("INSERT INTO t_bas_assistantdataentry VALUES (1101, 'M', 'Medium', 11, NULL, 105, TRUE, TRUE, '7'),"
                + " (1006, 'NOORG', 'No org', 10, NULL, NULL, TRUE, TRUE, '5')");
        // Moving 1101 under 1100, which org ES may not use, fails. K under 1006 fails because that
        // parent has no create org.
        assertEquals(List.of(List.of("保存失败，组织“ES”没有上级资料“S”的使用权，或者数据不存在。"), List.of("上级辅助资料创建组织不存在。")),
                run("save", DETAIL, "id=1101;parent=1100", "number=K;name=K;group=10;createorg=100;parent=1006;enable=true"));
    }
}
