/*
 * Supplies list rows for the approval bill list. It reads every row up to getMaxCount and passes
 * them to ApproveBillListPlugin.setAuditorDataOf with the owning plugin to fill auditor data. It
 * then returns only the requested page. A failure while setting auditors is logged, and the rows
 * are still returned.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

class ApproveBillListPluginClosure extends ListDataProvider{

    @Override
    public DynamicObjectCollection getData(int offset, int limit){
        long startTime = System.currentTimeMillis();
        // Offset and limit are ignored here so auditor data is set on the whole result before
        // paging.
        DynamicObjectCollection collection = super.getData(0, getMaxCount());
        List<String> pkId = new ArrayList<>(16);
        collection.forEach(v->pkId.add(String.valueOf(v.getPkValue())));
        if(pkId.size()>0) {
            try {
                ApproveBillListPlugin.setAuditorDataOf(this.outer, collection, pkId);//设置审核人数据
            }
            catch(Exception e){
                ApproveBillListPlugin.getLog().error("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常",e);
            }
        }
        long endTime = System.currentTimeMillis();
        ApproveBillListPlugin.getLog().info("审核人数据加载B 用时： "+(endTime-startTime)+"ms");
        //按分页参数截取当前页数据
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection(collection.getDynamicObjectType(),collection.getParent());
        // If offset lies past the end, the page starts at the last full-page boundary. For
        // example, size 25, limit 10 and offset 30 gives 25/10*10 = 20 and an end of min(40,25) =
        // 25, so rows 20–24. With offset 10 the rows are 10–19.
        int start = collection.size()>offset?offset:(collection.size()/limit*limit);
        dynamicObjects.addAll(collection.subList(start, Math.min(limit + offset,collection.size())));
        return dynamicObjects;
    }

    /**
     * The owning plugin is handed to setAuditorDataOf on every load.
     */
    final ApproveBillListPlugin outer;

    ApproveBillListPluginClosure(ApproveBillListPlugin outer){
        super();
        this.outer= outer;
    }
}
