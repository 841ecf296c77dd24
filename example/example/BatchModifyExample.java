/*
 * Runs one batch edit of report templates from start to finish. It inserts two template rows and
 * puts their ids into a BatchModifyPojo. It opens form eb_batch_modify with that pojo as JSON,
 * sets which key to edit and its value, and clicks OK. It then prints the rows from t_eb_template
 * and what the form passed back to the parent view.
 */
package example;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The host's part for one job: batch edit of report templates (form eb_batch_modify).
 */
public class BatchModifyExample {

    public static void main(String[] args) {
        DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_template (fid, fnumber, fname) values (1, 'T001', '收入预算表'), (2, 'T002', '费用预算表')");
        BatchModifyPojo pojo = new BatchModifyPojo();
        // Both ids must be added before the pojo is turned into JSON in the open call; ids added
        // afterwards never reach the form.
        pojo.getIdLongSet().add(1L);
        pojo.getIdLongSet().add(2L);

        FormView parent = new FormView();
        // The custom parameter's key is the pojo's class name and its value is the JSON text, so
        // the form finds the ids under that key.
        FormView view = FormView.open("eb_batch_modify",
                Collections.singletonMap(BatchModifyPojo.class.getName(), JsonUtils.getJsonString(pojo)), parent);
        // The combo picks which template column is edited; value is what every selected template
        // gets for it.
        view.getModel().setValue("modify_key_combofied", "runrulewhenopen");
        view.getModel().setValue("value", Boolean.TRUE);
        // Clicking btnok runs the edit. The query below then shows whether frunrulewhenopen
        // changed, and prints fsynccalcrule next to it for comparison.
        view.click("btnok");

        try (DataSet rows = DB.queryDataSet("example", DbUtils.EPM_DBROUTE, "select fid, fnumber, frunrulewhenopen, fsynccalcrule from t_eb_template order by fid")) {
            for (Row row : rows) {
                System.out.println("t_eb_template " + row.getLong("fid") + " " + row.getString("fnumber")
                        + " frunrulewhenopen=" + row.getString("frunrulewhenopen") + " fsynccalcrule=" + row.getString("fsynccalcrule"));
            }
        }
        // The parent's notifications, the return data and the closed flag show what the form
        // reported once the click finished.
        System.out.println("parent view: " + parent.successNotifications);
        System.out.println("returned to parent: " + view.getReturnData());
        System.out.println("closed: " + view.isClosed());
    }
}
