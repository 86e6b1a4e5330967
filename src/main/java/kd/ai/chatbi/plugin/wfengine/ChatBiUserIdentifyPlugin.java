/*
 * Guards the form's save with a passphrase and caches a passed check for the session. On "save",
 * the "useridentify" field must be the fixed prefix followed by a millisecond timestamp within one
 * hour of the server clock. A pass stores "true" under the session id; a failure cancels the save
 * with a tip. On "remove", the cached entry is deleted and the field is cleared.
 */
package kd.ai.chatbi.plugin.wfengine;

import kd.ai.chatbi.utils.CacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChatBiUserIdentifyPlugin extends AbstractFormPlugin {
	private static final String identify_prefix = "cbimonitor!@#";
	private static final String cacheKey = "workflow_userIdentifyKey";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 获取执行的操作
		String optKey = (String) args.getVarMap().get("source.operateKey");
		if ("save".equals(optKey)) {
			String useridentify = (String) this.getModel().getValue("useridentify");
			boolean isValid = this.checkUserIdentify(useridentify);
			if (!isValid) {
				args.setCancel(true);
				args.setCancelMessage("请输入正确的口令。");
				this.getView().showTipNotification(args.getCancelMessage());
			} else {
				this.getView().showSuccessNotification("口令验证成功。");
			}
		} else if ("remove".equals(optKey)) {
			CacheUtils.remove(cacheKey, RequestContext.get().getGlobalSessionId());
			this.getModel().setValue("useridentify","");
			this.getView().showSuccessNotification("口令重置成功。");
		}
	}

	private boolean checkUserIdentify(String useridentify) {
		if (useridentify == null || !useridentify.startsWith(identify_prefix)) {
			return false;
		}
		// After stripping the prefix, the rest must parse as a long. A parse failure is caught
		// below and returns false.
		useridentify = useridentify.substring(identify_prefix.length());
		try {
			long timestamp = Long.parseLong(useridentify);
			long now = System.currentTimeMillis();
			// abs rejects timestamps an hour or more in the past or the future. Example: now
			// 4,600,000 and timestamp 1,000,001 differ by 3,599,999 and pass; 1,000,000 differs by
			// exactly 3,600,000 and fails.
			if (Math.abs(now - timestamp) >= 3600000) {
				return false;
			}
			// The cache key pairs the fixed key with the global session id, so a pass applies only
			// to this session; 3600 is passed as the expiry.
			CacheUtils.set(cacheKey, RequestContext.get().getGlobalSessionId(), "true", 3600);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
