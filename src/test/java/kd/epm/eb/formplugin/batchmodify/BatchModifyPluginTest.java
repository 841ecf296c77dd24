/*
 * Drives the batch-modify form over rows of t_eb_template. openFor passes the chosen ids as JSON
 * under the pojo class name; the test picks a field and value, clicks OK, and flags reads the two
 * columns from the table to see which rows changed.
 */
package kd.epm.eb.formplugin.batchmodify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

class BatchModifyPluginTest {

    private final FormView parent = new FormView();

    @BeforeEach
    void templates() {
        // Run-rule 0 and sync-rule 1, so an untouched row reads "01".
        DB.execute(DbUtils.EPM_DBROUTE, "delete from t_eb_template");
        for (long id = 1; id <= 3; id++) {
            DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_template (fid, fnumber, frunrulewhenopen, fsynccalcrule) values (?, ?, '0', '1')",
                    new Object[]{id, "T" + id});
        }
    }

    private FormView openFor(Long... ids) {
        BatchModifyPojo pojo = new BatchModifyPojo();
        Collections.addAll(pojo.getIdLongSet(), ids);
        return FormView.open(BatchModifyPlugin.eb_batch_modify,
                Collections.singletonMap(BatchModifyPojo.class.getName(), JsonUtils.getJsonString(pojo)), parent);
    }

    /**
     * Run-rule column first: a "01" row reads "11" after run-rule is set.
     */
    private String flags(long id) {
        try (DataSet ds = DB.queryDataSet("test", DbUtils.EPM_DBROUTE, "select frunrulewhenopen, fsynccalcrule from t_eb_template where fid = ?", new Object[]{id})) {
            Row row = ds.next();
            return row.getString("frunrulewhenopen") + row.getString("fsynccalcrule");
        }
    }

    @Test
    void okSetsTheChosenFlagOfTheChosenTemplatesAndReturnsThePojo() {
        FormView view = openFor(1L, 2L);
        // Choosing the field also sets the value control's caption to that field's label.
        view.getModel().setValue("modify_key_combofied", "runrulewhenopen");
        assertEquals("打开报表运行规则", ((LocaleString) view.controlMetadata.get("value").get("caption")).getLocaleValue());
        view.getModel().setValue("value", Boolean.TRUE);
        view.click("btnok");

        // Only the chosen ids 1 and 2 change; 3 keeps "01".
        assertEquals("11", flags(1));
        assertEquals("11", flags(2));
        assertEquals("01", flags(3));
        assertEquals(Collections.singletonList("成功"), parent.successNotifications);
        // The form closes and returns the pojo as JSON with the button key and both ids.
        BatchModifyPojo back = JsonUtils.readValue((String) view.getReturnData(), BatchModifyPojo.class);
        assertEquals("btnok", back.getKeyString());
        assertEquals(2, back.getIdLongSet().size());
        assertTrue(view.isClosed());
        // One log row with key batchEdit records the value 1 and the template numbers.
        assertEquals("批量修改打开报表运行规则状态：1,报表:1,2", QueryServiceHelper.queryOne("bos_log_operation", "opdescription",
                new QFilter[]{new QFilter("opkey", "=", "batchEdit")}).getString("opdescription"));

        // Other field, false value: template 3's sync flag goes from 1 to 0.
        FormView sync = openFor(3L);
        sync.getModel().setValue("modify_key_combofied", "synccalcrule");
        sync.getModel().setValue("value", Boolean.FALSE);
        sync.click("btnok");
        assertEquals("00", flags(3));
    }

    @Test
    void blankFieldIsRefusedAndCancelCloses() {
        FormView view = openFor(1L);
        // OK without a field shows an error, keeps the form open and leaves the table unchanged.
        view.click("btnok");
        assertEquals(Collections.singletonList("请选择需要批量编辑的字段。"), view.errorNotifications);
        assertFalse(view.isClosed());
        assertEquals("01", flags(1));
        view.click("btncancel");
        assertTrue(view.isClosed());
    }
}
