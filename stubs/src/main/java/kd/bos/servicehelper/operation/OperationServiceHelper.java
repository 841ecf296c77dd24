// Stand-in for the Cosmic platform's OperationServiceHelper: runs an entity's operation on the entity store.
package kd.bos.servicehelper.operation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.EntityStore;

/**
 * An entity's operations are its metadata: lines "operationKey operationType" in operations/&lt;entity&gt;.
 * The standard types submit and unsubmit move billstatus A (暂存) -> B (已提交) -> A; a bill in another
 * status is refused with a validation error, the others go through.
 */
public class OperationServiceHelper {

    /** operation type -> {status required, status after, refusal} */
    private static final Map<String, String[]> STATUS_CHANGES = new HashMap<>();

    static {
        STATUS_CHANGES.put("submit", new String[]{"A", "B", "单据%s不是暂存状态，不能提交。"});
        STATUS_CHANGES.put("unsubmit", new String[]{"B", "A", "单据%s不是已提交状态，不能撤销提交。"});
    }

    /** The operations run, in order, for whoever drives the platform. */
    public static final List<Executed> executed = new CopyOnWriteArrayList<>();

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        String[] change = STATUS_CHANGES.get(operationType(entityNumber, operationKey));
        if (change == null) {
            throw new KDBizException("实体" + entityNumber + "没有操作" + operationKey + "。");
        }
        executed.add(new Executed(operationKey, entityNumber, pkIds, option));
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (Object pk : pkIds) {
            DynamicObject bill = EntityStore.get(entityNumber, pk);
            if (bill == null || !change[0].equals(bill.getString("billstatus"))) {
                String billNo = bill == null || bill.getString("billno") == null ? String.valueOf(pk) : bill.getString("billno");
                errors.addErrorInfo(new OperateErrorInfo(pk, String.format(change[2], billNo)));
                continue;
            }
            bill.set("billstatus", change[1]);
            EntityStore.save(bill);
            result.getSuccessPkIds().add(pk);
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("操作失败。");
            result.getValidateResult().addValidateError(errors);
        }
        return result;
    }

    private static String operationType(String entityNumber, String operationKey) {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations/" + entityNumber)) {
            if (in == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2 && words[0].equals(operationKey)) {
                    return words[1];
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(entityNumber, e);
        }
    }

    /** One operation run: its key, entity, bills and options. */
    public static class Executed {

        public final String operationKey;
        public final String entityNumber;
        public final Object[] pkIds;
        public final OperateOption option;

        Executed(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.pkIds = pkIds;
            this.option = option;
        }
    }
}
