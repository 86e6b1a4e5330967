/*
 * Drives the data-filter dialog of the dataset structure configuration. After data binding it
 * points the filter grid at the entity in ent_number, limits its columns and preloads any saved
 * filter JSON from data_filter. On the OK button, beforeClick checks the grid's condition against
 * the entity metadata, and click serialises the condition, returns it to the parent, writes it to
 * the dataset row named by dataSetId and closes the dialog. Without an edit parameter the form
 * opens read-only.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 数据集配置-数据结构配置 数据过滤
 *
 */
public class DataFilterFormPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String BTN_OK = "btnok";
    private static final String DATA_FILTER = "data_filter";

    @Override
    public void initialize() {

        // A present edit value must be the exact name of an OperationStatus constant, because
        // valueOf throws otherwise; when it is valid, the status from the show parameter is left
        // as is.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            OperationStatus pageStatus = Optional.ofNullable(customParams.get("edit"))
                    .map(String::valueOf)
                    .map(OperationStatus::valueOf)
                    .orElse(null);
            if (null == pageStatus) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshFilterGrid();
    }

    /**
     * Does nothing unless ent_number is non-empty, so a data_filter value without an entity is
     * never shown.
     */
    private void refreshFilterGrid() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            String entityNum = (String)customParams.get("ent_number");
            String dataFilter = (String)customParams.get(DATA_FILTER);
            if (StringUtils.isNotEmpty(entityNum)) {
                FilterGrid filterGrid = this.getView().getControl("filtergridap");
                filterGrid.setEntityNumber(entityNum);
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                // The list goes through PermCommonUtil.removeExtraColumn before the grid receives
                // it, so any change that call makes to it in place is what the grid offers.
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                if (StringUtils.isNotEmpty(dataFilter)) {
                    // data_filter holds the JSON that click writes, so it deserialises back into
                    // the grid's starting FilterCondition.
                    FilterCondition fc = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
                    filterGrid.SetValue(fc);
                }
                this.getView().updateView("filtergridap");
            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent e) {

        String key = ((Control) e.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // An absent or row-less condition skips validation without cancelling, so click still
            // runs and saves an empty filter.
            if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
                return;
            }
            String billFormId = filterGrid.getEntityNumber();
            MainEntityType entityType;
            try {
                // A failed metadata lookup cancels the click, so click neither returns nor saves
                // anything and the dialog stays open with an error.
                entityType = EntityMetadataCache.getDataEntityType(billFormId);
            } catch (Exception ex) {
                e.setCancel(true);
                this.getView().showErrorNotification("当前表单元数据信息不完整，可能已被不当删除，无法加载。");
                return;
            }
            // 校验数据是否有效
            PermCommonUtil.validateFilterCondition(entityType, fc);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // Both branches store the key dataFilter. It holds the condition JSON when there are
            // filter rows and an empty string otherwise, which clears the saved filter.
            Map<String, String> returnData = new HashMap(4);
            String dataFilter = "";
            if (fc != null && !kd.bos.orm.util.CollectionUtils.isEmpty(fc.getFilterRow())) {
                dataFilter = SerializationUtils.toJsonString(fc);
                returnData.put("dataFilter", dataFilter);
            } else {
                returnData.put("dataFilter", dataFilter);
            }
            this.getView().returnDataToParent(returnData);

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // dataSetId must be a numeric string in the custom parameters. Long.parseLong throws
            // if it is absent or not a number, and by then the data has already been returned to
            // the parent.
            long dataSetId = Long.parseLong((String)customParams.get("dataSetId"));
            // 根据数据集id更新数据过滤字段
            String updateSql1 = "update t_gai_cbi_dataset set fdatafilter = ?,fmodifierid = ?,fmodifytime = ? where fid = ?";
            // The same string sent to the parent is written to fdatafilter on the aidb route,
            // together with the current user and time.
            DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{
                    dataFilter,
                    RequestContext.get().getCurrUserId(),
                    new Date(),
                    dataSetId
            });

            this.getView().close();

        }
    }

}
