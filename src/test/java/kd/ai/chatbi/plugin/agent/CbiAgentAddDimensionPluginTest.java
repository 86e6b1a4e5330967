/*
 * Tests of the dimension picker dialog, driven through the Host harness. open() resets the
 * harness, opens a parent plugin and shows the picker with three accessible dimensions, one of
 * them (区域) already in use. Each test then checks the picked-count label, the grid ticks, the card
 * entry rows and the return data that reaches the opener's callback. The picker must be the last
 * form opened, so Host.lastOpened is read right after openDialog.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.headerClick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.ai.chatbi.plugin.DialogParentPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;

/** The dimension picker of the data config: cards of the picked dimensions, search, and a confirmation before dropping one. */
class CbiAgentAddDimensionPluginTest {

    /**
     * The opener receives the dialog callbacks and the picker is the dialog itself; both are
     * rebuilt before every test.
     */
    DialogParentPlugin opener;
    FormView picker;

    @BeforeEach
    void open() {
        // Resetting first keeps messages, opened forms and callbacks from earlier tests from
        // leaking into this one.
        Host.reset();
        opener = DialogParentPlugin.open();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cbi_dm_adddimension");
        p.setCustomParam("accessValueList", List.of(Map.of("displayname", "区域", "fieldcode", "区域"),
                Map.of("displayname", "产品", "fieldcode", "产品"), Map.of("displayname", "大区", "fieldcode", "大区")));
        // Marking 区域 as existing is why the label starts at 已选（1） before anything is ticked.
        p.setCustomParam("existDimensions", Set.of("区域"));
        opener.openDialog(p, "dims");
        picker = Host.lastOpened();
    }

    @Test
    void showsThePickedDimensionsAsCardsAndReturnsTheSelection() {
        assertEquals("text 已选（1）", picker.getControl("selected_number_label").toString());
        ((Search) picker.getControl("searchap")).search("区");
        // The search text 区 matches rows 0 (区域) and 2 (大区) but not row 1 (产品), so only those two
        // rows stay shown.
        assertEquals(List.of(0, 2), picker.getModel().getShownRows("entfieldentry"));
        Host.selectRows(picker, "entfieldentry", List.of(0, 2));
        assertEquals("text 已选（2）", picker.getControl("selected_number_label").toString());
        Host.operate(picker, "btnok");
        // The return data is the set of fieldcodes of the ticked rows, here 区域 and 大区.
        assertEquals(Set.of("区域", "大区"), opener.callBacks.get(0).getReturnData());
    }

    @Test
    void droppingAPickedDimensionAsksFirst() {
        Host.operate(picker, "clear_card");
        assertEquals(0, ((EntryGrid) picker.getControl("entfieldentry")).getSelectRows().length);
        // With every tick cleared, the in-use 区域 would be dropped, so btnok asks for confirmation;
        // declining keeps the dialog open and accepting closes it with an empty set.
        Host.operate(picker, "btnok");
        Host.confirm(picker, false);
        assertFalse(picker.isClosed());
        Host.operate(picker, "btnok");
        Host.confirm(picker, true);
        assertTrue(picker.isClosed());
        assertTrue(picker.getMessages().toString().contains("confirm: 删减维度会导致该维度相关的所有配置以及数据被清除，请谨慎操作，确定要继续吗？"));
        assertEquals(Set.of(), opener.callBacks.get(0).getReturnData());
    }

    @Test
    void aClickWithoutRowDropsTheUntickedNewCardAndKeepsTheOthers() {
        Host.selectRows(picker, "entfieldentry", List.of(0, 1));
        // Rows 0 and 1 were ticked, but the header click carries only row 0, so the new card for
        // 产品 goes while the card of the in-use 区域 stays: one card and one tick.
        headerClick(picker, "entfieldentry", 0);
        EntryGrid grid = picker.getControl("entfieldentry");
        assertEquals("text 已选（1）", picker.getControl("selected_number_label").toString());
        assertEquals(1, picker.getModel().getEntryRowCount("field_card_entry"));
        assertEquals(0, grid.getSelectRows()[0]);
    }
}
