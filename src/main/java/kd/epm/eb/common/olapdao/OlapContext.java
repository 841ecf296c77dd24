package kd.epm.eb.common.olapdao;

/**
 * 线程内的多维数据上下文：下一次保存的审计上下文
 */
public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }
}
