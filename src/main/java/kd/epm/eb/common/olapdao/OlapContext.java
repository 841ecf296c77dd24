/*
 * Offers a setter for the next save's audit context; calls have no effect.
 */
package kd.epm.eb.common.olapdao;

/**
 * 线程内的多维数据上下文：下一次保存的审计上下文
 */
public class OlapContext {

    public static void setSaveDataContext(SaveDataContext context) {
        // 没有读取审计上下文的地方，不保存
    }
}
