/*
 * Runs OffsetEntryService as the offset and take-back operations do and checks the in-memory cube.
 * The setup signs in USER, builds one dimension per MEMBERS row with root members, views for
 * Entity and Project, a business model and a dataset over all dimensions, and grants write on
 * every member. bill saves a bill whose header uses the first member of each dimension; run
 * converts, checks permission, reads the touched cells and saves; put and cell access single
 * cells.
 */
package kd.epm.eb.formplugin.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.olap.service.CubeStore;

class OffsetEntryServiceTest {

    static final long USER = 7_700_007L;
    /**
     * Each row is a dimension number then its members; the header and tuple use the first member,
     * and only Account and Metric have more.
     */
    static final String[][] MEMBERS = {{"Version", "V1"}, {"DataType", "Actual"}, {"Entity", "E1"}, {"BudgetPeriod", "P1"},
            {"AuditTrail", "EntityInput"}, {"ChangeType", "CurrentPeriod"}, {"Currency", "CNY"}, {"InternalCompany", "ICNone"},
            {"Account", "A1", "A2", "A3"}, {"Metric", "Money", "Amount"}, {"Project", "PJ1"}, {"Channel", "ChannelNone"}};

    ModelTestData data;
    Map<String, Long> dims = new LinkedHashMap<>();
    /**
     * The failed-save test replaces ds with a new dataset, which put and cell then use.
     */
    long bm, ds, orgView, projectView;

    @BeforeEach
    void model() {
        RequestContext.signIn(USER, "h7");
        data = new ModelTestData("eb");
        for (String[] dim : MEMBERS) {
            // Project and Channel use the user-defined tree; others build the entity from the
            // lowercased number, e.g. BudgetPeriod gives epm_budgetperiodmembertree.
            String model = dim[0].equals("Project") || dim[0].equals("Channel") ? "epm_userdefinedmembertree" : "epm_" + dim[0].toLowerCase() + "membertree";
            long id = data.dimension(dim[0], dim[0].equals("Entity") ? "epm_entitymembertree" : model);
            dims.put(dim[0], id);
            for (int i = 1; i < dim.length; i++) {
                data.member(id, dim[i], null);
            }
        }
        orgView = data.view(dims.get("Entity"), "OV", 0L);
        projectView = data.view(dims.get("Project"), "PV", 0L);
        bm = data.businessModel("BM");
        ds = data.dataset("DS", bm, datasetDims());
        for (String[] dim : MEMBERS) {
            for (int i = 1; i < dim.length; i++) {
                grant(dim[0], dim[i], DimMembPermType.WRITE);
            }
        }
    }

    /**
     * Ids in the insertion order of the LinkedHashMap dims, i.e. MEMBERS order, then any extra
     * ones.
     */
    long[] datasetDims(long... extra) {
        List<Long> ids = new ArrayList<>(dims.values());
        for (long dim : extra) {
            ids.add(dim);
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Saves the type's division number as USER's permission on one member; calling again for the
     * same member is how tests lower and restore a grant.
     */
    void grant(String dim, String number, DimMembPermType type) {
        DimMembPermHelper.savePermVal(data.modelId, bm, null, dim, USER, data.memberId(dims.get(dim), number), type.getDivNum());
    }

    static DynamicObject ref(String key, Object value) {
        DynamicObject obj = new DynamicObject();
        obj.set(key, value);
        return obj;
    }

    /** An offset bill: the header members above, Project as custom dimension 1, rows {account, dataset, amount, quantity}. */
    long bill(Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
        bill.set("version", ref("number", "V1"));
        bill.set("datatype", ref("number", "Actual"));
        bill.set("offsetorg", ref("number", "E1"));
        bill.set("period", ref("number", "P1"));
        bill.set("audittrail", ref("number", "EntityInput"));
        bill.set("changetype", ref("number", "CurrentPeriod"));
        bill.set("currency", ref("number", "CNY"));
        DynamicObject project = ref("number", "PJ1");
        project.set("dimension", ref("number", "Project"));
        bill.set("selfdim1", project);
        bill.set("selfdim1view", ref("id", projectView));
        bill.set("cslorgview", ref("id", orgView));
        bill.set("metric", ref("number", "Money"));
        bill.set("metricqty", ref("number", "Amount"));
        // Each entry's account carries its target dataset; amount is written under metric Money
        // and quantity under Amount.
        for (Object[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            DynamicObject account = ref("number", row[0]);
            account.set("dataset", ref("id", row[1]));
            entry.set("account", account);
            entry.set("amount", new BigDecimal(row[2].toString()));
            entry.set("amountqty", new BigDecimal(row[3].toString()));
        }
        return (Long) EntityStore.save(bill).getPkValue();
    }

    /** The job as the offset (isAdd) and take-back operations run it. */
    Map<String, Long> run(long billId, boolean isAdd) {
        OffsetEntryService service = OffsetEntryService.getInstance();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(data.modelId);
        Map<String, Long> viewMap = new HashMap<>();
        List<Map<String, String>> olapData = service.convertOlapData(billId, modelCache, viewMap);
        // The permission check precedes any read or write, so a refusal leaves the cube untouched.
        service.checkMemberPermission(modelCache, olapData, DimMembPermType.WRITE);
        // The cells as they were before the change, by dataset id; saveOlap gets them so a failed
        // save can put them back.
        Map<Long, List<BGCell>> original = service.handleOlapData(olapData, modelCache, viewMap, isAdd);
        service.saveOlap(olapData, modelCache, original, isAdd ? "offset" : "unoffset");
        return viewMap;
    }

    /**
     * Cell key in the dataset's own dimension order: the given account and metric, else the first
     * member of the dimension's MEMBERS row; a dimension absent from MEMBERS, such as Scenario,
     * stays null.
     */
    List<String> tuple(long datasetId, String account, String metric) {
        List<String> tuple = new ArrayList<>();
        for (String dim : ModelCacheContext.getOrCreate(data.modelId).getDimensionNums(datasetId)) {
            String member = dim.equals("Account") ? account : dim.equals("Metric") ? metric : null;
            for (String[] m : MEMBERS) {
                member = member == null && m[0].equals(dim) ? m[1] : member;
            }
            tuple.add(member);
        }
        return tuple;
    }

    void put(String account, String metric, String value) {
        CubeStore.getOrCreate(data.modelId, ds, Arrays.asList(
                ModelCacheContext.getOrCreate(data.modelId).getDimensionNums(ds))).put(tuple(ds, account, metric), new BigDecimal(value));
    }

    String cell(long datasetId, String account, String metric) {
        CubeStore.Cube cube = CubeStore.get(data.modelId, datasetId);
        Object value = cube == null ? null : cube.get(tuple(datasetId, account, metric));
        // Null when cube or cell is missing, otherwise stripped of trailing zeros, e.g. 5.00 reads
        // "5".
        return value == null ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    @Test
    void offsetSubtractsTheBillFromTheCubeAndTakingItBackAddsItBack() {
        put("A1", "Money", "50");
        put("A1", "Amount", "10");
        long billId = bill(new Object[]{"A1", ds, "30", "3"}, new Object[]{"A1", ds, "20", "2"}, new Object[]{"A2", ds, "40", "0"});

        Map<String, Long> viewMap = run(billId, true);
        assertEquals(projectView, viewMap.get("Project"));
        assertEquals(orgView, viewMap.get("Entity"));
        // A1 Money 50 − 30 − 20 = 0 is stored as no cell; A1 Amount 10 − 3 − 2 = 5; A2 Money 0 −
        // 40 = −40; A2 Amount 0 − 0 leaves nothing, so two cells remain.
        assertNull(cell(ds, "A1", "Money"), "fully offset: saved as no value");
        assertEquals("5", cell(ds, "A1", "Amount"));
        assertEquals("-40", cell(ds, "A2", "Money"), "an empty cell is offset from 0");
        assertNull(cell(ds, "A2", "Amount"));
        assertEquals(2, CubeStore.get(data.modelId, ds).getCells().size());

        // taking back: the emptied cell gets its 50 back (the query answers an empty cell
        // with a null value, not with no cell), and the cell offset from nothing is empty again
        run(billId, false);
        // A1 Money 0 + 50 = 50, A1 Amount 5 + 3 + 2 = 10, A2 Money −40 + 40 = 0 and so empty; both
        // remaining cells are A1's.
        assertEquals("50", cell(ds, "A1", "Money"));
        assertEquals("10", cell(ds, "A1", "Amount"));
        assertNull(cell(ds, "A2", "Money"));
        assertEquals(2, CubeStore.get(data.modelId, ds).getCells().size());
    }

    @Test
    void aMemberTheUserMayNotWriteIsRefused() {
        long billId = bill(new Object[]{"A1", ds, "30", "3"}, new Object[]{"A2", ds, "40", "0"});
        grant("Entity", "E1", DimMembPermType.READ);
        KDBizException e = assertThrows(KDBizException.class, () -> run(billId, true));
        assertEquals("当前用户没有[Entity]维度的成员写权限。", e.getMessage());
        grant("Entity", "E1", DimMembPermType.WRITE);

        // a permission dimension group Entity+Account: only the granted combinations may be written
        long group = ID.genLongId();
        DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_permdimgroup (fid, fmodelid, fdimnumbers) values (?, ?, 'Entity,Account')",
                new Object[]{group, data.modelId});
        // A1 may be written and A2 only read, so the message names A2 alone.
        combination(group, "A1", DimMembPermType.WRITE.getDivNum() | DimMembPermType.READ.getDivNum());
        combination(group, "A2", DimMembPermType.READ.getDivNum());
        e = assertThrows(KDBizException.class, () -> run(billId, true));
        assertTrue(e.getMessage().startsWith("当前用户没有维度组合[") && e.getMessage().contains("A2")
                && !e.getMessage().contains("A1") && e.getMessage().endsWith("]的成员写权限。"), e.getMessage());
        // Refused before any save: ds has no cube at all.
        assertNull(CubeStore.get(data.modelId, ds));

        combination(group, "A2", DimMembPermType.WRITE.getDivNum());
        run(billId, true);
        assertEquals("-40", cell(ds, "A2", "Money"));
    }

    /**
     * One group row for USER: E1 and the account's member ids joined by a comma in the group's
     * Entity,Account order, with the given bit value.
     */
    void combination(long group, String account, int permVal) {
        DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_permdimgroupmemb (fgroupid, fuserid, fmemberids, fpermval) values (?, ?, ?, ?)",
                new Object[]{group, USER, data.memberId(dims.get("Entity"), "E1") + "," + data.memberId(dims.get("Account"), account), permVal});
    }

    @Test
    void aFailedSaveRestoresTheCellsItHadRead() {
        // BAD has a dimension the bill does not fill: the OLAP refuses its cells. They must be saved after those of the
        // good dataset: the job saves dataset by dataset in the order of a HashMap of the dataset ids (good one put first).
        long scenario = data.dimension("Scenario", "epm_scenariomembertree");
        long bad;
        // Each try makes a fresh pair and stops once a HashMap of their string ids iterates ds
        // first; more than 50 tries fails the test.
        for (int i = 0; ; i++) {
            assertTrue(i < 50);
            ds = data.dataset("DS", bm, datasetDims());
            bad = data.dataset("BAD", bm, datasetDims(scenario));
            Map<String, Object> order = new HashMap<>();
            order.put(String.valueOf(ds), null);
            order.put(String.valueOf(bad), null);
            if (order.keySet().iterator().next().equals(String.valueOf(ds))) {
                break;
            }
        }
        data.manager(USER);
        put("A1", "Money", "50");
        // A3 goes to BAD, whose Scenario dimension has no member the bill could fill.
        long billId = bill(new Object[]{"A1", ds, "30", "0"}, new Object[]{"A2", ds, "40", "0"}, new Object[]{"A3", bad, "10", "0"});

        KDBizException e = assertThrows(KDBizException.class, () -> run(billId, true));
        assertTrue(e.getMessage().contains("Scenario"), e.getMessage());
        // Both good cells are back as read: A1 Money 50 (not 20), A2 Money empty (not −40).
        assertEquals("50", cell(ds, "A1", "Money"));
        assertNull(cell(ds, "A2", "Money"), "a cell that was empty is empty again");
        assertTrue(CubeStore.get(data.modelId, bad).getCells().isEmpty());
    }
}
