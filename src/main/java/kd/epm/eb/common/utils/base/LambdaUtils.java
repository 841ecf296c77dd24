/*
 * Small functional helpers: finding the index of the first match and running code that may throw
 * checked exceptions.
 */
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.exception.KDException;

public class LambdaUtils {

    @FunctionalInterface
    public interface Block {
        void run() throws Exception;
    }

    /**
     * 第一个满足条件的元素的下标，没有时为 null
     */
    public static <T> Integer getTargetIndexInteger(List<T> list, Predicate<T> predicate) {
        // The first match wins, and the boxed Integer return lets null mean no match.
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return null;
    }

    /**
     * 执行代码块，异常原样抛出（受检异常包装为 KDException）。
     */
    public static void run(Block block) {
        try {
            block.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e);
        }
    }
}
