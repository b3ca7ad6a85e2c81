/*
 * Creates push action instances and runs background send tasks on one shared pool.
 */
package com.ai.ipu.push.server.action;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @ClassName: PushActionManager
 * @Description: Push操作实现类的实例化的创建
 */
public class PushActionManager {
    /**
     * One pool of 100 threads is shared by every fan-out publish. Tasks wait in the executor's
     * queue when all threads are busy.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(100);

    /**
     * Throws so the class is never instantiated, even through reflection.
     */
    private PushActionManager() {
        throw new PushServerException("PushActionManager无法被实例化");
    }

    /**
     * Push操作实例化
     *
     * @param clazz pushaction类类型
     * @return IPushAction
     * @throws Exception 异常
     */
    public static IPushAction createPushAction(Class<IPushAction> clazz) throws Exception {
        // Delegates creation to InstanceManager.createBean.
        return (IPushAction) InstanceManager.createBean(clazz);
    }

    public static void executeActionByThreadPool(Runnable run){
        service.execute(run);
    }
}
