/*
 * Checks the database-backed helpers of common against rows loaded with Db.load. Each test starts
 * from a reset database, because reset runs Db.reset before it. The tests cover cancelling
 * data-set vector records, classifying data sources by source type and tag, and recognising
 * third-party data models.
 */
package kd.ai.chatbi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import kd.ai.chatbi.common.SaasIndicatorDataSourceUtil.IndicatorType;

/**
 * The public calls of common that read the database, on rows loaded into the
 * stand-in's database.
 */
class CommonDataTest {

    @BeforeEach
    void reset() {
        Db.reset();
    }

    @Test
    void dataSetVectorRecordsAreCancelledOnlyWhileRunningOrPaused() {
        // Record 7 starts with status 0 and record 8 with status 1. Both get the same cancel
        // request, so the starting status is the only difference between them.
        DataSetUtil.insertDatasetVectorRecord(7L, 0, "{}", "", "dataset", "f1", "字段1");
        DataSetUtil.insertDatasetVectorRecord(8L, 1, "{}", "", "dataset", "f1", "字段1");
        DataSetUtil.updateDatasetVectorCancel(7L, "用户取消");
        DataSetUtil.updateDatasetVectorCancel(8L, "用户取消");
        Map<String, Object> cancelled = DataSetUtil.queryDataSetVectorByDataSetId(7L).get(0);
        // Statuses come back as text, so the cancelled record reads "5", with the cancel message
        // stored beside it.
        assertEquals("5", cancelled.get("fstatus"));
        assertEquals("用户取消", cancelled.get("fmessage"));
        // a finished record keeps its status
        assertEquals("1", DataSetUtil.queryDataSetVectorByDataSetId(8L).get(0).get("fstatus"));
        // Deleting by data-set id removes the record, so the query returns an empty list rather
        // than null.
        DataSetUtil.delDatasetVectorRecordByDataSetId(7L);
        assertTrue(DataSetUtil.queryDataSetVectorByDataSetId(7L).isEmpty());
    }

    @Test
    void dataSourceKinds() {
        // The three rows cover source type 6 with the saasMultiIndex tag, source type 6 without a
        // tag, and source type 5.
        Db.load("{\"cbi_datasource\": [{\"id\": 11, \"sourcetype\": \"6\", \"sourcetypetag\": \"saasMultiIndex\"},"
                + "{\"id\": 12, \"sourcetype\": \"6\"}, {\"id\": 13, \"sourcetype\": \"5\"}]}");
        assertTrue(SaasIndicatorDataSourceUtil.isSaasIndicatorDataSource(11L));
        assertFalse(SaasIndicatorDataSourceUtil.isSaasIndicatorDataSource(13L));
        assertEquals(IndicatorType.SAAS_MULTI_INDEX, SaasIndicatorDataSourceUtil.getIndicatorType(11L));
        assertEquals(IndicatorType.SAAS_SINGLE_INDEX, SaasIndicatorDataSourceUtil.getIndicatorType(12L));
        assertEquals(IndicatorType.DATA_BASE, SaasIndicatorDataSourceUtil.getIndicatorType(13L));
        // an unknown id
        assertEquals(IndicatorType.UNKNOWN, SaasIndicatorDataSourceUtil.getIndicatorType(99L));
    }

    @Test
    void thirdPartyDataModels() {
        // Only the exact model type TRD_INDICATOR counts; the type indicator and an id with no row
        // both give false.
        Db.load("{\"cbi_agent_datamodel\": [{\"id\": 21, \"modeltype\": \"TRD_INDICATOR\"}, {\"id\": 22, \"modeltype\": \"indicator\"}]}");
        assertTrue(TrdDataModelUtils.isTrdDataModel(21L));
        assertFalse(TrdDataModelUtils.isTrdDataModel(22L));
        assertFalse(TrdDataModelUtils.isTrdDataModel(99L));
    }
}
