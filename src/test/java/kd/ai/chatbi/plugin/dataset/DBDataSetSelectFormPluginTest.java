/*
 * Drives the database data-set wizard against a table in the customer PostgreSQL. Setup rebuilds
 * schema i15 with two orders, loads the config rows and points config 711 at the running
 * database's port. pickTable selects the erpdb node and its first table. The main test ticks the
 * columns, sets a filter, checks the filtered preview and saves through the progress task. The
 * other test walks the required-step messages and an unreachable source.
 */
package kd.ai.chatbi.plugin.dataset;

import static kd.ai.chatbi.TestKit.customerDb;
import static kd.ai.chatbi.TestKit.customerSql;
import static kd.ai.chatbi.TestKit.lastMessage;
import static kd.ai.chatbi.TestKit.runProgress;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** A data set over a table of the customer PostgreSQL (schema i15), with its 50-row preview. Rows: examples/dataset/db-rows.json. */
class DBDataSetSelectFormPluginTest {
    private FormView wizard;

    @BeforeEach
    void open() throws Exception {
        // Drops with cascade and recreates the schema each time, so every test sees exactly the
        // two orders rows.
        customerSql("drop schema if exists i15 cascade", "create schema i15",
                "create table i15.orders (order_date date, region varchar(20), amount numeric(12,2))",
                "insert into i15.orders values ('2025-01-05', '华东', 1200.50), ('2025-02-11', '华南', 860)");
        Host.reset();
        Db.loadFile(Path.of("examples/dataset/db-rows.json"));
        // Config 711 must carry the port of the customer database that is actually running, or the
        // tree cannot list its tables.
        Db.exec("update t_cbi_dbconfig set fport = ? where fid = 711", customerDb().getPort());
        wizard = Host.open("gai_cbi_dataset_guide_db", null);
    }

    private void pickTable() {
        ((TreeView) wizard.getControl("apptree")).clickNode("erpdb");
        Host.rowClick(wizard, "ententry", 0);
        Host.click(wizard, "btn_next");
    }

    @Test
    void createsADataSetOverTheTableAfterItsPreview() {
        pickTable();
        // Ticks all three columns of orders, then moves on to the filter page.
        Host.checkRows(wizard, "entfieldentry", 0, 1, 2);
        Host.click(wizard, "btn_next");
        ((FilterGrid) wizard.getControl("filtergridap")).SetValue(SerializationUtils.fromJsonString(
                "{\"filterRow\": [{\"fieldName\": \"region\", \"compareType\": \"67\", \"value\": [{\"value\": \"华南\"}]}]}", FilterCondition.class));
        // Selecting the preview tab shows the preview with the filter applied: only the 华南 order
        // remains, shown as a leading 1 followed by its date, region and amount.
        Host.tabSelect(wizard, "tabap", "tabpageap_datapreview");
        assertEquals(List.of(List.of(1, java.sql.Date.valueOf("2025-02-11"), "华南", new java.math.BigDecimal("860.00"))),
                ((EntryGrid) wizard.getControl("entry_datapreview")).getClientData().get("rows"));

        // Returns to the settings tab before next, so the last next starts the save.
        Host.tabSelect(wizard, "tabap", "fieldsetting");
        Host.click(wizard, "btn_next");
        runProgress(wizard);
        Map<String, Object> row = Db.rows("select fid, fsourcetype, ftablename, fdbconfigid, fdatafilter from t_gai_cbi_dataset").get(0);
        // The stored data set has source type "5", table orders and config 711; its stored filter
        // keeps the 华南 value, and one metadata row is written per column.
        assertEquals(List.of("5", "orders", 711L), List.of(row.get("fsourcetype"), row.get("ftablename"), row.get("fdbconfigid")));
        assertEquals(true, ((String) row.get("fdatafilter")).contains("华南"));
        assertEquals(3, Db.rows("select fentryid from t_gai_cbi_dataset_meta where fid = ?", row.get("fid")).size());
    }

    @Test
    void aTableColumnsAndAReachableSourceAreRequired() {
        Host.click(wizard, "btn_next");
        assertEquals("请先选择一张表", lastMessage(wizard));
        pickTable();
        Host.click(wizard, "btn_next");
        assertEquals("请选择至少一个字段", lastMessage(wizard));

        // Port 1 leaves the source unreachable; a freshly opened wizard reports it when the node
        // is clicked.
        Db.exec("update t_cbi_dbconfig set fport = 1 where fid = 711");
        wizard = Host.open("gai_cbi_dataset_guide_db", null);
        ((TreeView) wizard.getControl("apptree")).clickNode("erpdb");
        assertEquals("当前数据源不可用", lastMessage(wizard));
    }
}
