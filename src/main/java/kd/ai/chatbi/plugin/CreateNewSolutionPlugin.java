/*
 * Backs a dialog where the user picks a single-table or a multi-table theme type by clicking one
 * of two card entries, then confirms. The selection state lives in the page cache. selectDataType
 * holds "SingleDataType", "MultiDataType" or an empty string, clickCounter holds per-entry click
 * counts as JSON, and previousEntryKey holds the last entry clicked. entryRowClick updates all
 * three on each click. The "btnok" operation reads selectDataType, returns it to the parent as
 * JSON and closes the dialog.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 选择单表或多表主题页面插件
 */
public class CreateNewSolutionPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener {
    private static final String OK_BTN = "btnck";
    private static final String FLEX_PANELAP1 = "flexpanelap1";
    private static final String FLEX_PANELAP2 = "flexpanelap4";
    private static final String ENTRY_ENTITY1 = "entryentity1";
    private static final String ENTRY_ENTITY2 = "entryentity2";
    private static final String CARDENTRY_VIEWAP = "cardentryviewap";
    private static final String CARD_ENTRY_ROW_AP = "cardentryrowap";
    private static final String CARD_ENTRY_ROW_AP2 = "cardentryrowap2";
    private static final String SELECTED_COLOR = "#E7F0FF";
    private static final String DEFAULT_COLOR = "#e5e5e5";
    private static final Log logger = LogFactory.getLog(CreateNewSolutionPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardEntry = this.getView().getControl(ENTRY_ENTITY1);
        // Both card entries share this plugin as their row click listener; entryRowClick tells
        // them apart by entry key.
        cardEntry.addRowClickListener(this);
        CardEntry cardEntry2 = this.getView().getControl(ENTRY_ENTITY2);
        cardEntry2.addRowClickListener(this);
        this.addClickListeners("btnok");
        this.addClickListeners(OK_BTN, FLEX_PANELAP1, FLEX_PANELAP2, ENTRY_ENTITY1, ENTRY_ENTITY2, CARDENTRY_VIEWAP, CARD_ENTRY_ROW_AP, CARD_ENTRY_ROW_AP2);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("btnok".equals(formOperate.getOperateKey())) {
            String selectDataType = this.getView().getPageCache().get("selectDataType");
            // An empty or missing selection stops here with a tip, and the dialog stays open.
            if ("".equals(selectDataType) || selectDataType == null) {
                this.getView().showTipNotification("请先选择你所需要使用的主题类型");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DataType", selectDataType);
            // The parent receives a JSON string such as {"DataType":"SingleDataType"}.
            this.getView().returnDataToParent(jsonObject.toJSONString());
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // When a child form closes with this action id, this dialog closes too.
        if ("btnok_gai_cbi_theme_singledata_callback".equals(actionId)) {
            this.getView().close();
        }
    }

    /**
     * Sets the control's "bc" metadata entry to the given color, such as SELECTED_COLOR or
     * DEFAULT_COLOR.
     */
    private void setCurrentContainerStyle(String currentFlex, String color) {
        HashMap<String, Object> customerMap = new HashMap<>();
        customerMap.put("bc", color);
        this.getView().updateControlMetadata(currentFlex, customerMap);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((CardEntry) evt.getSource()).getEntryKey();
        CardEntry singleEntry = getControl(ENTRY_ENTITY1);
        CardEntry multiEntry = getControl(ENTRY_ENTITY2);

        // 每个卡片分录的点击次数，偶数次视为取消选中
        String clickCounterStr = getView().getPageCache().get("clickCounter");
        // Starts empty when nothing is cached yet, as on the first click.
        Map<String, Integer> clickCounter = new HashMap<>();
        if (clickCounterStr != null && !clickCounterStr.isEmpty()) {
            clickCounter = JSON.parseObject(clickCounterStr, Map.class);
        }

        // Both keys are seeded with 0, so the increments below never read a null.
        clickCounter.putIfAbsent(ENTRY_ENTITY1, 0);
        clickCounter.putIfAbsent(ENTRY_ENTITY2, 0);

        if (ENTRY_ENTITY1.equals(entryKey)) {
            clickCounter.put(ENTRY_ENTITY1, clickCounter.get(ENTRY_ENTITY1) + 1);

            // The first click on the single entry makes its count 1, which is odd, so Single is
            // selected and the multi entry is cleared. A second click makes the count 2, which is
            // even, so both entries are cleared and the type is emptied.
            if (clickCounter.get(ENTRY_ENTITY1) % 2 == 0) {
                singleEntry.clearEntryState();
                multiEntry.clearEntryState();
                getView().getPageCache().put("selectDataType", "");
            } else {
                multiEntry.clearEntryState();
                getView().getPageCache().put("selectDataType", "SingleDataType");
            }
        } else if (ENTRY_ENTITY2.equals(entryKey)) {
            clickCounter.put(ENTRY_ENTITY2, clickCounter.get(ENTRY_ENTITY2) + 1);

            if (clickCounter.get(ENTRY_ENTITY2) % 2 == 0) {
                singleEntry.clearEntryState();
                multiEntry.clearEntryState();
                getView().getPageCache().put("selectDataType", "");
            } else {
                singleEntry.clearEntryState();
                getView().getPageCache().put("selectDataType", "MultiDataType");
            }
        }

        String previousKey = getView().getPageCache().get("previousEntryKey");
        // Switching entries resets the previous entry's count and state. For example, after single
        // is clicked once and then multi, multi's count of 1 selects "MultiDataType" and single's
        // count goes back to 0, so the next click on single selects it again.
        if (previousKey != null && !previousKey.equals(entryKey)) {
            if (ENTRY_ENTITY1.equals(previousKey)) {
                clickCounter.put(ENTRY_ENTITY1, 0);
                singleEntry.clearEntryState();
            } else if (ENTRY_ENTITY2.equals(previousKey)) {
                clickCounter.put(ENTRY_ENTITY2, 0);
                multiEntry.clearEntryState();
            }
        }

        getView().getPageCache().put("previousEntryKey", entryKey);
        // The counts are written back after every click, so the next click continues from them.
        getView().getPageCache().put("clickCounter", JSON.toJSONString(clickCounter));
    }


}
