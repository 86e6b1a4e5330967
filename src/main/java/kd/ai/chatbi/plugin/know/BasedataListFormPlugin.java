/*
 * Keeps the keyword store in step with enable, disable and delete run from the base-data knowledge
 * list. Enabling writes keywords for each record id that succeeded. Disabling reloads the records
 * to get their numbers and removes keywords by number. Deleting first caches an id-to-number map
 * in beforeDoOperation, because the records no longer exist afterwards, and afterDoOperation uses
 * that map. Clicking the number hyperlink opens the record for viewing.
 */
package kd.ai.chatbi.plugin.know;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataListFormPlugin extends AbstractListPlugin{

    /**
     * 日志
     */
    private Log log = LogFactory.getLog(BasedataListFormPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String billFormId = ((IListView)this.getView()).getBillFormId();

        String operateKey = FormUtils.getOpKey(args);

        if ("delete".equals(operateKey)) {
            // Collects the primary keys of the selected rows as the delete operation starts.
            List<Object> ids = (List) args.getListSelectedData().stream()
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 主实体类型
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            // 加载数据实体集合
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), entityType);
            // Maps each record's long primary key to its number; it is serialized to JSON because
            // the page cache stores strings.
            Map<Object,Object> map = new HashMap<>(4);
            for (DynamicObject dynamicObject: load) {
                long pkValue = (long)dynamicObject.getPkValue();
                String number = dynamicObject.getString("number");
                map.put(pkValue,number);
            }
            // Overwritten on each delete, so afterDoOperation reads the map from the delete that
            // just ran.
            this.getPageCache().put("deleteObj", JSONObject.toJSONString(map));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = FormUtils.getOpKey(args);
        String billFormId = ((IListView)this.getView()).getBillFormId();
        //若启用，引入业务对象关键词
        if ("enable".equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            for (Object successPkId:successPkIds) {
                // Only ids reported as successful get keywords; failed rows are skipped.
                recallProxyService.writeBasedataKeyword((long) successPkId);
            }
        }else if ("disable".equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
            // The disabled records still exist, so they can be reloaded here to read their
            // numbers.
            DynamicObject[] load = BusinessDataServiceHelper.load(successPkIds.toArray(), entityType);
            for (DynamicObject dynamicObject: load) {
                String number = dynamicObject.getString("number");
                recallProxyService.deleteBasedataKeyword(number);
            }
            // 删除
        }else if("delete".equals(operateKey)){
            JSONObject obj = JSONObject.parseObject(this.getPageCache().get("deleteObj"));
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            for (Object successPkId:successPkIds) {
                // Looks up the number cached before deletion for each id that was deleted.
                String number = (String) obj.get(successPkId);
                try {
                    // A failure for one number is swallowed, so the remaining numbers are still
                    // processed.
                    recallProxyService.deleteBasedataKeyword(number);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) clickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The key is cast to long before the record is loaded.
        long pkId = (long) selectedRow.getPrimaryKeyValue();

        DynamicObject rowData = BusinessDataServiceHelper.loadSingle((Object) pkId, "cbi_basedata_know");
        if ("number".equals(fieldName)){
            if (rowData!=null){
                // The view operation runs only for the number column and only when the record
                // still loads.
                this.getView().invokeOperation("VIEW");
            }
        }

    }
}
