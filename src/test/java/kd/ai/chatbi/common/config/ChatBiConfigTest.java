/*
 * Checks ChatBiConfig reads of t_cbi_config. Before each test the database is reset and the cache
 * is refreshed for both codes used here, so a value cached by an earlier test can't leak into the
 * next one.
 */
package kd.ai.chatbi.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import chatbi.host.Db;

/** The settings of t_cbi_config: default for a missing or blank value, cached per code until refreshed. */
class ChatBiConfigTest {

    @BeforeEach
    void reset() {
        // The refresh comes after the reset, so the next read goes back to the now empty table.
        Db.reset();
        ChatBiConfig.refreshConfigValueCache("enable_multi");
        ChatBiConfig.refreshConfigValueCache("theme_prompt_maxLength");
    }

    @Test
    void missingOrBlankValueGivesTheDefault() {
        // A value made only of spaces counts as missing and gives the caller's default.
        Db.load("{\"chatbi_config\": [{\"id\": 1, \"code\": \"enable_multi\", \"value\": \"  \"}]}");
        assertEquals("false", ChatBiConfig.getConfigValue("enable_multi", "false"));
        // Without a default, a missing code gives null.
        assertNull(ChatBiConfig.getConfigValue("theme_prompt_maxLength"));
        assertEquals("32000", ChatBiConfig.getConfigValue("theme_prompt_maxLength", "32000"));
    }

    @Test
    void valueIsCachedUntilRefreshed() {
        assertEquals("0", ChatBiConfig.getConfigValue("enable_multi", "0"));
        // The insert goes straight to the table and skips the cache, so the earlier miss is still
        // remembered and the default is returned. Only the refresh for this code makes the new
        // value visible.
        Db.exec("INSERT INTO t_cbi_config (fid, fcode, fvalue) VALUES (?, ?, ?)", 2L, "enable_multi", "true");
        assertEquals("0", ChatBiConfig.getConfigValue("enable_multi", "0"));
        ChatBiConfig.refreshConfigValueCache("enable_multi");
        assertEquals("true", ChatBiConfig.getConfigValue("enable_multi", "0"));
    }
}
