/*
 * Checks the display-format strings and sample texts that DataSetBatchEditUtil and
 * DataModelBatchEditUtil build from a number or date format DTO. Each getFormat result is a map:
 * its displayformat entry holds the pattern and its data entry holds a rendered sample.
 */
package kd.ai.chatbi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Display formats built by the batch-edit dialogs of data sets and data models.
 */
class CommonFormatTest {

    @Test
    void dataSetNumberAndDateFormats() {
        DataSetBatchEditDTO.NumberFormatContent number = new DataSetBatchEditDTO.NumberFormatContent();
        number.setPrefix("¥");
        number.setSuffix("");
        number.setUnit("4");
        number.setDecimalPlaces(2);
        number.setSeparator(DataSetBatchEditDTO.Separator.THOUSAND);
        Map<String, String> format = DataSetBatchEditUtil.getFormat(number);
        // The unit digit appears in braces after the prefix, and the thousand separator becomes
        // #,##0 followed by two decimal zeros. Both expected texts end in 万 even though the suffix
        // is empty.
        assertEquals("¥{4}#,##0.00万", format.get("displayformat"));
        assertEquals("¥12,345.68万", format.get("data"));

        DataSetBatchEditDTO.DateFormatContent date = new DataSetBatchEditDTO.DateFormatContent();
        date.setPrefix("截至");
        date.setSuffix("");
        date.setPattern("yyyy");
        Map<String, String> dateFormat = DataSetBatchEditUtil.getFormat(date);
        assertEquals("截至{yyyy}", dateFormat.get("displayformat"));
        // The sample holds the current year, so it is matched by a regular expression: the prefix,
        // then a space, four digits and a trailing space.
        assertTrue(dateFormat.get("data").matches("截至 \\d{4} "));
    }

    @Test
    void dataModelPercentFormat() {
        DataModelBatchEditDTO.NumberFormatContent percent = new DataModelBatchEditDTO.NumberFormatContent();
        percent.setPrefix("");
        percent.setSuffix("");
        // The unit is the digit of NumberUnitEnum.ONE_PERCENT, which the expected pattern shows in
        // braces as -2. It is followed by 0.0 for one decimal place, with no grouping.
        percent.setUnit(kd.ai.chatbi.common.enums.NumberUnitEnum.ONE_PERCENT.getDigit());
        percent.setDecimalPlaces(1);
        percent.setSeparator(DataModelBatchEditDTO.Separator.NONE);
        Map<String, String> format = DataModelBatchEditUtil.getFormat(percent);
        assertEquals("{-2}0.0%", format.get("displayformat"));
        // the sample is a share below one, shown as a percentage
        assertEquals("12.3%", format.get("data"));
    }
}
