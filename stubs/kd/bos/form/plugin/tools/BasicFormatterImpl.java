// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin.tools;

import com.github.vertical_blank.sqlformatter.SqlFormatter;

/** Lays out DML statements (select, insert, update, delete) over several indented lines. */
public class BasicFormatterImpl {
    public BasicFormatterImpl() {
    }
    public String format(String sql) { return SqlFormatter.format(sql); }
}
