/*
 * Decides whether a cbi_agent_datamodel record has model type trd_indicator. The long overload
 * queries only the id and modeltype fields for that id and passes the row to the DynamicObject
 * overload, which makes the comparison.
 */
package kd.ai.chatbi.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能描述：  自定义集市相关工具类
 */

public class TrdDataModelUtils {

	public static final String TRD_DATA_MODEL = "trd_indicator";
	public static final String INDICATOR = "indicator";
	public static final String ENTITY = "entity";
	private static final String MODEL_TYPE = "modeltype";
	private static final String DATA_MODEL = "cbi_agent_datamodel";

	/**
	 * 是否trd_indicator类型的数据集市
	 * 通过数据模型id查询数据模型并判断其模型类型
	 * @param dataModelId 数据模型id
	 * @return 是否trd_indicator类型的数据集市
	 */
	public static boolean isTrdDataModel(long dataModelId) {
		// Only id and modeltype are loaded, which is all the overload below reads.
		DynamicObject dataModel = QueryServiceHelper.queryOne(DATA_MODEL, "id," + MODEL_TYPE,
				new QFilter[] { new QFilter("id", "=", dataModelId) });
		return isTrdDataModel(dataModel);
	}

	/**
	 * 是否trd_indicator类型的数据集市
	 * 使用dataModel对象的模型类型判断
	 * @param dataModel 数据模型数据对象
	 * @return 是否trd_indicator类型的数据集市
	 */
	public static boolean isTrdDataModel(DynamicObject dataModel) {
		if (dataModel == null) {
			return false;
		}
		// Calling equalsIgnoreCase on the constant keeps a null modeltype from throwing; it
		// compares false, while "TRD_INDICATOR" compares true.
		return TRD_DATA_MODEL.equalsIgnoreCase(dataModel.getString(MODEL_TYPE));
	}

}
