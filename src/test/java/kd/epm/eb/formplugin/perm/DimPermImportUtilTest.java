/*
 * Exercises DimPermImportUtil, which builds the Excel templates for importing dimension member
 * permissions and then checks and applies the imported rows. setUp builds a bgm model with Entity
 * and Account trees and a second view V2 whose E1 references view V. It also adds three business
 * models that differ in their views, and a fresh model cache with account maps by id and by
 * number. The tests follow the import path: template sheets, the key and Y/N values of a grid row,
 * and request and user checks. They go on to member lookup in a business model's views, permission
 * bits on stored records, and rows repeating a grant on an ancestor, descendant or crossing
 * combination.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelTestData;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

class DimPermImportUtilTest {

    /**
     * Dimension combination as the import writes it: dimension numbers joined by #.
     */
    private static final String DIMS = "Entity#Account";

    private final DimPermImportUtil util = DimPermImportUtil.getInstance();
    private ModelTestData data;
    /**
     * Ids set in setUp: the two dimensions, views V and V2, and the business models using V, using
     * V2 then V, and using no view.
     */
    private long ent, acc, view, refView, bizModel, viewGroupBizModel, noViewBizModel;
    private IModelCacheHelper cache;
    /**
     * View group of bizModel: dimension number to the ids of the views its members are looked up
     * in.
     */
    private Map<String, List<Long>> viewMap;
    /**
     * Account members reach the util only through these two maps, filled in setUp from view 0 of
     * the cache.
     */
    private final Map<Long, Member> accountById = new HashMap<>();
    private final Map<String, Member> accountByNumber = new HashMap<>();

    /** Entity E > E1 > E11, E12 and E > E2 (a hidden member), in view V; view V2 holds E1 referenced from V. Account A > A1 > A11. */
    @BeforeEach
    void model() {
        // A bgm model; the manage template test contrasts it with an eb model.
        data = new ModelTestData("bgm");
        ent = data.dimension("Entity", "epm_entitymembertree");
        acc = data.dimension("Account", "epm_accountmembertree");
        view = data.view(ent, "V", 0L);
        String[][] entity = {{"E", null}, {"E1", "E"}, {"E11", "E1"}, {"E12", "E1"}, {"E2", "E"}};
        for (String[] m : entity) {
            data.member(ent, m[0], m[1]);
            data.viewMember(view, m[0], m[1]);
        }
        // fsource COSMIC_INVISIBLE makes E2 the hidden member that the lookups below skip.
        data.set(ent, "E2", "fsource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        data.member(acc, "A", null);
        data.member(acc, "A1", "A");
        data.member(acc, "A11", "A1");
        refView = data.view(ent, "V2", 0L);
        data.viewMember(refView, "E1", null);
        // Points every member row of V2 at V, so V2's E1 references E1 of V.
        DB.update(BgBaseConstant.epm, "update t_eb_viewmember set frefviewid = ? where fviewid = ?", new Object[]{view, refView});
        bizModel = data.businessModel("BM", view);
        viewGroupBizModel = data.businessModel("BM2", refView, view);
        noViewBizModel = data.businessModel("BM0");
        // Removed first so the cache is built from the rows saved above rather than taken over
        // from an earlier model.
        ModelCacheContext.remove();
        cache = ModelCacheContext.getOrCreate(data.modelId);
        viewMap = cache.getViewGroupViewsByBusModel(bizModel);
        for (Member m : cache.getDimension("Account").getMembers(0L)) {
            accountById.put(m.getId(), m);
            accountByNumber.put(m.getNumber(), m);
        }
    }

    /**
     * Numbers starting with E are entity members; all others are accounts.
     */
    private long id(String number) {
        return data.memberId(number.startsWith("E") ? ent : acc, number);
    }

    /**
     * Cell texts of one row at the given columns. Where the row or cell is missing it adds null,
     * so absent headers compare as null.
     */
    private static List<String> texts(Sheet sheet, int row, int... cols) {
        List<String> texts = new ArrayList<>();
        for (int col : cols) {
            Row r = sheet.getRow(row);
            Cell cell = r == null ? null : r.getCell(col);
            texts.add(cell == null ? null : cell.getStringCellValue());
        }
        return texts;
    }

    private static String tip(Sheet sheet, int row, int col) {
        // Text of the comment attached to the cell; throws if the row, cell or comment is missing.
        return sheet.getRow(row).getCell(col).getCellComment().getString().getString();
    }

    /**
     * Expected tip on each member code header: an attribute member is entered as property
     * code!value code.
     */
    private static final String MEMBER_TIP = "如果是属性成员，编码格式为属性编码!属性值编码";

    @Test
    void memberTemplateHasModelRowsAndFourColumnsPerDimension() throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // transSheetName fills the book's first sheet. Member mode writes the model, business
            // model and dimension rows, a Y/N legend in columns 6 to 8, and the header in row 4.
            util.transSheetName(book, "member", DIMS, data.modelId);

            assertEquals(Arrays.asList("体系*", "Y:有权", "N:无权", "其他:不处理"), texts(sheet, 0, 0, 6, 7, 8));
            assertEquals("业务模型*", texts(sheet, 1, 0).get(0));
            assertEquals("授权维度*", texts(sheet, 2, 0).get(0));
            assertEquals("多个维度之间用英文逗号隔开。维度组合只能单个导入，维度组合中多个维度用#连接。", tip(sheet, 2, 0));
            // Each dimension takes four columns, Entity at 3 to 6 and Account at 7 to 10. The
            // include, read, write and give flags follow at 11 to 14.
            assertEquals(Arrays.asList("用户类型*", "编码*", "名称",
                    "维度编码*", "维度名称", "维度成员编码/属性编码*", "维度成员/属性名称",
                    "维度编码*", "维度名称", "维度成员编码/属性编码*", "维度成员/属性名称",
                    "包含下级", "读", "写", "授予"), texts(sheet, 4, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
            assertEquals(MEMBER_TIP, tip(sheet, 4, 5));
            assertEquals(MEMBER_TIP, tip(sheet, 4, 9));

            Sheet columns = book.createSheet();
            // buildDimensionColumn alone writes the same header from column 3 onward on a fresh
            // sheet.
            util.buildDimensionColumn(DIMS, columns);
            assertEquals(texts(sheet, 4, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), texts(columns, 4, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
            // Each dimension takes 3500, 3500, 6500 and 6500 for dimension code, dimension name,
            // member code and member name; each of the four flags then takes 2500.
            int[] widths = {3500, 3500, 6500, 6500, 3500, 3500, 6500, 6500, 2500, 2500, 2500, 2500};
            for (int i = 0; i < widths.length; i++) {
                assertEquals(widths[i], columns.getColumnWidth(3 + i));
            }
        }
    }

    @Test
    void manageTemplateHasViewColumnsOnlyForBgAndBgmModels() throws IOException {
        // A second model, of type eb, which the manage template treats without view columns.
        long ebModel = new ModelTestData("eb").modelId;
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet bgm = book.createSheet();
            // In manage mode for the bgm model the legend lacks N and no business model row is
            // written. The dimension columns are followed by view code, view name and manage.
            util.transSheetName(book, "manage", "Entity", data.modelId);
            assertEquals(Arrays.asList("体系*", "Y:有权", null, "其他:不处理"), texts(bgm, 0, 0, 6, 7, 8));
            assertNull(bgm.getRow(1));
            assertEquals(Arrays.asList("维度编码*", "维度名称", "维度成员编码/属性编码*", "维度成员/属性名称",
                    "维度视图编码*", "维度视图名称", "管理"), texts(bgm, 4, 3, 4, 5, 6, 7, 8, 9));
            assertEquals(MEMBER_TIP, tip(bgm, 4, 5));
            assertEquals(3500, bgm.getColumnWidth(7));
        }
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet eb = book.createSheet();
            // For the eb model no view columns are written, so manage follows the member name
            // directly at column 7.
            util.transSheetName(book, "manage", "Entity", ebModel);
            assertEquals(Arrays.asList("维度成员/属性名称", "管理", null), texts(eb, 4, 6, 7, 8));
        }
    }

    @Test
    void gridRowGivesItsMemberKeyAndYesNoValues() {
        DynamicObject row = new DynamicObject();
        row.set("memberid0", id("E11"));
        row.set("ismember0", true);
        row.set("viewid0", view);
        row.set("memberid1", 77L);
        row.set("ismember1", false);
        row.set("viewid1", 0L);
        row.set(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), Boolean.TRUE);
        row.set(DimMembPermType.READ.getBoxKey(), Boolean.TRUE);
        row.set(DimMembPermType.WRITE.getBoxKey(), Boolean.FALSE);
        // Each dimension gives memberId, then !1 for a member or !2 otherwise, then !viewId;
        // dimensions are joined by _, which yields id!1!view_77!2!0 here.
        assertEquals(id("E11") + "!1!" + view + "_77!2!0", util.getMemberStr(row, DIMS));

        // Member mode maps include, read, write and give from the grid's check boxes; give was
        // never set and stays null.
        Map<String, Boolean> perm = util.getPermMap(row, DIMS, "member");
        // translateToString turns TRUE into Y, FALSE into N and null into null.
        assertEquals(Arrays.asList("Y", "Y", "N", null), Arrays.asList(util.translateToString(perm.get("include")),
                util.translateToString(perm.get("read")), util.translateToString(perm.get("write")), util.translateToString(perm.get("give"))));

        // The manage box holds the string true and is read as Boolean TRUE; manage mode returns
        // only the manage entry.
        row.set(DimMembPermType.MANAGER.getBoxKey(), "true");
        assertEquals(Collections.singletonMap("manage", Boolean.TRUE), util.getPermMap(row, "Entity", "manage"));
    }

    private static long user(String entity, String number) {
        // Saves a bare user or user group with the given number and returns its id.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject(entity);
        user.set("number", number);
        return EntityStore.save(user).getLong("id");
    }

    @Test
    void requestIsCheckedAndUsersThatCannotBeGrantedAreDropped() {
        DimPermBatchResponse response = new DimPermBatchResponse();
        DimPermBatchRequest request = new DimPermBatchRequest();
        // Each failing call adds its message to the same response, so the list below follows the
        // call order.
        request.setModelNumber("none-" + data.modelId);
        assertFalse(util.baseParamsCheck(null, response));
        assertFalse(util.baseParamsCheck(request, response));
        // This number resolves to the test model. The check fills in the request's model id, so
        // only the missing permission map is reported.
        request.setModelNumber("M" + data.modelId);
        assertFalse(util.baseParamsCheck(request, response));
        assertEquals(Arrays.asList("请求参数为空，请检查", "体系为空或者不存在，请检查", "请求参数权限信息为空，请检查"),
                new ArrayList<>(response.getBaseErrorMsg()));
        assertEquals(data.modelId, (long) request.getModelId());

        String s = String.valueOf(data.modelId);
        long importer = user("bos_user", "imp" + s), plain = user("bos_user", "u" + s), manager = user("bos_user", "mgr" + s);
        long group = user("bos_usergroup", "g" + s);
        Map<String, List<DimPermPojo[]>> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        // The users are the importer, a plain user, the model manager, an unknown number and an
        // empty number, each with one permission row.
        for (String number : Arrays.asList("imp" + s, "u" + s, "mgr" + s, "nobody" + s, "")) {
            users.put(number, Collections.singletonList(new DimPermPojo[]{new DimPermPojo()}));
        }
        groups.put("g" + s, new ArrayList<>());
        groups.put("nogroup" + s, new ArrayList<>());
        Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = new HashMap<>();
        permMap.put(DIMS, new HashMap<>());
        permMap.get(DIMS).put("user", users);
        permMap.get(DIMS).put("group", groups);
        request.setPermMap(permMap);
        DimPermBatchResponse ok = new DimPermBatchResponse();
        assertTrue(util.baseParamsCheck(request, ok));
        assertTrue(ok.getBaseErrorMsg().isEmpty());

        RequestContext.signIn(importer, "imp");
        Map<String, Map<String, Long>> all = util.getAllUserAndGroupData();
        Set<Long> ids = new HashSet<>();
        Set<String> errors = new HashSet<>();
        // The manager comes in through this set, the model managers argument of the check.
        Set<Long> managers = Collections.singleton(manager);
        long current = RequestContext.get().getCurrUserId();
        // The boolean selects users or groups, which sets the message prefix. Each rejected name
        // is removed from the passed map and gets a message, and the ids of the rest are added to
        // ids.
        util.validUserOrGroupExist(all.get("user"), managers, ids, request.getPermMap().get(DIMS).get("user"), true, errors, current);
        util.validUserOrGroupExist(all.get("group"), managers, ids, request.getPermMap().get(DIMS).get("group"), false, errors, current);

        // Only the plain user and the existing group survive; the importer, the manager and the
        // unknown names are dropped.
        assertEquals(new HashSet<>(Arrays.asList(plain, group)), ids);
        assertEquals(Collections.singleton("u" + s), users.keySet());
        assertEquals(Collections.singleton("g" + s), groups.keySet());
        assertEquals(new HashSet<>(Arrays.asList("用户imp" + s + "与执行导入用户相同",
                "用户mgr" + s + "为当前导入体系的管理员，已跳过对应数据",
                "用户nobody" + s + "为空或者不存在，已跳过对应数据",
                "用户为空或者不存在，已跳过对应数据",
                "用户组nogroup" + s + "为空或者不存在，已跳过对应数据")), errors);
    }

    private static List<Long> viewIds(List<Member> members) {
        // View ids of the resolved members, in the order returned.
        return members.stream().map(Member::getViewId).collect(Collectors.toList());
    }

    @Test
    void membersResolveInEveryViewOfTheBusinessModelOrInTheStructure() {
        Dimension entity = cache.getDimension("Entity");
        Map<String, List<Long>> viewGroup = cache.getViewGroupViewsByBusModel(viewGroupBizModel);
        // BM2's view group lists V2 before V.
        assertEquals(Arrays.asList(refView, view), viewGroup.get("Entity"));
        // own view first, the view that references it after
        assertEquals(Arrays.asList(view, refView), viewIds(util.getMember("Entity", "E1", false, viewGroup, cache, accountByNumber)));
        // By id the members come in view-group order, V2 then V, unlike the lookup by number
        // above.
        assertEquals(Arrays.asList(refView, view), viewIds(util.getMemberById(entity, id("E1"), viewGroup, accountById)));
        // The source member is the one in V, the view that V2's E1 references.
        assertEquals(view, util.getSourceMemberById("Entity", id("E1"), cache, viewGroupBizModel, accountById).getViewId());
        // The long number joins the path from the root with !.
        assertEquals("E!E1!E11", util.getMember("Entity", "E11", false, viewMap, cache, accountByNumber).get(0).getLongNumber());

        // a hidden member is not there
        KDBizException error = assertThrows(KDBizException.class, () -> util.getMember("Entity", "E2", false, viewMap, cache, accountByNumber));
        assertEquals("维度Entity成员E2为空或者不存在", error.getMessage());
        // With the flag true, a hidden member yields an empty list instead of the exception.
        assertTrue(util.getMember("Entity", "E2", true, viewMap, cache, accountByNumber).isEmpty());
        assertTrue(util.getMemberById(entity, id("E2"), viewMap, accountById).isEmpty());
        assertNull(util.getSourceMemberById("Entity", id("E2"), cache, bizModel, accountById));

        // accounts come from the account maps
        assertEquals("A!A1", util.getMember("Account", "A1", false, viewMap, cache, accountByNumber).get(0).getLongNumber());
        // The account source member is the very instance held in accountById.
        assertEquals(accountById.get(id("A1")), util.getSourceMemberById("Account", id("A1"), cache, bizModel, accountById));

        // a business model without a view of the dimension: the structure member
        Map<String, List<Long>> noView = cache.getViewGroupViewsByBusModel(noViewBizModel);
        // Without a view for Entity, each lookup falls back to the structure member with view id
        // 0.
        assertEquals(Collections.singletonList(0L), viewIds(util.getMember("Entity", "E11", false, noView, cache, accountByNumber)));
        assertEquals(Collections.singletonList(0L), viewIds(util.getMemberById(entity, id("E11"), noView, accountById)));
        assertEquals(0L, (long) util.getSourceMemberById("Entity", id("E11"), cache, noViewBizModel, accountById).getViewId());
    }

    private static byte bits(DimMembPermType... types) {
        // ORs the bits of the given permission types into one byte: READ and WRITE give a byte
        // with both bits set.
        byte val = 0;
        for (DimMembPermType type : types) {
            val |= type.getDivNum();
        }
        return val;
    }

    private DimMembPermDetailRecord detail(String number, DimMembPermType... types) {
        // A stored member detail, placed in view V for entity members and in view 0 for accounts.
        return new DimMembPermDetailRecord(id(number), true, number.startsWith("E") ? view : 0L, bits(types));
    }

    @Test
    void importedYesNoSetsOrClearsTheBitOfTheStoredRecord() {
        DimMembPermRecord stored = new DimMembPermRecord(new PermDimGroup(data.modelId, Collections.singletonList("Entity")));
        stored.addDetailRecords(detail("E1", DimMembPermType.READ, DimMembPermType.WRITE));
        stored.addDetailRecords(detail("E11", DimMembPermType.READ));
        // Without the view flag the records are keyed memberId!1, one key per member.
        Map<String, DimMembPermDetailRecord[]> byMember = util.getRefDetailRecordMap(stored, false);
        assertEquals(new HashSet<>(Arrays.asList(id("E1") + "!1", id("E11") + "!1")), byMember.keySet());
        assertTrue(util.getPermFromDatabase(id("E1") + "!1", byMember, DimMembPermType.WRITE));
        assertFalse(util.getPermFromDatabase(id("E11") + "!1", byMember, DimMembPermType.WRITE));
        // A member with no stored record gives null, not false.
        assertNull(util.getPermFromDatabase(id("E12") + "!1", byMember, DimMembPermType.READ));

        // Y sets the bit, N clears it, anything else leaves it
        DimMembPermDetailRecord[] e11 = byMember.get(id("E11") + "!1");
        // The map holds the stored arrays themselves, so setting bits here changes stored's second
        // record.
        util.setDetailRecord(e11, DimMembPermType.WRITE, Boolean.TRUE);
        util.setDetailRecord(e11, DimMembPermType.READ, Boolean.FALSE);
        util.setDetailRecord(e11, DimMembPermType.GIVE, null);
        // WRITE was set, READ cleared and GIVE left alone, so only the WRITE bit remains.
        assertEquals(bits(DimMembPermType.WRITE), stored.getAllDetailRecords().get(1)[0].getPermVal());

        // manage records are keyed with the view, as the grid row is
        DimMembPermRecord managed = new DimMembPermRecord(new PermDimGroup(data.modelId, Collections.singletonList("Entity")));
        managed.addDetailRecords(detail("E1", DimMembPermType.MANAGER));
        DynamicObject row = new DynamicObject();
        row.set("memberid0", id("E1"));
        row.set("ismember0", true);
        row.set("viewid0", view);
        // With the view flag each key gains !viewId, the same string getMemberStr builds from the
        // row.
        assertTrue(util.getPermFromDatabase(util.getMemberStr(row, "Entity"), util.getRefDetailRecordMap(managed, true), DimMembPermType.MANAGER));
    }

    /** A file row as the import reads it: members by dimension, row key, long numbers and level keys. */
    private final class FileRow {
        /**
         * Members found for each dimension's number, with Entity first.
         */
        final Map<String, List<Member>> members = new LinkedHashMap<>();
        final Map<String, Set<String>> longNumbers = new HashMap<>();
        /**
         * Level keys crossed over the dimensions, one level per dimension, each followed by !.
         */
        final Set<StringBuilder> levels = new HashSet<>();
        final String key;

        FileRow(String entity, String account) {
            members.put("Entity", util.getMember("Entity", entity, false, viewMap, cache, accountByNumber));
            members.put("Account", util.getMember("Account", account, false, viewMap, cache, accountByNumber));
            members.forEach((dim, list) -> {
                longNumbers.put(dim, list.stream().map(Member::getLongNumber).collect(Collectors.toSet()));
                Set<StringBuilder> level = list.stream().map(m -> new StringBuilder().append(m.getLevel()).append("!")).collect(Collectors.toSet());
                util.connectLevelStr(levels, level, true);
            });
            // Row key of numbers: number!1 per dimension joined by #, such as E1!1#A1!1.
            key = entity + "!1#" + account + "!1";
        }
    }

    @Test
    void rowsRepeatingAGrantOnAnAncestorDescendantOrCrossingCombinationAreFound() {
        // Property Region with value North, used as the non-member first entry of the fourth
        // stored grant.
        DynamicObject prop = BusinessDataServiceHelper.newDynamicObject("epm_customproperty");
        prop.set("number", "Region");
        DynamicObject value = BusinessDataServiceHelper.newDynamicObject("epm_custompropvalue");
        value.set("number", "North");
        value.set("model", data.modelId);
        value.set("property", EntityStore.save(prop));
        long north = EntityStore.save(value).getLong("id");
        MemberPropCache propCache = new MemberPropCache(data.modelId);

        DimMembPermRecord stored = new DimMembPermRecord(new PermDimGroup(data.modelId, Arrays.asList("Entity", "Account")));
        List<Dimension> dims = stored.getPermDimGroup().getDimNumbers().stream().map(cache::getDimension).collect(Collectors.toList());
        DimMembPermType r = DimMembPermType.READ, inc = DimMembPermType.DATAPERMEXTENDS;
        stored.addDetailRecords(detail("E", r, inc), detail("A", r, inc));        // ancestor
        stored.addDetailRecords(detail("E11", r), detail("A11", r));               // descendant
        stored.addDetailRecords(detail("E", r, inc), detail("A11", r, inc));      // crossing
        // A property value as the first entry: isMember is false and the view is 0.
        stored.addDetailRecords(new DimMembPermDetailRecord(north, false, 0L, bits(r, inc)), detail("A1", r, inc));
        // getRefPermMap groups stored row keys by member or prop, then by grant key, then by level
        // key. The North row sits at 0!2, next to A1 at level 2.
        Map<String, Map<String, Map<String, Set<String>>>> dataPermMap = util.getRefPermMap(stored, dims, propCache, viewMap, accountById);
        // getDataMemberOrProp maps each stored row key to long numbers per dimension, with the
        // property written as Region!North!.
        Map<String, Map<String, Set<String>>> dataRows = util.getDataMemberOrProp(stored, dims, propCache, viewMap, accountById);
        assertEquals(Collections.singleton("Region!North!2#A1!1"), dataPermMap.get("prop").get("true_false_false_true").get("0!2"));
        assertEquals(Collections.singleton("Region!North!"), dataRows.get("Region!North!2#A1!1").get("Entity"));

        // the file: the current row, a descendant with the same grant, a descendant with another grant
        FileRow current = new FileRow("E1", "A1");
        List<FileRow> file = Arrays.asList(current, new FileRow("E12", "A11"), new FileRow("E11", "A1"));
        // Grant keys of the file rows, in order; the assertions show that E12/A11 repeats the
        // current row and E11/A1 does not.
        String[] grants = {"true_false_false_true", "true_false_false_false", "true_true_false_false"};
        Map<String, Map<String, Set<String>>> fileRows = new HashMap<>();
        Map<String, Map<String, Map<String, Set<String>>>> filePermLevels = new HashMap<>();
        for (int i = 0; i < file.size(); i++) {
            FileRow row = file.get(i);
            fileRows.put(row.key, row.longNumbers);
            for (StringBuilder level : row.levels) {
                // Each level key loses its trailing ! to take the form of the stored keys, such as
                // 0!2.
                filePermLevels.computeIfAbsent("member", k -> new HashMap<>()).computeIfAbsent(grants[i], k -> new HashMap<>())
                        .computeIfAbsent(level.substring(0, level.length() - 1), k -> new HashSet<>()).add(row.key);
            }
        }
        DynamicObject gridRow = new DynamicObject();
        gridRow.set(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), Boolean.TRUE);
        gridRow.set(DimMembPermType.READ.getBoxKey(), Boolean.TRUE);
        gridRow.set(DimMembPermType.WRITE.getBoxKey(), Boolean.FALSE);
        gridRow.set(DimMembPermType.GIVE.getBoxKey(), Boolean.FALSE);
        // The current row's grant: include and read are on, write and give are off.
        Map<String, Boolean> perm = util.getPermMap(gridRow, DIMS, "member");

        // The repeats are the stored ancestor E/A, the stored descendant E11/A11, the crossing
        // E/A11 and the file row E12/A11. Neither E11/A1 nor the North row appears.
        assertEquals(new HashSet<>(Arrays.asList("E!1#A!1", "E11!1#A11!1", "E!1#A11!1", "E12!1#A11!1")),
                util.validRepeatPerm(current.key, perm, current.members, fileRows, dataPermMap, dataRows, filePermLevels, current.levels, false));
        // without subordinates only the grant held on the ancestor repeats it
        perm.put("include", false);
        assertEquals(Collections.singleton("E!1#A!1"),
                util.validRepeatPerm(current.key, perm, current.members, fileRows, dataPermMap, dataRows, filePermLevels, current.levels, false));
    }

    @Test
    void aStoredGrantWhoseFirstMemberIsHiddenIsLeftOut() {
        DimMembPermRecord stored = new DimMembPermRecord(new PermDimGroup(data.modelId, Arrays.asList("Entity", "Account")));
        stored.addDetailRecords(detail("E2", DimMembPermType.READ), detail("A1", DimMembPermType.READ));
        stored.addDetailRecords(detail("E1", DimMembPermType.READ), detail("A1", DimMembPermType.READ));
        List<Dimension> dims = stored.getPermDimGroup().getDimNumbers().stream().map(cache::getDimension).collect(Collectors.toList());
        // E2 is hidden, so the first grant is dropped and only E1/A1, keyed by numbers, remains.
        // No property cache is needed because no property values are stored.
        assertEquals(Collections.singleton("E1!1#A1!1"), util.getDataMemberOrProp(stored, dims, null, viewMap, accountById).keySet());
    }

    @Test
    void levelsOfAMemberInTwoViewsAndStoredGrantsRelatedToTheRowKeepEveryDimension() {
        Set<StringBuilder> levels = new HashSet<>(Collections.singleton(new StringBuilder("1!")));
        // Each existing key is extended by each new level, giving the cross product.
        util.connectLevelStr(levels, new HashSet<>(Arrays.asList(new StringBuilder("2!"), new StringBuilder("3!"))), true);
        assertEquals(new HashSet<>(Arrays.asList("1!2!", "1!3!")), levels.stream().map(String::valueOf).collect(Collectors.toSet()));

        DimMembPermRecord stored = new DimMembPermRecord(new PermDimGroup(data.modelId, Arrays.asList("Entity", "Account")));
        stored.addDetailRecords(detail("E", DimMembPermType.READ), detail("A1", DimMembPermType.READ));
        List<Dimension> dims = stored.getPermDimGroup().getDimNumbers().stream().map(cache::getDimension).collect(Collectors.toList());
        FileRow current = new FileRow("E1", "A1");
        // The stored E/A1 is an ancestor combination of the current E1/A1, so it is listed under
        // parent, keyed with member ids rather than numbers.
        Map<String, Set<String>> ref = util.getCurrentRefRowMap(new HashMap<>(), new HashMap<>(), current.members,
                util.getDataLevelKeyMap(stored, dims, viewMap, accountById), current.key, current.levels, DIMS.split("#"));
        assertEquals(Collections.singletonMap("parent", Collections.singleton(id("E") + "!1#" + id("A1") + "!1")), ref);
    }
}
