package kd.ai.chatbi.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import chatbi.host.Db;
import chatbi.host.Settings;

/**
 * Data-rule permission of a record (J74): admins pass, users without a rule pass, others only for
 * records under their rule.
 */
class FormPermissionUtilTest {

    @Test
    void dataRulePermission() {
        Db.reset();
        Db.load("{\"bos_user\": [{\"id\": 1}, {\"id\": 2}], \"gai_cbi_dataset\": [{\"id\": 31, \"name\": \"own\", \"creator\": 1}, {\"id\": 32, \"name\": \"other\", \"creator\": 2}]}");
        JSONArray admins = (JSONArray) Settings.get("adminUsers");
        JSONArray rules = (JSONArray) Settings.get("dataRules");
        List<Object> savedAdmins = Arrays.asList(admins.toArray());
        try {
            // the admin passes without a rule check
            assertTrue(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac"));
            admins.clear();
            // no data rule: no restriction
            assertTrue(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac"));
            rules.add(JSON.parseObject("{\"entity\": \"gai_cbi_dataset\", \"filter\": [\"creator.id\", \"=\", 1]}"));
            assertTrue(FormPermissionUtil.checkHasDataRulePermission(31L, "gai_cbi_dataset", "47150e89000000ac"));
            assertFalse(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac"));
        } finally {
            admins.clear();
            admins.addAll(savedAdmins);
            rules.clear();
        }
    }
}
