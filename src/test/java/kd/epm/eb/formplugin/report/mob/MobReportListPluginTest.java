/*
 * Checks the order of the template rows the mobile report list shows for a task process. Setup
 * clears every fixture id and stores templates T1, T2 and T3. Each test builds a process whose
 * entries list the three templates with seq 1, opens the list with that process id and reads each
 * row back as number/seq/template id. A type "2" process orders by its scheme assignment, a type
 * "1" process by its task's entries for the process's org, and templates with a mobile report
 * configuration come first.
 */
package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

class MobReportListPluginTest {

    private static final long MODEL = 6100901L;
    private static final long ORG = 6100101L;
    private static final long OTHER_ORG = 6100102L;
    private static final long T1 = 6100001L;
    private static final long T2 = 6100002L;
    private static final long T3 = 6100003L;

    private final Map<Long, DynamicObject> templates = new HashMap<>();

    @BeforeEach
    void data() {
        // Deletes the whole id list from each of the five entities, so a rerun starts without
        // earlier fixture records.
        for (String entity : new String[]{"eb_templateentity", "eb_schemeassign", "eb_task", "eb_taskprocess", "eb_mobreportconfig"}) {
            EntityStore.delete(entity, Arrays.asList(T1, T2, T3, 6100201L, 6100202L, 6100401L, 6100402L, 6100301L, 6100302L, 6100303L, 6100304L, 6100501L, 6100502L));
        }
        for (long id : new long[]{T1, T2, T3}) {
            DynamicObject t = obj("eb_templateentity", id);
            // Numbers each template "T" plus its id minus 6100000, so T1 to T3 carry the numbers
            // T1 to T3.
            t.set("number", "T" + (id - 6100000L));
            // The saved objects are kept so process entries reference them and a test can rename
            // one in memory.
            templates.put(id, EntityStore.save(t));
        }
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        return o;
    }

    /**
     * Adds one entryentity row from alternating field-name/value pairs.
     */
    private void entry(DynamicObject owner, Object... fieldValues) {
        DynamicObject row = owner.getDynamicObjectCollection("entryentity").addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /**
     * A mobile configuration for a template; its presence moves that template ahead of the others.
     */
    private void mobConfig(long id, long template) {
        DynamicObject config = obj("eb_mobreportconfig", id);
        config.set("template", template);
        EntityStore.save(config);
    }

    /** A process of templates T1, T2, T3; the mobile list's rows as "number/seq". */
    private List<String> listOf(long processId, String type, DynamicObject source) {
        // Every entry gets seq 1, so any other order in the result comes from the list itself.
        DynamicObject process = obj("eb_taskprocess", processId);
        process.set("rptprocesstype", type);
        process.set("source", source);
        process.set("eborgid", obj("epm_entitymembertree", ORG));
        process.set("model", MODEL);
        for (long t : new long[]{T1, T2, T3}) {
            entry(process, "tempid", templates.get(t), "seq", 1);
        }
        EntityStore.save(process);
        Map<String, Object> params = new HashMap<>();
        params.put("processId", processId);
        params.put("billFormId", "eb_taskprocess");
        // The list form finds the process through processId and billFormId and shows one row per
        // process entry.
        BillList list = FormView.open("eb_mobreportlist", params, null).getControl("billlistap");
        return list.getCurrentRows().stream().map(r -> r.getDynamicObject("entryentity.tempid").getString("number") + "/"
                + r.getInt("entryentity.seq") + "/" + r.getLong("tempid_id")).collect(Collectors.toList());
    }

    @Test
    void schemeProcessListsMobileTemplatesFirstEachGroupInTheSchemeOrder() {
        DynamicObject assign = obj("eb_schemeassign", 6100201L);
        entry(assign, "template", T3, "seq", 1);
        entry(assign, "template", T1, "seq", 2);
        entry(assign, "template", T2, "seq", 3);
        EntityStore.save(assign);
        mobConfig(6100501L, T2);
        mobConfig(6100502L, T3);

        // T3 and T2 both have mobile configs and come first in the scheme's order (T3 seq 1, T2
        // seq 3), then T1. The seq column shows values other than the stored 1.
        assertEquals(Arrays.asList("T3/23/" + T3, "T2/23/" + T2, "T1/33/" + T1), listOf(6100301L, "2", assign));

        // a scheme that orders T3 only: the unordered ones follow by template number, not in the order they were saved
        DynamicObject partial = obj("eb_schemeassign", 6100202L);
        entry(partial, "template", T3, "seq", 1);
        EntityStore.save(partial);
        // Renames the object the next process's entries reference, so the list sees T4 without the
        // template being saved again.
        templates.get(T1).set("number", "T4");
        EntityStore.delete("eb_mobreportconfig", Arrays.asList(6100501L, 6100502L));
        assertEquals(Arrays.asList("T3/33/" + T3, "T2/33/" + T2, "T4/33/" + T1), listOf(6100304L, "2", partial));
    }

    @Test
    void taskProcessFollowsTheTasksOrderForItsOrgOrElseKeepsTheRows() {
        DynamicObject task = obj("eb_task", 6100401L);
        task.set("model", MODEL);
        // Only the ORG entries count here: the OTHER_ORG entry with seq 0 would otherwise put T1
        // first.
        entry(task, "entity", ORG, "template", T2, "seq", 1);
        entry(task, "entity", ORG, "template", T1, "seq", 2);
        entry(task, "entity", OTHER_ORG, "template", T1, "seq", 0);
        EntityStore.save(task);
        mobConfig(6100501L, T3);

        // T3 has a mobile layout; then the org's order T2, T1
        assertEquals(Arrays.asList("T3/23/" + T3, "T2/33/" + T2, "T1/33/" + T1), listOf(6100302L, "1", task));

        // a task that orders nothing for this org, and no mobile layout: the rows as they come
        DynamicObject otherTask = obj("eb_task", 6100402L);
        otherTask.set("model", MODEL);
        entry(otherTask, "entity", OTHER_ORG, "template", T3, "seq", 1);
        EntityStore.save(otherTask);
        EntityStore.delete("eb_mobreportconfig", Arrays.asList(6100501L));
        assertEquals(Arrays.asList("T1/1/" + T1, "T2/1/" + T2, "T3/1/" + T3), listOf(6100303L, "1", otherTask));
    }
}
