/*
 * Picks an image for an agent by keyword recall on a name, skipping images the agent was given
 * before. The cached comma list of used image ids sets the recall size, and recalled ids are
 * filtered against that list. The first unused id is appended to the cache and returned with its
 * Base64 content. When there is no recall result or no unused id, it returns an empty id with the
 * default image.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.recallengine.common.entity.RecallResultDTO;
import kd.ai.chatbi.service.agent.impl.AgentPhotoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.util.CollectionUtil;

/**
 * 获取图片
 */
public class AgentImageService{
    public static Map searchPhoto(String agentId, String name) {
        String cachekey=agentId;
        String photos=AgentCacheHelper.getAgentPhoto(cachekey);
        // A blank cache entry means the agent has no used images yet.
        List<String> photoList=StringUtils.isBlank(photos)?new ArrayList<>():Arrays.stream(photos.split(",")).collect(Collectors.toList());

        RecallProxyService recallProxyService=(RecallProxyService)ServiceFactory.getService("RecallProxyService");
        RecallResultDTO recallResult=recallProxyService.recallKeywordAgentPhoto(
                name,
                photoList.size()+1);
        if (recallResult == null||recallResult.getSimilarityMatch() == null|| recallResult.getSimilarityMatch().size()== 0) {
            return MapUtils.of("id","","url",AgentPhotoService.defaultPhoto());
        }
        List<String> matchResult =new ArrayList<>();
        // 收集尚未使用过的图片
        recallResult.getSimilarityMatch().stream().forEach(
                matchResultDTO -> {
                    matchResultDTO.getValue().forEach(value->{
                        value.getContent().forEach(content->{
                            // Ids are collected in recall order; duplicates across matches are
                            // kept.
                            if (!photoList.contains(content.getId())) {
                                matchResult.add(content.getId());
                            }
                        });
                    });
                }
        );
        if (CollectionUtil.isEmpty(matchResult)) {
            return MapUtils.of("id","","url",AgentPhotoService.defaultPhoto());
        }
        // The first unused match wins, and caching it stops the same agent from getting it again
        // on a later call.
        String id=matchResult.get(0);
        photoList.add(id);
        AgentCacheHelper.cacheAgentPhoto(cachekey,String.join(",",photoList));
        // The chosen id must be a numeric string, since Long.parseLong throws otherwise.
        return MapUtils.of("id",id,"url",AgentPhotoService.getBase64Photo(Long.parseLong(id)));
    }
}
