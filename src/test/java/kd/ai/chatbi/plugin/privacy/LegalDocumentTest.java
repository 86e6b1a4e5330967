/*
 * Tests the chatbi_legal_document bill, its list and the history list against two documents. USER
 * V1.0 is current (ishistorical "A"); PRIV V0.9 exists only as history ("B"). Saving validates the
 * URL and the version pattern, and refuses a code that already has a current row. A changed
 * document with a new version becomes the current row, and its old values stay as a historical
 * row. An unchanged save just closes the bill.
 */
package kd.ai.chatbi.plugin.privacy;

import static kd.ai.chatbi.TestKit.lastWithKind;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatbi.host.Db;
import chatbi.host.Host;
import java.util.List;
import java.util.Map;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The versioned legal documents, their list and the history of one code. */
class LegalDocumentTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load("{\"chatbi_legal_document\": ["
                + "{\"id\": 4000000201, \"name\": \"用户协议\", \"code\": \"USER\", \"version\": \"V1.0\", \"order\": 1, \"ishistorical\": \"A\", \"url\": \"https://127.0.0.1/user-v1.html\"},"
                + "{\"id\": 4000000202, \"name\": \"隐私政策\", \"code\": \"PRIV\", \"version\": \"V0.9\", \"ishistorical\": \"B\", \"url\": \"https://127.0.0.1/priv-old.html\"}]}");
    }

    private static List<Map<String, Object>> rows(String code) {
        // Ordering by fishistorical puts the current "A" row before any "B" rows.
        return Db.rows("select fversion, fishistorical, furl from t_chatbi_legal_document where fcode = ? order by fishistorical", code);
    }

    private static FormView newDocument(String code, String version, String url) {
        FormView bill = Host.open("chatbi_legal_document", null);
        Host.setValue(bill, "code", code);
        Host.setValue(bill, "version", version);
        Host.setValue(bill, "url", url);
        return bill;
    }

    @Test
    void savesANewDocumentAndKeepsTheOldValuesAsHistoryOnANewVersion() {
        // A new code is saved as current.
        Host.operate(newDocument("TERMS", "V1.0", "https://127.0.0.1/terms.html"), "save");
        assertEquals("A", rows("TERMS").get(0).get("fishistorical"));

        FormView bill = Host.openBill("chatbi_legal_document", 4000000201L);
        Host.setValue(bill, "url", "https://127.0.0.1/user-v2.html");
        Host.setValue(bill, "version", "V1.1");
        assertTrue(Host.operate(bill, "save").isSuccess());
        // After V1.0 becomes V1.1 with a new URL, two rows remain: the new values marked "A" and
        // the old URL and version marked "B".
        assertEquals(List.of(Map.of("fversion", "V1.1", "fishistorical", "A", "furl", "https://127.0.0.1/user-v2.html"),
                Map.of("fversion", "V1.0", "fishistorical", "B", "furl", "https://127.0.0.1/user-v1.html")), rows("USER"));
    }

    @Test
    void refusesAnUnsafeOrMalformedUrlAndAVersionOutOfPattern() {
        // Each save below fails and adds its own messages, and the list after skip(1) is compared
        // in order.
        FormView bill = newDocument("TERMS", "V1.0", "javascript:alert(1)");
        Host.operate(bill, "save");
        Host.setValue(bill, "url", "https://127.0.0.1/t.html?x=<SCRIPT>");
        Host.operate(bill, "save");
        Host.setValue(bill, "url", "https://127.0.0.1/t^1.html");
        Host.operate(bill, "save");
        Host.setValue(bill, "url", "https://127.0.0.1/t.html");
        // V0.1 falls below the V1.0 lower end the message gives. It produces both a field tip and
        // a tip.
        Host.setValue(bill, "version", "V0.1");
        Host.operate(bill, "save");
        assertEquals(List.of("tip: URL格式不正确，必须以http://或https://开头。", "tip: URL格式不正确，检查是否包含特殊字符或脚本标签。",
                "tip: URL格式不正确，请检查修正。", "fieldtip: version fails: 版本格式不符合要求（例：V1.0~V99.99）",
                "tip: 版本格式不符合要求（例：V1.0~V99.99）"),
                bill.getMessages().stream().skip(1).map(Object::toString).toList());
        // None of the failed saves stored a row.
        assertTrue(rows("TERMS").isEmpty());
    }

    @Test
    void aCurrentCodeIsRefusedAndANewDocumentDropsTheOldHistoryOfItsCode() {
        FormView bill = newDocument("USER", "V2.0", "https://127.0.0.1/u.html");
        // USER already has a current row, so a new USER document is refused.
        assertTrue(!Host.operate(bill, "save").isSuccess());
        assertEquals("tip: 该法律文件编码已存在，请重新输入", lastWithKind(bill));

        // PRIV had only a historical row, so the new document saves, and PRIV's V0.9 history is
        // dropped, leaving one row.
        Host.operate(newDocument("PRIV", "V1.0", "https://127.0.0.1/p.html"), "save");
        assertEquals(List.of(Map.of("fversion", "V1.0", "fishistorical", "A", "furl", "https://127.0.0.1/p.html")), rows("PRIV"));
    }

    @Test
    void anUnchangedEditClosesAndAChangeNeedsANewVersion() {
        FormView bill = Host.openBill("chatbi_legal_document", 4000000201L);
        // Saving with nothing changed closes the bill without writing.
        Host.operate(bill, "save");
        assertTrue(bill.isClosed());

        bill = Host.openBill("chatbi_legal_document", 4000000201L);
        Host.setValue(bill, "order", 2);
        // A change without a new version is refused, and USER still has one row.
        Host.operate(bill, "save");
        assertEquals("tip: 请变更版本号。", bill.getMessages().get(0).toString());
        assertEquals(1, rows("USER").size());
    }

    @Test
    void listsTheCurrentDocumentsOpensTheUrlAndTheUpdateLog() {
        FormView list = Host.open("chatbi_legal_document_list", null);
        // Only current documents are listed, so historical-only PRIV is left out.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRows().size());
        Host.selectRows(list, "billlistap", List.of(4000000201L));
        Host.operate(list, "inspect");
        // inspect reports the selected document's URL as a message.
        assertEquals("url: https://127.0.0.1/user-v1.html", list.getMessages().get(0).toString());

        Host.operate(list, "updatelog");
        ListShowParameter log = (ListShowParameter) Host.lastOpened().getFormShowParameter();
        assertEquals("chatbi_historical_ld", log.getBillFormId());
        // The update log opens chatbi_historical_ld with the selected code passed in the data
        // param.
        assertEquals(Map.of("code", "USER"), log.getCustomParam("data"));
    }

    @Test
    void theHistoryListShowsEveryVersionOfOneCode() {
        // Adding a current PRIV V1.0 shows that the history list holds both current and historical
        // versions of the code.
        Db.load("{\"chatbi_legal_document\": [{\"id\": 4000000203, \"code\": \"PRIV\", \"version\": \"V1.0\", \"ishistorical\": \"A\"}]}");
        FormView history = Host.open("chatbi_historical_ld", Map.of("data", Map.of("code", "PRIV")));
        assertEquals(List.of("V0.9", "V1.0"), ((BillList) history.getControl("billlistap")).getRows().stream()
                .map(r -> r.getString("version")).sorted().toList());
    }
}
