/*
 * Runs the save operation on measure units in bd_measureunits. Lowering a unit's precision fails
 * only when the unit is referenced, and the message names the referencing entity and field.
 */
package kd.bd.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.HostFixture;

class MeasureUnitSaveOpPluginTest extends HostFixture {

    private static final String UNIT = "bd_measureunits";

    @Test
    void lowersThePrecisionOfAnUnreferencedUnitOnly() throws Exception {
        // Material's Base unit references unit 2, so lowering it to 2 fails and its stored 4
        // stays. Unreferenced unit 3 drops to 1.
        assertEquals(List.of(List.of("存在引用：“Material”的字段“Base unit”引用了此资料数据，单位精度值不能被改小，保存失败。"), List.of()),
                run("save", UNIT, "id=2;precision=2", "id=3;precision=1"));
        assertEquals(4, stored("SELECT fprecision FROM t_bd_measureunits WHERE fid = 2"));
        assertEquals(1, stored("SELECT fprecision FROM t_bd_measureunits WHERE fid = 3"));
    }

    @Test
    void raisingAReferencedUnitAndANewUnitAreNotChecked() throws Exception {
        // Raising referenced unit 2 to 6 and adding the new unit G both save with no check.
        assertEquals(List.of(List.of(), List.of()), run("save", UNIT, "id=2;precision=6", "number=G;name=Gram;precision=0"));
        assertEquals(6, stored("SELECT fprecision FROM t_bd_measureunits WHERE fid = 2"));
        assertEquals("Gram", stored("SELECT fname FROM t_bd_measureunits WHERE fnumber = 'G'"));
    }
}
