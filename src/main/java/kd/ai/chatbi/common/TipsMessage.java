/*
 * Holds the Chinese prompt texts shown to users as public static final String constants, grouped
 * under banner comments. The groups cover operation results, a record already being in the
 * requested state, organization permission checks, and data permission. Nothing here computes;
 * each constant is a fixed message meant to be passed to a view notification.
 */
package kd.ai.chatbi.common;

/**
 * 功能描述： 统一文本提示
 */

public class TipsMessage {

	/*****************SUCCESS_TIP**************************/
	public static final String UN_SELECT = "请选择要执行的数据。";
	/**
	 * The success group also holds prompts that are not successes: no row selected, batch not
	 * supported, and disable-before-delete.
	 */
	public static final String ONE_SELECT = "不支持批量操作。";
	public static final String SET_ENABLE_SUCCESS = "启用成功。";
	public static final String SET_DISABLE_SUCCESS = "禁用成功。";
	public static final String SET_PUT_ON_SUCCESS = "上架成功。";
	public static final String SET_PUT_OFF_SUCCESS = "下架成功。";
	public static final String SET_DEFAULT_SUCCESS = "设置默认操作成功。";
	public static final String CANCEL_DEFAULT_SUCCESS = "取消默认操作成功。";
	public static final String SAVE_SUCCESS = "保存成功。";
	public static final String DELETE_SUCCESS = "删除成功。";
	
	public static final String DISABLE_BEFORE_DELETE = "请先禁用数据。";
	/*****************SUCCESS_TIP**************************/
	
	/*****************OPERATE_TIP**************************/
	public static final String ALL_ENABLE = "数据已为可用状态。";
	public static final String ALL_DISABLE = "数据已为禁用状态。";
	public static final String ALL_PUT_ON = "数据已为上架状态。";
	public static final String ALL_PUT_OFF = "数据已为下架状态。";
	public static final String ALL_DEFAULT = "数据已为默认状态。";
	public static final String ALL_NO_DEFAULT = "数据为非默认状态。";
	/**
	 * These three texts refuse an action on organization grounds: a second record for the same
	 * enterprise, or data created by another organization.
	 */
	public static final String ENTERPRISE_LIMIT_ONE = "当前企业已存在数据，无法新增。";
	public static final String NO_THIS_ENTERPRISE_CREATE = "非当前组织创建的数据不能操作。";
	public static final String NO_THIS_ENTERPRISE_OPERATION = "当前组织无此操作权限。";
	/*****************OPERATE_TIP**************************/
	
	/*****************DATA_OPERATE_TIP**************************/
	public static final String NO_THIS_OPERATION = "无权限操作该类数据。";
	/*****************DATA_OPERATE_TIP**************************/
}
