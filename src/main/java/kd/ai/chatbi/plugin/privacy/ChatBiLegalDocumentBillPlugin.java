/*
 * Checks a legal document bill before it is saved and keeps an earlier version as a separate row.
 * On "save" or "saveandnew", the URL and the version format are validated first. For an existing
 * record, an unchanged document closes the form, and an unchanged version is rejected. Otherwise
 * the stored row is cloned with a new id and flag "B" before the edit is saved. For a new record,
 * a current row with the same code blocks the save, and older "B" rows under that code are
 * deleted. propertyChanged gives live feedback on the version format.
 */
package kd.ai.chatbi.plugin.privacy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChatBiLegalDocumentBillPlugin extends AbstractBillPlugIn {
	private static final String CBI_LEGAL_DOCUMENT = "chatbi_legal_document";
	/**
	 * Fields compared by isSameLegalDocument to decide whether an edit changed anything.
	 */
	private static final String fields []={"code","name","version","order","needuseragree","url"};
	/**
	 * Regex fragments matched against the lower-cased URL. Any single match rejects it.
	 */
	private static final String xssPatterns[]={
			"<script", // 标准的script标签
			"javascript:", // javascript协议
			"onerror", // 错误事件处理
			"onload", // 加载事件处理
			"onclick", // 点击事件处理
			"eval\\(", // eval函数
			"document\\.", // document对象
			"window\\.", // window对象
			"alert\\(", // alert函数
			"fromcharcode", // 字符编码转换
			"\\x3C", "\\x3E", // 十六进制 < >
			"\\x22", "\\x27" // 十六进制 " '
    };
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("save");
		this.addItemClickListeners("save");
	}
	/**
	 * 在操作执行之前
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		String opKey= FormUtils.getOpKey(args);
		if("save".equals(opKey)||"saveandnew".equals(opKey)){
		   // Each failed check shows its own tip and cancels the save, so modifytime is not set.
		   if (!validateDomain(getModel().getValue("url").toString())){
			   args.setCancel(true);

			   return;
		   }
			// Accepts "V1.0" and "V99.99". Rejects "V0.5", because the major part must start at 1,
			// and "V100.1", which has three digits.
			if(!getModel().getValue("version").toString().matches("^V([1-9][0-9]?)(\\.)([0-9]{1,2})$")){
				this.getView().showTipNotification("版本格式不符合要求（例：V1.0~V99.99）");
				args.setCancel(true);
				return;
			}
			long id=(long)getModel().getValue("id");
			if(id!=0){
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, CBI_LEGAL_DOCUMENT);
				DynamicObject dataEntity = this.getModel().getDataEntity();
				// 有历史数据，无变化直接退出
				if(isSameLegalDocument(dynamicObject,dataEntity)){
					args.setCancel(true);
					this.getView().close();
					return;
				}
				String version=dynamicObject.getString("version");
				if(version.equals(getModel().getValue("version"))){
					this.getView().showTipNotification("请变更版本号。");
					args.setCancel(true);
					return;
				}
				// 有1条历史数据，则复制一份存为历史数据
				CloneUtils cloneUtils = new CloneUtils(false, true);
				DynamicObject cloned = (DynamicObject)cloneUtils.clone(dynamicObject);
				// 设置新的主键
				long newId = ID.genLongId();
				cloned.set("id", newId);
				cloned.set("ishistorical", "B");
				SaveServiceHelper.save(new DynamicObject[]{cloned});
			}else{
				//根据编码查找是否存在
            	String code=getModel().getValue("code").toString();
            	QFilter sameCodeQf=new QFilter("code","=",code);
				QFilter nonhistoricalQf=new QFilter("ishistorical","=","A");
				QFilter historicalQf=new QFilter("ishistorical","=","B");
				if(QueryServiceHelper.exists(CBI_LEGAL_DOCUMENT,new QFilter[]{sameCodeQf,nonhistoricalQf})){
					this.getView().showTipNotification("该法律文件编码已存在，请重新输入");
					args.setCancel(true);
					return;
				}else if(QueryServiceHelper.exists(CBI_LEGAL_DOCUMENT,new QFilter[]{sameCodeQf,historicalQf})){
					//删除该编码下的历史数据
					DeleteServiceHelper.delete(CBI_LEGAL_DOCUMENT,new QFilter[]{sameCodeQf,historicalQf});
				}
			}
		}
		// Runs for every operation that reaches this point, including ones other than save.
		Date date = new Date();
		getModel().setValue("modifytime", date);
	}

	/**
	 * Checks run in order: scheme prefix, XSS fragments, then URI syntax. The first failure shows
	 * its message and stops.
	 */
	private boolean validateDomain(String url) {
		// 检查URL是否符合http://或https://开头
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			this.getView().showTipNotification("URL格式不正确，必须以http://或https://开头。");
			return false;
		}
		// 检查XSS注入
		if (checkXSS(url)) {
			this.getView().showTipNotification("URL格式不正确，检查是否包含特殊字符或脚本标签。");
			return false;
		}
		// 使用URI类验证URI的语法合法性
		try {
			new URI(url);
			return true;
		} catch (URISyntaxException e) {
			this.getView().showTipNotification("URL格式不正确，请检查修正。");
			return false;
		}
	}
	private static boolean checkXSS(String input) {
		if (input == null || input.isEmpty()) {
			return false;
		}
		// 将输入字符串转换为小写，以简化匹配
		String lowerInput = input.toLowerCase();
		// 检查字符串是否包含任何xss注入模式
		for (String pattern : xssPatterns) {
			// Patterns are compiled on each call, and find() matches anywhere in the string.
			Pattern p = Pattern.compile(pattern);
			if (p.matcher(lowerInput).find()) {
				return true;
			}
		}
		return false;
	}
	private boolean isSameLegalDocument(DynamicObject obj1,DynamicObject obj2){
		for (String field:fields){
			// Values are compared as strings, so two nulls count as equal.
			if (!java.util.Objects.equals(obj1.getString(field), obj2.getString(field))) {
				return false;
			}
		}
		return true;
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (StringUtils.isBlank(name)) {
			return;
		}
		switch (name) {
			case "version":
				// The tip is created as an error and switched to success only when the new value
				// matches the same pattern beforeDoOperation enforces. The pattern is checked
				// against the first change in the set only.
				FieldTip ipTip=new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others, "version","版本格式不符合要求（例：V1.0~V99.99）");
				String newIpValue= e.getChangeSet()[0].getNewValue().toString();
				if(newIpValue.matches("^V([1-9][0-9]?)(\\.)([0-9]{1,2})$")){
					ipTip.setSuccess(true);
				}
				this.getView().showFieldTip(ipTip);
				break;
		}
	}
}
