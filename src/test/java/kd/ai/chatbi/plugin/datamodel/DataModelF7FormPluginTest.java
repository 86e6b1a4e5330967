/*
 * Tests of the field picker of a data model, opened with three custom params. dataModel_F7type
 * switches between dimension and measure mode, and existDimensions lists the displaynames already
 * in use. Each entry of accessValueList becomes a grid row; in the returned data its displayname
 * appears as fieldid and its fieldcode as fieldname. The return data is a map holding a select
 * flag of "true" and the list of picked fields.
 */
package kd.ai.chatbi.plugin.datamodel;

import static kd.ai.chatbi.TestKit.headerClick;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

/** Picking a data model's dimensions or measures for an agent. */
class DataModelF7FormPluginTest {

    @BeforeEach
    void reset() {
        // Clears the harness state so that each test opens a fresh form.
        Host.reset();
    }

    /**
     * Three fields, 9311 to 9313; exist is matched against displayname, so passing 9311 preselects
     * row 0.
     */
    private static FormView open(String type, List<String> exist) {
        return Host.open("cbi_datamodel_f7", Map.of("dataModel_F7type", type, "existDimensions", exist, "accessValueList", List.of(
                Map.of("displayname", "9311", "fieldcode", "地区"), Map.of("displayname", "9312", "fieldcode", "日期"),
                Map.of("displayname", "9313", "fieldcode", "门店"))));
    }

    @Test
    void usedDimensionIsPreselectedAndReturnedWithTheNewOne() {
        FormView f7 = open("dimension", List.of("9311"));
        assertEquals("已选（1）", ((Label) f7.getControl("selected_number_label")).getText());
        // Ticking rows 0 and 2 gives two cards, and btnok returns them in row order: 9311 then
        // 9313.
        Host.selectRows(f7, "entfieldentry", List.of(0, 2));
        assertEquals(2, f7.getModel().getEntryRowCount("field_card_entry"));
        Host.operate(f7, "btnok");
        assertEquals(Map.of("dataModelF7FormPlugin_select", "true", "dataModelF7FormPlugin_data",
                List.of(Map.of("fieldid", "9311", "fieldname", "地区"), Map.of("fieldid", "9313", "fieldname", "门店"))), f7.getReturnData());
    }

    @Test
    void headerClickKeepsTheCardsOfTheTickedRows() {
        FormView f7 = open("dimension", List.of("9311"));
        Host.selectRows(f7, "entfieldentry", List.of(0, 2));
        // The header click carries all three rows, yet the assertions expect the two cards
        // selected before it and a label count of 2.
        headerClick(f7, "entfieldentry", 0, 1, 2);
        assertEquals(2, f7.getModel().getEntryRowCount("field_card_entry"));
        assertEquals("已选（2）", ((Label) f7.getControl("selected_number_label")).getText());
    }

    @Test
    void measurePickerIsRelabelledAndMayReturnNothing() {
        // Measure mode retitles labelap. With nothing in use and nothing ticked, btnok still
        // returns the select flag, along with an empty list.
        FormView f7 = open("measure", List.of());
        assertEquals("指标列表", ((Label) f7.getControl("labelap")).getText());
        Host.operate(f7, "btnok");
        assertEquals(Map.of("dataModelF7FormPlugin_select", "true", "dataModelF7FormPlugin_data", List.of()), f7.getReturnData());
    }

    @Test
    void deletingACardKeepsTheSameNamedField() {
        // Both fields share the fieldcode 地区, so the test shows that removing a card goes by the
        // row and not by the name.
        FormView f7 = Host.open("cbi_datamodel_f7", Map.of("dataModel_F7type", "dimension", "existDimensions", List.of(), "accessValueList", List.of(
                Map.of("displayname", "9311", "fieldcode", "地区"), Map.of("displayname", "9315", "fieldcode", "地区"))));
        Host.selectRows(f7, "entfieldentry", List.of(0, 1));
        ((FormModel) f7.getModel()).setEntryCurrentRowIndex("field_card_entry", 0);
        // The current row was set to 0 just before, so this removes the 9311 card and 9315 alone
        // is returned.
        Host.operate(f7, "deletecardentry");
        Host.operate(f7, "btnok");
        assertEquals(List.of(Map.of("fieldid", "9315", "fieldname", "地区")), ((Map<?, ?>) f7.getReturnData()).get("dataModelF7FormPlugin_data"));
    }
}
