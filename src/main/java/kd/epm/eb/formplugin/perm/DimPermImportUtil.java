/*
 * Supports importing dimension member permissions: it writes localized header labels into the
 * first sheet of an Excel template, turns form rows and stored permission records into string
 * keys, and decides which other rows overlap a row being imported. Stored DimMembPermRecord data
 * is reshaped by getRefPermMap, getDataMemberOrProp and getDataLevelKeyMap into maps keyed by
 * permission flags, by member level strings such as "2!3", and by combination keys such as
 * "number!category#number!category". validRepeatPerm first narrows candidates by comparing level
 * strings with validLevel, then confirms them with validMemberOrPropRef on '!'-separated long
 * numbers. getMemberById, getMember and getSourceMemberById resolve members per view and drop
 * members whose source is COSMIC_INVISIBLE. Request, user and user-group checks add localized
 * messages to a caller-supplied set and prune entries that cannot be imported.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.permission.DimPermBatchResponse;
import kd.epm.eb.common.permission.DimPermPojo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-call data, so its methods can be called in any order; the maps passed from one
 * method to the next are what tie the import steps together.
 */
public class DimPermImportUtil {

    /**
     * Shared FileImportUtils helper; every row, cell and cell-tip write in the sheet methods goes
     * through it.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    /**
     * Returns a new object on every call rather than a cached one; since the only field is the
     * shared FileImportUtils reference, every instance behaves the same.
     */
    public static DimPermImportUtil getInstance() {
        return new DimPermImportUtil();
    }

    /**
     * Writes the header row at index 4 for a '#'-joined dimension combination. Each dimension
     * takes four columns: dimension number and name at width 3500, then member-or-property number
     * and name at width 6500. The include, read, write and give columns follow at width 2500. For
     * "A#B" the groups fill columns 3-6 and 7-10, then include is 11, read 12, write 13 and give
     * 14, the same positions transSheetName computes. A string without '#', even an empty one,
     * yields one group.
     */
    public void buildDimensionColumn(String dimensionStr, Sheet sheetAt){
        String[] split = dimensionStr.split("#");
        Row columnTitleRow = fileImportUtils.getRow(sheetAt, 4);
        // Columns 0-2 hold user type, user number and user name, so dimension groups start at
        // column 3.
        int startIndex = 3;
        for (int i = 0; i < split.length; i++) {
            sheetAt.setColumnWidth(startIndex, 3500);
            // setColumnWidth uses the index before the post-increment, so each width and its cell
            // refer to the same column.
            Cell dimensionNumberCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 3500);
            Cell dimensionNameCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 6500);
            Cell membOrPropNumberCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            sheetAt.setColumnWidth(startIndex, 6500);
            Cell membOrPropNameCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
            dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
            dimensionNameCell.setCellValue(getLocalName("dimensionName"));
            membOrPropNumberCell.setCellValue(getLocalName("membOrPropNumber"));
            membOrPropNameCell.setCellValue(getLocalName("membOrPropName"));
        }
        // 数据权限包含下级
        sheetAt.setColumnWidth(startIndex, 2500);
        Cell includeCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        // 数据权限读写给
        sheetAt.setColumnWidth(startIndex, 2500);
        Cell readCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        // 数据权限读写给
        sheetAt.setColumnWidth(startIndex, 2500);
        Cell writeCell = fileImportUtils.getCell(columnTitleRow, startIndex++);
        // 数据权限读写给
        sheetAt.setColumnWidth(startIndex, 2500);
        // This last getCell does not increment, because nothing is written after the give column.
        Cell giveCell = fileImportUtils.getCell(columnTitleRow, startIndex);
        // 包含下级
        includeCell.setCellValue(getLocalName("include"));
        // 读
        readCell.setCellValue(DimMembPermType.READ.getName());
        // 写
        writeCell.setCellValue(DimMembPermType.WRITE.getName());
        // 给
        giveCell.setCellValue(DimMembPermType.GIVE.getName());
    }

    /**
     * Maps a fixed key to its localized header label through ResManager in the epm-eb-formplugin
     * resource group. Any key not listed returns the empty string, so a misspelled key produces a
     * blank header cell instead of an error.
     */
    public String getLocalName(String key){
        String localName = "";
        switch (key){
            case "model":{
                localName = ResManager.loadKDString("体系*", "DimMembPermImportPlugin_29", "epm-eb-formplugin");
                break;
            }
            case "bizModel":{
                localName = ResManager.loadKDString("业务模型*", "DimMembPermImportPlugin_30", "epm-eb-formplugin");
                break;
            }
            case "dimension":{
                localName = ResManager.loadKDString("授权维度*", "DimMembPermImportPlugin_31", "epm-eb-formplugin");
                break;
            }
            case "user":{
                localName = ResManager.loadKDString("用户", "DimMembPermImportPlugin_32", "epm-eb-formplugin");
                break;
            }
            case "userGroup":{
                localName = ResManager.loadKDString("用户组", "DimMembPermImportPlugin_33", "epm-eb-formplugin");
                break;
            }
            case "userType":{
                localName = ResManager.loadKDString("用户类型*", "DimMembPermImportPlugin_34", "epm-eb-formplugin");
                break;
            }
            case "userNumber":{
                localName = ResManager.loadKDString("编码*", "DimMembPermImportPlugin_38", "epm-eb-formplugin");
                break;
            }
            case "dimensionNumber":{
                localName = ResManager.loadKDString("维度编码*", "DimMembPermImportPlugin_39", "epm-eb-formplugin");
                break;
            }
            case "memberNumber":{
                localName = ResManager.loadKDString("维度成员编码*", "DimMembPermImportPlugin_40", "epm-eb-formplugin");
                break;
            }
            case "include":{
                // 包含下级
                localName = ResManager.loadKDString("包含下级", "DimMembPermImportPlugin_41", "epm-eb-formplugin");
                break;
            }
            case "dimensionName":{
                localName = ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin");
                break;
            }
            case "membOrPropNumber":{
                localName = ResManager.loadKDString("维度成员编码/属性编码*", "DimMembPermImportPlugin_56", "epm-eb-formplugin");
                break;
            }
            case "membOrPropName":{
                localName = ResManager.loadKDString("维度成员/属性名称", "DimMembPermImportPlugin_57", "epm-eb-formplugin");
                break;
            }
            case "viewNumber":{
                localName = ResManager.loadKDString("维度视图编码*", "DimPermImportUtil_11", "epm-eb-formplugin");
                break;
            }
            case "viewName":{
                localName = ResManager.loadKDString("维度视图名称", "DimPermImportUtil_12", "epm-eb-formplugin");
                break;
            }
            // Unknown keys fall through with localName still empty.
            default:
        }
        return localName;
    }

    /**
     * Fills the header labels of the first sheet for the "member" (data permission) or "manage"
     * form type; any other formType only gets the row 0 legend and the three user columns. Row 0
     * holds the model label and the Y/N legend, and row 4 holds the column titles. For the member
     * form, rows 1 and 2 also carry the business model and dimension labels. modelId is only read
     * for the manage form, to decide whether view columns are added.
     */
    public void transSheetName(Workbook sheets, String formType, String dimensionStr, Long modelId) {
        Sheet sheetAt = sheets.getSheetAt(0);
        // 体系
        Row modelRow = fileImportUtils.getRow(sheetAt, 0);
        Cell modelCell = fileImportUtils.getCell(modelRow, 0);
        modelCell.setCellValue(getLocalName("model"));
        // 有权
        Cell yesCell = fileImportUtils.getCell(modelRow, 6);
        yesCell.setCellValue(String.format("Y:%s", ResManager.loadKDString("有权", "DimMembPermImportPlugin_46", "epm-eb-formplugin")));
        if ("member".equals(formType)) {
            // 无权
            Cell noCell = fileImportUtils.getCell(modelRow, 7);
            noCell.setCellValue(String.format("N:%s", ResManager.loadKDString("无权", "DimMembPermImportPlugin_47", "epm-eb-formplugin")));
        }
        // 不处理
        Cell blankCell = fileImportUtils.getCell(modelRow, 8);
        blankCell.setCellValue(ResManager.loadKDString("其他:不处理", "DimMembPermImportPlugin_48", "epm-eb-formplugin"));

        // Row 4 is the column-title row, the same row buildDimensionColumn writes to.
        Row sheetRow = fileImportUtils.getRow(sheetAt, 4);
        // 用户类型
        Cell userTypeCell = fileImportUtils.getCell(sheetRow, 0);
        userTypeCell.setCellValue(getLocalName("userType"));
        // 编码
        Cell userNumberCell = fileImportUtils.getCell(sheetRow, 1);
        userNumberCell.setCellValue(getLocalName("userNumber"));
        // 名称
        Cell userNameCell = fileImportUtils.getCell(sheetRow, 2);
        userNameCell.setCellValue(ResManager.loadKDString("名称", "DimMembPermImportPlugin_49", "epm-eb-formplugin"));


        if ("member".equals(formType)){
            // Starts at one dimension group; it only grows when dimensionStr holds a '#'
            // combination, and each extra dimension shifts the include, read, write and give
            // columns right by four.
            int dimPermGroupSize = 1;
            // A single dimension (no '#') takes the else branch, which only writes the member
            // number title at column 5; columns 3, 4 and 6 are not written there.
            if (StringUtils.isNotEmpty(dimensionStr) && dimensionStr.contains("#")) {
                String[] split = dimensionStr.split("#");
                dimPermGroupSize = split.length;
                for (int i = 1; i <= split.length; i ++){
                    // 维度编码
                    Cell dimensionNumberCell = fileImportUtils.getCell(sheetRow, 3 + (i - 1) * 4);
                    dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
                    // 维度名称
                    Cell dimensionNameCell = fileImportUtils.getCell(sheetRow, 4 + (i - 1) * 4);
                    dimensionNameCell.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin"));
                    // 维度成员编码
                    Cell memberNumberCell = fileImportUtils.getCell(sheetRow, 5 + (i - 1) * 4);
                    memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                    // 如果是属性成员，编码格式为属性编码!属性值编码
                    fileImportUtils.setCellTips(memberNumberCell,
                            ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码", "DimMembPermImportPlugin_67", "epm-eb-formplugin"));
                    // 维度成员名称
                    Cell memberNameCell = fileImportUtils.getCell(sheetRow, 6 + (i - 1) * 4);
                    memberNameCell.setCellValue(getLocalName("membOrPropName"));
                }
            } else{
                // 维度成员
                Cell memberNumberCell = fileImportUtils.getCell(sheetRow, 5);
                memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
                fileImportUtils.setCellTips(memberNumberCell,
                        ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码", "DimMembPermImportPlugin_67", "epm-eb-formplugin"));
            }

            // 业务模型
            Row bizModelRow = fileImportUtils.getRow(sheetAt, 1);
            Cell bizModelCell = fileImportUtils.getCell(bizModelRow, 0);
            bizModelCell.setCellValue(getLocalName("bizModel"));
            // 授权维度
            Row dimensionRow = fileImportUtils.getRow(sheetAt, 2);
            Cell dimensionCell = fileImportUtils.getCell(dimensionRow, 0);
            dimensionCell.setCellValue(getLocalName("dimension"));
            fileImportUtils.setCellTips(dimensionCell,
                    ResManager.loadKDString("多个维度之间用英文逗号隔开。维度组合只能单个导入，维度组合中多个维度用#连接。", "DimMembPermImportPlugin_52", "epm-eb-formplugin"));

            // 包含下级
            Cell includeCell = fileImportUtils.getCell(sheetRow, 7 + ((dimPermGroupSize - 1) * 4));
            // 包含下级
            includeCell.setCellValue(getLocalName("include"));
            // 读
            Cell readCell = fileImportUtils.getCell(sheetRow, 8 + ((dimPermGroupSize - 1) * 4));
            readCell.setCellValue(DimMembPermType.READ.getName());
            // 写
            Cell writeCell = fileImportUtils.getCell(sheetRow, 9 + ((dimPermGroupSize - 1) * 4));
            writeCell.setCellValue(DimMembPermType.WRITE.getName());
            // 给
            Cell giveCell = fileImportUtils.getCell(sheetRow, 10 + ((dimPermGroupSize - 1) * 4));
            giveCell.setCellValue(DimMembPermType.GIVE.getName());
        } else if ("manage".equals(formType)){
            // 管理权限
            // 维度编码
            Cell dimensionNumberCell = fileImportUtils.getCell(sheetRow, 3);
            dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));
            // 维度名称
            Cell dimensionNameCell = fileImportUtils.getCell(sheetRow, 4);
            dimensionNameCell.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin"));
            // 维度成员编码
            Cell memberNumberCell = fileImportUtils.getCell(sheetRow, 5);
            memberNumberCell.setCellValue(getLocalName("membOrPropNumber"));
            // 如果是属性成员，编码格式为属性编码!属性值编码
            fileImportUtils.setCellTips(memberNumberCell,
                    ResManager.loadKDString("如果是属性成员，编码格式为属性编码!属性值编码", "DimMembPermImportPlugin_67", "epm-eb-formplugin"));
            // 维度成员名称
            Cell memberNameCell = fileImportUtils.getCell(sheetRow, 6);
            memberNameCell.setCellValue(getLocalName("membOrPropName"));
            // When either AdjustUtil check on modelId is true, view number and view name columns
            // go to 7 and 8 and the manager column moves to 9; otherwise the manager column is 7.
            if (AdjustUtil.isBGMModel(modelId) || AdjustUtil.isBGModel(modelId)) {
                // 维度视图
                Cell viewNumberCell = fileImportUtils.getCell(sheetRow, 7);
                sheetAt.setColumnWidth(7, 3500);
                viewNumberCell.setCellValue(ResManager.loadKDString("维度视图编码*", "DimMembPermImportPlugin_79", "epm-eb-formplugin"));
                Cell viewNameCell = fileImportUtils.getCell(sheetRow, 8);
                sheetAt.setColumnWidth(8, 3500);
                viewNameCell.setCellValue(ResManager.loadKDString("维度视图名称", "DimMembPermImportPlugin_78", "epm-eb-formplugin"));
                // 管理权限
                Cell giveCell = fileImportUtils.getCell(sheetRow, 9);
                giveCell.setCellValue(DimMembPermType.MANAGER.getName());
            } else {
                // 管理权限
                Cell giveCell = fileImportUtils.getCell(sheetRow, 7);
                giveCell.setCellValue(DimMembPermType.MANAGER.getName());
            }
        }
    }

    /**
     * Builds the key of one form row from the indexed fields memberid{i}, ismember{i} and
     * viewid{i}, one triple per '#'-separated dimension: memberId!category!viewId, where category
     * is the Member or Property index of RangeF7PropertyCataEnum. Triples are joined by '_', so
     * ids 101 and 202 with views 7 and 8 give "101!c!7_202!c!8", with c as each category index.
     * split always returns at least one element, so the builder is never empty when the trailing
     * '_' is cut.
     */
    public String getMemberStr(DynamicObject dynamicObject, String dimensionStr) {
        StringBuilder stringBuilder = new StringBuilder();
        // The element count of the '#' split decides how many indexed field triples are read from
        // the row.
        for (int i = 0; i < dimensionStr.split("#").length; i++) {
            long membOrPropId = dynamicObject.getLong("memberid" + i);
            // 1-成员，2-属性
            boolean isMember = dynamicObject.getBoolean("ismember" + i);
            Long viewId = dynamicObject.getLong("viewid" + i);
            stringBuilder.append(membOrPropId).append("!")
                    .append(isMember ? RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex()).append("!")
                    .append(viewId).append("_");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Collects a form row's checkbox values under the keys validRepeatPerm reads. For "manage" the
     * single "manage" flag is parsed from the string value, so anything other than "true"
     * (ignoring case), including null, becomes false. For any other form type the four data flags
     * are cast directly and stay null when the field is null.
     */
    public Map<String, Boolean> getPermMap(DynamicObject dynamicObject, String dimensionStr, String formType) {
        Map<String, Boolean> permMap;
        if ("manage".equals(formType)) {
            permMap = new HashMap<>(1);
            // 管理权限
            permMap.put("manage", Boolean.parseBoolean(dynamicObject.getString(DimMembPermType.MANAGER.getBoxKey())));
        } else {
            // 数据权限
            permMap = new HashMap<>(4);
            // 包含下级
            permMap.put("include", (Boolean) dynamicObject.get(DimMembPermType.DATAPERMEXTENDS.getBoxKey()));
            // 读
            permMap.put("read", (Boolean) dynamicObject.get(DimMembPermType.READ.getBoxKey()));
            // 写
            permMap.put("write", (Boolean) dynamicObject.get(DimMembPermType.WRITE.getBoxKey()));
            // 给
            permMap.put("give", (Boolean) dynamicObject.get(DimMembPermType.GIVE.getBoxKey()));
        }
        return permMap;
    }

    /**
     * Renders a flag with the letters of the sheet legend written by transSheetName: TRUE gives
     * "Y", FALSE gives "N", and null stays null.
     */
    public String translateToString(Boolean perm) {
        if (Boolean.TRUE.equals(perm)) {
            return "Y";
        } else if (Boolean.FALSE.equals(perm)) {
            return "N";
        }
        return null;
    }

    /**
     * Returns the positions of the '!'-separated parts that equal target. Property dimensions are
     * recorded with level "0", so findAllIndex("2!0!3", "0") gives [1], the second dimension.
     * Trailing empty parts are dropped by split, so "2!0!" also gives [1].
     */
    public List<Integer> findAllIndex(String source, String target){
        List<Integer> list = new ArrayList<>(10);
        String[] split = source.split("!");
        for (int i = 0; i < split.length; i++) {
            if (target.equals(split[i])){
                list.add(i);
            }
        }
        return list;
    }

    /**
     * Compares two level strings part by part as integers, and the first differing part decides: a
     * larger current part means target sits higher (parent), and a larger target part means it
     * sits deeper (child). Identical strings decide nothing. type "child" accepts only child,
     * "all" accepts either, and "parent" or any other value accepts only parent. Example: current
     * "2!3" against target "2!4" differs at the second part with 4 > 3, so "child" and "all" give
     * true and "parent" gives false. targetLevel needs at least as many parts as currentLevel.
     */
    public boolean validLevel(String currentLevel, String targetLevel, String type, List<Integer> source, boolean containProp) {
        // 如果包含往上表示至少有一个成员或属性有上下级关系，且 另一个没有。
        boolean isRef = "all".equals(type);
        // Equal levels never count as a relation for "all"; this early return also skips the
        // property check below.
        if (isRef && currentLevel.equals(targetLevel)){
            return false;
        }
        String[] currentSplit = currentLevel.split("!");
        String[] targetSplit = targetLevel.split("!");
        boolean isChild = "child".equals(type);
        boolean child = false, parent = false;
        // When properties are involved, target must have "0" at exactly the positions in source,
        // or the two combinations are treated as not comparable. With source [1], "3!0" passes,
        // while "0!3" (a zero in the wrong place) and "3!4" (no zero) return false.
        if (containProp){
            List<Integer> target = findAllIndex(targetLevel, "0");
            if (source.size() != target.size()){
                return false;
            } else {
                target.removeAll(source);
                if (CollectionUtils.isNotEmpty(target)){
                    return false;
                }
            }
        }
        // Only the first differing position counts and later parts are ignored, so current "1!9"
        // against target "2!1" is a child result even though the second part is lower.
        for (int i = 0, len = currentSplit.length; i < len; i++) {
            // Every part must be a plain integer, or parseInt throws NumberFormatException.
            int sourceInt = Integer.parseInt(currentSplit[i]);
            int targetInt = Integer.parseInt(targetSplit[i]);
            if (sourceInt > targetInt) {
                parent = true;
                break;
            } else if (targetInt > sourceInt) {
                child = true;
                break;
            }
        }
        if (isRef || isChild){
            if (child){
                return true;
            }
        }
        if ((isRef || !isChild) && parent){
            return true;
        }
        return false;
    }

    /**
     * 校验重复授权的授权关系
     *
     * @param rowKey                    当前行
     * @param permMap
     * @param currentMemberMap          当前行成员信息
     * @param allFileRowDataMap         当前文件所有重复组合成员和属性
     * @param dataPermMap               当前文件所有数据库数据权限成员和属性
     * @param dataMemberOrPropMap       当前行数据库中所有成员或属性
     * @param allFilePermLevelMap
     * @param groupLevelSet             当前行成员组合级次
     * @param containProp               当前行是否包含属性
     */
    public Set<String> validRepeatPerm(String rowKey, Map<String, Boolean> permMap, Map<String, List<Member>> currentMemberMap,
            Map<String, Map<String, Set<String>>> allFileRowDataMap, Map<String, Map<String, Map<String, Set<String>>>> dataPermMap,
            Map<String, Map<String, Set<String>>> dataMemberOrPropMap, Map<String, Map<String, Map<String, Set<String>>>> allFilePermLevelMap,
            Set<StringBuilder> groupLevelSet, boolean containProp) {
        // Collects the keys of file rows and stored combinations that overlap the current row with
        // the same read, write and give flags. The result can mix file row keys and stored
        // combination keys, and it is empty when nothing overlaps.
        Set<String> repeatKeys = new HashSet<>(16);
        Boolean read = permMap.get("read");
        Boolean write = permMap.get("write");
        Boolean give = permMap.get("give");
        Boolean include = permMap.get("include");
        // Permission keys in the level maps have the form read_write_give_include, as built in
        // getRefPermMap. validChildKey, for example "true_false_false", matches entries with the
        // same three flags and either include value through startsWith. parentOrCrossPermKey, for
        // example "true_false_false_true", only matches entries whose include is true. A null flag
        // appears as "null" in both keys.
        String validChildKey = read + "_" + write + "_" + give;
        String parentOrCrossPermKey = validChildKey + "_" + "true";
        // allFileRowDataMap must contain rowKey; the resulting map of dimension to long numbers is
        // handed to every relation check below.
        Map<String, Set<String>> currentMap = allFileRowDataMap.get(rowKey);
        // 属性级次永远为[0]
        List<Integer> source = new ArrayList<>(10);
        // For rows with properties, source lists the property positions of the first group level,
        // with its trailing '!' removed, so validLevel only accepts levels that have "0" at the
        // same positions. groupLevelSet must not be empty here.
        if (containProp) {
            StringBuilder next = groupLevelSet.iterator().next();
            source = findAllIndex(next.substring(0, next.length() - 1), "0");
        }
        Map<String, Map<String, Set<String>>> validFilePermMap, validDataPermMap;
        // Property-bearing rows and member-only rows are checked against separate "prop" and
        // "member" partitions. The file partition must exist in allFilePermLevelMap; a missing
        // stored partition makes validDataPermMap null, and the stored scans are then skipped.
        if (containProp){
            validFilePermMap = allFilePermLevelMap.get("prop");
            validDataPermMap = dataPermMap.get("prop");
        } else {
            validFilePermMap = allFilePermLevelMap.get("member");
            validDataPermMap = dataPermMap.get("member");
        }
        // 校验包含下级
        if (BooleanUtils.isTrue(include)) {
            boolean needValidChild = false;
            for (Map.Entry<String, List<Member>> entry : currentMemberMap.entrySet()) {
                List<Member> value = entry.getValue();
                Optional<Member> first = value.stream().filter(member -> !member.isLeaf()).findFirst();
                if (first.isPresent()) {
                    needValidChild = true;
                    break;
                }
            }
            if (needValidChild){
                Set<String> fileRowKeySet = new HashSet<>(16), fileCrossRowKeySet = new HashSet<>(16);
                Set<String> dataRowKeySet = new HashSet<>(16), dataCrossRowKeySet = new HashSet<>(16);
                // 先计算子级和交叉
                for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
                    Map<String, Set<String>> value = entry.getValue();
                    // 找到和自己相等的权限，然后向下+包含下级推算
                    if (entry.getKey().startsWith(validChildKey)){
                        for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                            Set<String> keySet = stringSetEntry.getValue();
                            String key = stringSetEntry.getKey();
                            // Each of the current row's level strings is tried, and one match is
                            // enough to take the entry's whole key set.
                            for (StringBuilder stringBuilder : groupLevelSet) {
                                if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "child", source, containProp)){
                                    fileRowKeySet.addAll(keySet);
                                }
                            }
                        }
                    }
                    if (entry.getKey().startsWith(parentOrCrossPermKey)){
                        for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                            Set<String> keySet = stringSetEntry.getValue();
                            String key = stringSetEntry.getKey();
                            for (StringBuilder stringBuilder : groupLevelSet) {
                                if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "all", source, containProp)){
                                    fileCrossRowKeySet.addAll(keySet);
                                }
                            }
                        }
                    }
                }
                // 包含本行，剔除掉
                fileRowKeySet.remove(rowKey);
                findAllRefByType(currentMap, "child", fileRowKeySet, allFileRowDataMap, repeatKeys);
                fileCrossRowKeySet.remove(rowKey);
                findAllRefByType(currentMap, "cross", fileCrossRowKeySet, allFileRowDataMap, repeatKeys);
                // Repeats both scans over stored permissions. Candidates are confirmed against
                // dataMemberOrPropMap, whose keys have the same form as the level-map keys because
                // getDataMemberOrProp and getRefPermMap build them the same way.
                if (validDataPermMap != null){
                    for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                        Map<String, Set<String>> value = entry.getValue();
                        // 找到和自己相等的权限，然后向下+包含下级推算
                        if (entry.getKey().startsWith(validChildKey)){
                            for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                                Set<String> keySet = stringSetEntry.getValue();
                                String key = stringSetEntry.getKey();
                                for (StringBuilder stringBuilder : groupLevelSet) {
                                    if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "child", source, containProp)){
                                        dataRowKeySet.addAll(keySet);
                                    }
                                }
                            }
                        }
                        if (entry.getKey().startsWith(parentOrCrossPermKey)){
                            for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                                Set<String> keySet = stringSetEntry.getValue();
                                String key = stringSetEntry.getKey();
                                for (StringBuilder stringBuilder : groupLevelSet) {
                                    if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "all", source, containProp)){
                                        dataCrossRowKeySet.addAll(keySet);
                                    }
                                }
                            }
                        }
                    }
                }
                // 剔除掉和文件中重复的
                dataRowKeySet.removeAll(allFileRowDataMap.keySet());
                findAllRefByType(currentMap, "child", dataRowKeySet, dataMemberOrPropMap, repeatKeys);
                dataCrossRowKeySet.removeAll(allFileRowDataMap.keySet());
                findAllRefByType(currentMap, "cross", dataCrossRowKeySet, dataMemberOrPropMap, repeatKeys);
            }
        }
        // 只剩下 自己 和 向上级和交叉权限了
        Set<String> fileRowKeySet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Set<String>>> entry : validFilePermMap.entrySet()) {
            if (entry.getKey().startsWith(parentOrCrossPermKey)){
                Map<String, Set<String>> value = entry.getValue();
                for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                    Set<String> keySet = stringSetEntry.getValue();
                    String key = stringSetEntry.getKey();
                    for (StringBuilder stringBuilder : groupLevelSet) {
                        if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "parent", source, containProp)){
                            fileRowKeySet.addAll(keySet);
                        }
                    }
                }
            }
        }
        // 剔除掉当前行
        fileRowKeySet.remove(rowKey);
        findAllRefByType(currentMap, "parent", fileRowKeySet, allFileRowDataMap, repeatKeys);

        Set<String> dataRowKeySet = new HashSet<>(16);
        if (validDataPermMap != null){
            for (Map.Entry<String, Map<String, Set<String>>> entry : validDataPermMap.entrySet()) {
                // 找到和自己相等的权限，或者向上推算。
                if (entry.getKey().equals(parentOrCrossPermKey)){
                    Map<String, Set<String>> value = entry.getValue();
                    for (Map.Entry<String, Set<String>> stringSetEntry : value.entrySet()) {
                        for (StringBuilder stringBuilder : groupLevelSet) {
                            if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), stringSetEntry.getKey(), "parent", source, containProp)){
                                dataRowKeySet.addAll(stringSetEntry.getValue());
                            }
                        }
                    }
                }
            }
        }
        // 剔除掉和文件中重复的
        dataRowKeySet.removeAll(allFileRowDataMap.keySet());
        findAllRefByType(currentMap, "parent", dataRowKeySet, dataMemberOrPropMap, repeatKeys);
        return repeatKeys;
    }

    /**
     * Confirms candidate keys. Each key is looked up in dataMemberOrPropMap, keys with no entry
     * are skipped, and the rest are added to repeatKeys when validMemberOrPropRef reports the
     * requested relation type. repeatKeys is filled in place and never cleared, so repeated calls
     * accumulate into one set.
     */
    public void findAllRefByType(Map<String, Set<String>> currentMap, String type, Set<String> rowKeySet,
                                 Map<String, Map<String, Set<String>>> dataMemberOrPropMap, Set<String> repeatKeys) {
        for (String key : rowKeySet) {
            Map<String, Set<String>> map = dataMemberOrPropMap.get(key);
            if (map == null){
                continue;
            }
            if (validMemberOrPropRef(currentMap, map, type)){
                repeatKeys.add(key);
            }
        }
    }

    /**
     * 比较自己和树枝列表是否有 父子对应的关系
     * @param currentMap
     * @param map
     * @param type
     * @return
     */
    public boolean validMemberOrPropRef(Map<String, Set<String>> currentMap, Map<String, Set<String>> map, String type) {
        // Walks the current row one dimension at a time. The first equal or prefix-related pair of
        // long numbers ends that dimension. Equal leaves the flags alone. The other value being a
        // '!'-prefix of the current one marks an ancestor (isParent, and isAllChild false). The
        // current value being a prefix of the other marks a descendant (isChild, and isAllParent
        // false). map must hold every dimension key of currentMap. An empty value set on either
        // side leaves that dimension unchecked.
        Boolean isChild = null, isParent = null;
        boolean isAllParent = true, isAllChild = true;
        l1: for (Map.Entry<String, Set<String>> entry : currentMap.entrySet()) {
            String key = entry.getKey();
            Set<String> currentValues = entry.getValue();
            Set<String> values = map.get(key);
            boolean hasRelation = true;
            for (String currentValue : currentValues) {
                for (String value : values) {
                    if (currentValue.equals(value)){
                        continue l1;
                    }
                    // The '!' added after the prefix means only whole segments count as ancestry,
                    // so "A!A1" is not taken as an ancestor of "A!A10".
                    if (currentValue.startsWith(value + "!") || value.startsWith(currentValue + "!")){
                        if (currentValue.startsWith(value + "!")){
                            isParent = true;
                            isAllChild = false;
                            continue l1;
                        } else if (value.startsWith(currentValue + "!")){
                            isChild = true;
                            isAllParent = false;
                            continue l1;
                        }
                    } else {
                        hasRelation = false;
                    }
                }
            }
            // A dimension with no matching pair and at least one unrelated pair fails the whole
            // comparison, whatever the requested type.
            if (!hasRelation){
                return false;
            }
        }
        // Identical combinations leave both isAllParent and isAllChild true, so they pass both
        // "parent" and "child". Current {Entity {"E!E1"}, Account {"A!A1!A11"}} against {Entity
        // {"E"}, Account {"A!A1"}} is all-parent. If the other Account were "A!A1!A11!X", the pair
        // would have one ancestor and one descendant dimension, so only "cross" succeeds.
        if ("parent".equals(type) && BooleanUtils.isTrue(isAllParent)){
            return true;
        } else if ("child".equals(type) && BooleanUtils.isTrue(isAllChild)){
            return true;
        } else if ("cross".equals(type) && BooleanUtils.isTrue(isChild) && BooleanUtils.isTrue(isParent)){
            return true;
        } else {
            return false;
        }
    }

    /**
     * For a member-only row, finds the other file rows and stored combinations that sit above or
     * below it. The result maps "parent" to keys whose members are ancestors of the current ones
     * and "child" to keys whose members are descendants. A key is absent when nothing is found.
     * File hits are file row keys; stored hits are keys built from member ids.
     */
    public Map<String, Set<String>> getCurrentRefRowMap(Map<String, Map<String, List<Member>>> allFileDataMemberMap,
            Map<String, Set<String>> fileLevelKeyMap, Map<String, List<Member>> currentMemberMap,
            Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap, String rowKey,
            Set<StringBuilder> groupLevelSet, String[] dimensionSplit) {
        Map<String, Set<String>> refMap = new HashMap<>(16);
        // Stays empty; validLevel never reads it when containProp is false.
        List<Integer> source = new ArrayList<>(10);

        Set<String> fileRowKeys = new HashSet<>(256);
        // Pre-filters by level: only file levels that differ from one of the current group levels
        // give candidates, and the row itself is then removed.
        for (Map.Entry<String, Set<String>> entry : fileLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            for (StringBuilder stringBuilder : groupLevelSet) {
                if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "all", source, false)) {
                    fileRowKeys.addAll(entry.getValue());
                }
            }
        }
        fileRowKeys.remove(rowKey);

        for (String fileRowKey : fileRowKeys) {
            // allFileDataMemberMap must hold every candidate key, and currentMemberMap must hold
            // every dimension of that row.
            Map<String, List<Member>> value = allFileDataMemberMap.get(fileRowKey);
            Boolean isChild = null, isParent = null;
            l1: for (Map.Entry<String, List<Member>> memberEntry : value.entrySet()) {
                String dimension = memberEntry.getKey();
                List<Member> rowMembers = memberEntry.getValue();
                List<Member> members = currentMemberMap.get(dimension);
                boolean hasRelation = true;
                for (Member member : members) {
                    for (Member rowMember : rowMembers) {
                        String longNumber = rowMember.getLongNumber();
                        String currentLongNumber = member.getLongNumber();
                        if (currentLongNumber.equals(longNumber)) {
                            continue l1;
                        }
                        if (currentLongNumber.startsWith(longNumber + "!") || longNumber.startsWith(currentLongNumber + "!")) {
                            // Only the first prefix relation found across the dimensions fixes the
                            // direction. Once isParent or isChild is set, later prefix pairs match
                            // neither branch and leave the flags unchanged.
                            if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                                isParent = true;
                                continue l1;
                            } else if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                                isChild = true;
                                continue l1;
                            }
                        } else {
                            hasRelation = false;
                        }
                    }
                }
                // When a dimension had no match and at least one unrelated pair, both flags become
                // false. Because they are then non-null, later dimensions cannot set a direction
                // either, so the row is reported under neither key.
                if (!hasRelation){
                    isChild = false;
                    isParent = false;
                }
            }
            if (isParent != null && isParent) {
                Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                parent.add(fileRowKey);
                refMap.put("parent", parent);
            }
            if (isChild != null && isChild) {
                Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                child.add(fileRowKey);
                refMap.put("child", child);
            }
        }
        // Stored combinations are pre-filtered by level the same way. A combination reached
        // through several group levels is processed more than once, but the result sets absorb the
        // duplicate keys.
        for (Map.Entry<String, Map<String, Map<String, List<Member>>>> entry : dataLevelKeyMap.entrySet()) {
            String key = entry.getKey();
            for (StringBuilder stringBuilder : groupLevelSet) {
                if (validLevel(stringBuilder.substring(0, stringBuilder.length() - 1), key, "all", source, false)) {
                    Map<String, Map<String, List<Member>>> entryValue = entry.getValue();
                    for (Map.Entry<String, Map<String, List<Member>>> mapEntry : entryValue.entrySet()) {
                        Boolean isChild = null, isParent = null;
                        Map<String, List<Member>> value = mapEntry.getValue();
                        StringBuilder memberIdKey = new StringBuilder();
                        boolean hasRelation = true;
                        // Walks dimensions in dimensionSplit order and builds memberIdKey as
                        // id!category per dimension, joined by '#'. It uses the matching member's
                        // id, or the first member of that dimension when no pair matched, so the
                        // key always has one part per dimension. Both currentMemberMap and the
                        // stored map must hold a non-empty list for every dimension in
                        // dimensionSplit.
                        l2: for (String s : dimensionSplit) {
                            List<Member> currentMembers = currentMemberMap.get(s);
                            List<Member> members = value.get(s);
                            for (Member currentMember : currentMembers) {
                                for (Member member : members) {
                                    String longNumber = member.getLongNumber();
                                    String currentLongNumber = currentMember.getLongNumber();
                                    if (currentLongNumber.equals(longNumber)) {
                                        memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                                        continue l2;
                                    }
                                    if (currentLongNumber.startsWith(longNumber + "!") || longNumber.startsWith(currentLongNumber + "!")) {
                                        if (currentLongNumber.startsWith(longNumber + "!") && isParent == null && isChild == null) {
                                            isParent = true;
                                            memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                                            continue l2;
                                        } else if (longNumber.startsWith(currentLongNumber + "!") && isParent == null && isChild == null) {
                                            isChild = true;
                                            memberIdKey.append(member.getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                                            continue l2;
                                        }
                                    } else {
                                        hasRelation = false;
                                    }
                                }
                            }
                            memberIdKey.append(members.get(0).getId()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                        }
                        if (!hasRelation){
                            isChild = false;
                            isParent = false;
                        }
                        if (isParent != null && isParent) {
                            Set<String> parent = refMap.computeIfAbsent("parent", v -> new HashSet<>(16));
                            parent.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                            refMap.put("parent", parent);
                        }
                        if (isChild != null && isChild) {
                            Set<String> child = refMap.computeIfAbsent("child", v -> new HashSet<>(16));
                            child.add(memberIdKey.substring(0, memberIdKey.length() - 1));
                            refMap.put("child", child);
                        }
                    }
                }
            }
        }
        return refMap;
    }

    /**
     * Indexes stored detail arrays by a key made from their non-null records: memberId!category
     * per record, plus !viewId when manager is true, all joined by '!'. Two records without views
     * give "101!c!202!c"; one record with manager gives "101!c!7", the same form getMemberStr
     * builds for one dimension. Each array needs at least one non-null record for the trailing '!'
     * to be cut, and arrays that produce the same key replace one another.
     */
    public Map<String, DimMembPermDetailRecord[]> getRefDetailRecordMap(DimMembPermRecord mainPermRecord, boolean manager) {
        Map<String, DimMembPermDetailRecord[]> refDetailRecordMap = new HashMap<>(16);
        if (mainPermRecord != null) {
            // 父子实体中有数据的关键字和数据
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                for (DimMembPermDetailRecord dimMembPermDetailRecord : value) {
                    if (dimMembPermDetailRecord != null) {
                        stringBuilder.append(dimMembPermDetailRecord.getMemberId()).append("!").append(dimMembPermDetailRecord.isMember() ?
                                RangeF7PropertyCataEnum.Member.getIndex() : RangeF7PropertyCataEnum.Property.getIndex()).append("!");
                        if (manager) {
                            stringBuilder.append(dimMembPermDetailRecord.getViewId()).append("!");
                        }
                    }
                }
                refDetailRecordMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), value);
            }
        }
        return refDetailRecordMap;
    }

    /**
     * Applies one sheet flag to every non-null record of a combination. TRUE sets the type's bit
     * mask with OR, FALSE clears it with AND NOT, and null leaves permVal unchanged. For example,
     * permVal 5 with mask 2 becomes 7 on TRUE, and 5 with mask 4 becomes 1 on FALSE. The records
     * are changed in place.
     */
    public void setDetailRecord(DimMembPermDetailRecord[] records, DimMembPermType dimMembPermType, Boolean insertValue) {
        for (DimMembPermDetailRecord record : records) {
            if (record != null) {
                byte permVal = record.getPermVal();
                if (Boolean.TRUE.equals(insertValue)) {
                    record.setPermVal((byte) (permVal | dimMembPermType.getDivNum()));
                } else if (Boolean.FALSE.equals(insertValue)) {
                    record.setPermVal((byte) (permVal & (~dimMembPermType.getDivNum())));
                }
            }
        }
    }

    /**
     * Looks up the stored records for a key built like those of getRefDetailRecordMap, and tests
     * type against the permVal of the first record only, the same record getRefPermMap reads. null
     * means no map was given or the combination is not stored, which callers can tell apart from a
     * stored false. The first array element must not be null.
     */
    public Boolean getPermFromDatabase(String memberStr, Map<String, DimMembPermDetailRecord[]> refDetailRecordMap, DimMembPermType type) {
        if (refDetailRecordMap != null) {
            DimMembPermDetailRecord[] permDetailRecords = refDetailRecordMap.get(memberStr);
            if (permDetailRecords != null) {
                byte permVal = permDetailRecords[0].getPermVal();
                return type.hasPerm(permVal);
            }
        }
        return null;
    }

    /**
     * Builds, for each stored combination, the long numbers per dimension that
     * validMemberOrPropRef compares. The key is number!category per record joined by '#', using
     * the first resolved member's number for a member and the property value's long number for a
     * property. Records are matched to dimensionList by position, so the list must follow the same
     * order and be at least as long as each array.
     */
    public Map<String, Map<String, Set<String>>> getDataMemberOrProp(DimMembPermRecord mainPermRecord,
            List<Dimension> dimensionList, MemberPropCache propCache, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        // 树枝的成员信息
        Map<String, Map<String, Set<String>>> dataMemberOrPropMap = new HashMap<>(16);
        if (mainPermRecord != null) {
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                Map<String, Set<String>> longNumberData = new HashMap<>(dimensionList.size());
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord record = value[i];
                    Dimension dimension = dimensionList.get(i);
                    String dimensionNumber = dimension.getNumber();
                    // A null record ends the combination, and so does a member that resolves in no
                    // view. The parts gathered so far are still stored, which gives a key with
                    // fewer dimensions.
                    if (record == null){
                        break;
                    }
                    Long memberId = record.getMemberId();
                    if (record.isMember()){
                        List<Member> members = getMemberById(dimension, memberId, viewMap, accountIdMemberMap);
                        if (CollectionUtils.isEmpty(members)){
                            break;
                        }
                        stringBuilder.append(members.get(0).getNumber()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                        // 成员,校验所有dimension的成员
                        for (Member member : members) {
                            Set<String> strings = longNumberData.computeIfAbsent(dimensionNumber, v -> new HashSet<>(members.size()));
                            strings.add(member.getLongNumber());
                        }
                    } else {
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(memberId);
                        stringBuilder.append(propertyValue.getLongNumber()).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append("#");
                        // Property long numbers get a trailing '!' here, so an equality match
                        // needs the compared value written the same way.
                        longNumberData.put(dimensionNumber, Sets.newHashSet(propertyValue.getLongNumber() + "!"));
                    }
                }
                // A combination whose first record is null or unresolved leaves the builder empty
                // and is skipped.
                if (stringBuilder.length() > 0) {
                    dataMemberOrPropMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), longNumberData);
                }
            }
        }
        return dataMemberOrPropMap;
    }

    /**
     * Groups stored combinations by partition ("prop" when any record is a property, otherwise
     * "member"), then by the key read_write_give_include taken from the first record's permVal,
     * then by level string. Each level holds the combination keys at that level, and
     * validRepeatPerm reads the result as dataPermMap. For example, a level-2 member combined with
     * a level-3 member, with only read and include set, lands under "member",
     * "true_false_false_true", "2!3".
     */
    public Map<String, Map<String, Map<String, Set<String>>>> getRefPermMap(DimMembPermRecord mainPermRecord, List<Dimension> dimensionList,
            MemberPropCache propCache, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, Set<String>>>> refPermMap = new HashMap<>(256);
        if (mainPermRecord != null) {
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                DimMembPermDetailRecord[] value = next.getValue();
                if (value.length == 0) {
                    continue;
                }
                DimMembPermDetailRecord record = value[0];
                byte permVal = record.getPermVal();
                boolean read = DimMembPermType.READ.hasPerm(permVal);
                boolean write = DimMembPermType.WRITE.hasPerm(permVal);
                boolean give = DimMembPermType.GIVE.hasPerm(permVal);
                boolean include = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                // 权限key
                String permKey = read + "_" + write + "_" + give + "_" + include;
                StringBuilder stringBuilder = new StringBuilder();
                // Holds one level string per view combination, built with connectLevelStr: a
                // member found in two views at levels 2 and 3 followed by a member at level 1
                // gives "2!1!" and "3!1!".
                Set<StringBuilder> groupLevelSet = new HashSet<>(16);
                boolean containProp = false;
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord detailRecord = value[i];
                    if (detailRecord == null){
                        break;
                    }
                    Long memberId = detailRecord.getMemberId();
                    if (detailRecord.isMember()){
                        List<Member> members = getMemberById(dimensionList.get(i), memberId, viewMap, accountIdMemberMap);
                        if (CollectionUtils.isEmpty(members)){
                            break;
                        }
                        Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                        members.forEach(member -> {
                            StringBuilder memberLevel = new StringBuilder();
                            memberLevel.append(member.getLevel()).append("!");
                            tempLevelSet.add(memberLevel);
                        });
                        connectLevelStr(groupLevelSet, tempLevelSet, true);
                        stringBuilder.append(members.get(0).getNumber()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                    } else {
                        containProp = true;
                        stringBuilder.append(propCache.getPropertyValue(memberId).getLongNumber()).append("!").append(RangeF7PropertyCataEnum.Property.getIndex()).append("#");
                        StringBuilder memberLevel = new StringBuilder();
                        // A property adds the standalone level "0!" to the set instead of being
                        // appended to each existing entry through connectLevelStr.
                        memberLevel.append("0").append("!");
                        groupLevelSet.add(memberLevel);
                    }
                }
                Map<String, Map<String, Set<String>>> dataPermMap;
                if (containProp){
                    dataPermMap = refPermMap.computeIfAbsent("prop", v -> new HashMap<>(256));
                } else {
                    dataPermMap = refPermMap.computeIfAbsent("member", v -> new HashMap<>(256));
                }
                Map<String, Set<String>> memberMap = dataPermMap.get(permKey);
                if (memberMap == null) {
                    // Level keys are kept in a TreeMap with String ordering, which is
                    // lexicographic, so "10!2" sorts before "2!2".
                    memberMap = new TreeMap<>(String::compareTo);
                }
                // 按级次归集本组合
                if (CollectionUtils.isNotEmpty(groupLevelSet)) {
                    for (StringBuilder memberLevel : groupLevelSet) {
                        Set<String> strings = memberMap.computeIfAbsent(memberLevel.substring(0, memberLevel.length() - 1), v -> new HashSet<>(16));
                        strings.add(stringBuilder.substring(0, stringBuilder.length() - 1));
                    }
                    dataPermMap.put(permKey, memberMap);
                }
            }
        }
        return refPermMap;
    }

    /**
     * Indexes member-only stored combinations by level string for getCurrentRefRowMap: level, then
     * combination key (number!category joined by '#'), then dimension number, then the resolved
     * members. A combination that contains any property is left out entirely. One that stops at a
     * null record or an unresolved member is stored with the dimensions read so far. A combination
     * with several level strings is stored under each of them.
     */
    public Map<String, Map<String, Map<String, List<Member>>>> getDataLevelKeyMap(DimMembPermRecord mainPermRecord,
            List<Dimension> dimensionList, Map<String, List<Long>> viewMap, Map<Long, Member> accountIdMemberMap) {
        Map<String, Map<String, Map<String, List<Member>>>> dataLevelKeyMap = new HashMap<>(256);
        if (mainPermRecord != null) {
            // 父子实体中有数据的关键字和数据
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            for (Map.Entry<Integer, DimMembPermDetailRecord[]> next : allDetailRecords.entrySet()) {
                DimMembPermDetailRecord[] value = next.getValue();
                StringBuilder stringBuilder = new StringBuilder();
                // 本组成员的级次
                Set<StringBuilder> groupLevelSet = new HashSet<>(16);
                boolean containProp = false;
                Map<String, List<Member>> memberMap = new HashMap<>(value.length);
                for (int i = 0; i < value.length; i++) {
                    DimMembPermDetailRecord record = value[i];
                    Dimension dimension = dimensionList.get(i);
                    String dimensionNumber = dimension.getNumber();
                    if (record == null) {
                        break;
                    }
                    Long memberId = record.getMemberId();
                    Set<StringBuilder> tempLevelSet = new HashSet<>(16);
                    if (record.isMember()) {
                        List<Member> members = getMemberById(dimension, memberId, viewMap, accountIdMemberMap);
                        if (CollectionUtils.isEmpty(members)) {
                            break;
                        }
                        members.forEach(memb -> {
                            StringBuilder builder = new StringBuilder();
                            builder.append(memb.getLevel()).append("!");
                            tempLevelSet.add(builder);
                        });
                        connectLevelStr(groupLevelSet, tempLevelSet, true);
                        memberMap.put(dimensionNumber, members);
                        // 成员,校验所有dimension的成员
                        stringBuilder.append(members.get(0).getNumber()).append("!").append(RangeF7PropertyCataEnum.Member.getIndex()).append("#");
                    } else {
                        containProp = true;
                        break;
                    }
                }
                // 属性的不参与计算
                if (!containProp && memberMap.size() > 0) {
                    for (StringBuilder builder : groupLevelSet) {
                        Map<String, Map<String, List<Member>>> stringMapMap = dataLevelKeyMap.computeIfAbsent(builder.substring(0, builder.length() - 1), v -> new HashMap<>(256));
                        stringMapMap.put(stringBuilder.substring(0, stringBuilder.length() - 1), memberMap);
                    }
                }
            }
        }
        return dataLevelKeyMap;
    }

    /**
     * 成员可能来自各个视图，不可见来源的成员会被过滤掉
     * @param dimension     维度
     * @param memberId      成员id
     * @return
     */
    public List<Member> getMemberById(Dimension dimension, Long memberId, Map<String, List<Long>> viewMap,
                                      Map<Long, Member> accountIdMemberMap) {
        // Resolves a stored member id to one member per visible view. Account members come from
        // accountIdMemberMap without a source check. Other dimensions look the id up in each view
        // listed for the dimension number in viewMap, or in view 0 when the dimension has no
        // entry. An empty list means the id is unknown or hidden in every view; a dimension listed
        // with no views also yields nothing.
        List<Member> members = new ArrayList<>(10);
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            Member member = accountIdMemberMap.get(memberId);
            if (member != null) {
                members.add(member);
            }
        } else {
            List<Long> viewIds = viewMap.getOrDefault(dimension.getNumber(), java.util.Collections.singletonList(0L));
            for (Long viewId : viewIds) {
                Member member = dimension.getMember(viewId, memberId);
                if (member != null && !MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    /**
     * 将成员/属性编码转成对应成员
     *
     * @param dimensionStr  维度编码
     * @param membOrPropNum 成员/属性编码
     * @param modelCache    模型缓存
     * @return  模型视图下的所有成员都可能查出来
     */
    public List<Member> getMember(String dimensionStr, String membOrPropNum, boolean canNull,
                                  @NotNull Map<String, List<Long>> viewMap, IModelCacheHelper modelCache,
                                  Map<String, Member> accountMemberMap) {
        // Resolves a member number entered in the file. Account numbers use accountMemberMap and
        // drop COSMIC_INVISIBLE members. Other dimensions look in every view listed in viewMap and
        // drop invisible members, falling back to the structure member when the dimension has no
        // views; that fallback has no source check.
        Dimension dimension = modelCache.getDimension(dimensionStr);
        List<Member> members = new ArrayList<>(10);
        if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            Member member = accountMemberMap.get(membOrPropNum);
            if (member != null && !MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                members.add(member);
            }
        } else {
            List<Long> viewIds = viewMap.get(dimensionStr);
            // 无视图时取结构成员
            if (CollectionUtils.isNotEmpty(viewIds)) {
                for (Long viewId : viewIds) {
                    Member member = dimension.getMember(viewId, membOrPropNum);
                    if (member != null && !MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                        members.add(member);
                    }
                }
            } else {
                Member member = dimension.getStructOfMember(membOrPropNum);
                if (member != null) {
                    members.add(member);
                }
            }
        }
        // An empty result is allowed only when canNull is true; otherwise a KDBizException names
        // the dimension and the number.
        if (CollectionUtils.isEmpty(members) && !canNull){
            throw new KDBizException(ResManager.loadResFormat("维度%1成员%2为空或者不存在", "DimPermImportUtil_13", "epm-eb-formplugin", dimensionStr, membOrPropNum));
        }
        // 按引用视图排序
        members.sort((o1, o2) -> {
            Long refViewId1 = IDUtils.toLong(o1.getRefViewId());
            Long refViewId2 = IDUtils.toLong(o2.getRefViewId());
            return refViewId1.compareTo(refViewId2);
        });
        return members;
    }

    /**
     * Checks the batch request in order and stops at the first problem, adding one localized
     * message to the response's base error set and returning false. The model is looked up in
     * epm_model by shownumber, and its id is written into the request before the permission map is
     * checked, so the id is already set when that last check fails.
     */
    public boolean baseParamsCheck(DimPermBatchRequest request, DimPermBatchResponse dimPermBatchResponse) {
        Set<String> errorMsg = dimPermBatchResponse.getBaseErrorMsg();
        // 基础数据
        if (request == null) {
            // 请求参数为空，请检查
            errorMsg.add(ResManager.loadKDString("请求参数为空，请检查", "DimPermImportUtil_1",
                    "epm-eb-formplugin"));
            return false;
        }
        String modelNumber = request.getModelNumber();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelNumber).toArray());
        if (dynamicObject == null) {
            // 体系为空或者不存在，请检查
            errorMsg.add(ResManager.loadKDString("体系为空或者不存在，请检查", "DimPermImportUtil_2",
                    "epm-eb-formplugin"));
            return false;
        }
        request.setModelId(dynamicObject.getLong("id"));
        Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap = request.getPermMap();
        if (permMap == null) {
            // 请求参数权限信息为空，请检查
            errorMsg.add(ResManager.loadKDString("请求参数权限信息为空，请检查", "DimPermImportUtil_3",
                    "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Prunes userOrGroupPermMap in place, so only importable entries remain for the caller. An
     * entry is removed with a message when its number is empty, when the number has no id in
     * userOrGroupMap, when a user is the importing user (users only), or when the id is in
     * managersByModel. Every surviving id is added to userOrGroupIds. A null map is ignored.
     */
    public void validUserOrGroupExist(Map<String, Long> userOrGroupMap, Set<Long> managersByModel, Set<Long> userOrGroupIds,
            Map<String, List<DimPermPojo[]>> userOrGroupPermMap, boolean isUser, Set<String> errorMsg, Long currentUserId) {
        if (userOrGroupPermMap == null){
            return;
        }
        Iterator<Map.Entry<String, List<DimPermPojo[]>>> entryIterator = userOrGroupPermMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, List<DimPermPojo[]>> entry = entryIterator.next();
            String userNumber = entry.getKey();
            if (StringUtils.isNotEmpty(userNumber)) {
                Long userId = userOrGroupMap.get(userNumber);
                if (IDUtils.isNull(userId)) {
                    if (isUser) {
                        // 用户%1为空或者不存在，已跳过对应数据
                        errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为空或者不存在，已跳过对应数据",
                                "DimPermImportUtil_4", "epm-eb-formplugin"), userNumber));
                    } else {
                        // 用户组%1为空或者不存在，已跳过对应数据
                        errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为空或者不存在，已跳过对应数据",
                                "DimPermImportUtil_5", "epm-eb-formplugin"), userNumber));
                    }
                    // Removal goes through the iterator because a direct map.remove while looping
                    // over the entry set would break iteration in the standard fail-fast maps.
                    entryIterator.remove();
                } else {
                    // The importing-user check applies only to users; a group id equal to
                    // currentUserId goes on to the manager check.
                    if (isUser && userId.equals(currentUserId)) {
                        // 用户%1与执行导入用户相同
                        errorMsg.add(String.format(ResManager.loadKDString("用户%1$s与执行导入用户相同",
                                "DimPermImportUtil_6", "epm-eb-formplugin"), userNumber));
                        entryIterator.remove();
                    } else {
                        if (managersByModel.contains(userId)) {
                            if (isUser) {
                                // 用户%1为当前导入体系的管理员，已跳过对应数据
                                errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为当前导入体系的管理员，已跳过对应数据",
                                        "DimPermImportUtil_7", "epm-eb-formplugin"), userNumber));
                            } else {
                                // 用户组%1为当前导入体系的管理员，已跳过对应数据
                                errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为当前导入体系的管理员，已跳过对应数据",
                                        "DimPermImportUtil_8", "epm-eb-formplugin"), userNumber));
                            }
                            entryIterator.remove();
                        } else {
                            userOrGroupIds.add(userId);
                        }
                    }
                }
            } else {
                if (isUser) {
                    // 用户%1为空或者不存在，已跳过对应数据
                    errorMsg.add(String.format(ResManager.loadKDString("用户%1$s为空或者不存在，已跳过对应数据",
                            "DimPermImportUtil_9", "epm-eb-formplugin"), userNumber));
                } else {
                    // 用户组%1为空或者不存在，已跳过对应数据
                    errorMsg.add(String.format(ResManager.loadKDString("用户组%1$s为空或者不存在，已跳过对应数据",
                            "DimPermImportUtil_10", "epm-eb-formplugin"), userNumber));
                }
                entryIterator.remove();
            }
        }
    }

    /**
     * Reads number and id from every row of bos_user and bos_usergroup with no filter, and returns
     * them as number-to-id maps under "user" and "group". A number that occurs twice keeps the id
     * of the last row read.
     */
    public Map<String, Map<String, Long>> getAllUserAndGroupData() {
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[]{}, null);
        Map<String, Long> userMap = new HashMap<>(16), groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            kd.bos.algo.Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        // Each DataSet is closed once it has been read to the end.
        dataSet.close();
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id", new QFilter[]{}, null);
        while (groupDataSet.hasNext()) {
            kd.bos.algo.Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        groupDataSet.close();
        Map<String, Map<String, Long>> userAndGroupData = new HashMap<>(2);
        userAndGroupData.put("user", userMap);
        userAndGroupData.put("group", groupMap);
        return userAndGroupData;
    }

    /**
     * Extends each level string in groupLevelSet with each string in levelTemSet, giving every
     * combination; tail true appends the new part and false prepends it. {"1!","2!"} with
     * {"3!","4!"} and tail true gives {"1!3!","1!4!","2!3!","2!4!"}. An empty groupLevelSet takes
     * the new entries as they are, the same StringBuilder objects, while an empty levelTemSet
     * clears a non-empty groupLevelSet.
     */
    public void connectLevelStr(Set<StringBuilder> groupLevelSet, Set<StringBuilder> levelTemSet, boolean tail) {
        // Capacity is the product of both sizes, or 16 when that product is zero. StringBuilder
        // compares by identity, so entries with equal text stay separate.
        Set<StringBuilder> tempSet = new HashSet<>(groupLevelSet.size() * levelTemSet.size()==0? 16: groupLevelSet.size() * levelTemSet.size());
        if (CollectionUtils.isEmpty(groupLevelSet)) {
            groupLevelSet.addAll(levelTemSet);
            return;
        } else if (tail) {
            for (StringBuilder stringBuilder : groupLevelSet) {
                for (StringBuilder builder : levelTemSet) {
                    tempSet.add(new StringBuilder(stringBuilder).append(builder));
                }
            }
        } else {
            for (StringBuilder builder : levelTemSet) {
                for (StringBuilder stringBuilder : groupLevelSet) {
                    tempSet.add(new StringBuilder(builder).append(stringBuilder));
                }
            }
        }
        groupLevelSet.clear();
        groupLevelSet.addAll(tempSet);
    }

    /**
     * Resolves a member id to a single member and prefers the view member whose reference view id
     * is empty. Views come from the business model's view groups, and missing or invisible members
     * are skipped. The first member with an empty reference view id is returned at once; otherwise
     * the last visible member found is returned. Without views the structure member is used,
     * Account ids come from accountIdMemberMap, and the result can be null.
     */
    public Member getSourceMemberById(String dimensionStr, Long memberId, IModelCacheHelper modelCacheHelper,
                                      Long bizModelId, Map<Long, Member> accountIdMemberMap) {
        Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
        Map<String, List<Long>> viewMap = modelCacheHelper.getViewGroupViewsByBusModel(bizModelId);
        Member member = null;
        if (SysDimensionEnum.Account.getNumber().equals(dimensionStr)) {
            member = accountIdMemberMap.get(memberId);
        } else {
            List<Long> viewIds = viewMap.get(dimensionStr);
            if (CollectionUtils.isNotEmpty(viewIds)) {
                for (Long viewId : viewIds) {
                    Member viewMember = dimension.getMember(viewId, memberId);
                    if (viewMember == null || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(viewMember.getSource())) {
                        continue;
                    }
                    member = viewMember;
                    // 本体成员
                    if (IDUtils.isNull(member.getRefViewId())) {
                        return member;
                    }
                }
            } else {
                member = dimension.getStructOfMember(memberId);
            }
        }
        return member;
    }
}
