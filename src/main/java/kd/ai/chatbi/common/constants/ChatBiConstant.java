/*
 * Answers permission questions from the current request's user and from tenant properties read
 * through SystemPropertyUtils. Each check reads the property afresh, with nothing cached here, so
 * a changed tenant setting takes effect at the next call. isPreData builds on getPreData, which
 * splits a comma-separated property into record numbers.
 */
package kd.ai.chatbi.common.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Who may change what: admin users, and the experience environment, where the preset (shipped)
 * records of a form are kept from being changed by anyone but their creator. The experience
 * settings are tenant properties: chatbi_exp_env and chatbi_exp_permission ("true" turns them
 * on), chatbi_predata_&lt;formId&gt; (the numbers of the form's preset records, comma-separated).
 */
public class ChatBiConstant {

    private static final String EXP_ENV = "chatbi_exp_env";
    private static final String EXP_PERMISSION = "chatbi_exp_permission";
    private static final String PRE_DATA = "chatbi_predata_";

    /**
     * True when the current user is an admin.
     */
    public static boolean isAdmin() {
        // Relies on RequestContext.get() holding the current user, so it is meant for calls made
        // within a request.
        return PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
    }

    /**
     * True when the tenant runs as an experience environment (preset records are marked).
     */
    public static boolean isExpEnv() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, and
        // the "false" default, gives false.
        return Boolean.parseBoolean(SystemPropertyUtils.getPropertyByTenant(EXP_ENV, "false"));
    }

    /**
     * True when the preset-record lock applies to admins too.
     */
    public static boolean isExpPermission() {
        return Boolean.parseBoolean(SystemPropertyUtils.getPropertyByTenant(EXP_PERMISSION, "false"));
    }

    /**
     * True when the record with the number is a preset record of the form.
     */
    public static boolean isPreData(String formId, String number) {
        // Matching is exact after trimming the stored numbers, so "A01" does not match "a01".
        return getPreData(formId).contains(number);
    }

    /**
     * The numbers of the form's preset records; empty when there are none.
     */
    public static List<String> getPreData(String formId) {
        // The key is the prefix plus the form id, e.g. form "abc" reads chatbi_predata_abc.
        String numbers = SystemPropertyUtils.getPropertyByTenant(PRE_DATA + formId, "");
        if (numbers.trim().isEmpty()) {
            // A blank property yields a fresh empty list rather than a list holding one empty
            // string.
            return new ArrayList<>();
        }
        // For " A01, ,A02 " the pieces are trimmed and empty ones dropped, giving [A01, A02];
        // duplicates are kept.
        return Arrays.stream(numbers.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
