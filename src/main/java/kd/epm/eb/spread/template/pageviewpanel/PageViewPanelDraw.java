/*
 * Chooses a member for each page dimension of the template and stores its number and leaf flag in
 * the spread manager's page-dimension map. For each dimension, a default member id from
 * setDefaultDimMember wins over the first member listed on the template. Both are looked up
 * through the model cache in the template's view of that dimension. A member that cannot be found,
 * or one outside the readable members when permission checks are on, stops build with a
 * KDBizException. The setters must be called before build, and only setNeedCheckPerm and
 * setDefaultDimMember change its result.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 页面维度面板：为报表的每个页面维度选定成员（给定的默认成员，否则模板上的成员），放入表格模型
 */
public class PageViewPanelDraw {

    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    private boolean needCheckPerm;
    /**
     * Empty unless setDefaultDimMember gives a map; the caller's map is then held by reference,
     * not copied.
     */
    private Map<String, Long> defaultDimMember = new HashMap<>(8);

    /** view：报表页面，无页面时为 null */
    public PageViewPanelDraw(Object view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
    }

    public void setNeedlockpage(boolean needlockpage) {
        // 选定成员不用，调用方仍设置
    }

    /** 所选成员须有读权限 */
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public void setShowHideDim(boolean showHideDim) {
        // 选定成员不用，调用方仍设置
    }

    /** 维度编码 -> 成员 id */
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        // A null argument keeps the earlier map, so defaults cannot be cleared this way.
        if (defaultDimMember != null) {
            this.defaultDimMember = defaultDimMember;
        }
    }

    public void setExtraQfilter(QFilter extraQfilter) {
        // 选定成员不用，调用方仍设置
    }

    public void setDrillthrough_key(String drillthrough_key) {
        // 选定成员不用，调用方仍设置
    }

    public void build() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Map<String, Long> views = templateModel.getDimensionView();
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dim = entry.getDimension().getNumber();
            Long memberId = defaultDimMember.get(dim);
            // Example: with defaults {"D": 42}, dimension D is looked up by id 42, and a dimension
            // without a default is looked up by its template's first member number.
            Member member = memberId != null ? modelCache.getMember(dim, views.get(dim), memberId)
                    : modelCache.getMember(dim, views.get(dim), entry.getMembers().get(0).getNumber());
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("页面维度“%1”的成员不存在。", "PageViewPanelDraw_0",
                        "epm-eb-formplugin", dim));
            }
            if (needCheckPerm) {
                Set<Long> permIds = DimMembPermHelper.getPermMembIds(dim, templateModel.getModelId(),
                        templateModel.getTemplateBaseInfo().getBizModel(), views.get(dim), DimMembPermType.READ, true);
                // A null permission set skips the check, so only a non-null set that lacks the
                // member's id fails.
                if (permIds != null && !permIds.contains(member.getId())) {
                    throw new KDBizException(ResManager.loadResFormat("没有页面维度“%1”的成员“%2”的权限。", "PageViewPanelDraw_1",
                            "epm-eb-formplugin", dim, member.getName()));
                }
            }
            // The map is keyed by dimension number, so a dimension listed twice keeps the last
            // member chosen.
            spreadManager.getPageViewDims().put(dim, new PageViewDimMember(member.getNumber(), member.isLeaf()));
        }
    }

    /** 无页面面板（如 Excel 打开）时只选定成员 */
    public void buildWithOutView() {
        build();
    }
}
