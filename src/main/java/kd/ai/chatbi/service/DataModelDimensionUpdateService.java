/*
 * Propagates dimension changes of a data source into the dimension configuration of every data
 * model built on that source. dataModelDimensionUpdate walks the source's change items and routes
 * each type to a pair of methods: a list version that fans the change out over the model ids and
 * collects failures, and a per-model version. The per-model version loads the model's dimension
 * config, edits its dimension bill, flat dimension, tree and association entries in memory, and
 * saves them. Per-model methods may append follow-up change items, carrying the stored flat
 * dimension id, to that model's entry in the shared change map. The add, delete, code and name
 * per-model methods catch their exceptions and return a FailureInfo, so one failing model does not
 * stop the rest. Tree, key-suffix and comma-list helpers at the end support these edits.
 */
package kd.ai.chatbi.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 数据模型维度变更处理
 */
public class DataModelDimensionUpdateService {


    /**
     * Used to filter bill rows by dimension class and flat rows by dimension type in the
     * date-aggregation branch of a name change, and written as the type of flat rows added there.
     */
    private static final String DIMENSION_TYPE_DATE = "DATE";

    /**
     * Dimension class on bill rows and dimension type on flat rows for ordinary dimensions; the
     * add, delete and name-change logic count or match rows carrying it, except where a filter
     * matches by name alone.
     */
    private static final String DIMENSION_TYPE_NORMAL = "NORMAL";

    /**
     * Matches a key ending in an underscore and exactly three digits. The first group is greedy,
     * so "a_b_007" splits into prefix "a_b" and number "007", while "a_7" and "a_1234" do not
     * match.
     */
    private static final Pattern pattern = Pattern.compile("^(.*)_(\\d{3})$");

    /**
     * Column name read from each tree row; it also serves as a key of the id/pid maps handed to
     * getAllNodesInTree.
     */
    private static final String TREE_ID = "id";

    /**
     * In findRootNode a pid of null or "0" marks a root.
     */
    private static final String TREE_PID = "pid";

    private static final String EFFICIENT_INDICATOR_TAG = "largeeffindicators_tag";

    /**
     * Field on the dimension attribution bill holding a comma-separated list of flat dimension
     * primary keys; the delete paths remove the deleted row's key from it.
     */
    private static final String EXCLUDE_DIMENSION = "excludeddimension_tag";




    /**
     * 维度变更操作
     *
     * @param contentDTO        当前与数据源关联的数据源修改信息
     * @param changeContentDTOMap 所有数据源信息
     * @param result                 返回结果
     */
    public static void dataModelDimensionUpdate(SourceChangeContentDTO contentDTO, Map<Long, SourceChangeContentDTO> changeContentDTOMap, AgentModelSyncResult result) {
        // Every data model bound to this source receives each change, so a change item is applied
        // once per model id, in the order the items appear.
        List<Long> dataModelIds = DataModelService.dataModelIds(contentDTO.getDataSourceId());
        List<SourceChangeItemDTO> changes = contentDTO.getChanges();
        // 给数据模型维度树新增维度后需要把该id维护到对应数据源的修改信息中，因此使用SourceChangeContentDTO类
        for (SourceChangeItemDTO change : changes) {
            // Types not listed fall to default and are ignored. Each branch adds the returned
            // failures (one per failing model, none on success) to the shared result.
            switch (change.getChangeType()) {
                case NEW_ADD_DIMENSION:
                    // 维度配置新增维度
                    List<AgentModelSyncResult.FailureInfo> dimensionConfigAdd = dimensionConfigAddDimensions(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(dimensionConfigAdd);
                    break;
                case DELETE_DIMENSION:
                    //  维度配置删除维度
                    List<AgentModelSyncResult.FailureInfo> dimensionConfigDelete = dimensionConfigDeleteDimensions(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(dimensionConfigDelete);
                    break;
                case UPDATE_CODE:
                    // The comparison is case-sensitive against uppercase "DIMENSION"; any other
                    // index type skips to the next change item, because continue leaves the switch
                    // and resumes the loop.
                    if (!change.getNewIndexType().equals("DIMENSION")) {
                        // 只考虑维度字段
                        continue;
                    }
                    //  维度code变更
                    List<AgentModelSyncResult.FailureInfo> dimensionCodeUpdate = dimensionConfigCodeChange(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(dimensionCodeUpdate);
                    break;
                case UPDATE_DISPLAY_NAME:
                    if (!change.getNewIndexType().equals("DIMENSION")) {
                        // 只考虑维度字段
                        continue;
                    }
                    //  维度名称变更
                    List<AgentModelSyncResult.FailureInfo> dimensionNameUpdate = dimensionConfigNameChange(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(dimensionNameUpdate);
                    break;
                case FIELD_DIMENSION_TO_MEASURE:
                    //  维度转指标
                    List<AgentModelSyncResult.FailureInfo> dimensionToIndicator = dimensionConfigDimensionToIndicator(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(dimensionToIndicator);
                    break;
                case FIELD_MEASURE_TO_DIMENSION:
                    //  指标转维度
                    List<AgentModelSyncResult.FailureInfo> indicatorToDimension = dimensionConfigIndicatorToDimension(change, dataModelIds, contentDTO.getDataSourceId(), changeContentDTOMap);
                    result.addModelFailures(indicatorToDimension);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 维度配置新增维度
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigAddDimensions(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Runs the per-model add for each model id and keeps only non-null results, so the list
        // holds one FailureInfo per model that threw. Each model's own entry from
        // changeContentDTOMap receives any new change item.
        return dataModelIds.stream().map(id -> dimensionConfigAddDimensions(id, sourceChangeItem.getNewValue().toString(), sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }


    /**
     * Adds newDimension for this source to one model's config. A bill row is always appended; a
     * flat row is created only when no NORMAL flat row already has the same name, so several
     * sources can share one flat dimension by name. Returns null on success.
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigAddDimensions(Long dataModelId, String newDimension, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        try {
            QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
            // Every later edit is made on this loaded config object and written by a single save.
            DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
            // 查询同名的维度是否存在
            DynamicObjectCollection flatDimensions = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
            // Checked before any row is added, so the flat row created further down cannot match
            // itself.
            boolean isExists = flatDimensions.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL)).anyMatch(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(newDimension));
            // 维度清单新增维度
            DynamicObjectCollection dimensionBill = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
            // The bill row links the name, the field code and this source; it is kept even when a
            // flat dimension with the same name already exists.
            DynamicObject newBillDimension = dimensionBill.addNew();
            newBillDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey(), newDimension);
            newBillDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey(), code);
            newBillDimension.set(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey(), sourceId);
            newBillDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey(), DIMENSION_TYPE_NORMAL);
            // 判断是否已经存在同名维度
            if (isExists) {
                //若已存在则返回
                SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                // No flat row was created, so there is no new id and no NEW_ADD_DIMENSION item is
                // appended for this model.
                return null;
            }
            //不存在同名维度则新增平铺维度
            DynamicObject newFlatDimension = flatDimensions.addNew();
            // Keys are gathered after addNew, so the set also contains whatever key the new row
            // holds. getNewKey reserves the key it returns in this set; for code "amount" with
            // "amount" and "amount_001" taken, it returns "amount_002".
            Set<String> existKey = flatDimensions.stream().map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey())).collect(Collectors.toSet());
            String newKey = getNewKey(code, existKey);
            newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), newDimension);
            newFlatDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), DIMENSION_TYPE_NORMAL);
            newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey(), newKey);
            // 设置排序值
            newFlatDimension.set("seq", flatDimensions.size() + 1);
            SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
            // 查询新增数据的id
            Long pkValue = (Long) newFlatDimension.getPkValue();
            // The primary key is read after the save and recorded in a NEW_ADD_DIMENSION item so
            // later steps can refer to the stored flat row. If the map has no entry for this
            // model, changeContentDTO is null and the resulting exception is reported through the
            // catch.
            changeContentDTO.getChanges().add(buildSourceChangeContentItem(newDimension, null, code, SourceChangeType.NEW_ADD_DIMENSION, pkValue));
        } catch (Exception e) {
            // The failure text is the first stack frame followed by the exception message, tagged
            // with the model id and "model".
            return new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "model");
        }
        return null;
    }


    /**
     * 维度配置删除维度
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigDeleteDimensions(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Fans the delete out over all models, using the change's old value as the dimension name.
        return dataModelIds.stream().map(id -> dimensionConfigDeleteDimensions(id, sourceChangeItem.getOldValue().toString(), sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 维度配置删除维度
     *
     * @param dataModelId               数据模型id
     * @param oldDimension              旧的维度数据
     * @param code                      维度id
     * @param sourceId                  数据源id
     * @param changeContentDTO 待插入数据源修改对象
     * @return 异常信息
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigDeleteDimensions(Long dataModelId, String oldDimension, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        try {
            QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
            DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
            // 判断是否是多数据源的维度 多数据源维度的要在现维度中删除此条维度，若删除的是default_data_source是true则将剩余同名的改为true
            DynamicObjectCollection dimensionBill = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
            // Counted before removal and across all sources: more than one NORMAL bill row with
            // this name means another source still supplies it, so only the bill row goes and the
            // flat dimension stays.
            boolean isMulti = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals(DIMENSION_TYPE_NORMAL)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldDimension)).count() > 1;
            // Records the primary key of this source's row if it is the default one for the name;
            // the value is needed after removeIf, when the row is gone.
            Optional<Object> defaultOpt = dimensionBill.stream().filter(dynamicObject -> {
                boolean sameName = dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldDimension);
                boolean sameSource = ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue()).longValue() == sourceId.longValue();
                boolean defaultDatasource = dynamicObject.getBoolean(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey());
                return sameName && sameSource && defaultDatasource;
            }).map(DataEntityBase::getPkValue).findFirst();
            // Removes every bill row of this name from this source, regardless of dimension class.
            dimensionBill.removeIf(dynamicObject -> {
                boolean sameName = dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldDimension);
                boolean sameSource = ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue()).longValue() == sourceId.longValue();
                return sameName && sameSource;
            });
            // 若删除了default_data_source,则将剩余的其中一条改为true
            if (isMulti) {
                // The first remaining row with the name, of any class, takes over the default flag
                // so the name keeps a default source.
                if (defaultOpt.isPresent()) {
                    dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldDimension)).findFirst().ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true));
                }
                // In the shared case only the bill changes; no change item is appended and the
                // drill-down and excluded lists stay as they are.
                SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                return null;
            } else {
                // 判断为单数据源维度，要从现维度中删除
                DynamicObjectCollection flatDimension = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                // The flat row's key is taken before removal because it is needed afterwards for
                // the change item and the excluded-dimension list.
                Optional<Long> oldDimensionPkId = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(oldDimension)).map(dynamicObject -> (Long) dynamicObject.getPkValue()).findFirst();
                // All flat rows with this name are removed, whatever their type.
                flatDimension.removeIf(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(oldDimension));
                // 维度树删除
                DynamicObjectCollection dimensionTree = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey());
                // Only the first tree node with the name is looked up; its whole tree group is
                // then removed.
                Optional<DynamicObject> any = dimensionTree.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey()).equals(oldDimension)).findFirst();
                if (any.isPresent()) {
                    //找到这个维度为了找到它的子节点所以至少要有上下两层的id和pid字段即list中的maps
                    List<Map<String, String>> tree = dimensionTree.stream().map(dynamicObject -> {
                        Map<String, String> map = new HashMap<>();
                        map.put(TREE_ID, dynamicObject.getString(TREE_ID));
                        map.put(TREE_PID, dynamicObject.getString(TREE_PID));
                        return map;
                    }).collect(Collectors.toList());
                    // getAllNodesInTree climbs from this node to its topmost ancestor and returns
                    // that ancestor's entire subtree, so sibling branches under the same root are
                    // removed as well.
                    Set<String> allNodesInTree = getAllNodesInTree(tree, any.get().getString(TREE_ID));
                    dimensionTree.removeIf(dynamicObject -> allNodesInTree.contains(dynamicObject.getString(TREE_ID)));

                }
                // 沿用全局可钻取的维度需要剔除的实体
                DynamicObjectCollection association = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
                // contains is a substring test on the association name text, so a row naming
                // "region_code" is also removed when "region" is deleted.
                association.removeIf(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey()).contains(oldDimension));
                // 保存维度配置
                SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                // 对全景分析中可钻取的维度进行处理
                String analysisDimension = AgentMapper.getAgentDrillDownDimensionByDataModelId(dataModelId);
                // The drill-down setting is a comma list; it is rebuilt only when the name is in
                // it, and remove drops just the first occurrence.
                List<String> analysisDimensionList = stringToList(analysisDimension);
                if (analysisDimensionList.contains(oldDimension)) {
                    analysisDimensionList.remove(oldDimension);
                    // 处理格式
                    String newAnalysisDimensionList = "," + String.join(",", analysisDimensionList) + ",";
                    // Written back wrapped in commas: ",region,city," without region becomes
                    // ",city,", and removing the only entry leaves ",,".
                    AgentMapper.updateAgentDrillDownDimensionByDataModelId(dataModelId, newAnalysisDimensionList);
                }
                // 0 stands in the id slot when no flat row had this name.
                changeContentDTO.getChanges().add(buildSourceChangeContentItem(null, oldDimension, code, SourceChangeType.DELETE_DIMENSION, oldDimensionPkId.orElseGet(() -> 0L)));
                // 将被删除的维度从全景分析的排除维度中移除
                if (oldDimensionPkId.isPresent()) {
                    // The attribution bill is loaded with the same data-model filter and saved
                    // separately from the dimension config.
                    DynamicObject dimensionAttr = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey(), new QFilter[]{qFilter});
                    String excludeDimension = dimensionAttr.getString(EXCLUDE_DIMENSION);
                    Set<String> excludedDimensions = extractPairs(excludeDimension);
                    // Primary keys are compared as their decimal strings, and nothing is saved
                    // when the key is absent. The rebuilt list has no wrapping commas and follows
                    // set order rather than the stored order.
                    if (excludedDimensions.remove(String.valueOf(oldDimensionPkId.get()))) {
                        // 转换回字符串并更新
                        dimensionAttr.set(EXCLUDE_DIMENSION, String.join(",", excludedDimensions));
                        SaveServiceHelper.save(new DynamicObject[]{dimensionAttr});
                    }
                }
            }
        } catch (Exception e) {
            return new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "model");
        }
        return null;
    }


    /**
     * 维度code变更
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigCodeChange(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Old and new values are field codes; the change's code is passed along as well.
        return dataModelIds.stream().map(id -> dimensionConfigCodeChange(id, sourceChangeItem.getOldValue().toString(), sourceChangeItem.getNewValue().toString(), sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 维度code变更
     * 同时处理日期聚合配置中的维度
     *
     * @param dataModelId 数据模型id
     * @param oldCode     旧的维度字段code
     * @param newCode     新的维度字段code
     * @param code        维度id
     * @param sourceId    数据源id
     * @param changeContentDTO 待插入数据源修改对象
     * @return 异常信息
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigCodeChange(Long dataModelId, String oldCode, String newCode, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        try {
            QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
            // 日期聚合配置code变更
            DynamicObject aggregation = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[]{qFilter});
            // Date aggregation rows are matched on group-by field key and data source.
            DynamicObjectCollection dateTypeEntry = aggregation.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
            Optional<DynamicObject> first = dateTypeEntry.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey()).equals(oldCode) && ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()).getPkValue()).equals(sourceId)).findFirst();
            // Only the first matching aggregation row gets the new code, and the aggregation is
            // saved only when one matched.
            if (first.isPresent()) {
                first.get().set(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), newCode);
                SaveServiceHelper.save(new DynamicObject[]{aggregation});
            }
            // 维度配置维度code变更
            DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
            // 维度清单code变更
            DynamicObjectCollection dimensionBill = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
            // In the dimension bill only the first row with the old code from this source gets the
            // new code; flat dimension keys are left as they are.
            Optional<DynamicObject> billFirst = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey()).equals(oldCode) && ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue()).equals(sourceId)).findFirst();
            if (billFirst.isPresent()) {
                billFirst.get().set(DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey(), newCode);
                SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
            }
        } catch (Exception e) {
            return new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "model");
        }
        return null;
    }


    /**
     * 维度名称变更
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigNameChange(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Old and new values are the display names; the code is used only when a new flat key must
        // be generated.
        return dataModelIds.stream().map(id -> dimensionConfigNameChange(id, sourceChangeItem.getOldValue().toString(), sourceChangeItem.getNewValue().toString(), sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 维度名称变更
     * 同时处理日期聚合配置中的维度
     *
     * @param dataModelId 数据模型id
     * @param oldName     旧的维度字段名
     * @param newName     新的维度字段名
     * @param code        维度id
     * @param sourceId    数据源id
     * @param changeContentDTO 待插入数据源修改对象
     * @return 异常信息
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigNameChange(Long dataModelId, String oldName, String newName, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        try {
            // Set when a date aggregation row of this source uses the old name; it selects the
            // DATE branch below instead of the NORMAL one.
            boolean isAggregationDate = false;
            QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
            // 日期聚合配置name变更
            DynamicObject aggregation = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[]{qFilter});
            DynamicObjectCollection dateTypeEntry = aggregation.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
            Optional<DynamicObject> first = dateTypeEntry.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey()).equals(oldName) && ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()).getPkValue()).equals(sourceId)).findFirst();
            if (first.isPresent()) {
                isAggregationDate = true;
                first.get().set(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), newName);
                SaveServiceHelper.save(new DynamicObject[]{aggregation});
            }
            // 维度配置维度name变更
            DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
            // 维度清单name变更
            DynamicObjectCollection dimensionBill = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
            // First bill row of this source under the old name; the later rename and default-flag
            // updates all act on this single row.
            Optional<DynamicObject> billFirst = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldName) && ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue()).equals(sourceId)).findFirst();
            // Computed while the source's row still has the old name, because the rename further
            // down would make it unmatchable.
            Optional<Object> defaultOpt = dimensionBill.stream().filter(dynamicObject -> {
                boolean sameName = dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldName);
                boolean sameSource = ((Long) dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey()).getPkValue()).longValue() == sourceId.longValue();
                boolean defaultDatasource = dynamicObject.getBoolean(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey());
                return sameName && sameSource && defaultDatasource;
            }).map(DataEntityBase::getPkValue).findFirst();
            if (isAggregationDate) {
                // 日期聚合的时候只考虑是否是多数据源维度
                boolean isMulti = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals(DIMENSION_TYPE_DATE)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldName)).count() > 1;
                // 维度清单中直接修改名字就行
                if (billFirst.isPresent()) {
                    // isMulti was counted above under the old name, before this rename; counting
                    // afterwards would miss this row.
                    billFirst.get().set(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey(), newName);
                }
                // 多数据源维度时，平铺维度中不存在新名字则新增一行；单数据源维度时，平铺维度中仅修改旧记录的名字
                if (isMulti) {
                    // In the shared case the old DATE flat row stays for the other sources, and a
                    // DATE flat row under the new name is added unless one exists.
                    DynamicObjectCollection flatDimension = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                    //找到维度类型为date且与新名字同名的平铺维度
                    Optional<DynamicObject> newFlatDimensionOption = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_DATE)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(newName)).findFirst();
                    //不存在则新增平铺维度
                    if (!newFlatDimensionOption.isPresent()) {
                        // No change item is recorded in the date branch, even when a flat row is
                        // added.
                        DynamicObject newFlatDimension = flatDimension.addNew();
                        Set<String> existKey = flatDimension.stream().map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey())
                        ).collect(Collectors.toSet());
                        String newKey = getNewKey(code, existKey);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), newName);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), DIMENSION_TYPE_DATE);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey(), newKey);
                        newFlatDimension.set("seq", flatDimension.size() + 1);
                        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                        return null;
                    }
                    SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                    return null;
                } else {
                    //单数据源直接找到平铺维度中旧的并重命名
                    DynamicObjectCollection flatDimension = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                    //分别找到维度类型为date且名字为新名字和旧名字的平铺维度
                    Optional<DynamicObject> newFlatDimensionOption = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_DATE)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(newName)).findFirst();
                    // Single-source date dimension: if a DATE flat row already has the new name,
                    // the old one is dropped; otherwise the old row is renamed. Without an old
                    // row, only the bill and aggregation edits are saved.
                    Optional<DynamicObject> needChangeDimension = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_DATE)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(oldName)).findFirst();
                    //新名字已存在则删除旧的平铺维度，否则重命名旧的平铺维度
                    if (needChangeDimension.isPresent() && newFlatDimensionOption.isPresent()) {
                        flatDimension.remove(needChangeDimension.get());
                    } else if (needChangeDimension.isPresent()) {
                        needChangeDimension.get().set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), newName);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                    return null;
                }
            } else {
                //不是日期类型考虑是否是多数据源维度
                // 判断是否是多数据源的维度
                boolean isMulti = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals(DIMENSION_TYPE_NORMAL)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldName)).count() > 1;
                // 维度清单中直接修改名字就行
                if (billFirst.isPresent()) {
                    billFirst.get().set(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey(), newName);
                }
                // Shared NORMAL name: the flat row under the old name remains for the other
                // sources.
                if (isMulti) {
                    DynamicObjectCollection flatDimension = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                    //找到维度类型为normal且与新名字同名的平铺维度
                    Optional<DynamicObject> newFlatDimensionOption = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(newName)).findFirst();
                    // 若自身是默认数据源维度，则将剩余旧名字的维度中的一条设为默认
                    if (defaultOpt.isPresent()) {
                        // The renamed row no longer carries oldName, so the first other row still
                        // using the old name inherits the default flag.
                        dimensionBill.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()).equals(oldName)).findFirst().ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true));
                    }
                    //不存在则新增平铺维度并设为默认数据源维度，同时在changeContentDTO中记录新增的id
                    if (!newFlatDimensionOption.isPresent()) {
                        // This source's row becomes the default for the new name, which has no
                        // flat row yet.
                        billFirst.ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true));
                        DynamicObject newFlatDimension = flatDimension.addNew();
                        Set<String> existKey = flatDimension.stream().map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey()))
                                .collect(Collectors.toSet());
                        String newKey = getNewKey(code, existKey);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), newName);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), DIMENSION_TYPE_NORMAL);
                        newFlatDimension.set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey(), newKey);
                        newFlatDimension.set("seq", flatDimension.size() + 1);
                        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                        // 查询新增数据的id
                        Long pkValue = (Long) newFlatDimension.getPkValue();
                        // Recorded as an addition carrying both names and the id of the stored new
                        // flat row.
                        changeContentDTO.getChanges().add(buildSourceChangeContentItem(newName, oldName, code, SourceChangeType.NEW_ADD_DIMENSION, pkValue));
                        return null;
                    } else {
                        // A flat row with the new name already exists, so this source joins it as
                        // a non-default source and no change item is needed.
                        billFirst.ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), false));
                        // 平铺中不用管了因为平铺中新字段已经存在了
                        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                        return null;
                    }
                } else {
                    // 单数据源的时候判断是否已经有了新名字的字段，若已经有了则将平铺中旧的字段删除。注意：平铺维度字段修改了一般也要修改维度树上的字段和可钻取维度中的字段
                    DynamicObjectCollection flatDimension = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
                    //分别找到维度类型为normal且名字为新名字和旧名字的平铺维度
                    Optional<DynamicObject> newFlatDimensionOption = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(newName)).findFirst();
                    // Single-source NORMAL name. Three cases follow: both old and new flat rows
                    // exist, no old flat row exists, or only the old one does.
                    Optional<DynamicObject> needChangeDimension = flatDimension.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL)).filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()).equals(oldName))
                            .findFirst();
                    //新名字已存在则删除旧的平铺维度
                    if (needChangeDimension.isPresent() && newFlatDimensionOption.isPresent()) {
                        // Merge case: this source joins the existing new-name dimension as
                        // non-default. The old flat row with its tree group, associations,
                        // drill-down entry and excluded entry is then removed, as in a delete.
                        billFirst.ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), false));
                        // 待修改的删除,已存在的是默认维度字段，不用修改
                        Long pkValue = (Long) needChangeDimension.get().getPkValue();
                        // The key is read before remove because the row then leaves the
                        // collection.
                        flatDimension.remove(needChangeDimension.get());
                        // 待修改字段在维度树需要删除(删除一串)
                        DynamicObjectCollection dimensionTree = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey());
                        // Only the first tree node with the old name is located; its whole root
                        // group is removed, as in the delete path.
                        Optional<DynamicObject> any = dimensionTree.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey()).equals(oldName)).findFirst();
                        if (any.isPresent()) {
                            //找到这个维度为了找到它的子节点所以至少要有上下两层的id和pid字段即list中的maps
                            List<Map<String, String>> tree = dimensionTree.stream().map(dynamicObject -> {
                                Map<String, String> map = new HashMap<>();
                                map.put(TREE_ID, dynamicObject.getString(TREE_ID));
                                map.put(TREE_PID, dynamicObject.getString(TREE_PID));
                                return map;
                            }).collect(Collectors.toList());
                            Set<String> allNodesInTree = getAllNodesInTree(tree, any.get().getString(TREE_ID));
                            dimensionTree.removeIf(dynamicObject -> allNodesInTree.contains(dynamicObject.getString(TREE_ID)));
                        }
                        // 沿用全局可钻取的维度需要剔除的实体
                        DynamicObjectCollection association = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
                        // Substring match, as in the delete path, so association rows whose text
                        // merely contains the old name are dropped too.
                        association.removeIf(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey()).contains(oldName));
                        // 保存维度配置
                        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                        // 对全景分析中可钻取的维度进行处理
                        String analysisDimension = AgentMapper.getAgentDrillDownDimensionByDataModelId(dataModelId);
                        List<String> analysisDimensionList = stringToList(analysisDimension);
                        if (analysisDimensionList.contains(oldName)) {
                            analysisDimensionList.remove(oldName);
                            // 处理格式
                            String newAnalysisDimensionList = "," + String.join(",", analysisDimensionList) + ",";
                            AgentMapper.updateAgentDrillDownDimensionByDataModelId(dataModelId, newAnalysisDimensionList);
                        }
                        // Reported as a deletion of the old name with the removed flat row's id.
                        changeContentDTO.getChanges().add(buildSourceChangeContentItem(null, oldName, code, SourceChangeType.DELETE_DIMENSION, pkValue));
                        // 将被删除的维度从全景分析的排除维度中移除
                        DynamicObject dimensionAttr = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey(), new QFilter[]{qFilter});
                        String excludeDimension = dimensionAttr.getString(EXCLUDE_DIMENSION);
                        Set<String> excludedDimensions = extractPairs(excludeDimension);
                        // Same excluded-list update as in the delete path, using the removed flat
                        // row's key.
                        if (excludedDimensions.remove(String.valueOf(pkValue))) {
                            // 转换回字符串并更新
                            dimensionAttr.set(EXCLUDE_DIMENSION, String.join(",", excludedDimensions));
                            SaveServiceHelper.save(new DynamicObject[]{dimensionAttr});
                        }
                        return null;
                    } else if (!needChangeDimension.isPresent()) {
                        // No NORMAL flat row has the old name, so there is nothing under that name
                        // to rename or merge.
                        return null;
                    } else {
                        //只有旧名字的平铺维度，直接重命名并设为默认数据源维度
                        billFirst.ifPresent(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true));
                        // Only the old flat row exists: it is renamed in place and keeps its id,
                        // so tree nodes, associations and drill-down entries are renamed rather
                        // than removed.
                        needChangeDimension.get().set(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), newName);
                        // 待修改字段在维度树需要修改
                        DynamicObjectCollection dimensionTree = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey());
                        // Every tree node with the old name is renamed, not only the first.
                        dimensionTree.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey()).equals(oldName)).forEach(dynamicObject -> dynamicObject.set(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey(), newName));
                        // 沿用全局可钻取的维度需要修改
                        DynamicObjectCollection association = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
                        // Only the first association row whose text contains the old name is
                        // examined.
                        Optional<DynamicObject> firstAssociation = association.stream().filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey()).contains(oldName)).findFirst();
                        if (firstAssociation.isPresent()) {
                            DynamicObject newAssociation = firstAssociation.get();
                            String associationName = newAssociation.getString(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey());
                            Set<String> names = extractPairs(associationName);
                            // The rename happens only if the exact old name is one of the comma
                            // parts; the rewritten list follows set order.
                            if (names.remove(oldName)) {
                                names.add(newName);
                                newAssociation.set(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey(), String.join(",", names));
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
                        // Carries the id of the renamed flat row, which stays the same across the
                        // rename.
                        SourceChangeItemDTO changeNameDTO = buildSourceChangeContentItem(newName, oldName, code, SourceChangeType.UPDATE_DISPLAY_NAME, needChangeDimension.map(dynamicObject -> (Long) dynamicObject.getPkValue()).orElseGet(() -> 0L));
                        // buildSourceChangeContentItem sets index types only for additions and
                        // deletions, so they are set here for the rename item.
                        changeNameDTO.setNewIndexType("dimension");
                        changeNameDTO.setOldIndexType("dimension");
                        changeContentDTO.getChanges().add(changeNameDTO);
                        // 对全景分析中可钻取的维度进行处理
                        String analysisDimension = AgentMapper.getAgentDrillDownDimensionByDataModelId(dataModelId);
                        List<String> analysisDimensionList = stringToList(analysisDimension);
                        // Changed only when the list has the old name and lacks the new one. The
                        // new name is appended at the end, so ",a,b," renaming a to c becomes
                        // ",b,c,".
                        if (analysisDimensionList.contains(oldName) && !analysisDimensionList.contains(newName)) {
                            analysisDimensionList.remove(oldName);
                            analysisDimensionList.add(newName);
                            // 处理格式
                            String newAnalysisDimensionList = "," + String.join(",", analysisDimensionList) + ",";
                            AgentMapper.updateAgentDrillDownDimensionByDataModelId(dataModelId, newAnalysisDimensionList);
                        }
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Every path inside the try returns on its own, so this catch is the method's only
            // other exit.
            return new AgentModelSyncResult.FailureInfo(dataModelId, e.getStackTrace()[0].toString() + "Exception cause:" + e.getMessage(), "model");
        }
    }

    /**
     * Splits a comma list, trims each part and drops empty parts, so " ,a, b ,," gives [a, b].
     * Null or blank input gives an immutable empty list; the callers only call remove or add after
     * contains has found a name, which cannot happen on that list.
     */
    public static List<String> stringToList(String input) {
        if (input == null || input.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // 按逗号分割
        return Arrays.stream(input.split(","))
                .map(String::trim) // 去除每个元素的前后空格
                .filter(s -> !s.isEmpty()) // 过滤掉空字符串
                .collect(Collectors.toList());
    }


    /**
     * 维度转指标
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigDimensionToIndicator(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Only the change's code is passed on; the dimension name is looked up per model from the
        // code and source.
        return dataModelIds.stream().map(id -> dimensionConfigDimensionToIndicator(id, sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 维度转指标
     *
     * @param dataModelId 数据模型id
     * @param code        维度field_name
     * @param sourceId    数据源id
     * @param changeContentDTO 待插入数据源修改对象
     * @return 异常信息
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigDimensionToIndicator(Long dataModelId, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        // 根据code查询名称
        String dimensionName = AgentMapper.getMetricNameByCode(code, sourceId);
        // 维度转指标即删除该名称的维度
        return dimensionConfigDeleteDimensions(dataModelId, dimensionName, code, sourceId, changeContentDTO);
    }


    /**
     * 指标转维度
     *
     * @param sourceChangeItem 数据源修改对象
     * @param dataModelIds     数据模型id
     * @param sourceId         数据源id
     * @param changeContentDTOMap  要插入数据源的修改对象的数据模型id
     * @return 异常信息
     */
    private static List<AgentModelSyncResult.FailureInfo> dimensionConfigIndicatorToDimension(SourceChangeItemDTO sourceChangeItem, List<Long> dataModelIds, Long sourceId, Map<Long, SourceChangeContentDTO> changeContentDTOMap) {
        // Same fan-out for a measure turning into a dimension, keyed by the change's code.
        return dataModelIds.stream().map(id -> dimensionConfigIndicatorToDimension(id, sourceChangeItem.getCode(), sourceId, changeContentDTOMap.get(id))).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 指标转维度：根据code查到名称后按维度新增处理
     *
     * @param dataModelId 数据模型id
     * @param code        指标的code
     * @param sourceId    数据源id
     * @param changeContentDTO 待插入数据源修改对象
     * @return 异常信息
     */
    private static AgentModelSyncResult.FailureInfo dimensionConfigIndicatorToDimension(Long dataModelId, String code, Long sourceId, SourceChangeContentDTO changeContentDTO) {
        // 以指标的名称作为维度新增
        String dimensionName = AgentMapper.getMetricNameByCode(code, sourceId);
        // The name lookup runs outside any try, so an exception from it is not turned into a
        // FailureInfo. Handled as a plain addition, the converted field may join an existing flat
        // dimension of the same name.
        return dimensionConfigAddDimensions(dataModelId, dimensionName, code, sourceId, changeContentDTO);
    }


    /**
     * Given id/pid rows and a node id, returns the ids of every node in the tree that contains it,
     * from the topmost ancestor down. With rows 1(pid 0), 2(pid 1), 3(pid 2), 4(pid 0) and target
     * 3, the root is 1 and the result is {1, 2, 3}; node 4 is left out. Null or empty input, or an
     * unknown target, gives an empty set.
     */
    public static Set<String> getAllNodesInTree(List<Map<String, String>> tree, String targetId) {
        Set<String> result = new HashSet<>();
        if (tree == null || tree.isEmpty() || targetId == null || targetId.isEmpty()) {
            return result;
        }

        // 1. 找到目标节点及其根节点
        Map<String, String> targetNode = findNodeById(tree, targetId);
        if (targetNode == null) {
            return result;
        }

        Map<String, String> rootNode = findRootNode(tree, targetNode);
        if (rootNode == null) {
            return result;
        }

        // 2. 遍历根节点下的所有子节点
        getAllChildrenNodes(tree, rootNode, result);

        return result;
    }

    /**
     * Linear search returning the first row whose id equals the given id, or null when none does.
     */
    private static Map<String, String> findNodeById(List<Map<String, String>> tree, String id) {
        return tree.stream()
                .filter(node -> id.equals(node.get(TREE_ID)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Follows pid links upward from the given node.
     */
    private static Map<String, String> findRootNode(List<Map<String, String>> tree, Map<String, String> node) {
        Map<String, String> currentNode = node;
        while (true) {
            String pid = currentNode.get(TREE_PID);
            // A pid of null or "0", or a pid that names no row, ends the climb at the current
            // node.
            if (pid == null || "0".equals(pid)) {
                // 找到根节点（pid为null或"0"表示根节点）
                return currentNode;
            }
            // 查找父节点
            Map<String, String> parentNode = findNodeById(tree, pid);
            if (parentNode == null) {
                // 如果找不到父节点，说明当前节点就是根节点
                return currentNode;
            }
            currentNode = parentNode;
        }
    }

    private static void getAllChildrenNodes(List<Map<String, String>> tree,
                                            Map<String, String> parentNode,
                                            Set<String> result) {
        // Depth-first walk: the parent's id goes into the shared result set, then each row whose
        // pid equals it is visited in turn. The set absorbs duplicate ids.
        String parentId = parentNode.get(TREE_ID);
        if (parentId != null) {
            result.add(parentId);
        }

        // 查找所有子节点
        List<Map<String, String>> children = tree.stream()
                .filter(node -> {
                    // Rows without a pid never count as children. Each call scans the whole list,
                    // so the walk costs one full scan per visited node.
                    String nodePid = node.get(TREE_PID);
                    String nodeId = parentNode.get(TREE_ID);
                    return nodePid != null && nodeId != null && nodePid.equals(nodeId);
                })
                .collect(Collectors.toList());

        // 递归处理每个子节点
        for (Map<String, String> child : children) {
            getAllChildrenNodes(tree, child, result);
        }
    }


    /**
     * Builds a follow-up change item for the model's change list; id holds the flat dimension's
     * primary key, or 0.
     */
    private static SourceChangeItemDTO buildSourceChangeContentItem(String newDimension, String oldDimension, String code, SourceChangeType type, Long id) {
        SourceChangeItemDTO item = new SourceChangeItemDTO();
        item.setNewValue(newDimension);
        item.setOldValue(oldDimension);
        item.setChangeType(type);
        item.setCode(code);
        item.setId(id);
        // Only additions and deletions get the lowercase "dimension" index types here; callers set
        // them for other types.
        if (type == SourceChangeType.NEW_ADD_DIMENSION || type == SourceChangeType.DELETE_DIMENSION) {
            item.setNewIndexType("dimension");
            item.setOldIndexType("dimension");
        }
        return item;
    }


    /**
     * add both tests and reserves the key, so a key returned here is in existKey afterwards and a
     * second call with the same set cannot return it again. Otherwise the suffix is bumped and the
     * next candidate is tried.
     */
    private static String getNewKey(String key, Set<String> existKey) {
        if (existKey.add(key)) {
            return key;
        } else {
            return getNewKey(setSuffix(key), existKey);
        }
    }

    /**
     * Builds the next candidate key: "region" becomes "region_001", "region_001" becomes
     * "region_002", and a null key becomes "fcolumn_001".
     */
    private static String setSuffix(String str) {
        if (str == null) {
            return "fcolumn_001";
        }

        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            // The prefix keeps any earlier underscores, so only the final three-digit group is
            // incremented.
            String prefix = matcher.group(1);
            String numberStr = matcher.group(2);

            try {
                int number = Integer.parseInt(numberStr);
                int newNumber = number + 1;

                // 如果超过999，重置为001
                if (newNumber > 999) {
                    // After 999 the numbering restarts at 001, so "region_999" becomes
                    // "region_001".
                    newNumber = 1;
                }

                // 格式化为3位数字字符串，前面补零
                String newNumberStr = String.format("%03d", newNumber);
                // %03d pads to three digits, so 42 becomes "042".
                return prefix + "_" + newNumberStr;

            } catch (NumberFormatException e) {
                // 理论上不会发生，因为正则匹配已经确保是3位数字
                // 但为了安全起见，处理异常情况
                return str + "_001";
            }
        } else {
            // 不匹配格式时，在末尾添加_001
            return str + "_001";
        }
    }


    /**
     * Splits a comma list into a set, dropping empty parts but not trimming, so "1, 2" yields "1"
     * and " 2". When StringUtils.isBlank holds, it returns an immutable empty set, on which remove
     * simply returns false.
     */
    private static Set<String> extractPairs(String input) {
        if (StringUtils.isBlank(input)) {
            return Collections.emptySet();
        }
        // 使用逗号分割字符串，并过滤空值
        return Arrays.stream(input.split(","))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());
    }

}
