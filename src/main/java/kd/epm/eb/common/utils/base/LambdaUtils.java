package kd.epm.eb.common.utils.base;

import kd.bos.exception.KDException;

public class LambdaUtils {

    @FunctionalInterface
    public interface Block {
        void run() throws Exception;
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
