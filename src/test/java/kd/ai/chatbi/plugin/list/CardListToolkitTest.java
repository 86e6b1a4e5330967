/*
 * Opens the data-source list over two sources, of sourcetype 4 and 5, and checks the card list
 * toolkit. Clicking btn_db filters the cards to 4000000502 and gives that button a checked style,
 * while the unchecked buttons share one style. The filter state is stored as JSON in the page
 * cache under CardListConfig, so a refresh keeps the filter. The card panel's style also follows
 * the active view, and setForeColor writes a hex colour.
 */
package kd.ai.chatbi.plugin.list;

import static kd.ai.chatbi.TestKit.listed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** Card list (radio filter, checked style, config kept between requests) and custom styles of the card and grid views, through the data-source list. */
class CardListToolkitTest {
    private FormView list;

    @BeforeEach
    void open() {
        Host.reset();
        Db.load("{\"bos_user\": [{\"id\": 1, \"name\": \"Admin\"}], \"cbi_datasource\": [{\"id\": 4000000501, \"name\": \"销售明细\", \"sourcetype\": \"4\", \"creator\": 1},"
                + " {\"id\": 4000000502, \"name\": \"客户库\", \"sourcetype\": \"5\", \"creator\": 1}]}");
        list = Host.open("cbi_datasource_list", null);
    }

    private List<Object> cards() {
        return listed(list, "billlistap");
    }

    private Object style(String key) {
        // Styles are compared through the cstyles entry of each control's metadata.
        return list.getControlMetadata(key).get("cstyles");
    }

    @Test
    void checkedRadioFiltersTheCardsAndStaysCheckedAcrossRequests() {
        Host.click(list, "btn_db");
        assertEquals(List.of(4000000502L), cards());
        assertNotEquals(style("btn_all"), style("btn_db"));
        assertEquals(style("btn_all"), style("btn_biz"));
        // The page cache entry is where the checked button survives between requests.
        CardListConfig config = JSON.parseObject(list.getPageCache().get("CardListConfig"), CardListConfig.class);
        assertEquals("btn_db", config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        Host.operate(list, "refresh");
        assertEquals(List.of(4000000502L), cards());
    }

    @Test
    void gridAndCardViewsHaveTheirOwnStyles() {
        Object card = style("flexpanelap");
        ((BillList) list.getControl("billlistap")).activeView("gridview");
        // Switching to the grid view changes the panel style, and switching back restores the card
        // style exactly.
        assertNotEquals(card, style("flexpanelap"));
        ((BillList) list.getControl("billlistap")).activeView("cardview");
        assertEquals(card, style("flexpanelap"));
        FormPulginUtil.setForeColor(list, "flexpanelap", new Color(0x55, 0x82, 0xF3));
        // Color(0x55, 0x82, 0xF3) is written as the lower-case hex "#5582f3".
        assertEquals("#5582f3", list.getControlMetadata("flexpanelap").get("fc"));
    }
}
