/*
 * Opens chatbi_historical_pm with a creator id and code passed in the data custom param. It checks
 * that the list holds only agreements matching both, current and historical. The creator's name
 * and phone are masked in the listed rows, while the user row in the database keeps its real
 * values.
 */
package kd.ai.chatbi.plugin.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

/** The history of one privacy agreement (its creator and code), the creator's name and phone masked. */
class HistoricalPMListTest {

    @Test
    void listsTheHistoryOfOneCreatorAndCodeWithTheCreatorMasked() {
        Host.reset();
        // Of the four agreements, only 4000000301 (2.0, current) and 4000000302 (1.0, historical)
        // match the creator and code. 4000000303 differs by creator and 4000000304 by code.
        Db.load("{\"bos_user\": [{\"id\": 4000000012, \"name\": \"Alice\", \"phone\": \"13900001111\"}, {\"id\": 4000000013, \"name\": \"Bob\", \"phone\": \"13700002222\"}],"
                + "\"chatbi_privacy_agreement\": [{\"id\": 4000000301, \"code\": \"privacy\", \"version\": \"2.0\", \"ishistorical\": \"A\", \"createrfield\": 4000000012},"
                + "{\"id\": 4000000302, \"code\": \"privacy\", \"version\": \"1.0\", \"ishistorical\": \"B\", \"createrfield\": 4000000012},"
                + "{\"id\": 4000000303, \"code\": \"privacy\", \"version\": \"1.0\", \"ishistorical\": \"B\", \"createrfield\": 4000000013},"
                + "{\"id\": 4000000304, \"code\": \"data\", \"version\": \"1.0\", \"ishistorical\": \"B\", \"createrfield\": 4000000012}]}");
        // The creator id is passed as a string, not a number.
        FormView history = Host.open("chatbi_historical_pm", Map.of("data", Map.of("createrfield", "4000000012", "code", "privacy")));
        List<DynamicObject> rows = ((BillList) history.getControl("billlistap")).getRows();
        assertEquals(List.of("1.0", "2.0"), rows.stream().map(r -> r.getString("version")).sorted().toList());
        DynamicObject creator = rows.get(0).getDynamicObject("createrfield");
        // The name keeps its first character and the rest becomes four asterisks.
        assertEquals("A****", creator.getString("name"));
        // An eleven-digit phone keeps its first three and last four digits, with four asterisks
        // between.
        assertEquals("139****1111", creator.getString("phone"));
        // The stored user row is untouched, so masking applies to the listed rows only.
        assertEquals("Alice", Db.rows("select fname from t_bos_user where fid = ?", 4000000012L).get(0).get("fname"));
    }

    @Test
    void aPhoneShorterThanSevenCharactersIsMaskedWhole() {
        Host.reset();
        // A four-character phone is too short for the partial mask.
        Db.load("{\"bos_user\": [{\"id\": 4000000012, \"name\": \"Alice\", \"phone\": \"8001\"}],"
                + "\"chatbi_privacy_agreement\": [{\"id\": 4000000301, \"code\": \"privacy\", \"version\": \"1.0\", \"ishistorical\": \"B\", \"createrfield\": 4000000012}]}");
        FormView history = Host.open("chatbi_historical_pm", Map.of("data", Map.of("createrfield", "4000000012", "code", "privacy")));
        DynamicObject creator = ((BillList) history.getControl("billlistap")).getRows().get(0).getDynamicObject("createrfield");
        assertEquals("****", creator.getString("phone"));
    }
}
