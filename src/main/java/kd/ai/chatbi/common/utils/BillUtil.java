/*
 * Answers questions about forms and apps: form-based lookups query the host's form metadata table
 * by number, and the cloud lookup goes through AppMetadataCache. Each form lookup makes one query
 * per call and caches nothing. A null input gives null rather than an error.
 */
package kd.ai.chatbi.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Facts about forms and apps from the host's form metadata (bos_formmeta).
 */
public class BillUtil {

    /**
     * Host table of form metadata, filtered by the form's number.
     */
    private static final String FORM_META = "bos_formmeta";

    /**
     * The id of the app that the form belongs to, or null for an unknown form.
     */
    public static String getAppId(String entityNumber) {
        // Selects only bizappid, so the row holds just that field.
        DynamicObject meta = formMeta(entityNumber, "bizappid");
        return meta == null ? null : meta.getString("bizappid");
    }

    /**
     * The value for an app base-data field (its primary key is the app id).
     */
    public static String getAppPkId(String appId) {
        // Returns the argument unchanged.
        return appId;
    }

    /**
     * The id of the cloud that the app belongs to, or null for an unknown app.
     */
    public static String getCloudId(String appId) {
        if (appId == null) {
            return null;
        }
        // AppMetadataCache looks apps up by number, so the id is first turned into a number.
        AppInfo appInfo = AppMetadataCache.getAppInfo(AppMetadataCache.getAppNumberById(appId));
        return appInfo == null ? null : appInfo.getCloudId();
    }

    /**
     * The display name of the form, or null for an unknown form.
     */
    public static String getFormName(String entityNumber) {
        DynamicObject meta = formMeta(entityNumber, "name");
        return meta == null ? null : meta.getString("name");
    }

    private static DynamicObject formMeta(String entityNumber, String field) {
        // A null number returns at once instead of querying with "number = null".
        if (entityNumber == null) {
            return null;
        }
        // queryOne gives the first matching row, or null when no form has that number.
        return QueryServiceHelper.queryOne(FORM_META, field, new QFilter[]{new QFilter("number", "=", entityNumber)});
    }
}
