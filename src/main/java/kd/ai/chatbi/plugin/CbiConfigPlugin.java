/*
 * Drives a single-record configuration form for the index (embedding) service and two
 * language-model choices. Before the form opens, preOpenForm loads the one config row or inserts
 * one directly through SQL, then opens it in view mode by that key. beforeBindData fills the three
 * combo boxes from the service instances returned by a dispatched queryInstance call. The chosen
 * embedding decides whether the url/model/auth panel is shown. Save is blocked while the index
 * service is empty; after a save the form returns to view mode and the cached index-service entry
 * is removed, while modify switches back to edit mode.
 */
package kd.ai.chatbi.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.recallengine.vector.embedding.EmbeddingModel;
import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CbiConfigPlugin extends AbstractFormPlugin {
    /**
     * Cache region passed with INDEXSERVICE to CacheUtils.remove after each successful save.
     */
    private static final String CACHEKEY = "gai_cbi";
    /**
     * Field key of the index service combo, also used as the cache key removed on save and as the
     * property name handled in propertyChanged.
     */
    private static final String INDEXSERVICE = "indexservice";
    private static final String DSL_LLM = "dslllm";
    private static final String GENERAL_LLM = "generalllm";

    @Override
    public void beforeBindData(EventObject e) {
        // The combo is repopulated on every bind, so its choices are the service instances
        // returned at that moment, plus the built-in ChatBI embedding entry that getEmbedingList
        // appends at the end.
        ComboEdit findexmethod = this.getControl(INDEXSERVICE);
        findexmethod.setComboItems(getEmbedingList());
        getView().setVisible(Boolean.FALSE, new String[]{"status"});
        DynamicObject bill = (DynamicObject) this.getModel().getDataEntity(true);
        String indexService = bill.getString(INDEXSERVICE);
        // The url/model/auth panel belongs to the built-in embedding; checking the stored value
        // makes a reopened record show the panel when that option was saved.
        if (EmbeddingModel.CHATBI_EMBEDDING.getModelName().equals(indexService)) {
            getView().setVisible(true, "flexpanelap3");
        }

        // One list feeds both model combos, so they offer the same instances; it is empty when the
        // query returns null or nothing.
        List<ComboItem> llmList = getLlmList();
        ComboEdit dslLlm = this.getControl(DSL_LLM);
        dslLlm.setComboItems(llmList);
        ComboEdit generalLlm = this.getControl(GENERAL_LLM);
        generalLlm.setComboItems(llmList);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String opKey = FormUtils.getOpKey(args);
        final DynamicObject bill = (DynamicObject) getModel().getDataEntity(true);
        // Only save is validated here; other operations pass through unchanged.
        if ("save".equals(opKey)) {
            String indexService = bill.getString(INDEXSERVICE);
            if (StringUtils.isEmpty(indexService)) {
                this.getView().showTipNotification(ResManager.loadKDString("向量服务接口不可为空。",  "CbiConfigPlugin_0", "ai-gai-cbi",
                        new Object[0]));
                // Cancelling stops this save, so a record with an empty index service is not
                // stored by it.
                args.setCancel(true);
            }else{
            // With a non-empty index service the submit button is enabled before the save goes
            // ahead.
            getView().setEnable(true, new String[] { "submit" });
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case "save":
                // After a save the form becomes read-only: the modify button is shown and the
                // enable control hidden, the reverse of the modify branch below.
                getView().setStatus(OperationStatus.VIEW);
                // Drops the index-service entry under gai_cbi so the cache does not keep the value
                // from before this save.
                CacheUtils.remove(CACHEKEY, INDEXSERVICE);
                getView().setVisible(Boolean.TRUE, new String[]{"btn_modify"});
                getView().setVisible(Boolean.FALSE, new String[]{"enable"});
                break;
            case "modify":
                // Modify reopens editing and swaps the two controls' visibility, making enable
                // usable again.
                getView().setStatus(OperationStatus.EDIT);
                getView().setVisible(Boolean.TRUE, new String[]{"enable"});
                getView().setEnable(true, new String[]{"enable"});
                getView().setVisible(Boolean.FALSE, new String[]{"btn_modify"});
                break;
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The config entity is treated as one record: loadSingle with no filter takes whichever
        // row exists, and an empty result means none has been created yet.
        final DynamicObject bill = BusinessDataServiceHelper.loadSingle("gai_cbi_config", new QFilter[0]);
        Object pkId;
        if (ObjectUtils.isEmpty(bill)) {
            // 新增一条记录
            final String sql = "insert into `t_gai_cbi_config` (fid, fstatus) values (?,?)";
            // When no row exists, one is inserted straight into t_gai_cbi_config on the aidb route
            // with a freshly generated global id and status A, so both branches end with an
            // existing key to open.
            pkId = DB.genGlobalLongId();
            final DBRoute dbRoute = DBRoute.of("aidb");
            DB.execute(dbRoute, sql, new Object[]{pkId, "A"});
        } else {
            pkId = bill.getPkValue();
        }
        // Opening in view mode by primary key means editing starts only after the modify operation
        // switches status.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.NewTabPage);
        final BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPkId(pkId);
    }

    /**
     * Each EmbeddingModel constant whose enum name matches a service.number from queryInstance
     * becomes an item captioned with that service's name, in enum order. The ChatBI embedding item
     * is appended last in every case, so the list holds at least one entry even when the query
     * returns null or nothing. For example, if the query lists numbers X and Y and only X is an
     * enum constant name, the result is [X, ChatBI_Embedding].
     */
    private List<ComboItem> getEmbedingList() {
        EmbeddingModel[] values = EmbeddingModel.values();
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "queryInstance", new Object[]{null, null, null});
        Map<String, String> mapService = new HashMap<>(16);
        List<ComboItem> comboItemList = new ArrayList<>(16);
        String serviceNumber;
        if (list != null && !list.isEmpty()) {

            for (Map<String, Object> map : list) {
                serviceNumber = (String) map.get("service.number");
                // If two instances share a service number, the name of the last one seen is kept.
                mapService.put(serviceNumber, (String) map.get("service.name"));
            }
            String s;
            for (EmbeddingModel valueMapItem : values) {
                s = mapService.get(valueMapItem.name());
                if (s != null) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(valueMapItem.name());
                    comboItem.setCaption(new LocaleString(s));
                    comboItemList.add(comboItem);
                }
            }

        }

        ComboItem comboItem = new ComboItem();
        // The value is getModelName rather than the enum name, matching the comparisons in
        // beforeBindData and propertyChanged.
        comboItem.setValue(EmbeddingModel.CHATBI_EMBEDDING.getModelName());
        comboItem.setCaption(new LocaleString("ChatBI_Embedding"));
        comboItemList.add(comboItem);
        return comboItemList;
    }

    /**
     * Unlike the embedding list, every returned instance becomes an item, value service.number and
     * caption service.name, with no filtering or de-duplication; a null or empty result gives an
     * empty list.
     */
    private List<ComboItem> getLlmList() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "queryInstance",
                new Object[]{null, null, null});
        String serviceNumber;
        String serviceName;
        List<ComboItem> comboItemList = new ArrayList<>(16);
        if (list != null && !list.isEmpty()) {

            for (Map<String, Object> map : list) {
                serviceNumber = (String) map.get("service.number");
                serviceName = (String) map.get("service.name");
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(serviceNumber);
                comboItem.setCaption(new LocaleString(serviceName));
                comboItemList.add(comboItem);
            }
        }
        return comboItemList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only index service changes are acted on; other property names reach the default branch
        // and do nothing.
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case INDEXSERVICE:
                // Only the first change entry is read; its new value decides whether the built-in
                // embedding panel is shown.
                ChangeData changeData = e.getChangeSet()[0];
                String value = (String) changeData.getNewValue();
                if (EmbeddingModel.CHATBI_EMBEDDING.getModelName().equals(value)) {
                    getView().setVisible(true, new String[]{"flexpanelap3"});
                } else {
                    // Switching away from the built-in embedding hides the panel and clears url,
                    // model and auth so values meant for that option are not saved with another
                    // service.
                    getView().setVisible(false, new String[]{"flexpanelap3"});
                    // 清空 Url Model Auth 的数据
                    getModel().setValue("url", null);
                    getModel().setValue("model", null);
                    getModel().setValue("auth", null);
                }
            default:
                break;
        }
    }
}
