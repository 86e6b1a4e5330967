/*
 * Lets the user pick a data model type from two card entries and hands the choice back to the
 * parent form. Clicks on a row toggle its selection, and the page cache keeps the state between
 * requests: selectDataType, previousEntryKey, and a JSON map of per-entry click counts. An odd
 * click count selects a type and an even count clears it, while switching entries resets the
 * counter of the one left behind. On the "btnok" operation, a blank choice shows a tip. "entity"
 * is refused and the operation cancelled. Any other choice is returned to the parent as
 * "modelType" and the dialog closes.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 创建新的数据模型由模型的类型选择插件
 */
public class CbiNewDataModelPlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener {

    private static final String OK_BTN = "btnck";
    private static final String FLEX_PANELAP1 = "flexpanelap1";
    private static final String FLEX_PANELAP2 = "flexpanelap4";

    private static final String ENTRY_ENTITY1 = "entryentity1";

    private static final String ENTRY_ENTITY2 = "entryentity2";

    private static final String CARDENTRY_VIEWAP = "cardentryviewap";

    private static final String CARD_ENTRY_ROW_AP = "cardentryrowap";
    private static final String CARD_ENTRY_ROW_AP2 = "cardentryrowap2";

    private static final String INDICATOR = "indicator";

    private static final String ENTITY = "entity";

    private static final String CBI_DATA_MODEL_DETAIL = "chatbi_datamodel_detail";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        /**
         * 指标
         */
        this.addClickListeners(new String[]{INDICATOR});
        super.registerListener(e);
        // Both card entries report row clicks to entryRowClick below. That method tells them apart
        // by entry key.
        CardEntry cardEntry1 = (CardEntry)this.getView().getControl(ENTRY_ENTITY1);
        cardEntry1.addRowClickListener(this);
        CardEntry cardEntry2 = (CardEntry)this.getView().getControl(ENTRY_ENTITY2);
        cardEntry2.addRowClickListener(this);
        this.addClickListeners(new String[]{"btnok"});

        this.addClickListeners(new String[]{OK_BTN,FLEX_PANELAP1,FLEX_PANELAP2,ENTRY_ENTITY1,ENTRY_ENTITY2,
                CARDENTRY_VIEWAP,CARD_ENTRY_ROW_AP,CARD_ENTRY_ROW_AP2});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("btnok".equals(formOperate.getOperateKey())) {
            // Holds "indicator", "entity", or "" after a second click has cleared the choice. It
            // is null before any click.
            String selectDataType =(String)this.getView().getPageCache().get("selectDataType");
            if("".equals(selectDataType)||selectDataType==null){
                this.getView().showTipNotification("请先选择你所需要使用的数据模型类型");
                return;
            }
            // Entity models are refused with a tip, and the operation is cancelled so the dialog
            // stays open.
            if(selectDataType.equals(ENTITY)){
                this.getView().showTipNotification("暂不支持实体类型数据模型");
                args.setCancel(true);
            }else{
                // The parent receives a one-entry map, for example modelType -> "indicator".
                Map<String, String> returnData = Collections.singletonMap("modelType", selectDataType);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((CardEntry) evt.getSource()).getEntryKey();
        // CardViewAp中的两个CardEntry控件
        CardEntry entity1 = (CardEntry)this.getControl(ENTRY_ENTITY1);
        CardEntry entity2 = (CardEntry)this.getControl(ENTRY_ENTITY2);
        // 获取计数器状态
        String clickCounterStr = (String)this.getView().getPageCache().get("clickCounter");
        // Starts empty on the first click. Later clicks rebuild the counts from the JSON stored at
        // the end of the previous click.
        Map<String, Integer> clickCounter = new HashMap<>();
        if (clickCounterStr != null && !clickCounterStr.isEmpty()) {
            clickCounter =JSON.parseObject(clickCounterStr, Map.class);
        }
        // Missing counts default to 0, so the increments below never read a null.
        clickCounter.putIfAbsent(ENTRY_ENTITY1, 0);
        clickCounter.putIfAbsent(ENTRY_ENTITY2, 0);
        // 当点击entryEntity1时
        if (ENTRY_ENTITY1.equals(entryKey)) {
            clickCounter.put(ENTRY_ENTITY1, clickCounter.get(ENTRY_ENTITY1) + 1);
            // Trace for entryentity1: the first click makes the count 1 (odd) and selects
            // "indicator". The second makes it 2 and clears both entries and the type. The third
            // makes it 3 and selects again.
            if (clickCounter.get(ENTRY_ENTITY1) % 2 == 0) {
                // 若是第二次点击，清除两个CardEntry的选中状态，并清空selectDataType
                entity1.clearEntryState();
                entity2.clearEntryState();
                this.getView().getPageCache().put("selectDataType", ""); // 清空模型类型
            } else {
                // 若是第一次点击，清除entryEntity2的选中状态，选中entryEntity1，更新selectDataType
                entity2.clearEntryState();
                this.getView().getPageCache().put("selectDataType", "indicator"); // 指标类型
            }
        }
        // 当点击entryEntity2时
        else if (ENTRY_ENTITY2.equals(entryKey)) {
            clickCounter.put(ENTRY_ENTITY2, clickCounter.get(ENTRY_ENTITY2) + 1);
            // Same toggle as above for entryentity2, with the "entity" type.
            if (clickCounter.get(ENTRY_ENTITY2) % 2 == 0) {
                // 若是第二次点击，清除两个CardEntry的选中状态，并清空selectDataType
                entity1.clearEntryState();
                entity2.clearEntryState();
                this.getView().getPageCache().put("selectDataType", ""); // 清空模型类型
            } else {
                // 若是第一次点击，清除entryEntity1的选中状态，选中entryEntity2，更新selectDataType
                entity1.clearEntryState();
                this.getView().getPageCache().put("selectDataType", "entity"); // 实体类型
            }
        }
        // 检测上一个点击的CardEntry，切换时重置之前的CardEntry的选中状态
        String previousEntryKey = (String)this.getView().getPageCache().get("previousEntryKey");
        // On a switch, the counter of the entry clicked before is reset to 0. Example:
        // entryentity1 is clicked (count 1), then entryentity2 (its count becomes 1).
        // entryentity1's count goes back to 0, so its next click counts as a first click and
        // selects again.
        if (previousEntryKey != null && !previousEntryKey.equals(entryKey)) {
            if (ENTRY_ENTITY1.equals(previousEntryKey)) {
                // 上次点击的是entryEntity1，重置为第一次点击状态
                clickCounter.put(ENTRY_ENTITY1, 0);
                entity1.clearEntryState();
            } else if (ENTRY_ENTITY2.equals(previousEntryKey)) {
                // 上次点击的是entryEntity2，重置为第一次点击状态
                clickCounter.put(ENTRY_ENTITY2, 0);
                entity2.clearEntryState();
            }
        }
        // 更新上一个点击的CardEntry
        this.getView().getPageCache().put("previousEntryKey", entryKey);
        // 更新计数器状态
        this.getView().getPageCache().put("clickCounter", JSON.toJSONString(clickCounter));
    }



}
