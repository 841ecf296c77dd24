package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;

/** Builds a small model where the model cache reads it; every call clears the thread's model cache. */
public final class ModelTestData {

    /**
     * A new model id per instance keeps the data of different tests apart.
     */
    public final long modelId = ID.genLongId();
    private final DynamicObject model;
    private final Map<Long, DynamicObject> dimensions = new HashMap<>();
    private final Map<Long, Long> dimensionOfView = new HashMap<>();
    /** "dimId!number" or "viewId@number" -> {id, longNumber, level} */
    private final Map<String, Object[]> placed = new HashMap<>();
    /**
     * A single counter serves dimensions, members and view members, so every dseq follows call
     * order.
     */
    private int seq;

    /** reportType: "eb" (EB model, isModelByEB), "bgm" or "bg". */
    public ModelTestData(String reportType) {
        model = entity("epm_model", modelId);
        model.set("number", "M" + modelId);
        model.set("shownumber", "M" + modelId);
        model.set("name", "M" + modelId);
        model.set("reporttype", reportType);
        EntityStore.save(model);
        // The cache is cleared after every write, so the next ModelCacheContext.getOrCreate reads
        // the new data.
        ModelCacheContext.remove();
    }

    private static DynamicObject entity(String name, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(name);
        obj.set("id", id);
        return obj;
    }

    public long dimension(String number, String memberModel) {
        DynamicObject dim = entity("epm_dimension", ID.genLongId());
        dim.set("number", number);
        dim.set("name", number);
        dim.set("shortnumber", number);
        dim.set("membermodel", memberModel);
        dim.set("model", model);
        // The dseq comes from the shared counter, so dimensions are listed in the order they were
        // created.
        dim.set("dseq", ++seq);
        dimensions.put(dim.getLong("id"), EntityStore.save(dim));
        ModelCacheContext.remove();
        return dim.getLong("id");
    }

    /** Makes the user a manager of the model (a row of epm_model's entry managers); the model cache does not read them. */
    public void manager(long userId) {
        model.getDynamicObjectCollection("managers").addNew().set("user", userId);
        EntityStore.save(model);
    }

    /** A member of the dimension's structure under the parent (null: a root); returns its id. */
    public long member(long dimId, String number, String parentNumber) {
        long id = ID.genLongId();
        // The member table follows the dimension's member model.
        String table = Dimension.getMemberTable(dimensions.get(dimId).getString("membermodel"));
        // place records this member's id, long number and level, and clears the cache. The insert
        // below reads those values back.
        Object[] parent = place(dimId + "!", number, parentNumber, id);
        Object[] me = placed.get(dimId + "!" + number);
        DB.update(BgBaseConstant.epm, "insert into " + table + " (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, flongnumber, flevel, fdseq)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, modelId, dimId, number, number, parent[0], me[1], me[2], ++seq});
        // Marks the parent as non-leaf. For a root, the parent id is 0.
        DB.update(BgBaseConstant.epm, "update " + table + " set fisleaf = '0' where fid = ?", new Object[]{parent[0]});
        return id;
    }

    private Object[] place(String prefix, String number, String parentNumber, long id) {
        Object[] parent = parentNumber == null ? new Object[]{0L, null, 0} : placed.get(prefix + parentNumber);
        // The prefix keeps structure and view placements of the same number apart.
        placed.put(prefix + number, new Object[]{id, parent[1] == null ? number : parent[1] + "!" + number, (Integer) parent[2] + 1});
        ModelCacheContext.remove();
        return parent;
    }

    public long memberId(long dimId, String number) {
        // The number must already have been added with member for this dimension.
        return (Long) placed.get(dimId + "!" + number)[0];
    }

    /** Sets a column of a structure member, e.g. ("fdisable", "1") or ("fdatasetid", datasetId). */
    public void set(long dimId, String number, String column, Object value) {
        DB.update(BgBaseConstant.epm, "update " + Dimension.getMemberTable(dimensions.get(dimId).getString("membermodel"))
                + " set " + column + " = ? where fid = ?", new Object[]{value, memberId(dimId, number)});
        ModelCacheContext.remove();
    }

    /** A view of the dimension (parentViewId 0: a root view), in t_eb_dimensionview and as entity eb_dimensionview. */
    public long view(long dimId, String number, long parentViewId) {
        long id = ID.genLongId();
        // The view is stored both in the table and as an entity. A root view has parent view id 0.
        DB.update(BgBaseConstant.epm, "insert into t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname, fparentid) values (?, ?, ?, ?, ?, ?)",
                new Object[]{id, modelId, dimId, number, number, parentViewId});
        DynamicObject view = entity("eb_dimensionview", id);
        view.set("number", number);
        view.set("model", model);
        view.set("dimension", dimensions.get(dimId));
        EntityStore.save(view);
        dimensionOfView.put(id, dimId);
        ModelCacheContext.remove();
        return id;
    }

    /** Places the structure member of that number in the view under the parent (null: a root of the view). */
    public void viewMember(long viewId, String number, String parentNumber) {
        long dimId = dimensionOfView.get(viewId);
        // The view member reuses the structure member's id, so the member must already exist in
        // the dimension.
        Object[] parent = place(viewId + "@", number, parentNumber, memberId(dimId, number));
        Object[] me = placed.get(viewId + "@" + number);
        DB.update(BgBaseConstant.epm, "insert into t_eb_viewmember (fmodelid, fdimensionid, fviewid, fmemberid, fparentid, flongnumber, flevel, fdseq)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{modelId, dimId, viewId, me[0], parent[0], me[1], me[2], ++seq});
        // Marks the parent as non-leaf in this view only.
        DB.update(BgBaseConstant.epm, "update t_eb_viewmember set fisleaf = '0' where fviewid = ? and fmemberid = ?", new Object[]{viewId, parent[0]});
    }

    /** A business model using these views (entity eb_businessmodel, entry viewentry: dimension, view). */
    public long businessModel(String number, long... viewIds) {
        DynamicObject bm = entity("eb_businessmodel", ID.genLongId());
        bm.set("number", number);
        bm.set("model", model);
        for (long viewId : viewIds) {
            DynamicObject row = new DynamicObject();
            row.set("dimension", dimensions.get(dimensionOfView.get(viewId)));
            row.set("view", viewId);
            bm.getDynamicObjectCollection("viewentry").add(row);
        }
        EntityStore.save(bm);
        ModelCacheContext.remove();
        return bm.getLong("id");
    }

    /** A dataset of the business model with these dimensions in cube order (entity eb_dataset, entry dimentry: dimension). */
    public long dataset(String number, long busModelId, long... dimIds) {
        DynamicObject ds = entity("eb_dataset", ID.genLongId());
        ds.set("number", number);
        ds.set("model", model);
        // The business model is loaded by id, so it must be created first.
        ds.set("businessmodel", EntityStore.get("eb_businessmodel", busModelId));
        for (long dimId : dimIds) {
            DynamicObject row = new DynamicObject();
            row.set("dimension", dimensions.get(dimId));
            // Entry order is the dataset's cube order.
            ds.getDynamicObjectCollection("dimentry").add(row);
        }
        EntityStore.save(ds);
        ModelCacheContext.remove();
        return ds.getLong("id");
    }
}
