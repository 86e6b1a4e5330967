package kd.ai.chatbi.service;

/**
 * 主题服务（经 ServiceFactory 取用）
 */
public class TopicService {
}
