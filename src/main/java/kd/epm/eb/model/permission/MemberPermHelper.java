/*
 * Reads model managers from the managers entry of epm_model, either listing a user's models or
 * testing one model.
 */
package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系管理员：体系 epm_model 的分录 managers（字段 user）。
 */
public class MemberPermHelper {

    /** 当前用户管理的体系 */
    public static Collection<Long> getLimitedModelListByUser() {
        // The user comes from the current request context, so the result depends on the calling
        // thread's context.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> modelIds = new ArrayList<>(16);
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", new QFilter("managers.user", "=", userId).toArray())) {
            modelIds.add(model.getLong("id"));
        }
        return modelIds;
    }

    /** 用户是体系管理员，有整个体系的权限 */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        // The result is false both for an unknown model and for a model whose managers entry lacks
        // the user.
        return !QueryServiceHelper.query("epm_model", "id", new QFilter("id", "=", modelId).and("managers.user", "=", userId).toArray()).isEmpty();
    }
}
