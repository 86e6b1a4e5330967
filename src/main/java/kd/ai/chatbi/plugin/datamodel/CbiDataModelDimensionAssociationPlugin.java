/*
 * Lets the user fill an entry grid of dimension-association rows and hands the row values back to
 * the calling form when confirmed. Each row holds a multi-select of dimension display names. On
 * new data the display names from the "accessValueList" parameter go into the page cache, and
 * setNameCombo rebuilds the dropdown from that cache, so the cache must be filled before the first
 * rebuild. Rows are then loaded from the "treeData" parameter. Clicking a name cell rebuilds its
 * options, and "btnok" rejects blank rows before returning the list.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 维度展开配置关联设置
 */
public class CbiDataModelDimensionAssociationPlugin extends AbstractFormPlugin implements CellClickListener {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final int MAX_LENGTH = 2000;
    private static final String NAME_COMBO = "dimensiontreename";
    /**
     * 名称
     */
    protected static final String NAME = "dimensiontreename";
    /**
     * 树ID
     */
    protected static final String TREE_ID = "id";
    /**
     * 父ID
     */
    protected static final String TREE_PID = "pid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object flatDimensionData = this.getView().getFormShowParameter().getCustomParam("accessValueList");
        // The parameter is converted to a list of maps, and each element needs a non-null
        // "displayname", because toString is called on it directly.
        List<Map<String, Object>> data = OBJECT_MAPPER.convertValue(flatDimensionData,
                new TypeReference<List<Map<String, Object>>>() {});
        // Collecting into a Set drops duplicate display names, so two entries with the same name
        // yield a single dropdown option.
        Set<String> itemData = data.stream().map(item -> item.get("displayname").toString()).collect(Collectors.toSet());
        this.getView().getPageCache().put("dimensiontreename", JSON.toJSONString(itemData));
        // Passing -1 keeps no row's own picks, so the options are all cached names minus whatever
        // the model's rows already hold. This runs before the rows from "treeData" are loaded.
        this.setNameCombo(-1);
        Object treeData = this.getView().getFormShowParameter().getCustomParam("treeData");
        List<String> treeDataList=OBJECT_MAPPER.convertValue(treeData, new TypeReference<List<String>>() {});
        // In view status the button panel is hidden, so the confirm operation cannot be triggered
        // from this form.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setVisible(false, new String[] {"operatepanel"});
        }
        setDimensionsAssociationEntry(treeDataList);
    }

    /**
     * 赋值
     * @param associationData
     */
    private void setDimensionsAssociationEntry(List<String> associationData) {
        // A non-empty list replaces every existing row with one row per string, at the same index.
        // For example, ["a,b","c"] gives row 0 = "a,b" and row 1 = "c".
        if ((associationData != null) && !associationData.isEmpty()) {
            this.getModel().deleteEntryData(TREEENTRYENTITY);
            this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, associationData.size());
            IntStream.range(0, associationData.size())
                    .forEach(index -> this.getModel().setValue(NAME_COMBO, associationData.get(index), index));
            return;
        }
        // With no incoming data the rows are cleared only in view status; in other statuses
        // whatever rows the model already has stay.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getModel().deleteEntryData(TREEENTRYENTITY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        // Without this registration cellClick never fires, and the dropdown would keep the options
        // built in afterCreateNewData.
        treeEntryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("btnok".equalsIgnoreCase(opKey)) {
            // Every row is collected in row order, including rows whose value is null.
            List<String> dimensionData = this.getModel().getEntryEntity(TREEENTRYENTITY).stream()
                    .map(dynamicObject -> dynamicObject.getString(NAME_COMBO)).collect(Collectors.toList());
            // A row counts as empty if it is null or becomes blank once commas are removed. For
            // example, "a,b" passes but "," fails.
            List<String> emptyList = dimensionData.stream().map(str -> str == null ? "" : str)
                    .map(item -> item.replace(",", "")).filter(StringUtils::isBlank)
                    .collect(Collectors.toList());
            if(!emptyList.isEmpty()){
                this.getView().showTipNotification("维度关联配置不允许为空，请选择维度。");
                // Returning here skips returnDataToParent and close, so the form stays open for
                // correction.
                return;
            }
            this.getView().returnDataToParent(dimensionData);
            this.getView().close();
        }
    }

    /**
     * 维度下拉项
     * @param data
     * @return
     */
    private List<ComboItem> getComboItems(Set<String> data) {
        if (data.size() > 0) {
            // Each name serves as both the caption and the stored value, so a row's value is a
            // comma-joined list of display names.
            return data.stream().map(item -> new ComboItem(new LocaleString(item), item))
                .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // Only clicks on the name column rebuild the options; other columns are ignored.
        if (NAME_COMBO.equalsIgnoreCase(fieldKey)) {
            int row = cellClickEvent.getRow();
            this.setNameCombo(row);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (NAME_COMBO.equalsIgnoreCase(name)) {
            // Only the first change-set entry is read. A null new value becomes "" and exits
            // through the blank check.
            String newName = Optional.ofNullable(e.getChangeSet()[0].getNewValue()).map(Object::toString).orElse("");
            if (StringUtils.isBlank(newName)) {
                return;
            } else if (newName.length() > MAX_LENGTH) {
                this.getView().showTipNotification("维度关联配置超长，请修改。");
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.getModel().setValue(NAME_COMBO, "", rowIndex);
            }
        }
    }

    /**
     * 设置维度种类下拉值
     * @param row
     */
    private void setNameCombo(int row) {
        String nameComboData = this.getView().getPageCache().get(NAME_COMBO);
        try {
            Set<String> nameCombo = OBJECT_MAPPER.readValue(nameComboData, new TypeReference<Set<String>>() {});
            DynamicObjectCollection tree = getModel().getEntryEntity(TREEENTRYENTITY);
            // Each row's comma-joined value is split into single names. For example, rows "a,b"
            // and "c" give [a, b, c].
            List<String> selectedList = tree.stream()
                    .map(item -> item.getString(NAME))
                    .filter(item -> (item != null && !item.isEmpty()))
                    .map(item -> Arrays.asList(item.split(",")))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            // Names used in any row are removed from the options, including names used in the
            // clicked row itself.
            selectedList.forEach(nameCombo::remove);
            // The clicked row's own names are then added back, so its current picks stay
            // selectable. With names {a,b,c,d}, row 0 = "a,b" and row 1 = "c", clicking row 1
            // offers {c,d}.
            if (row != -1) {
                Object rowValue = getModel().getValue(NAME_COMBO, row);
                if (rowValue != null && !rowValue.toString().isEmpty()) {
                    nameCombo.addAll(Arrays.asList(getModel().getValue(NAME_COMBO, row).toString().split(",")));
                }
            }
            MulComboEdit comboEdit = this.getControl(NAME_COMBO);
            comboEdit.setComboItems(getComboItems(nameCombo));
        } catch (JsonProcessingException e) {
            // A failure to parse the cached JSON is rethrown as a business exception with an
            // initialisation-failed message.
            throw new KDBizException("维度层级配置初始化失败。");
        }
    }
}
