/*
 * Loads one user and two agreement rows that share a code and a creator, then opens the agreement
 * list. Only one row is listed, and its creator's name and phone come back masked. The privacy
 * operation shows the selected row's URL as a message and shows nothing when no row is selected.
 * The inspect operation opens the historical list with the creator id and the code, both as
 * strings, as its data.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The current privacy agreements with their creator masked, the agreement's URL and its history. */
class ChatBiPrivacyManagementListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // The two agreements differ only in their ishistorical value, so that value decides which
        // single row the list keeps; here it is row 1101.
        Db.load("{\"bos_user\": [{\"id\": 11, \"name\": \"张三丰\", \"phone\": \"13812345678\"}],"
                + "\"chatbi_privacy_agreement\": [{\"id\": 1101, \"code\": \"privacy\", \"ishistorical\": \"A\", \"url\": \"https://127.0.0.1/p2.html\", \"createrfield\": 11},"
                + "{\"id\": 1102, \"code\": \"privacy\", \"ishistorical\": \"B\", \"url\": \"https://127.0.0.1/p1.html\", \"createrfield\": 11}]}");
    }

    @Test
    void listsTheCurrentAgreementsMaskedAndOpensTheirUrlAndHistory() {
        FormView list = Host.open("chatbi_privacy_agreement_list", null);
        BillList rows = (BillList) list.getControl("billlistap");
        assertEquals(1, rows.getRows().size());
        DynamicObject creator = rows.getRows().get(0).getDynamicObject("createrfield");
        assertEquals("张**", creator.getString("name"));
        // An eleven-digit phone keeps its first three and last four digits with four stars between
        // them; the name keeps its first character and stars the other two.
        assertEquals("138****5678", creator.getString("phone"));

        // Run before any row is selected, the operation must add no message.
        Host.operate(list, "privacy");
        assertTrue(list.getMessages().isEmpty());
        Host.selectRows(list, "billlistap", List.of(1101L));
        Host.operate(list, "privacy");
        assertEquals("url: https://127.0.0.1/p2.html", list.getMessages().get(0).toString());

        Host.operate(list, "inspect");
        ListShowParameter history = (ListShowParameter) Host.lastOpened().getFormShowParameter();
        assertEquals("chatbi_historical_pm", history.getBillFormId());
        assertEquals(Map.of("createrfield", "11", "code", "privacy"), history.getCustomParam("data"));
    }

    @Test
    void aPhoneShorterThanSevenCharactersIsMaskedWhole() {
        Db.exec("update t_bos_user set fphone = '8001' where fid = 11");
        FormView list = Host.open("chatbi_privacy_agreement_list", null);
        DynamicObject creator = ((BillList) list.getControl("billlistap")).getRows().get(0).getDynamicObject("createrfield");
        // A four-digit phone cannot keep three leading and four trailing digits, so every
        // character becomes a star.
        assertEquals("****", creator.getString("phone"));
    }
}
