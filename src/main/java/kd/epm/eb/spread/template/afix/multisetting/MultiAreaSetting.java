/*
 * Parses one data area of a layout from JSON into a start cell, row and column dimension numbers,
 * and the member grids that later steps read through the getters. Each row item becomes either a
 * member-number string or a DefaultRowColDimensionEntry range. A range that spans several template
 * rows adds copies of its row in which each range is null. Column items stay strings, and the area
 * reports no hidden viewpoint dimensions.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 模板的一个数据区域：{"start": "B2", "rowdims": [维度], "coldims": [维度], "rows": [[成员, ...]], "cols": [[成员, ...]]}。
 * 行上的一格可以是成员编码，或成员范围 {"member": 成员, "range": RangeEnum 的 index, "rangeType": 浮动类型（可无），
 * "rows": 浮动区域在模板中占的行数（默认 1）}。
 * 区域左上为列维度与行维度的成员格，其右下为数据格。
 */
public class MultiAreaSetting implements IMultiAreaSetting {

    /**
     * Top-left cell of the area; "A1" when the JSON gives none.
     */
    private final String start;
    private final List<String> rowdims;
    private final List<String> coldims;
    private final List<List<Object>> rows = new ArrayList<>(16);
    private final List<List<String>> cols = new ArrayList<>(16);

    public MultiAreaSetting(JSONObject json) {
        start = json.getString("start") == null ? "A1" : json.getString("start");
        // rowdims, coldims, rows and cols must all be present: fastjson's getJSONArray gives null
        // for a missing key, and the call made on that null then throws.
        rowdims = json.getJSONArray("rowdims").toJavaList(String.class);
        coldims = json.getJSONArray("coldims").toJavaList(String.class);
        JSONArray rowJson = json.getJSONArray("rows");
        for (int r = 0; r < rowJson.size(); r++) {
            JSONArray items = rowJson.getJSONArray(r);
            List<Object> row = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // The i-th item of a row belongs to the i-th row dimension, so a row must not have
                // more items than rowdims. A range of 0, or no "range" key (which getIntValue
                // reads as 0), becomes RangeEnum.ALL's index.
                row.add(item instanceof JSONObject ? new DefaultRowColDimensionEntry(rowdims.get(i),
                        ((JSONObject) item).getString("member"),
                        ((JSONObject) item).getIntValue("range") == 0 ? RangeEnum.ALL.getIndex() : ((JSONObject) item).getIntValue("range"),
                        ((JSONObject) item).getString("rangeType"))
                        : String.valueOf(item));
            }
            rows.add(row);
            // 浮动范围占 "rows" 行：其下的行为浮动格（无成员），其余行维度同范围所在行
            int floatRows = items.stream().mapToInt(item -> item instanceof JSONObject ? ((JSONObject) item).getIntValue("rows") : 0).max().orElse(0);
            // Example: items ["A", {"member": "M", "rows": 3}] add the parsed row and then two
            // rows ["A", null]. With no object item, or "rows" of 0 or 1, no extra row is added;
            // the largest "rows" among the items decides the count.
            for (int f = 1; f < floatRows; f++) {
                List<Object> floatRow = new ArrayList<>(row);
                floatRow.replaceAll(item -> item instanceof DefaultRowColDimensionEntry ? null : item);
                rows.add(floatRow);
            }
        }
        JSONArray colJson = json.getJSONArray("cols");
        for (int c = 0; c < colJson.size(); c++) {
            cols.add(colJson.getJSONArray(c).toJavaList(String.class));
        }
    }

    @Override
    public String getAreaRangeStart() {
        return start;
    }

    /** 布局中的区域没有隐藏维度 */
    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        // A new empty list is returned on each call.
        return new ArrayList<>(0);
    }

    public List<String> getRowdims() {
        return rowdims;
    }

    public List<String> getColdims() {
        return coldims;
    }

    /** 每行：每个行维度一个成员编码或成员范围（浮动区域的其余行上为 null） */
    public List<List<Object>> getRows() {
        // Returns the internal list itself, so a caller's change alters this setting.
        return rows;
    }

    /** 每列：每个列维度一个成员编码 */
    public List<List<String>> getCols() {
        return cols;
    }
}
