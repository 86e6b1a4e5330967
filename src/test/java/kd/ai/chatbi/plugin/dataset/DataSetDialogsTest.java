package kd.ai.chatbi.plugin.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Host;
import kd.bos.mvc.form.FormView;

/** Dialogs of the data set screens: J45 illegal characters. */
class DataSetDialogsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static String lastMessage(FormView v) {
        return v.getMessages().get(v.getMessages().size() - 1).text;
    }

    @Test
    void illegalCharactersAreReplacedInTheNamesThatHoldThem() {
        FormView v = Host.open("gai_cbi_dataset_bulkrep", Map.of("data", List.of("金额(元)", "数量", "单价(元/件)")));
        assertEquals("( ) /", v.getModel().getValue("illegal_char0") + " " + v.getModel().getValue("illegal_char1")
                + " " + v.getModel().getValue("illegal_char2"));
        Host.setValue(v, "replacement_char0", "-");
        assertEquals("替换值仅支持大小写英文字母、汉字、数字、下划线和小数点，请重新修改。", lastMessage(v));
        Host.setValue(v, "replacement_char0", "_");
        Host.operate(v, "ok");
        assertEquals(Map.of("金额(元)", "金额_元", "单价(元/件)", "单价_元件"), v.getReturnData());
    }
}
