/*
 * Checks the dimension-value lookups of a data source whose rows live in a local table. Before
 * each test the host database is rebuilt and t_cbi_a_901 is created. Data source 41, of source
 * type 2, is loaded to point at that table, together with a mapping record that maps 华东 to East in
 * column fcolumn0. The lookups find the table through the data source id and read distinct values
 * of the named column.
 */
package kd.ai.chatbi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;

/**
 * Dimension values of a local-file data source, with value mapping.
 */
class DataModelMetricMapUtilTest {

    @BeforeEach
    void load() {
        // The reset gives every test only these rows. fcolumn0 holds a duplicate 华东 and a null,
        // which the distinct reads must drop.
        Db.reset();
        Db.exec("create table t_cbi_a_901 (fcolumn0 varchar(50), fcolumn1 decimal(10,2))");
        Db.exec("insert into t_cbi_a_901 values ('华东', 1), ('华北', 2), ('华东', 3), (null, 4)");
        Db.load("{\"cbi_datasource\": [{\"id\": 41, \"sourcetype\": \"2\", \"tablename\": \"t_cbi_a_901\"}],"
                + "\"cbi_dsvalue_mapping\": [{\"id\": 42, \"datasourceid\": 41, \"entryentity\": [{\"dimensionfieldcode\": \"fcolumn0\","
                + " \"originalvalue\": \"华东\", \"mappingvalue\": \"East\"}]}]}");
    }

    @Test
    void valuesCountsAndMappedValuesOfAFileSource() {
        // Three non-null values with one duplicate give two distinct values. A limit of 1 returns
        // one of them, and the count agrees with the unlimited list.
        assertEquals(new HashSet<>(Arrays.asList("华东", "华北")),
                new HashSet<>(DataModelMetricMapUtil.queryDimensionValue(41L, "fcolumn0", null)));
        assertEquals(1, DataModelMetricMapUtil.queryDimensionValue(41L, "fcolumn0", 1).size());
        assertEquals(2, DataModelMetricMapUtil.countDimensionValue(41L, "fcolumn0"));
        // The mapped read swaps in a mapping value where an entry exists and keeps the others as
        // they are. A column the table lacks gives an empty list, not an exception.
        assertEquals(new HashSet<>(Arrays.asList("East", "华北")),
                new HashSet<>(DataModelMetricMapUtil.queryMappedDimensionValue(41L, "fcolumn0")));
        // a column the table does not have
        assertTrue(DataModelMetricMapUtil.queryDimensionValue(41L, "nosuch", null).isEmpty());
    }
}
