/*
 * Checks the semantic form, shown over the model detail once metricmap.json is loaded on top of
 * the example rows. Its indicator rows follow the metric map. The format dialog writes a formatted
 * sample back to the selected row. The dimension-level dialog joins the chosen dimensions in row
 * order and saves their ids as a set. The second test seeds a stored semantic record whose rows
 * are in a different order and checks that each id keeps its own name.
 */
package kd.ai.chatbi.plugin.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** Legacy: metric display formats and ordered dimension levels over the legacy metric map. */
class DataModelSemamticTest {

    @Test
    void formatsAndDimensionLevel() {
        FormView detail = DataModelSemConfigPluginTest.openTab("cbi_metric_tree")[0];
        // Loaded after openTab, because openTab resets the host and loads its own rows first.
        Db.loadFile(Path.of("examples/datamodel-metrics/metricmap.json"));
        FormShowParameter p = Host.parameter("cbi_datamodel_semamtic");
        p.setCustomParam("data", Map.of("id", DataModelSemConfigPluginTest.MODEL));
        FormView semantic = Host.show(detail, p);
        // the indicator rows mirror the metric map
        assertEquals(List.of("销售额", "销量"), List.of(semantic.getModel().getValue("indicator_name", 0), semantic.getModel().getValue("indicator_name", 1)));
        Host.rowClick(semantic, "entryentity1", 1);
        Host.click(semantic, "displayformat");
        FormView format = Host.lastOpened();
        Host.setValue(format, "thousand_separator", true);
        Host.operate(format, "donothing");
        // With only the thousand separator set, row 1 shows the sample value formatted as
        // 123,456,789.
        assertEquals("123,456,789", semantic.getModel().getValue("displayformat", 1));

        // the levels in row order, joined as the level name's value
        semantic.getModel().createNewEntryRow("entryentity2");
        Host.click(semantic, "dimensionlevelname");
        FormView level = Host.lastOpened();
        // Each value goes into the row index that createNewEntryRow returns, so the level rows
        // hold 9522 first and 9521 second.
        for (String dimension : new String[]{"9522", "9521"}) {
            Host.setValue(level, "demsionlevelfiled", dimension, level.getModel().createNewEntryRow("entryentity"));
        }
        Host.setValue(level, "dimensionlevelname", "日期区域");
        Host.operate(level, "donothing");
        // The dimension names are joined with "-" in row order (9522 is shown as 日期 and 9521 as
        // 地区), and saving stores the level name with the ids in that same order.
        assertEquals("日期-地区", semantic.getModel().getValue("dimensionlevel", 0));
        Host.operate(semantic, "save");
        assertEquals(List.of(Map.of("fdimensionlevelname", "日期区域", "fdimensionset", "[9522, 9521]")),
                Db.rows("select fdimensionlevelname, fdimensionset from t_cbi_datamodel_semamtic_entity"));
    }

    @Test
    void storedRowsInAnotherOrderKeepTheirNames() {
        FormView detail = DataModelSemConfigPluginTest.openTab("cbi_metric_tree")[0];
        Db.loadFile(Path.of("examples/datamodel-metrics/metricmap.json"));
        // Seeds a stored semantic record for the model whose rows list 9532 before 9531.
        Db.load("{\"cbi_datamodel_semamtic\": [{\"id\": 981, \"datamodel\": 1000000000701, \"entryentity1\": ["
                + "{\"indicatorid\": \"9532\", \"indicator_name\": \"销量\"}, {\"indicatorid\": \"9531\", \"indicator_name\": \"销售额\"}]}]}");
        FormShowParameter p = Host.parameter("cbi_datamodel_semamtic");
        p.setCustomParam("data", Map.of("id", DataModelSemConfigPluginTest.MODEL));
        FormView semantic = Host.show(detail, p);
        // The stored order is kept, and each name stays paired with its own id.
        assertEquals(List.of("9532", "销量", "9531", "销售额"), List.of(semantic.getModel().getValue("indicatorid", 0), semantic.getModel().getValue("indicator_name", 0),
                semantic.getModel().getValue("indicatorid", 1), semantic.getModel().getValue("indicator_name", 1)));
    }
}
