/*
 * Runs a method of a metric plug-in class by reflection. Each call creates a new instance of the
 * class named by the implclass field of a cbi_trd_metric row, looks up a public one-argument
 * method matching the name and argument, and turns its result into text. The data-source overload
 * resolves the library through cbi_datasource and delegates to the class-name overload. A failure
 * in either step becomes a KDBizException.
 */
package kd.ai.chatbi.trdmetric.service;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calls the customer-written metric plug-in that a cbi_trd_metric row names (implclass): a class
 * with a public no-argument constructor and one-argument methods such as getMetricModel(number) and
 * getDimEnumValueForVector(MutilQueryDimValueParamVo). The plug-in reaches the third-party metric
 * platform itself.
 */
public class TrdMetricInvokeService {

    /**
     * Runs method(param) on a new instance of the class serviceName, from the app appId, and returns
     * the result as JSON text (text results as they are).
     */
    public static String invoke(String appId, String serviceName, String method, Object param) {
        try {
            Class<?> type = Class.forName(serviceName);
            // A new instance is created on every call, so instance fields of a plug-in do not
            // carry over between calls.
            Object plugin = type.getDeclaredConstructor().newInstance();
            Object result = find(type, method, param).invoke(plugin, param);
            // Text results are returned unchanged so they are not quoted a second time; any other
            // result, such as a map or a bean, goes through JSON.toJSONString.
            return result == null || result instanceof String ? (String) result : JSON.toJSONString(result);
        } catch (InvocationTargetException e) {
            throw new KDBizException("指标插件" + serviceName + "." + method + "执行失败：" + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("实例化类失败：" + serviceName + "." + method + "，" + e);
        }
    }

    /**
     * Same, for the metric library of a cbi_datasource row (its trdmetricid). A null param stands
     * for the library's number.
     */
    public static String invoke(String dataSourceId, String method, Object param) {
        DynamicObject dataSource = QueryServiceHelper.queryOne("cbi_datasource", "trdmetricid",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(dataSourceId))});
        DynamicObject library = dataSource == null ? null : QueryServiceHelper.queryOne("cbi_trd_metric",
                "implclass,number", new QFilter[]{new QFilter("id", "=", dataSource.getLong("trdmetricid"))});
        if (library == null) {
            throw new KDBizException("数据源未关联指标库：" + dataSourceId);
        }
        // For example, invoke(id, "getMetricModel", null) calls getMetricModel with the library's
        // number.
        return invoke("", library.getString("implclass"), method, param == null ? library.getString("number") : param);
    }

    private static Method find(Class<?> type, String method, Object param) throws NoSuchMethodException {
        for (Method candidate : type.getMethods()) {
            // The first public one-argument method of that name whose parameter type accepts param
            // is chosen. A null param matches any such overload, and getMethods returns methods in
            // no fixed order, so the choice among several overloads is arbitrary.
            if (candidate.getName().equals(method) && candidate.getParameterCount() == 1
                    && (param == null || candidate.getParameterTypes()[0].isInstance(param))) {
                return candidate;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }
}
