/*
 * Lets the user pick, per budget dimension, the member range that a set of rule cases runs over,
 * and stores that range as JSON in eb_rulecaseexecrange records. On new data it lists the model's
 * dimensions into the page cache, builds one text field per dimension on the client, registers
 * matching entity properties, and pre-fills the fields from the first listed rule case that
 * already has a stored range. Clicking a field opens a range F7; its close callback writes the
 * display text to the model and the chosen conditions, as JSON, to the page cache under the field
 * key. Clearing a field drops that cache entry. Saving reads the cache entries back, detaches the
 * rule cases from older range records and writes one new record covering all of them.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/***
 * 规则任务执行范围选择插件
 */
public class RuleCaseExecRangeSelPlugin extends AbstractFormPlugin implements DynamicPage, BeforeF7SelectListener{

    private static final String ALL = "allDims";//所有的维度信息 id,name,number
    private static final String CONTENT_PANEL = "contentpanel";
    /**
     * Page cache key for the semicolon-joined keys of the generated dimension fields, read later
     * when properties are registered or bound.
     */
    private static final String CONTENT_FIELDS = "contentFields";
    /**
     * Entity metadata of this form, read once per plugin instance in bindCtrlMapping and reused
     * for each field added there.
     */
    private EntityMetadata entityMeta = null;
    public static final long MAX_RANGE_SIZE = 100000000;


    private static final Log log = LogFactory.getLog(RuleCaseExecRangeSelPlugin.class);

    @Override
    public void  initialize()  {
        // When the dynamic page helper exists for this view it binds its control mapping; any
        // exception goes to the shared handler instead of propagating.
        try {
            super.initialize();
            if(this.getPage(this.getView()) != null) {
                this.getPage(this.getView()).bindCtrlMapping(this.getView());
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#initialize", e);
        }

    }

    @Override
    public void registerListener(EventObject e){
        try {
            super.registerListener(e);
            // Only the two buttons are registered here; the generated dimension fields get this
            // plugin as click listener in onGetControl.
            addClickListeners(  "btnok", "btnsaverange");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#registerListener", ex);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e){
        try {
            super.afterCreateNewData(e);
            // Order matters: loadAllDim fills the dimension cache that initContentPanel reads, and
            // initContentPanel writes the field key list that bindCtrlMapping needs before values
            // can be set on those fields.
            loadAllDim();
            initContentPanel();
            this.bindCtrlMapping();
            List<Long> ruleCaseIds = this.getRuleCaseIds();
            // Loads every range record whose multi-select id list contains any of the rule cases
            // passed to this form.
            DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "execrange,ruleexeccaseids",
                    new QFilter("ruleexeccaseids.fbasedataid_id", "in", ruleCaseIds).toArray());
            if(ruleCaseSelRanges != null && ruleCaseSelRanges.length>0){
                // Maps each rule case id to the range of the record that lists it; if an id
                // appears in several records, the record loaded last wins.
                Map<Long, String> ruleCaseIdExecRangeMap = new HashMap<>(ruleCaseIds.size());
                for (DynamicObject ruleCaseSelRange : ruleCaseSelRanges) {
                    String execRange = ruleCaseSelRange.getString("execrange");
                    DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection("ruleexeccaseids");
                    for (DynamicObject ruleExecCaseId : ruleExecCaseIds) {
                        ruleCaseIdExecRangeMap.put(ruleExecCaseId.getLong("fbasedataid_id"), execRange);
                    }
                }
                String execRange = "";//只取第一个有范围的值
                // Walks the ids in the order they were passed, so for ids [A, B] where only B has
                // a stored range, B's range fills the form.
                for (Long ruleCaseId : ruleCaseIds) {
                    String _execRange = ruleCaseIdExecRangeMap.get(ruleCaseId);
                    if(StringUtils.isNotEmpty(_execRange)){
                        execRange = _execRange;
                        break;
                    }
                }
                if(StringUtils.isNotEmpty(execRange)){
                    // The stored JSON is keyed by dimension number, as written by saveExecRange,
                    // and is translated below to field keys (sign) through dimSignMap.
                    Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(execRange, new TypeReference<Map<String, List<MemberCondition>>>() {});
                    List<Map<String, String>> list = this.getAllDims();
                    Map<String,String> dimSignMap = new HashMap<>(list.size());
                    for (Map<String, String> map : list) {
                        dimSignMap.put(map.get("number"), map.get("sign"));
                    }
                    IPageCache pageCache = this.getPageCache();
                    IDataModel dataModel = getModel();
                    dimSignMap.forEach((k,v)->{
                        List<MemberCondition> memberConditions = memberListMap.get(k);
                        if(CollectionUtils.isNotEmpty(memberConditions)){
                            StringBuilder sb = new StringBuilder();
                            for (MemberCondition memberCondition : memberConditions) {
                                sb.append(memberCondition).append(",");
                            }
                            // Drops the trailing comma; the list is known to be non-empty here.
                            // The value is shown in the field and the JSON is cached so that
                            // saving and the F7 preselection both see it.
                            sb.setLength(sb.length()-1);
                            dataModel.setValue(v,sb.toString());
                            pageCache.put(v, JsonUtils.getJsonString(memberConditions));
                        }
                    });
                }
            }
        }catch (Exception ex){
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#afterCreateNewData", ex);
        }
    }

    /***
     * 初始化所有的维度信息
     */
    private void loadAllDim() {
        // Reads the dimensions of the business model from the model cache and stores a serialized
        // list of string maps, one per dimension that gets a field.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        // Indexes dimensions by number, keeping the first on duplicate numbers.
        Map<String, Dimension> dimensionMap = dims.stream().collect(Collectors.toMap(BaseCache::getNumber, i -> i, (i1, i2) -> i1));
        // Account and Metric never get a field.
        Set<String> notSelDimSet = Sets.newHashSet(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Metric.getNumber());
        List<String> firstSelDims = Lists.newArrayList(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
        List<Map<String, String>> list = new ArrayList<>(dims.size());
        // The five fixed dimensions come first in this order. Their sign, member model followed by
        // seq, becomes both the field key and the page cache key for that field's conditions.
        for (String selDim : firstSelDims) {
            Dimension d = dimensionMap.get(selDim);
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(d.getId()));
            map.put("name", d.getName());
            map.put("number", d.getNumber());
            map.put("entity", d.getMemberModel());
            map.put("shortnumber", d.getShortNumber());
            map.put("seq", String.valueOf(d.getSeq()));
            map.put("sign", d.getMemberModel() + d.getSeq());
            list.add(map);
        }

        // All other dimensions follow in the order the model cache returned them, skipping the
        // excluded and the already added ones.
        for (Dimension d : dims) {
            if (!notSelDimSet.contains(d.getNumber()) && !firstSelDims.contains(d.getNumber())) {
                Map<String, String> map = new HashMap<>();
                map.put("id", String.valueOf(d.getId()));
                map.put("name", d.getName());
                map.put("number", d.getNumber());
                map.put("entity", d.getMemberModel());
                map.put("shortnumber", d.getShortNumber());
                map.put("seq", String.valueOf(d.getSeq()));
                map.put("sign", d.getMemberModel() + d.getSeq());
                list.add(map);
            }
        }
        // Serialized so later requests of the same page can rebuild the list through getAllDims.
        getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

    /**
     * Builds the field panel in memory, pushes it to the client and records which of its field
     * keys are dimension fields.
     */
    private void initContentPanel(){
        FlexPanelAp contentPanel = new FlexPanelAp();
        contentPanel.setKey(CONTENT_PANEL);

        List<Map<String, String>> list = this.getAllDims();
        addF7Items(contentPanel, list, false ,false);

        // The panel exists only as metadata sent to the client, so the server-side entity still
        // needs the matching properties (see getEntityType and bindCtrlMapping).
        this.updateControlMetadata(CONTENT_PANEL, contentPanel.createControl());

        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : contentPanel.getItems()){
            // Only keys passing checkControlKey are recorded; with keys a and b the loop yields
            // "a;b;" and the trailing separator is removed.
            if(checkControlKey(ap.getKey())){
                sb.append(ap.getKey()).append(";");
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        getPageCache().put(CONTENT_FIELDS, sb.toString());
    }

    protected List<Map<String, String>> getAllDims() {
        // Reloads the dimension list if the cache entry is missing, so callers always get the list
        // with keys id, name, number, entity, shortnumber, seq and sign.
        if (this.getPageCache().get(ALL) == null) {
            this.loadAllDim();
        }
        return SerializationUtils.fromJsonString(this.getPageCache().get(ALL), List.class);
    }

    /**
     * Adds one text field per dimension map to the panel, keyed by the map's sign; single and lock
     * only change editing, title and label layout.
     */
    protected void addF7Items(FlexPanelAp pageviewpanel, List<Map<String, String>> list, boolean single, boolean lock) {
        Set<String> mustInputSet = Sets.newHashSet(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber());
        for(Map<String, String> e : list) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setWidth(new LocaleString("200px"));
            f7Field.setKey(e.get("sign"));
            f7Field.setQuickAddNew(false);
            f7Field.setFireUpdEvt(true);
            f7Field.setShowTitle(false);
            Field<?> basedata;
            basedata = new TextField();
            // The five fixed dimensions are marked as required input.
            if (mustInputSet.contains(e.get("number"))) {
                basedata.setMustInput(true);
            }

            // Unlocked fields get edit style 1 and a visible title; this form always passes lock
            // false.
            if (!lock) {
                ((TextField)basedata).setEditStyle(1);
                f7Field.setShowTitle(true);
            }

            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));
            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("1px");
            padding.setLeft("30px");
            margin.setLeft("10px");
            margin.setRight("10px");
            margin.setTop("1px");


            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);
            f7Field.setStyle(style);
            // Horizontal label layout applies only when both single and lock are set.
            if (single && lock) {
                f7Field.setLabelDirection("h");
            }
            f7Field.setFireUpdEvt(true);
            pageviewpanel.getItems().add(f7Field);
        }


    }

    @Override
    public void click(EventObject evt){
        try {
            super.click(evt);
            String key = ((Control)evt.getSource()).getKey();
            // A generated dimension field was clicked: open the range F7 for its dimension.
            if (checkControlKey(key)) {
                String number = "";
                List<Map<String, String>> list = this.getAllDims();
                // Resolves the dimension number from the clicked field key by matching sign; stays
                // empty if no dimension matches.
                for (Map<String, String> map : list) {
                    if (key.equals(map.get("sign"))) {
                        number = map.get("number");
                        break;
                    }
                }

                List<MemberCondition> con_list = null;
                // Existing conditions for this field are passed as preselection, and the view of
                // the first condition, or 0 when there is none, opens the F7 on that view.
                String memberConStr = this.getPageCache().get(key);
                Long viewId = 0L;
                if (StringUtils.isNotEmpty(memberConStr)) {
                    con_list = JsonUtils.readValue(memberConStr, new TypeReference<List<MemberCondition>>() {});
                    viewId = con_list.isEmpty() ? viewId : IDUtils.toLong(con_list.get(0).getViewId());
                }

                Long modelId = this.getModelId();
                List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("model", "=", modelId));

                // The field key is the callback action id, which is how closedCallBack knows which
                // field to fill.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                RangeF7Param param = new RangeF7Param();
                param.setBizModelId(getBizModelId());
                param.setCon_list(con_list);
                param.setCloseCallBack(closeCallBack);
                param.setqFilters(qFilters);
                param.setSign(key);
                param.setEnableView(true);
                param.setOpenProperty(true);
                param.setMultiVariable(true);

                // 预算期间：需要变量，且不允许选择根节点
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                    param.setIsNeedVar("isNeedVar");
                    param.setCanSelectBudgetPeriodRoot(false);
                }

                CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
            } else if (key.equals("btnok")) {
                // Saves the range, then returns the rule case ids as JSON to the parent form and
                // closes.
                List<Long> ruleCaseIds = this.getRuleCaseIds();
                this.saveExecRange(ruleCaseIds); //保存真实数据
                this.getView().returnDataToParent(SerializationUtils.toJsonString(ruleCaseIds));
                this.getView().close();
            }else if (key.equals("btnsaverange")) {
                // Saves the range but keeps the form open.
                List<Long> ruleCaseIds = this.getRuleCaseIds();
                this.saveExecRange(ruleCaseIds); //保存真实数据
                getView().showSuccessNotification(ResManager.loadKDString("保存执行范围成功。","RuleCase_82","epm-eb-formplugin",new Object[0]));
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#click", e);
        }
    }

    /**
     * Builds a JSON map from dimension number to the cached conditions of its field, removes the
     * given rule cases from every existing range record, deletes records left with no rule case,
     * and saves one new record for all given rule cases.
     */
    private void saveExecRange(List<Long> ruleCaseIds){
        List<Map<String, String>> list = this.getAllDims();
        Map<String,String> dimSignMap = new HashMap<>(list.size());
        for (Map<String, String> map : list) {
            dimSignMap.put(map.get("number"), map.get("sign"));
        }
        Map<String, List<MemberCondition>> memberListMap = new HashMap<>(list.size());
        IPageCache pageCache = this.getPageCache();
        // Dimensions without cached conditions are left out, so a cleared field does not appear in
        // the saved JSON.
        dimSignMap.forEach((k,v)->{
            String memStr = pageCache.get(v);
            if(StringUtils.isNotEmpty(memStr)){
                List<MemberCondition> memberConditions = JsonUtils.readValue(memStr, new TypeReference<List<MemberCondition>>() {});
                memberListMap.put(k,memberConditions);
            }
        });
        String selRange = JsonUtils.getJsonString(memberListMap);
        // Loads only the id list, which is all that is changed on the old records.
        DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "ruleexeccaseids",
                new QFilter("ruleexeccaseids.fbasedataid_id", "in", ruleCaseIds).toArray());
        if(ruleCaseSelRanges != null && ruleCaseSelRanges.length>0){
            boolean ruleCaseIsEmpty = false;
            for (DynamicObject ruleCaseSelRange : ruleCaseSelRanges) {
                DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection("ruleexeccaseids");
                // Detaches the rule cases being saved from each old record; a record that also
                // listed other cases keeps those.
                ruleExecCaseIds.removeIf(e->ruleCaseIds.contains(e.getLong("fbasedataid_id")));
                if(CollectionUtils.isEmpty(ruleExecCaseIds)){
                    ruleCaseIsEmpty = true;
                }
            }
            // All loaded records are saved first, including those about to be deleted.
            SaveServiceHelper.save(ruleCaseSelRanges);
            if(ruleCaseIsEmpty){
                // Deletes only the records whose id list became empty after removal.
                QFilter[] filters = new QFilter("id", "in", java.util.Arrays.stream(ruleCaseSelRanges).filter(r -> CollectionUtils.isEmpty(r.getDynamicObjectCollection("ruleexeccaseids"))).map(DynamicObject::getPkValue).toArray()).toArray();
                DeleteServiceHelper.delete("eb_rulecaseexecrange", filters);
            }
        }
        // The new record gets a fresh global id and always the name and number "default".
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulecaseexecrange");
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        dynamicObject.set("name", "default");
        dynamicObject.set("number", "default");
        dynamicObject.set("model", getModelId());
        dynamicObject.set("bizmodelid", getBizModelId());
        DynamicObjectCollection ruleExecCaseIds = dynamicObject.getDynamicObjectCollection("ruleexeccaseids");
        for (Long ruleCaseId : ruleCaseIds) {
            DynamicObject ruleCase = new DynamicObject(ruleExecCaseIds.getDynamicObjectType());
            ruleCase.set("fbasedataid_id",ruleCaseId);
            ruleExecCaseIds.add(ruleCase);
        }
        dynamicObject.set("ruleexeccaseids", ruleExecCaseIds);
        dynamicObject.set("execrange", selRange);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Adds a text property and runtime control for each recorded field key that the entity type
     * does not yet have, so model values can be set on fields created after the type was built.
     */
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }

        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if (entityMeta == null) {
            // Resolves the form metadata by the entity name, then its entity metadata, which
            // receives the new text fields.
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }

        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            if (!props.containsKey(field)) {
                // Each missing key is added to the content panel container.
                addTextFieldToMainEntity(getControl(CONTENT_PANEL), mainEntityType, entityMeta, field, getModel(), getView());
            }
        }
    }

    /**
     * Adds a text property for the key to the main entity, and also to the entry's item type when
     * the container is an entry grid, then builds a runtime text control bound to the given model
     * and view and appends it to the container.
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey,
            IDataModel model, IFormView view) {
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);

        //将字段PROP添加到主实体(含分录内)
        targetEntity.addProperty(fieldprop);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }
        //构建MetaData动态元数据
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        field.setFireUpdEvt(true);

        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setEntityMetadata(entityMeta);
        // The text field is also added to the entity metadata items so that the field built below
        // belongs to that entity.
        entityMeta.getItems().add(textField);

        field.setField(textField);
        //创建运行时控件树并添加到目标容器
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    /**
     * Sends an updateControlMetadata client action carrying the control key and its metadata map.
     */
    private void updateControlMetadata(String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        // A control without children gets an empty items array rather than none.
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }

        paras.add(ctl);
        this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String ctrlKey = e.getProperty().getName();
            // Only the first change in the set is inspected.
            ChangeData changeData = e.getChangeSet()[0];
            // When a dimension field goes from non-empty text to empty, its cached conditions are
            // cleared so a later save does not keep them.
            if (checkControlKey(ctrlKey) && changeData.getOldValue() instanceof String && StringUtils.isNotEmpty((String) changeData.getOldValue())
                    && changeData.getNewValue() instanceof String && StringUtils.isEmpty((String) changeData.getNewValue())) {
                getPageCache().put(ctrlKey, null);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#propertyChanged", ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e){
        try {
            super.onGetControl(e);
            String ctrlKey = e.getKey();
            if (this.checkControlKey(ctrlKey)) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#onGetControl", ex);
        }

    }

    /**
     * Dimension field keys are recognised by prefix: a key starting with "epm_" or "eb_" counts,
     * while "btnok" or null do not.
     */
    protected boolean checkControlKey(String controlKey) {
        if (controlKey == null) {
            return false;
        } else {
            return controlKey.startsWith("epm_") || controlKey.startsWith("eb_");
        }
    }

    @Override
    public Long getModelId() {
        Long modelId = 0L;
        try {
            modelId = getView().getFormShowParameter().getCustomParam("model");
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getModelId", e);
        }
        return modelId;
    }

    public Long getBizModelId() {
        // Business model id from the custom parameter "bizModel"; 0 is returned if reading throws.
        Long bizModelId = 0L;
        try {
            bizModelId =  getView().getFormShowParameter().getCustomParam("bizModel");
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getBizModelId", e);
        }
        return bizModelId;
    }

    public List<Long> getRuleCaseIds() {
        // Rule case ids are passed as a Base64-serialized list in the custom parameter
        // "ruleCaseIds"; if reading fails, an empty list is returned.
        List<Long> ruleCaseIds = new ArrayList<>(16);
        try {
            String ruleCaseIdsStr = getView().getFormShowParameter().getCustomParam("ruleCaseIds");
            ruleCaseIds = SerializationUtils.deSerializeFromBase64(ruleCaseIdsStr);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getRuleCaseIds", e);
        }
        return ruleCaseIds;
    }

    /**
     * Replaces the form's entity type with a clone carrying a text property for every recorded
     * dimension field key, so the generated fields have model properties on each later request.
     */
    public void getEntityType(GetEntityTypeEventArgs e){
        try {
            MainEntityType newEntityType = (MainEntityType)e.getOriginalEntityType().clone();
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#getEntityType", ex);
        }

    }

    //注册动态PROPERTY
    private void registerDynamicProps(MainEntityType mainEntityType) {
        // Nothing is registered until initContentPanel has recorded the field keys.
        String f7MapFields = this.getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }

        String[] fields = f7MapFields.split(";");
        // Falls back to the model's current entity type when none is given.
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }

        for (String fieldKey : fields) {
            this.registerSimplePropWithId(mainEntityType, fieldKey);
        }

    }

    /**
     * Adds a plain text property named after the field key.
     */
    private void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        entityType.addProperty(textProp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionId = closedCallBackEvent.getActionId();
            // Callbacks from other actions are ignored.
            if (!this.checkControlKey(actionId)) {
                return;
            }

            if (closedCallBackEvent.getReturnData() != null) {
                if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection dyObjs = ((DynamicObjectCollection) closedCallBackEvent.getReturnData());
                    if (dyObjs != null) {
                        List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());
                        StringBuilder sb = new StringBuilder();
                        IModelCacheHelper modelCache = this.getIModelCacheHelper();
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
                        for (DynamicObject dyObj : dyObjs) {
                            String name = dyObj.getString("name");
                            String number = dyObj.getString("number");
                            String range = dyObj.getString("scope");

                            Long viewId = dyObj.getLong("viewid");
                            // Each row yields a condition from its number, name and scope,
                            // carrying the row's view id and id as strings.
                            MemberCondition memberCondition = new MemberCondition(number, name, "", range);
                            memberCondition.setViewId(IDUtils.toString(viewId));
                            memberCondition.setId(IDUtils.toString(dyObj.getString("id")));
                            String typeString = dyObj.getString("type");
                            // Rows of the property type are flagged as properties and their long
                            // number is set to the property number and the value number joined by
                            // "!", looked up by the row's mid.
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                                memberCondition.setProp(true);
                                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dyObj.getLong("mid"));
                                memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                            }
                            memberList.add(memberCondition);
                            sb.append(memberCondition).append(",");
                        }
                        // Removes the trailing comma; an empty collection gives an empty string
                        // instead of a negative length.
                        sb.setLength(Math.max(sb.length() - 1, 0));
                        String memberShow = sb.toString();
                        this.getModel().setValue(actionId, memberShow);
                        // Caches the JSON that saveExecRange reads and that click passes back to
                        // the F7 as preselection.
                        this.getPageCache().put(actionId, JsonUtils.getJsonString(memberList));
                        this.getView().updateView(actionId);
                    }
                }

            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeSelPlugin#closedCallBack", e);
        }
    }
}
