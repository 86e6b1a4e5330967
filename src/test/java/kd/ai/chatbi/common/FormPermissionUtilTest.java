/*
 * Checks the per-record data-rule check against a dataset entity with two records, created by
 * users 1 and 2. The same record type and user value are used for every call; only the record id
 * and the rule in force change.
 */
package kd.ai.chatbi.common;

import static kd.ai.chatbi.TestKit.withoutAdmin;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import chatbi.host.Db;

/**
 * Data-rule permission of a record: admins pass, users without a rule pass, others only for
 * records under their rule.
 */
class FormPermissionUtilTest {

    @Test
    void dataRulePermission() {
        Db.reset();
        // Record 31 belongs to creator 1 and record 32 to creator 2, so a rule on the creator
        // tells them apart.
        Db.load("{\"bos_user\": [{\"id\": 1}, {\"id\": 2}], \"gai_cbi_dataset\": [{\"id\": 31, \"name\": \"own\", \"creator\": 1}, {\"id\": 32, \"name\": \"other\", \"creator\": 2}]}");
        // the admin passes without a rule check
        assertTrue(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac"));
        // no data rule: no restriction
        withoutAdmin(null, null, () -> assertTrue(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac")));
        // withoutAdmin runs the block as a non-admin under the given rule. A filter of creator.id
        // = 1 admits record 31 and refuses 32.
        withoutAdmin("{\"entity\": \"gai_cbi_dataset\", \"filter\": [\"creator.id\", \"=\", 1]}", null, () -> {
            assertTrue(FormPermissionUtil.checkHasDataRulePermission(31L, "gai_cbi_dataset", "47150e89000000ac"));
            assertFalse(FormPermissionUtil.checkHasDataRulePermission(32L, "gai_cbi_dataset", "47150e89000000ac"));
        });
    }
}
