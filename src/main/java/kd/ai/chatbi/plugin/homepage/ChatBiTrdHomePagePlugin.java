/*
 * Points the iframeap frame at the chat page once the form has bound its data, using the
 * trd_webchat_path setting or a relative default, with the calling app's id appended.
 */
package kd.ai.chatbi.plugin.homepage;

import java.util.EventObject;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChatBiTrdHomePagePlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String webpath = ChatBiConfig.getConfigValue("trd_webchat_path", "./kingdee/chatbi/webbi/webindex.html");
        String appId = getView().getFormShowParameter().getAppId();
        // Joins with & when the path already has a query string, and with ? otherwise.
        if(webpath.contains("?")){
            webpath +="&appId=" + appId;
        }else{
            webpath +="?appId=" + appId;
        }
        IFrame iframe = this.getView().getControl("iframeap");
        iframe.setSrc(webpath);
    }
}
