/*
 * Read access to one model's cached structure. It covers the model itself, its dimensions and
 * members by id or number within a view, member hierarchies, datasets and their dimension order,
 * and the views each business model uses.
 */
package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存：体系、维度、成员、视图、业务模型与数据集
 */
public interface IModelCacheHelper {

    /**
     * The model entity this cache was built for.
     */
    Model getModelobj();

    /**
     * Looks up a dimension by id; the next overload looks it up by number.
     */
    Dimension getDimension(Long dimensionId);

    Dimension getDimension(String dimensionNumber);

    /** 体系的全部维度，按维度顺序号 */
    List<Dimension> getDimensionList();

    /** 数据集的维度，按多维库中的次序 */
    List<Dimension> getDimensionList(Long datasetId);

    /** 数据集的维度编码，按多维库中的次序 */
    String[] getDimensionNums(Long datasetId);

    /** 业务模型（其数据集与视图）用到的维度，按维度顺序号 */
    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /** viewId 为空或 0：维度结构中的成员 */
    Member getMember(String dimensionNumber, Long viewId, Long memberId);

    /**
     * Looks up a member by number rather than id, within the given view.
     */
    Member getMember(String dimensionNumber, Long viewId, String memberNumber);

    /** 成员在视图中的范围（RangeEnum 的 index）内的成员；根成员编码同维度编码 */
    List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range);

    /** 成员的下级（includeSelf 时含本身） */
    List<Member> getChildren(Member member, boolean includeSelf);

    /** 成员在视图中的上级，由近及远（includeSelf 时先是本身） */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    /** 视图（或维度结构）中维度的第一个根成员 */
    Member getRootMember(String dimensionNumber, Long viewId);

    /** 业务模型中该维度视图的成员，不在视图中时为维度结构中的成员 */
    Member getMemberByAnyView(Long busModelId, String dimensionNumber, String memberNumber);

    /** 这些编码的成员（不存在的略过） */
    List<Member> getMembers(String dimensionNumber, Long viewId, List<String> memberNumbers);

    /**
     * Cached dataset by id; DataLockService passes it to ShrekOlapUtils to get the cube number.
     */
    Dataset getDataset(Long datasetId);

    /**
     * Business model id for a dataset.
     */
    Long getBusModelByDataSet(Long datasetId);

    /** 维度编码 -> 业务模型使用的（第一个）视图 */
    Map<String, Long> getViewsByBusModel(Long busModelId);

    /** 维度编码 -> 业务模型视图组中该维度的视图 */
    Map<String, List<Long>> getViewGroupViewsByBusModel(Long busModelId);
}
