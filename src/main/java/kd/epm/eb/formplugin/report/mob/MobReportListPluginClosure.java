/*
 * Supplies the rows of a mobile report list by extending ListDataProvider and reading the owning
 * MobReportListPlugin's data model on every fetch. When the header's rptprocesstype is "2", or
 * when both its id and source_id are set, it loads up to 10000 rows from the parent provider,
 * ignoring the requested limit. It then reorders them in memory so that rows whose template has a
 * mobile configuration come first. Template positions come from ReportSchemeTemplateSortService in
 * the first case and from MobReportHelper.getListData in the second. Reordered rows are stamped
 * with a seq of 23 if configured and 33 otherwise. In all other cases the parent provider pages
 * normally.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

class MobReportListPluginClosure extends ListDataProvider {
    final MobReportListPlugin plugin;
    MobReportListPluginClosure(MobReportListPlugin plugin){
        super();
        this.plugin = plugin;
    }
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The header entity is read again on each call, so changes to rptprocesstype, id,
        // source_id or eborgid apply to the next fetch.
        DynamicObject dataEntity = MobReportListPlugin.dataModelOf(plugin).getDataEntity();
        String rptprocesstype = dataEntity.getString("rptprocesstype");
        if(StringUtils.isNotEmpty(rptprocesstype) && "2".equals(rptprocesstype)){
            // A fixed cap of 10000 replaces limit so that the whole set can be reordered at once;
            // rows past the cap are never seen.
            DynamicObjectCollection data = super.getData(start, 10000);
            // An empty result is returned as is, before any lookup runs with an empty id set.
            if(CollectionUtils.isEmpty(data)){
                return data;
            }
            Set<Long> templateIdSet = data.stream().map((x) -> x.getDynamicObject("entryentity.tempid").getLong("id")).collect(Collectors.toSet());
            Set<Long> hasMobConfigProcess = MobReportHelper.getHasMobConfigProcess(templateIdSet);
            // Maps each template id to its position for the source_id scheme; rows in both groups
            // are ordered by these positions.
            Map<Long, Integer> templateSortInfoMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(dataEntity.getLong("source_id"), templateIdSet);
            //优先显示已配置移动端的报表
            if(CollectionUtils.isNotEmpty(hasMobConfigProcess)){
                Set<DynamicObject> hasMobConfig = data.stream().filter(x -> hasMobConfigProcess.contains(x.getDynamicObject("entryentity.tempid").getLong("id"))).collect(Collectors.toSet());
                // After this, data holds only the rows without a mobile configuration.
                data.removeAll(hasMobConfig);
                List<DynamicObject> collectNoConfig = data.stream().sorted((o1, o2) -> templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());
                List<DynamicObject> collectHasConfig = hasMobConfig.stream().sorted((o1, o2) -> templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(data.getDynamicObjectType(),data.getParent());
                for (DynamicObject dynamicObject : collectHasConfig) {
                    // Configured rows get 23 and the rest 33, and the configured ones are added
                    // first. For example, positions A:2 (configured), B:1 and C:3 (configured)
                    // come out as A, C, B.
                    dynamicObject.set("entryentity.seq",23);
                }
                dynamicObjectCollection.addAll(collectHasConfig);
                for (DynamicObject dynamicObject : collectNoConfig) {
                    dynamicObject.set("entryentity.seq",33);
                }
                dynamicObjectCollection.addAll(collectNoConfig);
                return dynamicObjectCollection;
            }
            // No template has a mobile configuration, so all rows are sorted by template position
            // and stamped 33.
            List<DynamicObject> collect = data.stream().sorted((o1, o2) -> templateSortInfoMap.get(o1.getDynamicObject("entryentity.tempid").getLong("id")).compareTo(templateSortInfoMap.get(o2.getDynamicObject("entryentity.tempid").getLong("id")))).collect(Collectors.toList());
            for (DynamicObject dynamicObject : collect) {
                dynamicObject.set("entryentity.seq",33);
            }
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(data.getDynamicObjectType(), data.getParent());
            dynamicObjectCollection.addAll(collect);
            return dynamicObjectCollection;
        }
        // The second mode applies only when the header has both its own id and a source_id.
        if (!IDUtils.isNull(dataEntity.getLong("id"))
                && !IDUtils.isNull(dataEntity.getLong("source_id"))) {
            DynamicObjectCollection data = super.getData(start, 10000);
            if(CollectionUtils.isEmpty(data)){
                return data;
            }

            // In this mode rows are keyed by the tempid_id column for sorting, while the
            // mobile-config check still uses the nested entryentity.tempid reference.
            Set<Long> tempid_id = data.stream().map(x -> x.getLong("tempid_id")).collect(Collectors.toSet());
            // Positions depend on this record, its source, the template ids, the plugin's model id
            // and the selected eborgid organisation, whose value is read as a DynamicObject
            // directly. A null map means no sorting is applied.
            Map<Long, Integer> sortInfo = MobReportHelper.getListData(dataEntity.getLong("id"), dataEntity.getLong("source_id"), tempid_id,
                    MobReportListPlugin.modelIdOf(plugin), ((DynamicObject) MobReportListPlugin.dataModelOf(plugin).getValue("eborgid")).getLong("id"));
            Set<Long> templateIdSet = data.stream().map((x) -> x.getDynamicObject("entryentity.tempid").getLong("id")).collect(Collectors.toSet());
            Set<Long> hasMobConfigProcess = MobReportHelper.getHasMobConfigProcess(templateIdSet);

            //优先显示已配置移动端的报表
            if(CollectionUtils.isNotEmpty(hasMobConfigProcess)){
                Set<DynamicObject> hasMobConfig = data.stream().filter(x -> hasMobConfigProcess.contains(x.getDynamicObject("entryentity.tempid").getLong("id"))).collect(Collectors.toSet());
                data.removeAll(hasMobConfig);
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(data.getDynamicObjectType(),data.getParent());
                for (DynamicObject dynamicObject : hasMobConfig) {
                    dynamicObject.set("entryentity.seq",23);
                }
                // Without sortInfo, configured rows are added in the set's iteration order, which
                // need not match fetch order.
                if(sortInfo != null){
                    // Positions are compared by subtraction: positions 5 and 2 give 3, so the row
                    // at position 2 comes first.
                    List<DynamicObject> collect = hasMobConfig.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                    dynamicObjectCollection.addAll(collect);
                } else {
                    dynamicObjectCollection.addAll(hasMobConfig);
                }
                for (DynamicObject dynamicObject : data) {
                    dynamicObject.set("entryentity.seq",33);
                }
                if(sortInfo != null){
                    List<DynamicObject> collect = data.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                    dynamicObjectCollection.addAll(collect);
                } else {
                    dynamicObjectCollection.addAll(data);
                }
                return dynamicObjectCollection;
            }
            //排序
            if(sortInfo != null){
                List<DynamicObject> collect = data.stream().sorted((o1, o2) -> sortInfo.get(o1.getLong("tempid_id")) - sortInfo.get(o2.getLong("tempid_id"))).collect(Collectors.toList());
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(data.getDynamicObjectType(),data.getParent());
                dynamicObjectCollection.addAll(collect);
                for (DynamicObject dynamicObject : collect) {
                    dynamicObject.set("entryentity.seq",33);
                }
                return dynamicObjectCollection;
            }
            // With no configured templates and no sort map, the fetched rows are returned
            // unchanged and without seq stamping.
            return data;
        }
        // Neither mode applies, so paging follows the requested start and limit.
        return super.getData(start, limit);
    }
}
