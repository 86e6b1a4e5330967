/*
 * Covers several small forms. The bottom-operation config always opens one record in EDIT,
 * creating that record if none exists. The connection-info form shows the data parameter it is
 * given. The agent-rule list enables or disables the selected rules and counts only those that
 * actually change. Saving a rule bill copies ruledetail_tag into fruledetail.
 */
package kd.ai.chatbi.plugin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

/** Bottom-operation config, connection info, agent rules (list enable/disable, bill save). */
class AgentSmallFormsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void bottomOperationConfigOpensItsOneRecordInEdit() {
        Db.load("{\"cbi_bottom_opt_config\": [{\"id\": 7001}]}");
        // The form is opened with no parameters and still resolves to record 7001, the only one
        // stored.
        FormView v = Host.open("cbi_bottom_opt_config", null);
        assertEquals(OperationStatus.EDIT, v.getStatus());
        assertEquals(7001L, v.getModel().getDataEntity().getPkValue());
    }

    @Test
    void bottomOperationConfigCreatesItsRecordWhenNoneExists() {
        FormView v = Host.open("cbi_bottom_opt_config", null);
        assertEquals(List.of(Map.of("fid", v.getModel().getDataEntity().getPkValue())), Db.rows("select fid from cbi_bottom_opt_config"));
    }

    @Test
    void connectionInfoShowsTheDataItIsGiven() {
        FormView v = Host.open("cbi_connect_info_mes", Map.of("data", "{\"status\":\"ok\"}"));
        assertEquals("{\"status\":\"ok\"}", v.getModel().getValue("conn_info"));
    }

    /**
     * Enabling rules 1, 2 and 3 reports two updates, because rule 2 is already enabled. Disabling
     * rule 2 afterwards leaves rules 1 and 3 on. The chatbi_agent_rules entity is stored in
     * t_cbi_agent_rule.
     */
    @Test
    void enableSavesOnlyTheRulesThatChangeAndSaveCopiesTheDetail() {
        Db.load("{\"chatbi_agent_rules\": [{\"id\": 1, \"enable\": false}, {\"id\": 2, \"enable\": true},"
                + " {\"id\": 3, \"enable\": false, \"ruledetail_tag\": \"{\\\"n\\\": 5}\"}]}");
        FormView list = Host.open("chatbi_agent_rules_list", null);
        Host.selectRows(list, "billlistap", List.of(1L, 2L, 3L));
        Host.operate(list, "enable");
        assertEquals("[success: 更新成功2条。]", list.getMessages().toString());
        Host.selectRows(list, "billlistap", List.of(2L));
        Host.operate(list, "disable");
        assertEquals("[{fid=1, fenable=1}, {fid=2, fenable=0}, {fid=3, fenable=1}]",
                Db.rows("select fid, fenable from t_cbi_agent_rule order by fid").toString());

        // Rule 3 carries ruledetail_tag {"n": 5}, and saving the bill must write that text to
        // fruledetail.
        FormView bill = Host.openBill("chatbi_agent_rules", 3L);
        Host.operate(bill, "save");
        assertEquals("{\"n\": 5}", Db.rows("select fruledetail from t_cbi_agent_rule where fid = 3").get(0).get("fruledetail"));
    }
}
