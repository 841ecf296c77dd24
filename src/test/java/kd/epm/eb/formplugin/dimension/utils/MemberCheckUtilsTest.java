/*
 * Checks where members count as in use for MemberCheckUtils, CheckAdjustUtils and
 * CheckControlUtils. The setup puts each Entity member under E into one place only (disabled DIS,
 * cube CUBE, adjust detail ADJ, apply-template quote APPLY, control record REC, mapping MAP)
 * beside an unused FREE, plus Account and Product members with their own uses, so each assertion
 * shows which check found a member.
 */
package kd.epm.eb.formplugin.dimension.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.olap.service.CubeStore;

/** An Entity dimension whose members are each used in one place, an Account and a user-defined dimension. */
class MemberCheckUtilsTest {

    private ModelTestData data;
    private long model, ent, acc, cus, view, bm, ds;

    @BeforeEach
    void model() {
        data = new ModelTestData("bgm");
        model = data.modelId;
        ent = data.dimension("Entity", "epm_entitymembertree");
        acc = data.dimension("Account", "epm_accountmembertree");
        cus = data.dimension("Product", "epm_userdefinedmembertree");
        data.member(ent, "E", null);
        view = data.view(ent, "V", 0L);
        data.viewMember(view, "E", null);
        for (String number : Arrays.asList("DIS", "ADJ", "APPLY", "REC", "MAP", "CUBE", "FREE")) {
            data.member(ent, number, "E");
            // In V, MAP sits under REC, so REC is a leaf in the structure but not in the view.
            data.viewMember(view, number, "MAP".equals(number) ? "REC" : "E");
        }
        data.set(ent, "DIS", "fdisable", "1");
        for (String number : Arrays.asList("A", "A1", "A2", "A3", "P", "P1", "P2")) {
            // A-numbers go to Account, the rest to Product; one-letter numbers are roots, others
            // hang under their first letter, e.g. P1 under P.
            data.member(number.startsWith("A") ? acc : cus, number, number.length() == 1 ? null : number.substring(0, 1));
        }
        data.set(acc, "A3", "fdisable", "1");
        bm = data.businessModel("BM", view);
        ds = data.dataset("DS", bm, ent, acc, cus);
        // With no view, the checks reach bm for A1 and A2 through this dataset.
        data.set(acc, "A1", "fdatasetid", ds);
        data.set(acc, "A2", "fdatasetid", ds);

        // ADJ and P1 are in an adjust bill of bm; APPLY and P2 appear only in member quotes on ds.
        sql("insert into t_eb_adjustbill (fid, fmodel, fbizmodelid) values (?, ?, ?)", model, model, bm);
        sql("insert into t_eb_adjdetail (fid, fentity, fcustomdim1) values (?, ?, ?)", model, id("ADJ"), data.memberId(cus, "P1"));
        sql("insert into t_eb_memberquote (fmodelid, fdimensionid, fdatasetid, fmemberid, fresourcetype) values (?, ?, ?, ?, 'ApplyTemplate')",
                model, ent, ds, id("APPLY"));
        sql("insert into t_eb_memberquote (fmodelid, fdimensionid, fdatasetid, fmemberid, fresourcetype) values (?, ?, ?, ?, 'AdjustBill')",
                model, cus, ds, data.memberId(cus, "P2"));
        sql("insert into t_eb_dimmembermapping (fid, fmodel, fdim, fbussmodelid) values (?, ?, 'Entity', ?)", model, model, bm);
        sql("insert into t_eb_membermapping (fid, fdimmemberid) values (?, ?)", model, id("MAP"));
        // The record table is per business model, named with the bm id; its one row uses REC, A2
        // and P1.
        sql("create table t_eb_bgcontrolrecord_" + bm + " (fmodelid bigint, forgunitid bigint, faccountid bigint, fuserdefinedid1 bigint)");
        sql("insert into t_eb_bgcontrolrecord_" + bm + " values (?, ?, ?, ?)", model, id("REC"), data.memberId(acc, "A2"), data.memberId(cus, "P1"));
        CubeStore.getOrCreate(model, ds, Arrays.asList("Entity", "Account", "Product")).put(Arrays.asList("CUBE", "A1", "P"), 1);
    }

    private static void sql(String sql, Object... params) {
        DB.update(BgBaseConstant.epm, sql, params);
    }

    private long id(String entityNumber) {
        return data.memberId(ent, entityNumber);
    }

    private Set<Long> ids(long dim, String... numbers) {
        Set<Long> ids = new HashSet<>();
        Arrays.stream(numbers).forEach(n -> ids.add(data.memberId(dim, n)));
        return ids;
    }

    private boolean checkIsLeaf(Long viewId, String... numbers) {
        return MemberCheckUtils.get().checkIsLeaf(model, ent, viewId, ids(ent, numbers));
    }

    @Test
    void checkIsLeafIsFalseForAMemberInUseAndTrueForAFreeOne() {
        for (String used : Arrays.asList("CUBE", "ADJ", "APPLY", "MAP", "REC")) {
            // Any used member fails the whole set, whatever FREE adds.
            assertFalse(checkIsLeaf(view, used, "FREE"), used);
        }
        assertTrue(checkIsLeaf(view, "FREE"));
        // without a view there is no business model: cube data and member quotes of any dataset still count
        assertFalse(checkIsLeaf(null, "CUBE"));
        assertFalse(checkIsLeaf(null, "APPLY"));
        assertTrue(checkIsLeaf(null, "ADJ", "MAP", "REC"));
    }

    @Test
    void checkIsLeafRefusesADisabledMember() {
        // A disabled member throws instead of returning false.
        KDBizException e = assertThrows(KDBizException.class, () -> checkIsLeaf(view, "FREE", "DIS"));
        assertEquals("不能将成员移动到目标禁用成员下，请检查。", e.getMessage());
        assertFalse(CheckMemberDisableUtils.get().checkDisableMember(model, ent, ids(ent, "FREE").toArray()));
    }

    @Test
    void getIsLeafGivesTheMembersOfTheFirstCheckThatFindsAny() {
        MemberCheckUtils utils = MemberCheckUtils.get();
        // In each pair only the first member returns, giving the order: disabled, cube, adjust
        // bill, control record, mapping.
        assertEquals(ids(ent, "DIS"), utils.getIsLeaf(model, ent, view, ids(ent, "DIS", "CUBE")));
        assertEquals(ids(ent, "CUBE"), utils.getIsLeaf(model, ent, view, ids(ent, "CUBE", "ADJ")));
        assertEquals(ids(ent, "ADJ"), utils.getIsLeaf(model, ent, view, ids(ent, "ADJ", "REC")));
        assertEquals(ids(ent, "REC"), utils.getIsLeaf(model, ent, view, ids(ent, "REC", "MAP")));
        assertEquals(ids(ent, "MAP"), utils.getIsLeaf(model, ent, view, ids(ent, "MAP", "FREE")));
        // apply templates are not checked here
        assertEquals(Collections.emptySet(), utils.getIsLeaf(model, ent, view, ids(ent, "FREE", "APPLY")));
        // accounts without a view: the business model (needed for the control records) comes from the dataset of each account
        assertEquals(ids(acc, "A3"), utils.getIsLeaf(model, acc, null, ids(acc, "A1", "A3")));
        // A1's cube cell wins over A2's record; A2 alone is found in bm's table through its
        // dataset, and the disabled A3 wins above.
        assertEquals(ids(acc, "A1"), utils.getIsLeaf(model, acc, null, ids(acc, "A1", "A2")));
        assertEquals(ids(acc, "A2"), utils.getIsLeaf(model, acc, null, ids(acc, "A2")));
        assertEquals(ids(cus, "P1"), utils.getIsLeaf(model, cus, view, ids(cus, "P1")));
    }

    @Test
    void checkIsAllLeafNeedsALeafInTheStructureAndInTheViews() {
        MemberCheckUtils utils = MemberCheckUtils.get();
        // FREE is a leaf everywhere, and E beside it does not fail the set.
        assertTrue(utils.checkIsAllLeaf(model, ent, null, ids(ent, "FREE")));
        assertTrue(utils.checkIsAllLeaf(model, ent, view, ids(ent, "E", "FREE")));
        // REC is a leaf of the structure but has MAP below it in the root view
        assertFalse(utils.checkIsAllLeaf(model, ent, null, ids(ent, "REC")));
        assertFalse(utils.checkIsAllLeaf(model, ent, view, ids(ent, "REC", "E")));
    }

    @Test
    void adjustBillsCountInTheirBusinessModelsByColumnOrByMemberQuote() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        CheckAdjustUtils utils = CheckAdjustUtils.get();
        // ADJ's bill belongs to bm, so another business-model id finds nothing.
        assertTrue(utils.checkAdjustBill(model, Collections.singleton(bm), ids(ent, "ADJ").toArray()));
        assertFalse(utils.checkAdjustBill(model, Collections.singleton(bm + 1), ids(ent, "ADJ").toArray()));
        // a user-defined dimension: fcustomdimN columns, after the member-quote table
        assertEquals(ids(cus, "P1"), utils.getAdjustBill(model, cus, Collections.singleton(bm), Collections.singleton(ds), ids(cus, "P1").toArray(), cache));
        // P2's quote is checked first and only its hit returns; another dataset id finds nothing
        // since the quote is tied to ds.
        assertEquals(ids(cus, "P2"), utils.getAdjustBill(model, cus, Collections.singleton(bm), Collections.singleton(ds), ids(cus, "P1", "P2").toArray(), cache));
        assertEquals(Collections.emptySet(), utils.getAdjustBill(model, cus, Collections.singleton(bm), Collections.singleton(ds + 1), ids(cus, "P2").toArray(), cache));
    }

    @Test
    void controlRecordsAndMappingsOfABusinessModelAndOfAnEbModel() {
        CheckControlUtils utils = CheckControlUtils.get();
        Set<Long> bms = Collections.singleton(bm);
        // Each check finds only its own member; bm+1 has no record table.
        assertTrue(utils.checkControlMapping(model, bms, ids(ent, "MAP").toArray()));
        assertFalse(utils.checkControlMapping(model, bms, ids(ent, "REC").toArray()));
        assertTrue(utils.checkControlRecord(model, bms, ids(ent, "REC").toArray()));
        assertFalse(utils.checkControlRecord(model, Collections.singleton(bm + 1), ids(ent, "REC").toArray()));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        // P1 is in the record's user-defined column, P2 is not; no business models gives an empty
        // result even for REC.
        assertEquals(ids(cus, "P1"), utils.getControlRecord(model, cus, bms, ids(cus, "P1", "P2").toArray(), cache));
        assertEquals(Collections.emptySet(), utils.getControlRecord(model, ent, Collections.emptySet(), ids(ent, "REC").toArray(), cache));

        // an EB model: one record table and mappings of any business model
        ModelTestData eb = new ModelTestData("eb");
        long org = eb.dimension("Entity", "epm_entitymembertree");
        eb.member(org, "X", null);
        eb.member(org, "X1", "X");
        sql("insert into t_eb_bgcontrolrecord (fmodelid, forgunitid) values (?, ?)", eb.modelId, eb.memberId(org, "X1"));
        sql("insert into t_eb_dimmembermapping (fid, fmodel, fdim, fbussmodelid) values (?, ?, 'Entity', 0)", eb.modelId, eb.modelId);
        sql("insert into t_eb_membermapping (fid, fdimmemberid) values (?, ?)", eb.modelId, eb.memberId(org, "X"));
        IModelCacheHelper ebCache = ModelCacheContext.getOrCreate(eb.modelId);
        Set<Long> none = Collections.emptySet();
        // An EB model has one unsuffixed record table and mappings with business model 0; X1 is
        // found by its record, and X alone by its mapping.
        assertEquals(Collections.singleton(eb.memberId(org, "X1")), utils.getControlRecord(eb.modelId, org, none,
                new Object[]{eb.memberId(org, "X"), eb.memberId(org, "X1")}, ebCache));
        assertEquals(Collections.singleton(eb.memberId(org, "X")), utils.getControlRecord(eb.modelId, org, none,
                new Object[]{eb.memberId(org, "X")}, ebCache));
    }
}
