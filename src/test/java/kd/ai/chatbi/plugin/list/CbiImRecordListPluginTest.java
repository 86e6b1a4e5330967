/*
 * Opens the chat record list over the records rows. It checks that askcontent shows each answer
 * text and that viewrepeatrequest opens the regenerated records of one selected record. It also
 * checks that the feedbacktype and traceid links open the feedback list and the content form with
 * the record's pkid. Refusals are read from the list's last message.
 */
package kd.ai.chatbi.plugin.list;

import static kd.ai.chatbi.TestKit.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;
import chatbi.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** Auditing chat records (answer text, regenerated records, feedback, record content). */
class CbiImRecordListPluginTest {
    private FormView list;

    @BeforeEach
    void open() {
        Host.reset();
        Db.loadFile(Path.of("examples/external-theme/records-rows.json"));
        list = Host.open("cbi_chat_record_list", null);
    }

    private static List<Object> column(FormView v, String field) {
        // Reads one field from every row of billlistap, in list order.
        return ((BillList) v.getControl("billlistap")).getRows().stream().map(r -> r.get(field)).toList();
    }

    @Test
    void recordsShowTheirAnswerAndOpenTheirRegeneratedRecordsFeedbackAndContent() {
        assertEquals(List.of("华东150，华北80", "华东150万，华北80万"), column(list, "askcontent"));
        Host.selectRows(list, "billlistap", List.of(4000000901L));
        Host.itemClick(list, "toolbarap", "viewrepeatrequest");
        FormView regenerated = Host.lastOpened();
        assertEquals(List.of("req-902"), column(regenerated, "request_id"));
        // Closing the regenerated list keeps it from being read as the last opened form below.
        Host.close(regenerated);

        // Row 0 is record 4000000901, whose pkid the content form must receive.
        Host.hyperLinkClick(list, "billlistap", "feedbacktype", 0);
        assertEquals(List.of("数字没有单位"), column(Host.lastOpened(), "content"));
        Host.hyperLinkClick(list, "billlistap", "traceid", 0);
        assertEquals("cbi_chat_record_content", Host.lastOpened().getFormId());
        assertEquals(4000000901L, Host.lastOpened().getFormShowParameter().getCustomParam("pkid"));
    }

    @Test
    void onlyOneRegeneratedRecordIsShownAtATime() {
        Host.selectRows(list, "billlistap", List.of(4000000901L, 4000000902L));
        Host.itemClick(list, "toolbarap", "viewrepeatrequest");
        // Two selected records are refused before anything opens.
        assertEquals("查看重新生成记录操作不支持多选", lastMessage(list));
        Host.selectRows(list, "billlistap", List.of(4000000902L));
        Host.itemClick(list, "toolbarap", "viewrepeatrequest");
        // 4000000902 was never regenerated, so it is refused.
        assertEquals("只有重新生成过的对话记录才允许查看", lastMessage(list));
        Host.hyperLinkClick(list, "billlistap", "feedbacktype", 1);
        // The feedback link on row 1 opens nothing, and the list stays the only opened view.
        assertEquals(1, Host.opened().size());
    }
}
