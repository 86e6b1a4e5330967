// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.servicehelper;

import chatbi.host.Conv;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

/**
 * Attachments of bills: rows of bd_attachment (url = path in the attachment file service), each
 * bound to a bill by a bos_attachment_bill row (billtype, interid, attachmentpanel). An attachment
 * map carries name, url, size, uid, type, status and, once stored, attPkId.
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bd_attachment";
    private static final String BILL = "bos_attachment_bill";

    public AttachmentServiceHelper() {
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(attPkId, ENTITY);
        return row == null ? null : new AttachmentDto(row.getString("url"));
    }

    /** getAttachments(form id, bill pk, panel key): the bill's stored attachments, oldest first. */
    public static List<Map<String,Object>> getAttachments(String formId, String pkId, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject bind : QueryServiceHelper.query(BILL, "id,attachment", new QFilter[]{new QFilter("billtype", "=", formId),
                new QFilter("interid", "=", pkId), new QFilter("attachmentpanel", "=", panelKey)}, "id")) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(bind.getLong("attachment"), ENTITY);
            if (row == null) {
                continue;
            }
            Map<String, Object> att = new java.util.HashMap<>();
            att.put("attPkId", row.getPkValue());
            att.put("name", row.getString("name"));
            att.put("size", row.getLong("size"));
            att.put("uid", row.getString("uid"));
            att.put("url", downloadUrl(row.getString("url")));
            att.put("type", row.getString("type"));
            att.put("status", "success");
            att.put("entityNum", formId);
            att.put("billPkId", pkId);
            att.put("lastModified", row.getLong("modifytime"));
            list.add(att);
        }
        return list;
    }

    /** saveTempAttachments(form id, bill pk, app id, panel key -> attachments): stores and binds them to the bill. */
    public static void saveTempAttachments(String formId, long pkId, String appId, Map<String,Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Object att : (List<?>) panel.getValue()) {
                store(formId, pkId, panel.getKey(), appId, (Map<String, Object>) att);
            }
        }
    }

    /** upload(form id, bill pk, panel key, attachments): stores the (temp file) attachments for the bill. */
    public static void upload(String formId, long pkId, String panelKey, List<Map<String,Object>> attachments) {
        for (Map<String, Object> att : attachments) {
            store(formId, pkId, panelKey, "attachmentpanel", att);
        }
    }

    /** The URL the client downloads a stored attachment from. */
    public static String downloadUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    /** Binds an attachment to the bill; one not stored yet is first copied into the file service. */
    private static void store(String formId, long pkId, String panelKey, String appId, Map<String, Object> att) {
        DynamicObject row = att.get("attPkId") == null ? null : BusinessDataServiceHelper.loadSingle(att.get("attPkId"), ENTITY);
        if (row == null) {
            String url = (String) att.get("url");
            String name = (String) att.get("name");
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            InputStream in = fileService.getInputStream(url);
            RequestContext rc = RequestContext.get();
            FileItem item = new FileItem(name, FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), appId, name), in);
            item.setCreateNewFileWhenExists(true);
            String path = fileService.upload(item);
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("number", UUID.randomUUID().toString());
            row.set("name", name);
            row.set("size", Conv.lng(att.get("size")));
            row.set("uid", att.get("uid"));
            row.set("url", path);
            row.set("type", name.substring(name.lastIndexOf('.') + 1));
            row.set("status", "B");
            row.set("modifytime", System.currentTimeMillis());
            row.set("creator", rc.getCurrUserId());
        }
        row.set("tempfile", 0);
        SaveServiceHelper.save(new DynamicObject[]{row});
        att.put("attPkId", row.getPkValue());
        DynamicObject bind = BusinessDataServiceHelper.loadSingle(BILL, "id,attachment,billtype,interid,attachmentpanel",
                new QFilter[]{new QFilter("attachment", "=", row.getPkValue())});
        if (bind == null) {
            bind = BusinessDataServiceHelper.newDynamicObject(BILL);
            bind.set("attachment", row.getPkValue());
        }
        bind.set("billtype", formId);
        bind.set("interid", String.valueOf(pkId));
        bind.set("attachmentpanel", panelKey);
        SaveServiceHelper.save(new DynamicObject[]{bind});
    }
}
