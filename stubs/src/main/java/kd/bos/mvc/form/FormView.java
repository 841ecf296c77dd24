// Stand-in for the Cosmic platform's FormView: a page built from its layout in forms/<formId>, which raises the
// form's events to its plug-ins and records what they show.
package kd.bos.mvc.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private FormShowParameter formShowParameter;
    private PageCache pageCache;
    private AbstractFormDataModel model;
    private IFormView parentView;
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final List<IFormPlugin> plugins = pluginProxy.getPlugIns();
    private final Map<String, String> layout = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** the columns of a list control: a third word on its layout line */
    private final Map<String, String> listFields = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** What the page showed, for whoever drives it. */
    public final List<String> successNotifications = new ArrayList<>();
    public final List<String> tipNotifications = new ArrayList<>();
    public final List<String> errorNotifications = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final List<FormView> shownForms = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enable = new HashMap<>();
    /** client actions: {action, param} */
    public final List<Object[]> clientActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView() {
    }

    public FormView(FormShowParameter parameter) {
        initialize(parameter);
    }

    /** Opens a form as Cosmic does: its layout, its plug-ins, then the open events. */
    public static FormView open(String formId, Map<String, Object> customParams, IFormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        FormView view = new FormView(parameter);
        view.parentView = parent;
        view.open();
        return view;
    }

    @Override
    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new AbstractFormDataModel(parameter.getFormId());
        services.put(FormViewPluginProxy.class, pluginProxy);
        services.put(IFormController.class, (IFormController) this::open);
        // Client actions are only recorded and never sent to a browser. Only updateControlMetadata
        // also changes state here, through this view's own updateControlMetadata.
        services.put(IClientViewProxy.class, (IClientViewProxy) (action, params) -> {
            clientActions.add(new Object[]{action, params});
            if ("updateControlMetadata".equals(action)) {
                List<?> keyAndMetadata = (List<?>) params;
                updateControlMetadata((String) keyAndMetadata.get(0), (Map<String, Object>) keyAndMetadata.get(1));
            }
        });
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + parameter.getFormId())) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (line.trim().isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                if ("plugin".equals(words[0])) {
                    addPlugin((IFormPlugin) Class.forName(words[1]).getDeclaredConstructor().newInstance());
                } else if ("entry".equals(words[0])) {
                    model.defineEntry(words[1], Arrays.copyOfRange(words, 2, words.length));
                } else {
                    layout.put(words[0], words[1]);
                    if (words.length > 2 && words[1].equals(BasedataEdit.class.getName())) {
                        model.defineBasedata(words[0], words[2]);
                    } else if (words.length > 2) {
                        listFields.put(words[0], words[2]);
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("form " + parameter.getFormId(), e);
        }
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (plugin instanceof IDataModelChangeListener) {
            model.addDataModelChangeListener((IDataModelChangeListener) plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** initialize, registerListener, preOpenForm (a plug-in may cancel), afterCreateNewData, beforeBindData, afterBindData; lists load. */
    public void open() {
        EventObject e = new EventObject(this);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            messages.add(pre.getCancelMessage());
            closed = true;
            return;
        }
        EventObject modelEvent = new EventObject(model);
        plugins.forEach(p -> p.afterCreateNewData(modelEvent));
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        for (Map.Entry<String, String> control : layout.entrySet()) {
            if (control.getValue().equals(BillList.class.getName())) {
                ((BillList) getControl(control.getKey())).refresh();
            }
        }
    }

    /** The user clicks a control of the layout. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on form " + getFormId());
        }
        control.click();
    }

    /** The user clicks a toolbar item. */
    public void itemClick(String itemKey) {
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
            listener.beforeItemClick(before);
            if (!before.isCancel()) {
                listener.itemClick(new ItemClickEvent(this, itemKey, itemKey));
            }
        }
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            if (layout.containsKey(key)) {
                try {
                    control = (Control) Class.forName(layout.get(key)).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(layout.get(key), e);
                }
                control.setKey(key);
            }
            // a control that is not on the layout is one a plug-in added at run time, if it gives one
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl();
            if (control == null) {
                return null;
            }
            control.setView(this);
            control.setModel(model);
            if (control instanceof BillList && listFields.containsKey(key)) {
                ((BillList) control).setListFields(listFields.get(key));
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Puts a control of the plug-in's making in place of the layout's one. */
    public void putControl(Control control) {
        control.setView(this);
        control.setModel(model);
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return (T) services.get(type);
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        if (type == IPageCache.class) {
            pageCache = (PageCache) service;
        }
        services.put(type, service);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmListener = listener;
    }

    /** The user answers the last confirm. */
    public void answerConfirm(MessageBoxResult result) {
        confirmListener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result));
    }

    /** Opens the child page: with its plug-ins where its layout is here, else only recorded. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        FormView child = new FormView(parameter);
        child.parentView = this;
        shownForms.add(child);
        child.open();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the page; a close callback of the parent's plug-in gets the returned data. */
    @Override
    public void close() {
        closed = true;
        plugins.forEach(IFormPlugin::destory);
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }
}
