/*
 * Passes the task straight to CBIThreadUtils.execute and returns no handle, so callers cannot wait
 * on or inspect the task.
 */
package kd.ai.chatbi.recallengine.common.utils;

import kd.ai.chatbi.common.utils.CBIThreadUtils;

/**
 * Fire-and-forget tasks of the recall engine; they share the one pool of CBIThreadUtils.
 */
public class RecallThreadUtils {

    public static void execute(Runnable task) {
        CBIThreadUtils.execute(task);
    }
}
