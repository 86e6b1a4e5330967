package kd.ai.chatbi.service;

/**
 * 第三方指标插件调用；实现在 trdmetric.service.TrdMetricInvokeService，这里沿用其静态方法。
 */
public class TrdMetricInvokeService extends kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService {
}
