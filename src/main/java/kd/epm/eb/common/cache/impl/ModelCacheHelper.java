/*
 * Loads a whole model into memory once, in the constructor, and then answers dimension, member,
 * view, dataset and business model lookups from maps without further queries. The load order
 * matters. Dimensions and their structure members come first, then views, then view members, which
 * need the structure member they copy. Business model view entries and datasets come last, and
 * both resolve dimensions by id. Rows that point at an unknown dimension or structure member are
 * skipped silently. The maps are written only in the constructor, though some getters hand out
 * internal collections directly.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 体系缓存，建立时读入：体系 epm_model、维度 epm_dimension、各维度成员结构表、视图 t_eb_dimensionview 与
 * 视图成员 t_eb_viewmember、业务模型 eb_businessmodel（分录 viewentry：dimension、view）、
 * 数据集 eb_dataset（businessmodel，分录 dimentry：dimension）
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Model model;
    private final Map<Long, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<String, Dimension> dimensionsByNumber = new LinkedHashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * Maps business model id to dimension number to view ids, in entry order. The first id for
     * each dimension is the one getViewsByBusModel reports.
     */
    private final Map<Long, Map<String, List<Long>>> busModelViews = new LinkedHashMap<>();

    public ModelCacheHelper(Long modelId) {
        // One filter on the model column, shared by every entity query below.
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        DynamicObject m = QueryServiceHelper.queryOne("epm_model", "number,name,reporttype", new QFilter("id", "=", modelId).toArray());
        // A missing model row still yields a Model with this id and a null number, name and report
        // type, so getModelobj never returns null.
        model = m == null ? new Model(modelId, null, null, null)
                : new Model(modelId, m.getString("number"), m.getString("name"), m.getString("reporttype"));
        // Ordered by dseq, which fixes the order of both dimension maps and so of getDimensionList
        // and getDimensionListByBusModel.
        for (DynamicObject d : QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber,membermodel,dseq", byModel, "dseq")) {
            Dimension dim = new Dimension(d.getLong("id"), d.getString("number"), d.getString("name"),
                    d.getString("shortnumber"), d.getString("membermodel"), d.getInt("dseq"));
            dimensions.put(dim.getId(), dim);
            dimensionsByNumber.put(dim.getNumber(), dim);
            // The table name comes from the dimension's member model, so dimensions may read
            // different structure tables. Rows in level then sequence order give getMembers and
            // getRootMember that order.
            for (Row row : query("select * from " + dim.getMemberTable() + " where fmodelid = ? and fdimensionid = ? order by flevel, fdseq",
                    modelId, dim.getId())) {
                dim.addMember(new Member(dim, row));
            }
        }
        // Views whose dimension was not loaded above are ignored.
        for (Row row : query("select * from t_eb_dimensionview where fmodelid = ? order by fid", modelId)) {
            Dimension dim = dimensions.get(row.getLong("fdimensionid"));
            if (dim != null) {
                dim.addView(new View(row.getLong("fid"), row.getString("fnumber"), row.getString("fname"),
                        dim.getId(), IDUtils.toLong(row.get("fparentid"))));
            }
        }
        // Must run after the structure loop, because each view row copies its structure member.
        // Rows whose dimension or structure member is missing are dropped.
        for (Row row : query("select * from t_eb_viewmember where fmodelid = ? order by flevel, fdseq", modelId)) {
            Dimension dim = dimensions.get(row.getLong("fdimensionid"));
            Member struct = dim == null ? null : dim.getStructOfMember(row.getLong("fmemberid"));
            if (struct != null) {
                dim.addMember(new Member(struct, row.getLong("fviewid"), row));
            }
        }
        // Every business model gets an entry here, even one with no view rows.
        for (DynamicObject bm : BusinessDataServiceHelper.load("eb_businessmodel", "id,viewentry", byModel)) {
            Map<String, List<Long>> views = busModelViews.computeIfAbsent(bm.getLong("id"), k -> new LinkedHashMap<>());
            for (DynamicObject row : bm.getDynamicObjectCollection("viewentry")) {
                Dimension dim = dimensions.get(row.getLong("dimension"));
                if (dim != null) {
                    // Several entries for one dimension collect into a list in entry order.
                    views.computeIfAbsent(dim.getNumber(), k -> new ArrayList<>()).add(row.getLong("view"));
                }
            }
        }
        for (DynamicObject ds : BusinessDataServiceHelper.load("eb_dataset", "id,number,name,businessmodel,dimentry", byModel)) {
            List<Dimension> dims = new ArrayList<>();
            // Dimension order follows the dimentry rows, with unknown dimensions skipped.
            for (DynamicObject row : ds.getDynamicObjectCollection("dimentry")) {
                Dimension dim = dimensions.get(row.getLong("dimension"));
                if (dim != null) {
                    dims.add(dim);
                }
            }
            datasets.put(ds.getLong("id"), new Dataset(ds.getLong("id"), ds.getString("number"), ds.getString("name"),
                    ds.getLong("businessmodel"), dims));
        }
    }

    private static List<Row> query(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        // All rows are copied into a list before try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet("modelCache", BgBaseConstant.epm, new SqlBuilder().append(sql, params))) {
            ds.forEach(rows::add);
        }
        return rows;
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensions.get(dimensionId);
    }

    @Override
    public Dimension getDimension(String dimensionNumber) {
        return dimensionsByNumber.get(dimensionNumber);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        // Returns a copy, so callers may change it; an unknown dataset id gives an empty list.
        return dataset == null ? new ArrayList<>() : new ArrayList<>(dataset.getDimensionList());
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        return getDimensionList(datasetId).stream().map(Dimension::getNumber).toArray(String[]::new);
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        // Collects dimension numbers from the business model's view entries and from all of its
        // datasets. It then returns the matching dimensions in model order (dseq), not dataset
        // order.
        Set<String> used = new HashSet<>(getViewGroupViewsByBusModel(busModelId).keySet());
        for (Dataset dataset : datasets.values()) {
            if (dataset.getBusModelId().equals(busModelId)) {
                dataset.getDimensionList().forEach(d -> used.add(d.getNumber()));
            }
        }
        return dimensions.values().stream().filter(d -> used.contains(d.getNumber())).collect(Collectors.toList());
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, Long memberId) {
        Dimension dim = dimensionsByNumber.get(dimensionNumber);
        return dim == null ? null : dim.getMember(viewId, memberId);
    }

    @Override
    public Member getMember(String dimensionNumber, Long viewId, String memberNumber) {
        Dimension dim = dimensionsByNumber.get(dimensionNumber);
        return dim == null ? null : dim.getMember(viewId, memberNumber);
    }

    @Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range) {
        // Finds the base member by number, builds the subtree under it in tree order, and keeps
        // only the members that the RangeEnum accepts relative to the base. An unknown dimension,
        // view or number gives an empty list.
        Member base = getMember(dimensionNumber, viewId, memberNumber);
        if (base == null) {
            return new ArrayList<>();
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByIndex(range);
        List<Member> tree = new ArrayList<>();
        // Groups the view's members by parent id. Each group keeps the getMembers order, so
        // siblings come out by level and sequence.
        addTree(base, dimensionsByNumber.get(dimensionNumber).getMembers(viewId).stream().collect(Collectors.groupingBy(Member::getParentId)), tree);
        return tree.stream().filter(m -> rangeEnum.contains(base, m)).collect(Collectors.toList());
    }

    /** 成员树的顺序：成员后接其下级，同级按顺序号（children：父成员 id -> 下级，按级次、顺序号） */
    private static void addTree(Member member, Map<Long, List<Member>> children, List<Member> tree) {
        // Depth first: with A over B and C, and B over D, the list becomes A, B, D, C before range
        // filtering.
        tree.add(member);
        children.getOrDefault(member.getId(), Collections.emptyList()).forEach(m -> addTree(m, children, tree));
    }

    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        // Uses the member's own view, so a structure member yields structure children.
        return getMember(member.getDimension().getNumber(), member.getViewId(), member.getNumber(),
                (includeSelf ? RangeEnum.SELF_CHILDREN : RangeEnum.CHILDREN).getIndex());
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        List<Member> parents = new ArrayList<>();
        // Walks parent ids upward in the given view, which may differ from the member's own view,
        // and stops once a parent id has no member in that view. For D under B under A,
        // includeSelf gives D, B, A; without it the result is B, A.
        for (Member m = includeSelf ? member : member.getDimension().getMember(viewId, member.getParentId()); m != null;
             m = m.getDimension().getMember(viewId, m.getParentId())) {
            parents.add(m);
        }
        return parents;
    }

    @Override
    public Member getRootMember(String dimensionNumber, Long viewId) {
        Dimension dim = dimensionsByNumber.get(dimensionNumber);
        // Takes the first level-1 member in level and sequence order. Null when the dimension is
        // unknown or the view has no level-1 member.
        return dim == null ? null : dim.getMembers(viewId).stream().filter(m -> m.getLevel() == 1).findFirst().orElse(null);
    }

    @Override
    public Member getMemberByAnyView(Long busModelId, String dimensionNumber, String memberNumber) {
        // Looks first in the first view that the business model assigns to this dimension; with no
        // assigned view, the lookup gets a null view id. Either way a miss falls back to the
        // structure member in view 0.
        Member member = getMember(dimensionNumber, getViewsByBusModel(busModelId).get(dimensionNumber), memberNumber);
        return member != null ? member : getMember(dimensionNumber, 0L, memberNumber);
    }

    @Override
    public List<Member> getMembers(String dimensionNumber, Long viewId, List<String> memberNumbers) {
        // Unknown numbers are dropped, so the result can be shorter than the input. Order follows
        // memberNumbers.
        return memberNumbers.stream().map(number -> getMember(dimensionNumber, viewId, number))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public Dataset getDataset(Long datasetId) {
        return datasets.get(datasetId);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? null : dataset.getBusModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        Map<String, Long> views = new LinkedHashMap<>();
        // Keeps only the first view per dimension; every list here holds at least one id, because
        // each list is created only to add one.
        getViewGroupViewsByBusModel(busModelId).forEach((dim, ids) -> views.put(dim, ids.get(0)));
        return views;
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId) {
        // Returns the cached map itself, not a copy; an unknown business model gives an immutable
        // empty map.
        return busModelViews.getOrDefault(busModelId, Collections.emptyMap());
    }
}
