/*
 * Checks that ModelCacheContext builds a model cache from rows written by ModelTestData. The test
 * covers the dimensions in sequence, the dataset and business-model dimension lists, and member
 * long numbers and levels both in the full structure and in a view. It also covers the view groups
 * and a dataset's business model. The last step shows that adding a member clears the cache, so
 * the next getOrCreate sees the new member.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

class ModelCacheContextTest {

    @Test
    void buildsTheModelFromItsDimensionsMembersViewsBusinessModelsAndDatasets() {
        ModelTestData data = new ModelTestData("bgm");
        long ent = data.dimension("Entity", "epm_entitymembertree");
        long acc = data.dimension("Account", "epm_accountmembertree");
        long cus = data.dimension("Product", "epm_userdefinedmembertree");
        data.member(ent, "E", null);
        data.member(ent, "E1", "E");
        data.member(ent, "E11", "E1");
        data.member(acc, "A", null);
        data.member(cus, "P", null);
        long view = data.view(ent, "V", 0L);
        data.viewMember(view, "E", null);
        data.viewMember(view, "E11", "E");
        long bm = data.businessModel("BM", view);
        long ds = data.dataset("DS", bm, acc, ent);

        IModelCacheHelper cache = ModelCacheContext.getOrCreate(data.modelId);
        // Repeated getOrCreate for one model returns the same instance while nothing clears it.
        assertSame(cache, ModelCacheContext.getOrCreate(data.modelId));
        // The model is built with report type bgm, so it does not count as an EB model.
        assertFalse(cache.getModelobj().isModelByEB());
        assertEquals(Arrays.asList("Entity", "Account", "Product"), numbers(cache.getDimensionList()));
        // The dataset's dimensions follow the order in which they were added to it, Account then
        // Entity, not the model's sequence.
        assertEquals(Arrays.asList("Account", "Entity"), numbers(cache.getDimensionList(ds)));
        assertEquals(Arrays.asList("Entity", "Account"), numbers(cache.getDimensionListByBusModel(bm)));
        assertTrue(cache.getDimension(cus).hasUserDefinedDim());

        Member e11 = cache.getMember("Entity", null, "E11");
        // Long numbers join ancestors with '!', and levels count from 1 at the root, so E11 under
        // E1 under E is level 3.
        assertEquals("E!E1!E11", e11.getLongNumber());
        assertEquals(3, e11.getLevel());
        assertTrue(e11.isLeaf());
        assertFalse(cache.getDimension("Entity").getStructOfMember("E1").isLeaf());
        Member inView = cache.getMember("Entity", view, e11.getId());
        // In the view E11 sits directly under E, so its long number skips E1 and its parent is E's
        // id.
        assertEquals("E!E11", inView.getLongNumber());
        assertEquals(data.memberId(ent, "E"), inView.getParentId());
        // E1 was never placed in the view, so the lookup in the view finds nothing.
        assertNull(cache.getMember("Entity", view, "E1"));
        assertFalse(cache.getMember("Entity", view, "E").isLeaf());

        assertEquals(Collections.singletonMap("Entity", Collections.singletonList(view)), cache.getViewGroupViewsByBusModel(bm));
        assertEquals(Long.valueOf(bm), cache.getBusModelByDataSet(ds));
        data.member(ent, "E2", "E");
        // member() cleared the cache, so a fresh one is built; looking up with view id 0 finds E2,
        // which was placed in no view.
        assertEquals("E!E2", ModelCacheContext.getOrCreate(data.modelId).getMember("Entity", 0L, "E2").getLongNumber());
    }

    private static java.util.List<String> numbers(java.util.List<Dimension> dims) {
        return dims.stream().map(Dimension::getNumber).collect(Collectors.toList());
    }
}
