/*
 * Picks and formats agent avatars from the built-in photo library. New agents get a random library
 * photo, or the default photo when the library is empty. Stored images are turned into PNG data
 * URIs by getBase64Photo, and getPhotoUrl turns stored picture values into display addresses.
 */
package kd.ai.chatbi.service.agent.impl;

import java.security.SecureRandom;

import kd.ai.chatbi.utils.PathUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 智能体头像：内置头像库（cbi_agent_photo，图片以 Base64 保存）
 */
public class AgentPhotoService {

    private static final String PHOTO_FORM = "cbi_agent_photo";
    private static final String DATA_URI_PREFIX = "data:image/png;base64,";
    /**
     * A single shared generator is used for every random avatar pick.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 新建智能体时的头像：从头像库随机取一张，库为空时用默认头像
     */
    public static String initAgentPhoto() {
        DynamicObjectCollection photos = QueryServiceHelper.query(PHOTO_FORM, "id", null, "number");
        if (photos == null || photos.isEmpty()) {
            return defaultPhoto();
        }
        // nextInt(size) gives an index from 0 to size - 1 over the photos sorted by number.
        return getBase64Photo(photos.get(RANDOM.nextInt(photos.size())).getLong("id"));
    }

    /**
     * 默认头像：标记为默认的头像，没有时取编码最小的一张；库为空时为空串
     */
    public static String defaultPhoto() {
        DynamicObjectCollection photos = QueryServiceHelper.query(PHOTO_FORM, "id,isdefault", null, "number");
        if (photos == null || photos.isEmpty()) {
            return "";
        }
        // The first photo flagged isdefault in number order wins; with none flagged, the photo
        // with the smallest number is used.
        DynamicObject chosen = photos.stream().filter(photo -> photo.getBoolean("isdefault")).findFirst().orElse(photos.get(0));
        return getBase64Photo(chosen.getLong("id"));
    }

    /**
     * 保存的头像值转为可显示的地址：Base64 数据与完整地址原样返回，相对路径补上域名
     */
    public static String getPhotoUrl(String storedPicture) {
        if (storedPicture == null || storedPicture.trim().isEmpty()) {
            // Null and blank values come back unchanged, so a null stays null here instead of
            // becoming an empty string.
            return storedPicture;
        }
        return PathUtil.getImageFullUrl(storedPicture);
    }

    /**
     * @return 头像的 data URI，头像不存在时为空串
     */
    public static String getBase64Photo(long photoId) {
        // Reads from the cache-backed loader, so repeated lookups of the same photo avoid new
        // loads.
        DynamicObject photo = BusinessDataServiceHelper.loadSingleFromCache(photoId, PHOTO_FORM);
        if (photo == null) {
            return "";
        }
        String data = photo.getString("photo");
        // Data that already starts with "data:" is returned as is so the prefix is never doubled;
        // null becomes "".
        if (data == null || data.isEmpty() || data.startsWith("data:")) {
            return data == null ? "" : data;
        }
        // Example: stored "abc" becomes "data:image/png;base64,abc".
        return DATA_URI_PREFIX + data;
    }
}
