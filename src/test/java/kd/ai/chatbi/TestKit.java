package kd.ai.chatbi;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import chatbi.host.Host;
import chatbi.host.Settings;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

/** What the tests share: a view's messages and list rows, entry rows, background work, uploaded workbooks, the customer database, rights. */
public final class TestKit {
    private static final String CUSTOMER_DB = System.getenv("CHATBI_PG_URL");

    private TestKit() {
    }

    /** The text of the view's last message, null without one. */
    public static String lastMessage(FormView v) {
        List<FormView.Message> messages = v.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).text;
    }

    /** The view's last message as its kind and text ("tip: ..."). */
    public static String lastWithKind(FormView v) {
        return v.getMessages().get(v.getMessages().size() - 1).toString();
    }

    /** Whether the view showed a message of this text. */
    public static boolean shown(FormView v, String text) {
        return v.getMessages().stream().anyMatch(m -> m.text.equals(text));
    }

    /** The texts of the view's messages in order. */
    public static List<String> texts(FormView v) {
        return v.getMessages().stream().map(m -> m.text).toList();
    }

    /** The primary keys of the rows the list control shows. */
    public static List<Object> listed(FormView v, String list) {
        return ((BillList) v.getControl(list)).getRows().stream().map(r -> r.getPkValue()).toList();
    }

    /** Sets a field of an entry row, adding rows up to it first. */
    public static void setRow(FormView v, String entry, int row, String field, Object value) {
        while (v.getModel().getEntryRowCount(entry) <= row) {
            v.getModel().createNewEntryRow(entry);
        }
        Host.setValue(v, field, value, row);
    }

    /** A click on the grid's header row (row -1), the given rows ticked, as the client sends it. */
    public static void headerClick(FormView v, String entry, int... ticked) {
        EntryGrid grid = v.getControl(entry);
        grid.selectRows(ticked, -1);
        for (RowClickEventListener l : grid.getListeners(RowClickEventListener.class)) {
            l.entryRowClick(new RowClickEvent(grid, -1));
        }
    }

    /** Ticks the view's progress bar until it stops, as the client's polling does. */
    public static ProgressBar runProgress(FormView v) {
        ProgressBar bar = v.getControl("progressbarap");
        while (bar.isStarted()) {
            bar.tick();
        }
        return bar;
    }

    /** Ticks the view's progress bar until it stops, at most the given times, so a bar that never stops fails a test instead of hanging it. */
    public static ProgressBar runProgress(FormView v, int maxTicks) {
        ProgressBar bar = v.getControl("progressbarap");
        for (int i = 0; i < maxTicks && bar.isStarted(); i++) {
            bar.tick();
        }
        return bar;
    }

    /** Waits for background work: checks every 100 ms, at most the given times, until it is done; whether it is. */
    public static boolean await(int times, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    /** A workbook of one sheet whose cells hold the texts. */
    public static byte[] xlsx(String[]... rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row line = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    line.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The address of the customer database, the PostgreSQL that .ci/run starts (CHATBI_PG_URL); a test without it is skipped. */
    public static URI customerDb() {
        assumeTrue(CUSTOMER_DB != null, "CHATBI_PG_URL not set");
        return URI.create(CUSTOMER_DB.substring("jdbc:".length()));
    }

    /** Runs the statements on the customer database as postgres; a test without it is skipped. */
    public static void customerSql(String... statements) throws SQLException {
        customerDb();
        try (Connection c = DriverManager.getConnection(CUSTOMER_DB, "postgres", ""); Statement st = c.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /**
     * Runs r as a user who is no admin, under the data rule and with the permission items of user 1 (each null for none);
     * the settings are restored after.
     */
    public static void withoutAdmin(String dataRule, String permissionItems, Runnable r) {
        JSONArray admins = (JSONArray) Settings.get("adminUsers");
        JSONArray rules = (JSONArray) Settings.get("dataRules");
        JSONObject permissions = (JSONObject) Settings.get("permissions");
        List<Object> saved = new ArrayList<>(admins);
        admins.clear();
        if (dataRule != null) {
            rules.add(JSON.parseObject(dataRule));
        }
        if (permissionItems != null) {
            permissions.put("1", JSON.parseArray(permissionItems));
        }
        try {
            r.run();
        } finally {
            admins.clear();
            admins.addAll(saved);
            rules.clear();
            permissions.clear();
        }
    }
}
