/*
 * Checks ReportFormPlugin, the plugin of form eb_execanalysisrpt, against permission rows saved in
 * the entity store. setUp signs in USER, registers the app and maps the btnquery and export keys
 * to the EXPORT permission item. It then builds a FormView whose first plugin is the one under
 * test and whose page cache names the model. Each test grants items to USER and checks which
 * actions throw KDBizException, cancel the open, or reach the log and caches.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest.save;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelTestData;

class ReportFormPluginTest {

    static final String FORM = "eb_execanalysisrpt";
    /**
     * Fixed ids for the signed-in user and the app, and for a second model that grants must not
     * carry over to.
     */
    static final long USER = 5_514_900L, APP = 5_514_100L, OTHER_MODEL = 5_514_001L;
    /**
     * Permission item ids, used only as keys in the saved rows.
     */
    static final String VIEW = "47150e89000000ac", MODIFY = "4715a0df000000ac", EXPORT = "5514export00000ac";

    final ModelTestData model = new ModelTestData("eb");
    FormView view;
    ReportFormPlugin plugin;

    @BeforeEach
    void signIn() {
        RequestContext.signIn(USER, "rf");
        // The app and the two item mappings are saved only when the app is not yet in the store.
        if (EntityStore.get("bos_devportal_bizapp", APP) == null) {
            save("bos_devportal_bizapp", "id", APP, "number", "eb");
            save("eb_formpermitem", "formid", FORM, "key", "btnquery", "permitem", EXPORT);
            save("eb_formpermitem", "formid", FORM, "key", "export", "permitem", EXPORT);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParams(new HashMap<>());
        view = new FormView(parameter);
        plugin = (ReportFormPlugin) view.getPlugins().get(0);
        // The permission checks read the model from this page cache key; hyperLinkClick's outcome
        // changes when it is swapped.
        view.getPageCache().put("model", String.valueOf(model.modelId));
    }

    static void grant(long org, String permItem) {
        // One permission row for USER on this form and app. org carries the model the grant holds
        // in, or 0L in the licence test.
        save("perm_userpermdetail", "user", USER, "org", org, "bizapp", String.valueOf(APP), "entitytype", FORM, "permitem", permItem);
    }

    @Test
    void openIsRefusedByTheLicence() {
        grant(0L, VIEW);
        // Even with the view item granted, opening through FormView.open closes the form with the
        // app's licence message.
        FormView opened = FormView.open(FORM, Collections.emptyMap(), null);
        assertTrue(opened.isClosed());
        assertEquals(Collections.singletonList("应用eb没有可用的许可，不能使用eb_execanalysisrpt。"), opened.messages);
    }

    @Test
    void viewClickItemAndOperationNeedTheirPermissionItemInTheModel() {
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(view.getFormShowParameter());
        // With no view grant the open is cancelled with the no-view-permission message.
        plugin.checkViewPermPreOpen(open);
        assertTrue(open.isCancel());
        assertEquals("你没有该表单的查看权限。", open.getCancelMessage());
        // Once the show parameter has gone through ignoreSpecialPermCheck, a fresh check on it is
        // no longer cancelled.
        plugin.ignoreSpecialPermCheck(view.getFormShowParameter());
        PreOpenFormEventArgs child = new PreOpenFormEventArgs(view.getFormShowParameter());
        plugin.checkViewPermPreOpen(child);
        assertFalse(child.isCancel());

        Executable click = () -> plugin.beforeClick(new BeforeClickEvent(view.getControl("btnquery")));
        Executable item = () -> plugin.beforeItemClick(new BeforeItemClickEvent(view, "export", "export"));
        Executable operation = () -> plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate("export")));
        // A grant in another model does not count for the model in the page cache, so all three
        // actions are refused.
        grant(OTHER_MODEL, EXPORT);
        for (Executable refused : new Executable[]{click, item, operation}) {
            assertEquals("你没有此操作权限。", assertThrows(KDBizException.class, refused).getMessage());
        }
        // refresh has no permission item mapped in setUp, so its click goes through without a
        // grant.
        plugin.beforeItemClick(new BeforeItemClickEvent(view, "refresh", "refresh"));
        grant(model.modelId, EXPORT);
        for (Executable allowed : new Executable[]{click, item, operation}) {
            assertDoesNotThrow(allowed);
        }
    }

    @Test
    void hyperlinkNeedsTheModifyItemOrTheWholeModel() {
        HyperLinkClickEvent link = new HyperLinkClickEvent(view);
        assertEquals("你没有此操作权限。", assertThrows(KDBizException.class, () -> plugin.hyperLinkClick(link)).getMessage());
        // Being manager of the model is enough without the modify item.
        model.manager(USER);
        plugin.hyperLinkClick(link);

        // Manager rights don't reach another model, so after switching the cache the link is
        // refused until MODIFY is granted there.
        view.getPageCache().put("model", String.valueOf(OTHER_MODEL));
        assertThrows(KDBizException.class, () -> plugin.hyperLinkClick(link));
        grant(OTHER_MODEL, MODIFY);
        plugin.hyperLinkClick(link);
    }

    @Test
    void writeLogGoesToTheOperationLogAndDestoryClearsTheCaches() {
        // The log row takes the app number, the form id, and the first bridge's text as the
        // operation name.
        plugin.writeLog("export", new MultiLangEnumBridge("引出", "t_0", "epm-eb-formplugin"), new MultiLangEnumBridge("引出报表", "t_1", "epm-eb-formplugin"));
        DynamicObject log = QueryServiceHelper.queryOne("bos_log_operation", "bizappid,bizobjid,opname",
                new QFilter("userid", "=", USER).toArray());
        assertEquals("eb " + FORM + " 引出", log.getString("bizappid") + " " + log.getString("bizobjid") + " " + log.getString("opname"));

        // Kept to compare by identity: destory drops the model's cache, so getOrCreate afterwards
        // returns a different object.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model.modelId);
        plugin.destory();
        assertNotSame(cache, ModelCacheContext.getOrCreate(model.modelId));
    }
}
