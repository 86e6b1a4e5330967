/*
 * Builds the form's "entryentity" grid with one row for each metric map passed in by the opening
 * form, and pushes priority edits back to the parent form. On creation it reads dataModelId and
 * metricMapList from the custom params and sorts the maps by priority. For each data source it
 * collects the DIMENSION-indexed fields from the model's cbi_aggregation_date_conf record, then
 * runs two SQL lookups for the data source name and the metric's display name. When a row's
 * priority changes, the parent's "subentryentity" rows for the same data source get the new value.
 * Every property change then triggers the parent's save operation.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.Nullable;

public class CbiJoinDimensionPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(CbiJoinDimensionPlugin.class);

    /**
     * Index type value matched against each fieldmeta row's "indextype", so only dimension fields
     * are collected.
     */
    private static final String DIMENSION="DIMENSION";

    private static final String AGGREGATION_DATE_CONF = "cbi_aggregation_date_conf";

    private static final String FIELD_META = "fieldmeta";

    private static final String INDEX_TYPE="indextype";

    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    protected static final String ACCESS_VALUE_FIELD_NAME = "fieldname";
    protected static final String ACCESS_VALUE_FIELD_TYPE = "fieldtype";

    protected static final String ACCESS_VALUE_ID = "id";

    protected static final String ACCESS_VALUE_TABLE_NAME = "name";

    private static final String DATAMODEL_METRICMAP="cbi_datamodel_metricmap";

    private static final String CBI_DATAMODEL_ADDMETRIC="cbi_datamodel_addmetric";


    protected static final String ACCESS_VALUE_LIST = "accessValueList";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 动态传参获取数据
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The cast requires a Long in the params. If metricMapList is missing, the sort below
        // throws NullPointerException.
        Long datamodelId = (Long) customParams.get("dataModelId") ;
        List<Map<String,Object>> metricMap = (List<Map<String,Object>>) customParams.get("metricMapList");
        // ascend order
        metricMap.sort(Comparator.comparing(o -> (Comparable<Object>) (o.get("priority"))));
        // model delete entry data
        this.getModel().deleteEntryData("entryentity");
        for(Map<String,Object> metricMapItem : metricMap) {
            // The data source id arrives as a String and must be numeric, or parseLong throws
            // NumberFormatException.
            long dataSourceId = Long.parseLong((String)metricMapItem.get("datasourceid"));
            List<Map<String, Object>> allIndicators = getAllIndicators(datamodelId, dataSourceId);
            //根据数据源id查询数据源名字
            String dataSourceName = getDataSourceDataName(dataSourceId);
            // 根据数据源id查询有哪些指标
            List<String> dimensionList=new ArrayList<>(16);
            // A null result means the model has no config record or no date entries. The row is
            // still created, with an empty dimension text.
            if (allIndicators != null) {
                for(Map<String,Object> indicator:allIndicators){
                    dimensionList.add(indicator.get("displayname").toString());
                }
            }
            // The list's toString gives "[Region, Product]", and the regex strips the outer
            // brackets to leave "Region, Product". An empty list gives "".
            String dimensionName=dimensionList.toString().replaceAll("^\\[|\\]$","");
            // The returned index addresses the new row in every setValue call below.
            int i = this.getModel().createNewEntryRow("entryentity");
            // Null when the data source has no meta row with this field code. The null is then
            // written to indicatorname.
            String displayName = getDisplayName(dataSourceId, (String)metricMapItem.get("metricfieldcode"));
            // 设置数据源的名字
            this.getModel().setValue("textfield", dataSourceName, i);
            //所有指标名称集合
            this.getModel().setValue("dimensionconf", dimensionName, i);
            // The same comma-joined text goes into both dimensionconf and its _tag companion
            // field.
            this.getModel().setValue("dimensionconf_tag", dimensionName, i);
            this.getModel().setValue("indicatorname", displayName, i);
            this.getModel().setValue("datasourceid", dataSourceId, i);
            this.getModel().setValue("priority", metricMapItem.get("priority"), i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the row index comes from that single
        // change.
        if ("priority".equals(e.getProperty().getName())) {
            int i = e.getChangeSet()[0].getRowIndex();
            DynamicObject entryentity = (DynamicObject)this.getModel().getEntryEntity("entryentity").get(i);
            // The comparison below is by string, so both forms must store the id in the same
            // textual form.
            String datasourceid = entryentity.getString("datasourceid");
            DynamicObjectCollection subentryentity = this.getView().getParentView().getModel().getEntryEntity("subentryentity");
            for (DynamicObject dynamicObject : subentryentity) {
                if (datasourceid.equals(dynamicObject.getString("datasourceid"))){
                    // Writes directly on the parent's entry objects. The save call below is what
                    // persists them.
                    dynamicObject.set("priority", e.getChangeSet()[0].getNewValue());
                }
            }
        }
        // Sits outside the priority check, so the parent is saved after every property change on
        // this form.
        this.getView().getParentView().invokeOperation("save");
    }

    /**
     * 根据数据源id返回所有的维度指标
     *
     * @param datamodelId 数据模型ID
     * @param dataSourceId 数据源id
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>>
     */
    @Nullable
    private List<Map<String, Object>> getAllIndicators(Long datamodelId, Long dataSourceId) {
        return getDataSourceData(DIMENSION,datamodelId, dataSourceId);
    }



    /**
     * Get datasource data Indicators/dimension
     *
     * @param index       {@link String}  字段的索引类型
     * @param dataModelId 数据模型ID
     * @param dataSourceId 数据源id
     * @return {@link List}<{@link Map}<{@link String}, {@link Object}>>
     */
    @Nullable
    private List<Map<String, Object>> getDataSourceData(String index, Long dataModelId,Long dataSourceId) {
        // Loads the single config record of this data model. Each of its "dateentity" rows points
        // to a data source.
        QFilter qFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{qFilter});
        if (aggdynamicObject != null) {
            DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
            // Keeps entries whose data source reference exists and whose id equals dataSourceId.
            // Each match is expanded into field maps, and the results are flattened into one list.
            // The list is empty when nothing matches, and the method returns null when there is no
            // record or no entries.
            if (dateType != null && !dateType.isEmpty()) {
                // 将匹配数据源的字段信息汇总到一个集合
                return IntStream.range(0, dateType.size())
                        .mapToObj(i -> dateType.get(i).getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()))
                        .filter(Objects::nonNull)
                        .filter(dynamicObject -> dataSourceId.equals(dynamicObject.getLong("id")))
                        .map(dynamicObject ->  getDimensions(dynamicObject,index).apply(dynamicObject))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }
        }
        return null;
    }

    /**
     * 根据字段类型获取字段信息
     *
     * @param datasource 数据源
     * @param index      字段的索引类型
     *                   @return {@link Function}<{@link DynamicObject}, {@link List}<{@link Map}<{@link String}, {@link Object}>>>
     */
    @Nullable
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource, String index) {
        // In the only call, the function is applied to the same object passed as datasource. The
        // id and name come from that data source, and its "fieldmeta" rows supply the fields.
        return dynamicObject -> {
            // The primary key must be a Long for this cast to succeed.
            final long pkValue = (Long) dynamicObject.getPkValue();
            final String name = dynamicObject.getString(ACCESS_VALUE_TABLE_NAME);
            final DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            return fieldmeta.stream()
                    .filter(Objects::nonNull)
                    .filter(object -> index.equals(object.getString(INDEX_TYPE)))
                    .map(object -> {
                        // Each map carries the field's displayname, fieldcode, fieldname and
                        // fieldtype, plus the owning data source's id and name.
                        Map<String, Object> map = new HashMap<>(4);
                        map.put(ACCESS_VALUE_KEY, object.getString(ACCESS_VALUE_KEY));
                        map.put(ACCESS_VALUE_VAL, object.getString(ACCESS_VALUE_VAL));
                        map.put(ACCESS_VALUE_FIELD_NAME, object.getString(ACCESS_VALUE_FIELD_NAME));
                        map.put(ACCESS_VALUE_FIELD_TYPE, object.getString(ACCESS_VALUE_FIELD_TYPE));
                        map.put(ACCESS_VALUE_ID, pkValue);
                        map.put(ACCESS_VALUE_TABLE_NAME, name);
                        return map;
                    })
                    .collect(Collectors.toList());
        };
    }

    /**
     * 从数据库中获取数据源名字
     *
     * @param dataSourceId 数据源id
     * @return {@link String}
     */
    private String getDataSourceDataName(Long dataSourceId) {
        String sql = "Select fname from t_cbi_datasource where fid=?";
        // Returns the first row's fname, or null when no row has this id.
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fname");
            }
            return null;
        });
    }

    private String getDisplayName(Long dataSourceId,String fieldcode){
        // Matches on both data source id and field code. The first row's display name is returned,
        // or null when none matches.
        String sql="select fdisplayname from t_cbi_datasource_meta where fid =? and fcode=?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{dataSourceId,fieldcode}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("fdisplayname");
            }
            return null;
        });
    }
}
