/*
 * Caches one dimension with its views and its members, filled by the package-private addView and
 * addMember while the model cache loads rows. Members are kept per view id in two maps, one keyed
 * by id and one by number, so both lookups work for the structure (view 0) and for each view. The
 * per-view id map is insertion ordered, so getMembers returns members in the order the loader
 * added them, which the loader makes level then sequence order. Lookups for an unknown view fall
 * back to an empty map and yield null or an empty list.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度（epm_dimension）及其成员：维度结构的成员与各视图的成员，按视图 id 存放（0 为维度结构）
 */
public class Dimension extends BaseCache {

    public static final String USERDEFINED_MEMBER_MODEL = "epm_userdefinedmembertree";

    private final String shortNumber;
    private final String memberModel;
    private final int seq;
    /**
     * Insertion ordered, so getViews returns views in the order they were added.
     */
    private final Map<Long, View> views = new LinkedHashMap<>();
    /**
     * The outer key is the view id, with 0 for the structure. A second member with the same id, or
     * the same number, in one view replaces the first in that map.
     */
    private final Map<Long, Map<Long, Member>> membersById = new HashMap<>();
    private final Map<Long, Map<String, Member>> membersByNumber = new HashMap<>();

    public Dimension(Long id, String number, String name, String shortNumber, String memberModel, int seq) {
        super(id, number, name);
        this.shortNumber = shortNumber;
        this.memberModel = memberModel;
        this.seq = seq;
    }

    /** 成员结构表：系统维度见 SysDimensionEnum，其余为 t_eb_structofdefined */
    public static String getMemberTable(String memberModel) {
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByMemberTreemodel(memberModel);
        return sysDim != null ? sysDim.getMemberTreetable() : "t_eb_structofdefined";
    }

    public String getMemberTable() {
        return getMemberTable(memberModel);
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public int getSeq() {
        return seq;
    }

    public boolean hasUserDefinedDim() {
        return USERDEFINED_MEMBER_MODEL.equals(memberModel);
    }

    /** 预置维度：有自己的成员模型；自定义维度共用 epm_userdefinedmembertree */
    public boolean isPreset() {
        return !hasUserDefinedDim();
    }

    /** 不指定成员时使用的“无”成员，如 InternalCompany（简码 IC）的 ICNone */
    public String getNoneNumber() {
        // For example, a short number IC gives ICNone; a null short number gives nullNone by
        // string concatenation.
        return shortNumber + "None";
    }

    void addView(View view) {
        views.put(view.getId(), view);
    }

    void addMember(Member member) {
        // Each call writes both indexes for the member's view; keep them in step if either write
        // changes.
        membersById.computeIfAbsent(member.getViewId(), k -> new LinkedHashMap<>()).put(member.getId(), member);
        membersByNumber.computeIfAbsent(member.getViewId(), k -> new HashMap<>()).put(member.getNumber(), member);
    }

    public Collection<View> getViews() {
        return views.values();
    }

    public View getView(Long viewId) {
        return views.get(viewId);
    }

    /** viewId 为空或 0：维度结构中的成员 */
    public Member getMember(Long viewId, Long memberId) {
        return membersById.getOrDefault(IDUtils.toLong(viewId), Collections.emptyMap()).get(memberId);
    }

    public Member getMember(Long viewId, String number) {
        return membersByNumber.getOrDefault(IDUtils.toLong(viewId), Collections.emptyMap()).get(number);
    }

    public Member getStructOfMember(Long memberId) {
        return getMember(0L, memberId);
    }

    public Member getStructOfMember(String number) {
        return getMember(0L, number);
    }

    /** 视图（或维度结构）的全部成员，按级次、顺序号 */
    public List<Member> getMembers(Long viewId) {
        // Returns a fresh list, so callers may sort or filter it without touching the cached map.
        return new ArrayList<>(membersById.getOrDefault(IDUtils.toLong(viewId), Collections.emptyMap()).values());
    }
}
