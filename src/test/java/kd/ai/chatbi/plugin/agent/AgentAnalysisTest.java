/*
 * Checks the analysis framework of an agent and the list of frameworks. Each test loads ROWS. A
 * bill opened through AgentTabs shows the measures and dimensions of the agent's business data in
 * its custom control. "change" events replace the framework's analyses, and save or enable run the
 * checks. The list creates a default framework for an agent without one and replaces itself with
 * the bill when a card is clicked.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** An analysis framework edited in its custom control, the agent's list of frameworks (open, enable). */
class AgentAnalysisTest {

    /**
     * Agent 5000000002 has no frameworks; the business-data entries 61 and 62 supply one measure
     * and one dimension; framework 5600000001 starts disabled.
     */
    static final String ROWS = "{\"cbi_agent_base\": [{\"id\": 5000000001, \"name\": \"agent\"}, {\"id\": 5000000002, \"name\": \"new\"}],"
            + "\"cbi_agent_bizdata\": [{\"id\": 51, \"agentbaseid\": 5000000001, \"nameconfigentry\": ["
            + "{\"id\": 61, \"indextype\": \"measure\", \"indexfield\": \"Sales\"}, {\"id\": 62, \"indextype\": \"dimension\", \"indexfield\": \"Region\"}]}],"
            + "\"cbi_agent_analysis\": [{\"id\": 5600000001, \"agentbaseid\": 5000000001, \"name\": \"Review\", \"enable\": \"0\"}]}";
    /**
     * One analysis using measures "61" and an empty one, dimension 62 and a six-month date range;
     * tests remove or blank parts of it.
     */
    static final String CHANGE = "{\"data\": {\"name\": \"Review\", \"keyword\": \"review\", \"analysiss\": [{\"title\": \"Trend\","
            + " \"type\": \"analysis\", \"measure\": [\"61\", \"\"], \"dimension\": [\"62\"], \"dateType\": \"month\", \"dateValue\": \"6\"}]}}";

    @BeforeEach
    void reset() {
        Host.reset();
        Db.load(ROWS);
    }

    @Test
    void changeRebuildsTheItemsAndSaveStoresThem() {
        FormView parent = AgentTabs.open("cbi_agent_analysis", 5600000001L, 5000000001L);
        FormView bill = Host.lastOpened();
        // The control's data lists the business-data entries split by index type, each with its
        // id.
        assertEquals("{\"dimensions\":[{\"name\":\"Region\",\"id\":\"62\"}],\"measures\":[{\"name\":\"Sales\",\"id\":\"61\"}]}",
                com.alibaba.fastjson.JSON.toJSONString(((java.util.Map<?, ?>) ((CustomControl) bill.getControl("custom_analysis")).getData()).get("measureAndDimension")));

        // Three saves: without dateValue, then with an empty keyword, then complete; only the last
        // one stores rows, and the two refusals leave two tips on the parent.
        Host.customEvent(bill, "custom_analysis", "change", CHANGE.replace(", \"dateValue\": \"6\"", ""));
        Host.operate(bill, "save");
        Host.setValue(bill, "keyword", "");
        Host.operate(bill, "save");
        Host.customEvent(bill, "custom_analysis", "change", CHANGE);
        Host.operate(bill, "save");

        assertEquals("[tip: \u3010\u5206\u6790\u6846\u67b6\u3011\u9ed8\u8ba4\u5206\u6790\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a,"
                + " tip: \u3010\u5206\u6790\u6846\u67b6\u3011\u89e6\u53d1\u8bcd\u4e0d\u80fd\u4e3a\u7a7a]", parent.getMessages().toString());
        // The empty measure is dropped and ids are stored wrapped in commas, so ["61", ""] becomes
        // ",61,".
        assertEquals("[{fkeyword=review, ftitle=Trend, fmeasure=,61,, fdimension=,62,, fdatevalue=6}]",
                Db.rows("select a.fkeyword, e.ftitle, e.fmeasure, e.fdimension, e.fdatevalue from t_cbi_agent_analysis a"
                        + " join t_cbi_agent_analysisentry e on e.fid = a.fid").toString());
    }

    @Test
    void saveRefusesAnAnalysisWhoseMeasuresAreAllEmpty() {
        FormView parent = AgentTabs.open("cbi_agent_analysis", 5600000001L, 5000000001L);
        FormView bill = Host.lastOpened();
        // A measure list holding only an empty value counts as no measure, so no entry is stored.
        Host.customEvent(bill, "custom_analysis", "change", CHANGE.replace("[\"61\", \"\"]", "[\"\"]"));
        Host.operate(bill, "save");

        assertEquals("[tip: \u3010\u5206\u6790\u6846\u67b6\u3011\u5206\u6790\u6307\u6807\u4e0d\u80fd\u4e3a\u7a7a]", parent.getMessages().toString());
        assertTrue(Db.rows("select * from t_cbi_agent_analysisentry").isEmpty());
    }

    @Test
    void listCreatesADefaultFrameworkAndOpensACardInItsPlace() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("cbi_agent_analysis_inh");
        p.setBillFormId("cbi_agent_analysis");
        // Opening the list for an agent without frameworks creates a disabled default one.
        AgentTabs.open(p, 5000000002L);
        FormView list = Host.lastOpened();
        assertEquals("[{fname=默认分析框架, fenable=0}]", Db.rows("select fname, fenable from t_cbi_agent_analysis where fagentbaseid = 5000000002").toString());

        Object pk = Db.rows("select fid from t_cbi_agent_analysis where fagentbaseid = 5000000002").get(0).get("fid");
        Host.selectRows(list, "billlistap", List.of(pk));
        // The card click closes the list and opens the bill on the same page id.
        Host.click(list, "cardflexpanelap2");
        FormView bill = Host.lastOpened();
        assertTrue(list.isClosed());
        assertEquals(list.getPageId(), bill.getPageId());
        assertEquals(pk, bill.getModel().getDataEntity().getPkValue());
    }

    @Test
    void enableChecksTheFirstSelectedFramework() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("cbi_agent_analysis_inh");
        p.setBillFormId("cbi_agent_analysis");
        AgentTabs.open(p, 5000000001L);
        FormView list = Host.lastOpened();
        Host.selectRows(list, "billlistap", List.of(5600000001L));
        // The first enable fails on the missing keyword and the second on the missing date; the
        // third passes, so the two tips are the only messages and fenable becomes "1".
        Host.operate(list, "enable");
        Db.exec("update t_cbi_agent_analysis set fkeyword = 'review'");
        Db.exec("insert into t_cbi_agent_analysisentry (fid, fentryid, fseq, ftype, fmeasure) values (5600000001, 1, 1, 'analysis', ',61,')");
        Host.operate(list, "enable");
        Db.exec("update t_cbi_agent_analysisentry set fdatetype = 'month', fdatevalue = '6'");
        Host.operate(list, "enable");

        assertEquals("[tip: Review，触发词不能为空, tip: Review，默认分析时间不能为空]", list.getMessages().toString());
        assertEquals("1", Db.rows("select fenable from t_cbi_agent_analysis").get(0).get("fenable"));
    }
}
