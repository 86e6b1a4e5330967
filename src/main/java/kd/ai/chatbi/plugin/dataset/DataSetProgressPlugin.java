/*
 * Shows a progress bar while a dataset is rebuilt from an uploaded file into a new database table,
 * running the work in steps driven by the bar's timer ticks. Each tick of onProgress calls
 * insertData: the first tick creates the empty table, and every later tick parses the whole file
 * again and inserts the next slice of rows. The page cache carries state between ticks: the init
 * flag, the batch start and length, the "progress" percentage and the "progressRight" success
 * flag. When progress reaches 100 the bar stops; on success the dataset record is pointed at the
 * new table, the old table is dropped and the parent form is told the result.
 */
package kd.ai.chatbi.plugin.dataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ExcelParserUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 数据集更新,更新进度展示
 */
@SuppressWarnings("unchecked")
public class DataSetProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static Log log = LogFactory.getLog(DataSetProgressPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //进度条-注册监听
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        // Registering this form as the listener is what sends each timer tick of the bar to
        // onProgress; without it no table is created and no rows are imported.
        progressBar.addProgressListener(this);
    }

    /**
     * 创建界面后事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        try {
            // 控制进度条原始百分比为0、并开始刷新进度条
           IClientViewProxy iClientViewProxy  = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // The client-side percent is reset to 0 before start() so the bar begins empty.
            iClientViewProxy.setFieldProperty(progressBar.getKey(),"percent",0);
            progressBar.start();
        } catch (Exception exception) {
            // Stopping the bar first means no further ticks call onProgress after the view is
            // closed.
            progressBar.stop();
            this.getView().close();
            log.error("OdsProgressPlugin afterCreateNewData 失败:{}", exception.getMessage());
        }
    }

    /**
     * Runs one step of the import per tick: table creation on the first call, then one batch of
     * rows per call.
     */
    private void insertData(){
        try{
            // 数据库创建表并导入文件数据
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = showParameter.getCustomParams();

            // 文件信息
            List<Map<String, Object>> sourceAttachmentData = (List<Map<String, Object>>) customParams.get("sourceAttachmentData");
            // 字段信息
            List<Map<String, Object>> fieldMeta = (List<Map<String, Object>>) customParams.get("fields");

            // 数据集信
            String tableNameNew = this.getView().getPageCache().get("ods_tableNameNew_key_value");
            String init = this.getView().getPageCache().get("init");
            // "init" is blank only until createImportTable writes "1", so the table is created
            // exactly once and every later tick goes to importData.
            if (StringUtils.isBlank(init)) {
                createImportTable(fieldMeta, tableNameNew);
                // Marks the run as successful so far; the failure paths in importData and the
                // catch block below overwrite it with "false".
                this.getView().getPageCache().put("progressRight", "true");
            } else {
                importData(sourceAttachmentData, fieldMeta, tableNameNew);
            }
        } catch (Exception e) {
            // Forcing progress to 100 with progressRight "false" makes onProgress stop the bar on
            // this tick and skip the dataset update.
            this.getView().getPageCache().put("progressRight", "false");
            this.getView().getPageCache().put("progress", "100");
            log.error("OdsUpdateGuideProgressPlugin insertData 数据库插入数据失败:{}", e.getMessage());
            this.getView().showTipNotification("导入过程发生异常，请检查文件格式是否存在异常");
        }
    }

    /**
     * 字符串转化数字
     *
     * @param value 值
     * @return 数字
     */
    private BigDecimal converterNumeric(String value) {
        // Blank input maps to null, so an empty cell is stored as a database NULL rather than 0.
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            // Thousands separators are removed first, so "1,234.50" parses to 1234.50, keeping its
            // two decimal places.
            value = value.trim().replace(",","");
            BigDecimal bigDecimal = new BigDecimal(value);
            // Any non-zero value is returned exactly as parsed; only zero goes on to the scale
            // step.
            if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return bigDecimal;
            }

            // 新的方式
            String[] arr = value.split("\\.");
            // The scale is the count of digits after the first dot, e.g. "0.000" gives scale 3 and
            // "0" gives scale 0; setting the scale on a zero value never needs rounding, so
            // UNNECESSARY does not throw here.
            int scale;
            if (arr.length > 1) {
                scale = arr[1].length();
            } else {
                scale = 0;
            }
            bigDecimal = bigDecimal.setScale(scale, RoundingMode.UNNECESSARY);
            return bigDecimal;
        } catch (Exception e) {
            log.debug("converterNumeric bigDecimal转换异常：", e.getMessage());
            try {
                // 转换数字
                NumberFormat numberFormat = NumberFormat.getInstance();
                Number number = numberFormat.parse(value.trim());
                return BigDecimal.valueOf(number.doubleValue());
            } catch (Exception e1) {
                log.debug("converterNumeric numberFormat转换异常：", e1.getMessage());
                return null;
            }
        }
    }

    /**
     * Called on every timer tick; it reports the current percentage to the bar and, once progress
     * reaches 100, finishes or abandons the update.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 开始执行创建表结构,导入数据
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        // 数据库创建表并导入文件数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        // 需要新增的指标  需要删除的
        List<String> addedOrMetricToDimension = (List<String>) customParams.get("addedOrMetricToDimension");
        List<String> removedOrDimensionToMetric = (List<String>) customParams.get("removedOrDimensionToMetric");

        // 数据集信
        String dataSetId = (String) customParams.get("dataSetId");
        // The request parameters are copied into the page cache on every tick because insertData,
        // importData, datasetUpdate and datasetUpdateTableDel read them from there, not from the
        // show parameters.
        this.getView().getPageCache().put("ods_datasetId_key_value", dataSetId);

        String tableName = (String) customParams.get("tableName");
        this.getView().getPageCache().put("ods_tableName_key_value", tableName);

        String sheetSelectRows = (String) customParams.get("sheetSelectRows");
        this.getView().getPageCache().put("ods_sheet_selectRows_key_value", sheetSelectRows);

        String tableNameNew = (String) customParams.get("tableNameNew");
        this.getView().getPageCache().put("ods_tableNameNew_key_value", tableNameNew);

        try {
            insertData();
            // 获取进度
            String progress = this.getView().getPageCache().get("progress");
            // On the first tick createImportTable does not set "progress", so 10% is shown after
            // the table is created.
            if (StringUtils.isBlank(progress)) {
                progress = "10";
            }
            progressEvent.setProgress(Integer.parseInt(progress));
            Label label = (Label) this.getView().getControl("progresstag");
            label.setText(progress + "%");
            // Below 100 the method returns and the bar keeps running, so the next tick imports the
            // next batch.
            if (Integer.parseInt(progress) < 100) {
                return;
            }

            // 停止进度条
            progressBar.stop();
            String progressRight = this.getView().getPageCache().get("progressRight");
            // A failed import has already set progress 100 and progressRight "false"; the bar is
            // stopped and the form stays open without updating the dataset.
            if (StringUtils.isBlank(progressRight) || !"true".equals(progressRight)) {
                return;
            }
            // 更新数据集参数
            datasetUpdate(dataSetId);
            Map<String, Boolean> map = new HashMap<>(2);
            map.put("dataSetProgressSuccess", true);
            this.getView().returnDataToParent(map);
            this.getView().close();
            this.getView().showTipNotification("数据集更新成功");
        } catch (Exception e) {
            // On any error the new, partly filled table is dropped and the parent receives
            // dataSetProgressSuccess false, so the dataset keeps its old table.
            progressBar.stop();
            datasetUpdateTableDel();
            this.getView().showTipNotification("数据集更新失败,请重试");
            Map<String, Boolean> map = new HashMap<>(2);
            map.put("dataSetProgressSuccess", false);
            this.getView().returnDataToParent(map);
            this.getView().close();
            log.error("OdsGuideFormPlugin onProgress数据导入失败:{}", e.getMessage());
        }
    }

    /**
     * Reads the "fieldmeta" entry rows from the form model, appends a map of each row's attributes
     * to the caller's fieldMeta list, and returns one array per field in a fixed column order:
     * dataset id, new field id, sequence from 1, code, name, display name, type, index type,
     * aggregation method, default value, display format, dimension value display method and
     * display format string.
     */
    private List<Object[]> getDsMetaData(List<Map<String, Object>> fieldMeta, long datasetId) {
        DynamicObjectCollection fieldDy = this.getModel().getEntryEntity("fieldmeta");

        List<Object[]> dsMetaData = new ArrayList<>(16);
        int seq = 1;
        for (DynamicObject field : fieldDy) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("fieldcode", field.get("fieldcode"));
            fieldMap.put("fieldname", field.get("fieldname"));
            fieldMap.put("displayname", field.get("displayname"));
            fieldMap.put("fieldtype", field.get("fieldtype"));
            fieldMap.put("indextype", field.get("indextype"));
            fieldMap.put("defaultmethod", field.get("defaultmethod"));
            fieldMap.put("defaultvalue", field.get("defaultvalue"));
            fieldMap.put("displayformat", field.get("displayformat"));
            fieldMeta.add(fieldMap);

            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
            // 数据集字段fid
            rows.add(ORM.create().genLongId("gai_cbi_dataset"));
            rows.add(seq);
            rows.add(field.get("fieldcode"));
            rows.add(field.get("fieldname"));
            rows.add(field.get("displayname"));
            rows.add(field.get("fieldtype"));
            // A field with no index type is recorded as "DIMENSION", and a missing aggregation
            // method as an empty string.
            rows.add(field.get("indextype") == null ? "DIMENSION" : field.get("indextype"));
            // 高级信息  聚合计算方式
            rows.add(field.get("defaultmethod") == null ? "" : field.get("defaultmethod"));
            rows.add(field.get("defaultvalue"));
            rows.add(field.get("displayformat"));
            // 维度值显示方式
            rows.add(field.get("defaultvaluemethod"));
            rows.add(field.get("displayformatstr"));
            dsMetaData.add(rows.toArray());
            seq++;
        }

        return dsMetaData;
    }

    /**
     * 导入文件数据到表格中
     *
     * @param sourceAttachmentData 文件数据
     * @param fieldMeta    字段数据
     * @param tableName    表名
     */
    private void importData(List<Map<String, Object>> sourceAttachmentData, List<Map<String, Object>> fieldMeta, String tableName) {
        // Each call downloads and parses the whole file again, then converts and inserts only the
        // slice of rows from batchCheckIndex up to batchCheckIndex + batchCheckLength, and records
        // the new percentage in the page cache.
        InputStream inputStream = null;
        // 获取文件 到缓存
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            Map<String, Object> map = sourceAttachmentData.get(0);
            Object attPkId = map.get("attPkId");

            // 校验文件大小
            String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.odsFile.maxSize.default", "500");
            boolean fileSizeFlag = checkFileSize(map, maxSize);
            if (!fileSizeFlag) {
                log.info("DataSetProgressPlugin.importData文件超出限制,不进行读取,maxSize:{}", maxSize);
                this.getView().getPageCache().put("progressRight", "false");
                this.getView().getPageCache().put("progress", "100");
                this.getView().showTipNotification(String.format("文件大小超过%sM,暂不支持大文件的数据读取", maxSize));
                return;
            }

            // An attachment with a primary key is downloaded from the attachment file service into
            // memory; otherwise the file is looked up in the temporary file cache using the
            // configKey and id query parameters of its URL.
            if (attPkId != null){
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
                String url = attachmentDto.getResourcePath();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(url, out, null);

                inputStream = new ByteArrayInputStream(out.toByteArray());
            } else {
                String fzurl = (String) map.get("url");
                URL fileUrl;
                String[] r;
                try {
                    fileUrl = new URL(fzurl);
                    r = fileUrl.getQuery().split("&");
                } catch (MalformedURLException e) {
                    log.error("OdsProgressPlugin insertData 获取文件失败:{}", e.getMessage());
                    throw new KDException(new ErrorCode("", e.getMessage()));
                }

                Map<String, String> map1 = new LinkedHashMap<>(2);
                // Each query pair is split on "=", giving the keys configKey and id that address
                // the cached file.
                for (String s : r) {
                    String[] split = s.split("=");
                    map1.put(split[0],split[1]);
                }
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
                // 第一个参数是key 第二个参数是id
                TempFileCacheDownloadable.Content content = downLoad.get(map1.get("configKey"),map1.get("id"));
                inputStream = content.getInputStream();
            }
        }

        // 一列一列取出内容
        if (inputStream == null) {
            this.getView().getPageCache().put("progressRight", "false");
            this.getView().getPageCache().put("progress", "100");
            return;
        }

        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        // 解析 csv第一行为 列名  第二行为具体数据
        Charset charset = Charset.forName("UTF-8");
        int selectRows = 0;
        // The sheet row setting cached by onProgress is passed to the parser; 0 is used when none
        // is cached.
        String selectRowsKeyValue = this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }
        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, 0, selectRows);
        // 存放 一行前台数据
        for (int i = 0; i < excelData.size(); i++) {
            List<String> columns = excelData.get(i);
            // The first parsed row holds the column titles; columns get codes fcolumn0, fcolumn1
            // and so on by position, and all whitespace is removed from each title.
            if (i == 0) {
                for (int j = 0; j < columns.size(); j++) {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("code", "fcolumn" + j);
                    String title = columns.get(j).replaceAll("\\s+", "");
                    field.put("title", title);
                    fields.add(field);
                }
            } else {
                int count = 0;
                // <字段编码,数据>
                Map<String, Object> preData = new HashMap<>(fields.size());
                // Data cells are keyed by the header's column code at the same position; cells
                // beyond the header's width are dropped.
                for (String column : columns) {
                    if (count < fields.size()) {
                        Map<String, Object> field = fields.get(count);
                        preData.put((String) field.get("code"), column);
                    }
                    count++;
                }
                dataList.add(preData);
            }
        }


        // 开始插入分批插入数据
        if (CollectionUtils.isNotEmpty(fieldMeta) && CollectionUtils.isNotEmpty(dataList)) {
            List<Object[]> tableData = new ArrayList<>(fieldMeta.size());

            // createImportTable stores these as "0" and "10000", so every batch is at most 10000
            // rows long.
            Integer batchCheckIndex = Integer.parseInt(this.getView().getPageCache().get("batchCheckIndex"));
            Integer batchCheckLength = Integer.parseInt(this.getView().getPageCache().get("batchCheckLength"));
            if (batchCheckIndex == null) {
                batchCheckIndex = 0;
            }
            if (batchCheckLength == null) {
                batchCheckLength = 10000;
            }
            Integer endCheckIndex = batchCheckIndex + batchCheckLength;
            // The last batch is clamped to the list size, e.g. 25000 rows gives slices 0–10000,
            // 10000–20000 and 20000–25000.
            if (batchCheckIndex + batchCheckLength >= dataList.size()) {
                endCheckIndex = dataList.size();
            }

            List<Map<String, Object>> subList = dataList.subList(batchCheckIndex, endCheckIndex);

            // 导入期间处理日期格式、数字格式
            List<Map<String, Object>> allDataList = new ArrayList<>(100);
            for (int i = 0; i < subList.size(); i++) {
                Map<String, Object> newData = new HashMap<>(30);
                for (Map.Entry<String, Object> entry : subList.get(i).entrySet()) {
                    // A cell is kept only if some field's fieldcode equals its column code, such
                    // as "fcolumn2", and the first matching field decides its type.
                    List<Map<String, Object>> fieldList = fieldMeta.stream().filter(item -> StringUtils.isNotBlank((String) item.get("fieldcode")) && item.get("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                    if (fieldList.size() > 0) {
                        Map<String, Object> fieldObject = fieldList.get(0);
                        String fieldType = (String) fieldObject.get("fieldtype");
                        String value = null;
                        if (entry.getValue() != null) {
                            value = String.valueOf(entry.getValue());
                        }
                        // DATE values go through DateUtil, NUM values through converterNumeric,
                        // and other text longer than 256 characters is cut to its first 255
                        // characters.
                        if ("DATE".equals(fieldType)) {
                            newData.put(entry.getKey(), DateUtil.converterShortDateToLocalDateTime(value));
                        } else if ("NUM".equals(fieldType)) {
                            newData.put(entry.getKey(), converterNumeric(value));
                        } else if (value != null && value.length() > 256) {
                            newData.put(entry.getKey(), value.substring(0, 255));
                        } else {
                            newData.put(entry.getKey(), value);
                        }
                    }
                }
                allDataList.add(newData);
            }

            for (Map<String, Object> data : allDataList) {
                List<Object> rowObjectList = new ArrayList<>(fieldMeta.size() + 1);
                // 组装内容
                rowObjectList.add(ORM.create().genLongId("gai_cbi_dataset"));
                for (Map<String, Object> field : fieldMeta) {
                    if (field.get("fieldcode") != null) {
                        rowObjectList.add(data.get(field.get("fieldcode")));
                    }
                }
                if (rowObjectList.size() > 0) {
                    tableData.add(rowObjectList.toArray());
                }
            }
            List<String> fieldStrList = new ArrayList<>(fieldMeta.size() + 1);
            List<String> symbolList = new ArrayList<>(fieldMeta.size() + 1);
            fieldStrList.add("FID");
            symbolList.add("?");
            for (Map<String, Object> field : fieldMeta) {
                fieldStrList.add((String) field.get("fieldcode"));
                symbolList.add("?");
            }
            // One parameterised statement is built for the batch, e.g. "insert into T
            // (FID,fcolumn0,fcolumn1) values (?,?,?)", and run once per row of tableData on the
            // aidb route.
            String insertSql = String.format("insert into %s (%s) values (%s)", tableName, String.join(",", fieldStrList), String.join(",", symbolList));
            if (tableData.size() > 0) {
                DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
            }
            // 记录下一批次的开始下标与截取数据条数
            this.getView().getPageCache().put("batchCheckIndex", String.valueOf(endCheckIndex));
            this.getView().getPageCache().put("batchCheckLength", String.valueOf(batchCheckLength));
            // The ratio is cut to two decimals before scaling, e.g. 10000 of 30000 rows gives 0.33
            // and so 33%; the last batch gives exactly 100.
            BigDecimal progress = new BigDecimal(endCheckIndex).divide(new BigDecimal(dataList.size()), 2, RoundingMode.DOWN).multiply(new BigDecimal(100));

            // Shown progress never drops below 10, e.g. 10000 of 2000000 rows gives 0.00 but is
            // reported as 10.
            if (progress.compareTo(new BigDecimal(10)) < 0) {
                progress = new BigDecimal(10);
            }
            this.getView().getPageCache().put("progress", progress.intValue() + "");
        } else {
            this.getView().getPageCache().put("progress", "100");
        }
    }

     /**
     * 校验文件大小
     *
     * @param attUrl   文件相关信息
     * @param maxSize 允许的文件大小
     */
    private boolean checkFileSize(Map<String, Object> attUrl, String maxSize) {
        // Without file information the size check passes.
        if (attUrl == null || attUrl.isEmpty()) {
            return true;
        }

        // "size" is in bytes and must be a Long, and the limit in megabytes is converted to bytes:
        // 500 becomes 524288000.
        long size = (long) attUrl.get("size");
        // 转字节量,单位为M
        long fileMaxSizeValue = Long.parseLong(maxSize);
        long fileMaxSize = fileMaxSizeValue * 1024 * 1024;

        return size <= fileMaxSize;
    }

    /**
     * 创建导入表结构
     * @param fieldMeta
     * @param tableName
     */
    private void createImportTable(List<Map<String, Object>> fieldMeta, String tableName){
        // Any table left with the new name is dropped first, so creation always starts from an
        // empty table.
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
                + " drop table %s;",tableName,tableName);
        DB.execute(DBRoute.of("aidb"),dropTableSql);

        StringBuilder tableSql = new StringBuilder(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
                + " CREATE TABLE %s (FID BIGINT primary key, ", tableName, tableName));
        List<String> columnStrList = new ArrayList<>(fieldMeta.size());
        for (Map<String, Object> field : fieldMeta) {
            // DATE fields become DATETIME columns, NUM fields become DECIMAL(30,10), and all other
            // fields become VARCHAR(520); each has a column default.
            if (field.get("fieldtype") != null && "DATE".equals(field.get("fieldtype"))) {
                columnStrList.add(String.format("%s DATETIME DEFAULT GETDATE() ", field.get("fieldcode")));
            } else if (field.get("fieldtype") != null && "NUM".equals(field.get("fieldtype"))){
                columnStrList.add(String.format("%s DECIMAL(30,10) DEFAULT 0 ", field.get("fieldcode")));
            } else {
                columnStrList.add(String.format("%s VARCHAR(520) DEFAULT '' ", field.get("fieldcode")));
            }
        }
        // Every import table also gets creation and modification time columns that default to the
        // insert time.
        columnStrList.add("FCREATETIME DATETIME DEFAULT GETDATE() ");
        columnStrList.add("FMODIFYTIME DATETIME DEFAULT GETDATE() ");
        tableSql.append(String.join(",",columnStrList)).append(" );");
        DB.execute(DBRoute.of("aidb"),tableSql.toString());

        // 初始化缓存一次
        this.getView().getPageCache().put("init","1");
        // 批量校验长度
        this.getView().getPageCache().put("batchCheckIndex","0");
        this.getView().getPageCache().put("batchCheckLength","10000");
    }

    /**
     * 更新 数据集
     * @param dataSetId String
     */
    private void datasetUpdate(String dataSetId){
        // Called only after a successful import; dataSetId must be a numeric string.
        Long datasetId = Long.parseLong(dataSetId);

        String tableNameNew = this.getView().getPageCache().get("ods_tableNameNew_key_value");

        // Records the current user and time as modifier and points the dataset at the new table.
        String updateSql1 = "update t_gai_cbi_dataset set fmodifierid = ?,fmodifytime = ?, "
                + " ftablename = ? where fid = ?";
        DB.update(DBRoute.of("aidb"),updateSql1,new Object[]{RequestContext.get().getCurrUserId(),
                new Date(),
                tableNameNew,
                datasetId});

        // 删除数据集旧表
        String tableNameOld = this.getView().getPageCache().get("ods_tableName_key_value");
        // The old table is dropped only after the dataset row already names the new table.
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
                + " drop table %s;",tableNameOld,tableNameOld);
        DB.execute(DBRoute.of("aidb"),dropTableSql);
    }

    /**
     * Drops the new import table when the update fails, leaving the dataset's old table untouched.
     */
    private void datasetUpdateTableDel(){
        String tableNameNew = this.getView().getPageCache().get("ods_tableNameNew_key_value");
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
                + " drop table %s;",tableNameNew,tableNameNew);
        DB.execute(DBRoute.of("aidb"),dropTableSql);
    }
}
