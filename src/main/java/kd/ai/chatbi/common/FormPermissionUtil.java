/*
 * Decides whether the current user may see one record of a form under its chatbi data rule. Admins
 * and users without a data rule pass outright. Otherwise the rule is combined with an id match,
 * and the record must exist under it.
 */
package kd.ai.chatbi.common;

import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class FormPermissionUtil {

	/**
	 * 检查数据权限
	 * 
	 * @param pkId      数据Id
	 * @param formId    表单编码
	 * @param permItemId 权限项Id
	 * @return 是否有该数据的权限
	 */
	public static boolean checkHasDataRulePermission(long pkId, String formId, String permItemId) {
		// admin特殊处理
		if (ChatBiConstant.isAdmin()) {
			return true;
		}
		QFilter dataRule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
				"chatbi", formId, permItemId);
		if (dataRule == null) {
			return true;
		}
		QFilter filter = dataRule.and(new QFilter("id", "=", pkId));
		return QueryServiceHelper.exists(formId, new QFilter[] { filter });
	}

}
