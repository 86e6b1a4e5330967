// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin.tools;

import com.github.vertical_blank.sqlformatter.SqlFormatter;

/** Lays out DDL statements (create, alter) over several indented lines. */
public class DDLFormatterImpl {
    public DDLFormatterImpl() {
    }
    public String format(String sql) { return SqlFormatter.format(sql); }
}
