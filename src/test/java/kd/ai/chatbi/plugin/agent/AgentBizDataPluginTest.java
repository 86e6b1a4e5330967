/*
 * Drives the business-data tab of an announced agent against a data model that has three metrics
 * and one dimension. It checks aliases, the 1-to-N metric picker, business queries, filters and
 * the two Excel imports. A successful save writes the configuration rows, rebuilds the agent's NA
 * and NV rules, and writes the "name" and "package" keywords. Save tips are read from the parent
 * view, and tips from field changes, toolbar actions and imports are read from the tab.
 */
package kd.ai.chatbi.plugin.agent;

import static kd.ai.chatbi.TestKit.setRow;
import static kd.ai.chatbi.TestKit.xlsx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.ai.chatbi.EmbeddingStore;
import kd.bos.mvc.form.FormView;

/** An agent's business data (aliases, 1-to-N, business queries, filters, imports); saving an announced agent rebuilds its rules. */
class AgentBizDataPluginTest {

    /** Announced agent 1 on model 2 (metrics 21 销售额, 22 毛利, 23 订单数; dimension 31 区域), business data 5. */
    static final String ROWS = "{\"cbi_agent_datamodel\": [{\"id\": 2, \"name\": \"m\"}],"
            + "\"cbi_agent_base\": [{\"id\": 1, \"name\": \"agent\", \"status\": \"announced\", \"datamodel\": 2}],"
            + "\"cbi_datamodel_semcnf\": [{\"id\": 20, \"datamodelid\": 2, \"entryentity1\": [{\"id\": 21, \"indicator_name\": \"销售额\", \"indicatorkey\": \"amt\"},"
            + " {\"id\": 22, \"indicator_name\": \"毛利\", \"indicatorkey\": \"gp\"}, {\"id\": 23, \"indicator_name\": \"订单数\", \"indicatorkey\": \"cnt\"}]}],"
            + "\"cbi_dimension_config\": [{\"id\": 30, \"datamodelid\": 2, \"flatdimensions\": [{\"id\": 31, \"flatdimensionname\": \"区域\", \"dimensiontype\": \"NORMAL\"}]}],"
            + "\"cbi_agent_bizdata\": [{\"id\": 5, \"agentbaseid\": 1, \"datamodelid\": 2, \"nameconfigentry\": ["
            + "{\"id\": 51, \"indextype\": \"measure\", \"indexfieldid\": \"21\", \"indexfield\": \"销售额\"},"
            + " {\"id\": 52, \"indextype\": \"dimension\", \"indexfieldid\": \"31\", \"indexfield\": \"区域\"}]}]}";

    /**
     * Receives the save tips of the tab opened by AgentTabs.
     */
    FormView parent;
    FormView tab;

    /**
     * Resets the host, loads the agent, model and business-data record 5, and opens that record as
     * a tab of agent 1.
     */
    @BeforeEach
    void open() {
        Host.reset();
        Db.load(ROWS);
        parent = AgentTabs.open("cbi_agent_bizdata", 5L, 1L);
        tab = Host.lastOpened();
    }

    /**
     * Creates or fills a business-query row of the metric-group type. The metrics argument is a
     * comma-separated list of metric ids, for example "21,22", and the status "1" enables the row.
     */
    void businessQuery(int row, String name, String metrics) {
        setRow(tab, "packageconfigentry", row, "packagename", name);
        Host.setValue(tab, "packagetype", "measureGroup", row);
        Host.setValue(tab, "packagegroup", metrics, row);
        Host.setValue(tab, "packagestatus", "1", row);
    }

    /**
     * The alias "营收，收入" is split on the full-width comma into two keywords. Picker row 0 stores
     * metric 22 (毛利) as the 1-to-N target of the 销售额 row, which shows the picker's first entry is
     * 毛利. The save produces one NA rule named after the metric and one NV rule named after the
     * business query. The sorted name keywords combine the dimension, both aliases and the metric
     * name.
     */
    @Test
    void savesAliasesAndABusinessQueryThenRebuildsTheRulesAndKeywords() {
        try (EmbeddingStore store = new EmbeddingStore()) {
            Host.setValue(tab, "indexalias", "营收，收入", 0);
            Host.rowClick(tab, "nameconfigentry", 0);
            Host.click(tab, "dragconfigdisplay");
            FormView picker = Host.lastOpened();
            Host.selectRows(picker, "entfieldentry", List.of(0));
            Host.operate(picker, "btnok");
            businessQuery(0, "经营概览", "21,22");
            Host.operate(tab, "save");

            assertEquals("[{findexalias=营收，收入, fdragconfig=22, fdragconfigdisplay=毛利}]",
                    Db.rows("select findexalias, fdragconfig, fdragconfigdisplay from t_cbi_agent_biz_namecf where fentryid = 51").toString());
            assertEquals("[{frulename=实际指标1拖N-销售额}, {frulename=业务查询配置-经营概览}]",
                    Db.rows("select frulename from t_cbi_agent_rule where fruletype in ('NA', 'NV') order by fruletype").toString());
            assertEquals(List.of("区域", "收入", "营收", "销售额"), store.keywords(1L, "name"));
            assertEquals(List.of("经营概览"), store.keywords(1L, "package"));
        }
    }

    /**
     * The single-metric group raises a tip on the tab as soon as it is entered, and the first save
     * adds a row-numbered tip on the parent. The second save fails on the empty query word, and
     * the third fails on the filter row that has only a name. Enabling filters with nothing
     * selected adds the second tab tip. No business-query row is stored.
     */
    @Test
    void saveRefusesIncompleteBusinessQueriesAndFilters() {
        businessQuery(0, "经营概览", "21");
        Host.operate(tab, "save");
        businessQuery(0, "", "21,22");
        Host.operate(tab, "save");
        businessQuery(0, "经营概览", "21,22");
        tab.getModel().createNewEntryRow("filterconfigentry");
        Host.setValue(tab, "filtername", "高销售额", 0);
        Host.operate(tab, "save");
        Host.operate(tab, "tb_enable_filterconfig");

        assertEquals("[tip: 【业务查询1拖N配置】至少选择2个指标, tip: 请选择要执行的数据。]", tab.getMessages().toString());
        assertEquals("[tip: 【业务查询配置】业务查询1拖N配置至少选择2个指标，以下是不符合条件的行号：\r\n第 1 行,"
                + " tip: 【业务查询配置】查询词不能为空, tip: 【口语化过滤条件配置】过滤条件不能为空]", parent.getMessages().toString());
        assertEquals(0, Db.rows("select * from t_cbi_agent_biz_packagecf").size());
    }

    /**
     * In the name import, the 1-to-N cell is split on spaces and the unknown word "不存在" is
     * skipped, leaving 22,23 / 毛利,订单数. The dimension 产品 matches no row and is also skipped. In the
     * package import, row 3 with type "其他" is reported, and 销售额,毛利 becomes the ids 21,22. After
     * the name rows are deleted, a header-only file is refused with the no-data tip.
     */
    @Test
    void importsUpdateTheNameRowsAndAddBusinessQueries() throws IOException {
        Host.upload(tab, "advcontoolbarap", "nameconfig_import", Map.of("names.xlsx", xlsx(
                new String[]{"查数类型", "查询词", "口语化别名", "1拖N配置"},
                new String[]{"查指标", "销售额", "营收", "毛利 订单数 不存在"},
                new String[]{"查维度", "产品", "品类", ""})));
        assertEquals("营收 22,23 毛利,订单数", tab.getModel().getValue("indexalias", 0) + " " + tab.getModel().getValue("dragconfig", 0)
                + " " + tab.getModel().getValue("dragconfigdisplay", 0));
        Host.upload(tab, "advcontoolbarap1", "packageconfig_import", Map.of("packages.xlsx", xlsx(
                new String[]{"查数类型", "查询词", "口语化别名", "业务查询1拖N配置", "启用状态"},
                new String[]{"业务查询", "利润分析", "盈利", "销售额,毛利", "是"},
                new String[]{"其他", "订单", "", "订单数", "否"})));
        tab.getModel().deleteEntryData("nameconfigentry");
        Host.upload(tab, "advcontoolbarap", "nameconfig_import", Map.of("names.xlsx", xlsx(new String[]{"查数类型"})));

        assertEquals("[tip: 成功导入1条数据，部分excel数据无法匹配自动跳过。, tip: 部分导入成功，以下excel序号的配置导入有异常:\r\n查数类型为空或者不正确，序号【3】\r\n,"
                + " tip: 指标/维度查数配置无数据，无法导入。]", tab.getMessages().toString());
        // packagestatus may come back as Boolean TRUE, so the check maps TRUE to "1" before
        // comparing.
        assertEquals("利润分析 21,22 1", tab.getModel().getValue("packagename", 0) + " " + tab.getModel().getValue("packagegroup", 0)
                + " " + (Boolean.TRUE.equals(tab.getModel().getValue("packagestatus", 0)) ? "1" : tab.getModel().getValue("packagestatus", 0)));
    }
}
