/*
 * Reads the key of the form operation from the before- and after-operation event args, giving ""
 * instead of null so callers can compare it directly.
 */
package kd.ai.chatbi.common.utils;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * Helpers for form plug-ins.
 */
public class FormUtils {

    /**
     * The key of the operation about to run, or "" when the source is no form operation.
     */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Any other kind of event source gives "".
        if (source instanceof FormOperate) {
            String key = ((FormOperate) source).getOperateKey();
            return key == null ? "" : key;
        }
        return "";
    }

    /**
     * The key of the operation that has run, or "".
     */
    public static String getOpKey(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // A null key becomes "", the same as in the before-operation overload.
        return key == null ? "" : key;
    }
}
