/*
 * Holds two shared executors for background work. Each one builds daemon threads with a fixed
 * name, so these threads don't keep the JVM alive.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpmThreadPools {

    /** 公共线程池：日志等后台更新，按提交顺序执行 */
    public static final ExecutorService CommPools = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "epm-comm-pool");
        thread.setDaemon(true);
        return thread;
    });

    /** 报表导出的线程池 */
    public static final ExecutorService exportConsumerExecuteThreadPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "epm-export-pool");
        thread.setDaemon(true);
        return thread;
    });
}
