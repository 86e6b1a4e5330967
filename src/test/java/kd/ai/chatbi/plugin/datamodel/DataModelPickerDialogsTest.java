/*
 * Covers two small pick dialogs that are opened directly: the new-data-model type chooser, with
 * one grid per model type, and the access-value picker that returns one field from the list passed
 * in. Messages are compared as the view's whole message list, so both their order and their count
 * are checked.
 */
package kd.ai.chatbi.plugin.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** Model-type chooser, pick one field from a list. */
class DataModelPickerDialogsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void chooserReturnsIndicatorAndRefusesEntity() {
        FormView v = Host.open("cbi_new_datamodel", null);
        // Confirming with nothing chosen gives the first tip; row 0 of entryentity2 is refused
        // with the second tip and the view stays open; row 0 of entryentity1 returns modelType
        // indicator.
        Host.operate(v, "btnok");
        Host.rowClick(v, "entryentity2", 0);
        Host.operate(v, "btnok");
        assertFalse(v.isClosed());
        Host.rowClick(v, "entryentity1", 0);
        Host.operate(v, "btnok");
        assertEquals("[tip: 请先选择你所需要使用的数据模型类型, tip: 暂不支持实体类型数据模型]", v.getMessages().toString());
        assertEquals(Map.of("modelType", "indicator"), v.getReturnData());
    }

    @Test
    void chooserClearsTheSelectionOnASecondClick() {
        FormView v = Host.open("cbi_new_datamodel", null);
        Host.rowClick(v, "entryentity1", 0);
        // A second click on the same row clears the selection, so confirming asks for a type
        // again.
        Host.rowClick(v, "entryentity1", 0);
        Host.operate(v, "btnok");
        assertEquals("[tip: 请先选择你所需要使用的数据模型类型]", v.getMessages().toString());
    }

    @Test
    void accessValueReturnsTheSelectedFieldWithTheCallersRow() {
        // row is passed as the string "3", and the picker echoes it unchanged beside the chosen
        // field's displayname and fieldcode.
        FormView v = Host.open("cbi_datamodel_accessval", Map.of("displayname", "日期字段", "ismul", false, "row", "3",
                "accessValueList", List.of(Map.of("displayname", "日期", "fieldcode", "fdate"),
                        Map.of("displayname", "下单日期", "fieldcode", "forderdate"))));
        // Confirming before any row is chosen gives 请选择数据 and returns nothing.
        Host.operate(v, "btnok");
        Host.rowClick(v, "entryentity", 1);
        Host.operate(v, "btnok");
        assertEquals("[tip: 请选择数据]", v.getMessages().toString());
        assertEquals(Map.of("displayname", "下单日期", "fieldcode", "forderdate", "row", "3"), v.getReturnData());
    }
}
