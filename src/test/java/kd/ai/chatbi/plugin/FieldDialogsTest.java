/*
 * Opens the display format and default value dialogs with a field type and optional stored values,
 * sets model values, then runs donothing to produce the return data. A number format returns a
 * pattern led by a unit index in braces, plus a preview text. A date format wraps its pattern in
 * braces between a prefix and a suffix. A default value returns its method and a text; a custom
 * date range is joined by a tilde.
 */
package kd.ai.chatbi.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** Display format (with preview) and default value dialogs of a data set field. */
class FieldDialogsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void numberFormatReturnsPatternAndSample() {
        FormView v = Host.open("gai_cbi_data_format", Map.of("fieldtype", "NUM"));
        Host.setValue(v, "decimal", 2);
        Host.setValue(v, "ten_thousand_separator", true);
        Host.setValue(v, "thousand_separator", true);
        // The two separators exclude each other, so turning on thousand_separator clears
        // ten_thousand_separator.
        assertEquals(false, v.getModel().getValue("ten_thousand_separator"));
        assertEquals("123,456,789.00", ((Label) v.getControl("resultexp")).getText());
        Host.operate(v, "donothing");
        // Two decimals with the thousand separator give the pattern {0}#,##0.00, and the preview
        // applies it to a fixed sample number.
        assertEquals(Map.of("displayformat", "{0}#,##0.00", "data", "123,456,789.00"), v.getReturnData());
    }

    @Test
    void percentUnitPreviewsItsOwnSample() {
        FormView v = Host.open("gai_cbi_data_format", Map.of("fieldtype", "NUM"));
        Host.setValue(v, "decimal", 2);
        Host.setValue(v, "unit", "-2");
        // Unit -2 switches the preview to a percent sample, shown here with two decimals.
        assertEquals("12.34%", ((Label) v.getControl("resultexp")).getText());
    }

    @Test
    void storedNumberFormatFillsTheFields() {
        // The stored pattern is parsed back into the fields: the braces give unit 4, three zeros
        // after the point give decimal 3, the trailing 元 becomes the suffix, and the comma turns
        // on the thousand separator. The label keeps the stored display text.
        FormView v = Host.open("gai_cbi_data_format", Map.of("fieldtype", "NUM", "displayformat", "1,234.57万元",
                "displayformatstr", "{4}#,##0.000万元"));
        assertEquals("4", v.getModel().getValue("unit"));
        assertEquals(3, v.getModel().getValue("decimal"));
        assertEquals("元", v.getModel().getValue("suffix"));
        assertEquals(true, v.getModel().getValue("thousand_separator"));
        assertEquals("1,234.57万元", ((Label) v.getControl("resultexp")).getText());
    }

    @Test
    void dateFormatReturnsPrefixPatternSuffix() {
        // The text before and after the braces is kept as prefix and suffix, so changing
        // dateformat replaces only the part inside.
        FormView v = Host.open("gai_cbi_data_format", Map.of("fieldtype", "DATE", "displayformat", "截至 2025年 止",
                "displayformatstr", "截至{yyyy年}止"));
        assertEquals("yyyy年", v.getModel().getValue("dateformat"));
        Host.setValue(v, "dateformat", "yyyy年MM月");
        Host.operate(v, "donothing");
        assertEquals("截至{yyyy年MM月}止", ((Map<?, ?>) v.getReturnData()).get("displayformat"));
    }

    @Test
    void customDateRangeIsReturnedAsText() {
        FormView v = Host.open("gai_cbi_defval_take", Map.of("fieldtype", "DATE"));
        assertEquals("thisYear", v.getModel().getValue("defval_takingmethod"));
        Host.setValue(v, "defval_takingmethod", "customize");
        Host.setValue(v, "date_range_startdate", "2025-01-01");
        Host.setValue(v, "date_range_enddate", "2025-03-31");
        Host.operate(v, "donothing");
        assertEquals(Map.of("defValueMethod", "customize", "defValue", "2025-01-01~2025-03-31"), v.getReturnData());
    }

    @Test
    void customMethodWithoutDatesFails() {
        FormView v = Host.open("gai_cbi_defval_take", Map.of("fieldtype", "DATE"));
        Host.setValue(v, "defval_takingmethod", "customize");
        // Without both dates the custom range cannot be built, so the operation throws instead of
        // returning data.
        assertEquals("日期转换异常", assertThrows(KDBizException.class, () -> Host.operate(v, "donothing")).getMessage());
    }

    @Test
    void presetPeriodAndFixedValueReturnTheirText() {
        FormView date = Host.open("gai_cbi_defval_take", Map.of("fieldtype", "DATE", "defaultvaluemethod", "lastMonth"));
        Host.operate(date, "donothing");
        assertEquals(Map.of("defValueMethod", "lastMonth", "defValue", "上月"), date.getReturnData());

        FormView text = Host.open("gai_cbi_defval_take", Map.of("fieldtype", "TEXT", "defaultvaluemethod", "fixedValue", "defaultvalue", "华东"));
        assertEquals("华东", text.getModel().getValue("fixed_value"));
        Host.operate(text, "donothing");
        assertEquals(Map.of("defValueMethod", "fixedValue", "defValue", "华东"), text.getReturnData());
    }
}
