/*
 * Represents a dimension member, either in the dimension structure (view id 0) or placed in a
 * view. The structure constructor reads every column from one row of a structure table. The view
 * constructor copies identity, the disable flag, dataset, source, aggregation flag and data type
 * from the structure member, and takes only the parent, long number, level, leaf flag, sequence
 * and referenced view from the view row. Both constructors delegate to a private one that reads
 * the position columns the two table kinds share.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.algo.Row;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度成员：维度结构中的成员（viewId 为 0），或成员在某个视图中的位置（父成员、长编码、级次、是否明细）
 */
public class Member extends BaseCache {

    private final Dimension dimension;
    private final Long viewId;
    private final Long parentId;
    private final String longNumber;
    private final int level;
    private final boolean leaf;
    private final int seq;
    private final boolean disable;
    private final Long datasetId;
    private String source;
    private String datatype;
    /**
     * Stays 0 for structure members; only the view constructor overwrites it.
     */
    private Long refViewId = 0L;
    private boolean agg;

    /** 结构成员：维度成员结构表的一行 */
    Member(Dimension dimension, Row row) {
        // Flags are stored as the text "1"; any other value, including null, reads as false.
        this(dimension, 0L, row.getLong("fid"), row.getString("fnumber"), row.getString("fname"), row,
                "1".equals(row.getString("fdisable")), IDUtils.toLong(row.get("fdatasetid")));
        this.source = row.getString("fsource");
        this.agg = "1".equals(row.getString("fisagg"));
        this.datatype = row.getString("fdatatype");
    }

    /** 视图成员：t_eb_viewmember 的一行，其余取自结构成员 */
    Member(Member struct, Long viewId, Row row) {
        // The structure member must already be loaded, because its fields are copied here. The
        // loader looks it up by fmemberid before calling this.
        this(struct.dimension, viewId, struct.getId(), struct.getNumber(), struct.getName(), row, struct.disable, struct.datasetId);
        this.source = struct.source;
        this.agg = struct.agg;
        this.datatype = struct.datatype;
        this.refViewId = IDUtils.toLong(row.get("frefviewid"));
    }

    private Member(Dimension dimension, Long viewId, Long id, String number, String name, Row pos, boolean disable, Long datasetId) {
        super(id, number, name);
        this.dimension = dimension;
        this.viewId = viewId;
        // The columns fparentid, flongnumber, flevel, fisleaf and fdseq must exist both in the
        // structure tables and in t_eb_viewmember.
        this.parentId = IDUtils.toLong(pos.get("fparentid"));
        this.longNumber = pos.getString("flongnumber");
        this.level = IDUtils.toLong(pos.get("flevel")).intValue();
        this.leaf = "1".equals(pos.getString("fisleaf"));
        this.seq = IDUtils.toLong(pos.get("fdseq")).intValue();
        this.disable = disable;
        this.datasetId = datasetId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** 0：维度结构 */
    public Long getViewId() {
        return viewId;
    }

    /** 0：根成员 */
    public Long getParentId() {
        return parentId;
    }

    /** 从根到本成员的编码，以 ! 分隔 */
    public String getLongNumber() {
        return longNumber;
    }

    /** 根成员为 1 */
    public int getLevel() {
        return level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isDisable() {
        return disable;
    }

    /** 科目所属数据集，其余为 0 */
    public Long getDatasetId() {
        return datasetId;
    }

    /** 度量按汇总计算（t_eb_structofmetric.fisagg）：只计算明细成员 */
    public boolean hasAgg() {
        return agg;
    }

    /** 成员来源（结构表 fsource），见 MemberSourceEnum */
    public String getSource() {
        return source;
    }

    /** 视图成员引用自的视图（t_eb_viewmember.frefviewid），本视图成员为 0 */
    public Long getRefViewId() {
        return refViewId;
    }

    /** 指标的数据类型（指标成员结构表 fdatatype，见 DataTypeEnum），其余为空 */
    public String getDatatype() {
        return datatype;
    }
}
