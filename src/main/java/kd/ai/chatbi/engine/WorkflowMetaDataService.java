/*
 * Removes one workflow's parsed definition from the workflow_metadata cache region, keyed by
 * workflow id, so the next use parses it again.
 */
package kd.ai.chatbi.engine;

import kd.ai.chatbi.utils.CacheUtils;

/**
 * 工作流元数据（解析后的工作流定义）的缓存，按工作流 id 存放
 */
public class WorkflowMetaDataService {

    static final String CACHE_REGION = "workflow_metadata";

    /**
     * 工作流保存后清除其缓存，下次使用时重新解析
     */
    public void clearMetaDataCache(String workflowId) {
        CacheUtils.remove(CACHE_REGION, workflowId);
    }
}
