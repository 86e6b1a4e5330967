package kd.ai.chatbi.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener
        , BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {


    private static final Log logger = LogFactory.getLog(SingeThemeBillPlugin.class);

    private static final Map<String, String> TAB_MAP = new HashMap<>();

    /**
     * Shared by all instances; holds generated error files for download.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * 打开导入日志
     */
    private void openImportLogForm(Map<String, Object> data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("gai_cbi_theme_import_log");
        parameter.setCaption("导入日志");
        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_theme_import_log"));
        parameter.setCustomParam("data", data);

        this.getView().showForm(parameter);
    }

    /**
     * 添加错误原因列并生成下载链接
     *
     * @param url      文件链接
     * @param reason   错误原因 key: rowIndex，value: 错误原因
     * @param fileName 文件名
     * @return 下载地址
     */
    protected static String addErrorReasonColumn(String url, Map<Integer, String> reason, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            // 获取第一个工作表
            Sheet sheet = workbook.getSheetAt(0);
            // 获取列数
            Row headerRow = sheet.getRow(0);
            // Taken before the header row may be created, so with no header the reason column
            // lands at index 0. getLastCellNum is one past the last cell index, so a header
            // filling A to D gives 4 and the reasons go in column E.
            int lastColumn = headerRow != null ? headerRow.getLastCellNum() : 0;

            // 如果标题行不存在，则创建它
            if (headerRow == null) {
                headerRow = sheet.createRow(0);
            }
            // 在标题行添加“错误原因”列标题
            Cell errorReasonHeader = headerRow.createCell(lastColumn);
            errorReasonHeader.setCellValue("错误原因");

            // 遍历指定的行，添加错误原因
            for (Map.Entry<Integer, String> entry : reason.entrySet()) {
                // Keys are zero-based sheet row indexes, so the first row under the header is 1.
                int rowNum = entry.getKey();
                String errorReason = entry.getValue();
                Row row = sheet.getRow(rowNum);
                // 如果行不存在，则创建它
                if (row == null) {
                    // Rows absent from the sheet are created so every reported index still gets
                    // its reason.
                    row = sheet.createRow(rowNum);
                }
                // 在新添加的列中写入错误原因
                Cell errorReasonCell = row.createCell(lastColumn);
                errorReasonCell.setCellValue(errorReason);
            }

            // 将工作簿写入临时文件
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            workbook.close();
            // The input stream is outside the try-with-resources, so it is closed here after the
            // workbook is written.
            inputStream.close();
            // A source named "report" yields "reportErrorLog.xlsx".
            return saveForDownload(outputStream.toByteArray(), fileName + "ErrorLog.xlsx");
        } catch (Exception e) {
            // Any failure, including a file that is not xlsx, surfaces only as this generic
            // message; the cause is logged by message alone.
            logger.error(e.getMessage());
            throw new KDBizException("错误原因文件生成失败");
        }
    }

    /**
     * 将文件保存到临时文件中，并返回下载地址。
     *
     * @param file 文件
     * @param name 文件名
     * @return 下载地址
     */
    protected static String saveForDownload(byte[] file, String name) {
        // The link works only while the cache holds the entry, for the 7200 lifetime passed here.
        String tempUrl = tempFileCache.saveAsUrl(name, file, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        // Ensures exactly one slash between the context path and the relative cache URL.
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 根据 url 链接得到文件名并裁剪后缀。
     *
     * @param url 文件链接
     * @return 文件名
     */
    protected static String getFileNameFromUrl(String url) {
        // Only the last extension is removed: "a.b.xlsx" becomes "a.b"; a name with no dot is
        // returned as is.
        String fullName = getFullFileName(url);
        if (fullName.contains(".")) {
            return fullName.substring(0, fullName.lastIndexOf("."));
        }
        return fullName;
    }

    @NotNull
    private static String getFullFileName(String url) {
        try {
            if (url.contains("/")) {
                return url.substring(url.lastIndexOf("/") + 1);
            }
            URI uri = new URI(url);
            String path = uri.getPath();
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
            return url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        if (Objects.nonNull(urls)) {
            for (Object url : urls) {
                // Tenant-level limit in megabytes, default 50.
                String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.billUpload.maxSize.default", "50");
                // Only map-shaped entries carry a size and are checked.
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    boolean noStatus = !checkFileSize(attUrl, maxSize);
                    // Stops at the first oversized file: the upload is cancelled, the loading mask
                    // is hidden and no later file is examined.
                    if (Boolean.TRUE.equals(noStatus)) {
                        evt.setCancel(noStatus);
                        getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传", maxSize));
                        getView().hideLoading();
                        return;
                    }
                }
                // When this page-cache flag is "true", every upload is cancelled whatever its
                // size.
                String maxSizeEnable = getView().getPageCache().get("billUpload_maxSize_enable");
                if ("true".equals(maxSizeEnable)) {
                    evt.setCancel(true);
                    getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传", maxSize));
                    getView().hideLoading();
                    return;
                }
            }
        }
    }

    private boolean checkFileSize(Map<String, Object> attUrl, String maxSize) {
        //附件判断文件大小
        if (attUrl == null || attUrl.isEmpty()) {
            // A null or empty attachment map counts as within the limit.
            return true;
        }
        Integer size = (Integer) attUrl.get("size");
        //获取配置的默认值
        int fileMaxSizeValue = Integer.parseInt(maxSize);
        //最大文件大小转换为byte
        int fileMaxSize = fileMaxSizeValue * 1024 * 1024;
        // The setting is in megabytes and the size in bytes: 50 gives 52,428,800. The product is
        // int arithmetic, so the setting must stay at or below 2047.
        return size <= fileMaxSize;
    }

    /**
     * Reads the first sheet into rows of strings, with the header as element 0. Every row is
     * exactly as wide as the header: cells past the header are ignored and missing cells become
     * "". A missing row still adds a row of blanks, so list index equals sheet row index, the same
     * indexing that addErrorReasonColumn uses for its keys. Any failure is only logged and the
     * rows read so far are returned; with no header row this is an empty list.
     */
    public static List<List<String>> parseExcel(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<List<String>> data = new ArrayList<>();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);
            // 这个size是可以拿到空的表头
            int size = headerRow.getLastCellNum();
            int lastRowNum = sheet.getLastRowNum();
            for (int j = 0; j <= lastRowNum; j++) {
                Row row = sheet.getRow(j);
                List<String> rowData = new ArrayList<>();
                if (row == null) {
                    IntStream.range(0, size).forEach(k -> rowData.add(""));
                } else {
                    for (int i = 0; i < size; i++) {
                        Cell cell = row.getCell(i);
                        if (cell == null) {
                            rowData.add("");
                        } else {
                            rowData.add(getCellValueAsString(cell));
                        }
                    }
                }
                data.add(rowData);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return data;
    }

    private static String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        }
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Dates use Date.toString, not the cell's format; other numbers are formatted as
                // shown in the sheet.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                } else {
                    DataFormatter formatter = new DataFormatter();
                    return formatter.formatCellValue(cell);
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // Formula cells yield the formula text, not its result.
                return cell.getCellFormula();
            default:
                return "";
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied theme starts unannounced with a fresh number and in edit mode.
        this.getModel().setValue("status", SingleThemeStatusEnum.UNANNOUNCED.getCode());
        this.getModel().setValue("number", createThemeNumber());
        this.getPageCache().put("edit", "true");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String key = ((Control) evt.getSource()).getKey();
        // Validation runs only for clicks on the field, business or prompt tabs, and only when
        // leaving the field or business page. Cancelling keeps the user on the current page.
        if (key.equals("tab_field") || key.equals("label_field") || key.equals("label_field_tip")
        || key.equals("tab_business") || key.equals("label_business") || key.equals("label_business_tip")
        || key.equals("tab_prompt") || key.equals("label_prompt") || key.equals("label_prompt_tip")) {
            if (currentTab.equals("tabpageap_field")) {
                if (!checkFieldName(true) || !checkFieldSynonyms()) {
                    evt.setCancel(true);
                    return;
                }
            } else if (currentTab.equals("tabpageap_business")) {
                if (!checkBusinessName() || !checkBusinessSynonyms()) {
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Each tab responds to its panel, label and tip keys alike. Styles are cleared first so
        // that only the chosen tab stays highlighted.
        if (key.equals("tab_field") || key.equals("label_field") || key.equals("label_field_tip")) {
            clearTabStyle();
            changeTabStatus("tab_field");
        } else if (key.equals("tab_business") || key.equals("label_business") || key.equals("label_business_tip")) {
            clearTabStyle();
            changeTabStatus("tab_business");
        } else if (key.equals("tab_prompt") || key.equals("label_prompt") || key.equals("label_prompt_tip")) {
            clearTabStyle();
            changeTabStatus("tab_prompt");
        } else if (key.equals("tab_dataset") || key.equals("label_dataset") || key.equals("label_dataset_tip")) {
            clearTabStyle();
            changeTabStatus("tab_dataset");
        } else if (key.equals("tab_showconfig") || key.equals("label_showconfig") || key.equals("label_showconfig_tip")) {
            clearTabStyle();
            changeTabStatus("tab_showconfig");
        } else if (key.equals("tab_caseset") || key.equals("label_caseset") || key.equals("label_caseset_tip")) {
            clearTabStyle();
            changeTabStatus("tab_caseset");
        } else if (key.equals("prompt_name_tag") || key.equals("prompt_question_tag")) {
            String caption = "";
            if (key.equals("prompt_name_tag")) {
                if (isSingleData()) {
                    caption = "业务提示词";
                } else {
                    caption = "业务规则配置";
                }
            } else if (key.equals("prompt_question_tag")) {
                caption = "示例问题";
            }
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            int[] selectRows = entryGrid.getSelectRows();

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("gai_cbi_text_dialog");
            showParameter.setCaption(caption);
            // The callback id carries the field key, for example
            // "callback_editText_prompt_name_tag", so the close handler knows which field to fill.
            CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s_%s", "callback_editText", key));
            showParameter.setCloseCallBack(closeCallBack);
            // Requires a selected prompt row; the text of the first selected row is edited.
            String textValue = (String) this.getModel().getValue(key, selectRows[0]);
            showParameter.setCustomParam("textValue", textValue);
            this.getView().showForm(showParameter);
        } else if (key.equals("image_icon")) {
            // The icon picker opens only in edit mode, which createNewData and afterCopyData set.
            String edit = (String) this.getPageCache().get("edit");
            if ("true".equals(edit)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("gai_cbi_icon_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption("图标选择");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "iconPickerBack"));
                formShowParameter.setCustomParam("mode", "2");
                String iconinfo = (String) this.getModel().getValue("iconinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(iconinfo)) {
                    // iconinfo is stored as "name_color", so "chart_blue" gives name "chart" and
                    // color "blue".
                    String[] icon = iconinfo.split("_");
                    formShowParameter.setCustomParam("name", icon[0]);
                    formShowParameter.setCustomParam("color", icon[1]);
                }
                getView().showForm(formShowParameter);
            }
        }

    }

    private void dealWithStatusStyle() {
        String status = (String) this.getModel().getValue("status");
        String color = "";
        // Announced is green, unannounced orange, any other status grey.
        if (status.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())) {
            color = "#1ba854";
        } else if (status.equals(SingleThemeStatusEnum.UNANNOUNCED.getCode())) {
            color = "#ff854d";
        } else {
            color = "#999999";
        }
        Map<String, Object> config = new HashMap<>();
        config.put("fc", color);
        this.getView().updateControlMetadata("status", config);
    }

    private void changeTabStatus(String key) {
        Tab tab = (Tab) this.getControl("tabap");
        // The tab page to activate is looked up from the clicked panel key.
        String tabId = TAB_MAP.get(key);
        tab.activeTab(tabId);
        Map<String, Object> config = new HashMap<>();
        config.put("bgik", "/kingdee/chatbi/images/pc/other/tab_select@3x.png");
        Style style = new Style();
        Border border = new Border();
        border.setRight("3px solid #5582F3");
        style.setBorder(border);
        config.put("s", style.getStyle());
        this.getView().updateControlMetadata(key, config);

        // Each tab key has its own label and tip; an unknown key leaves both empty.
        String label = "";
        String labelTip = "";
        if ("tab_field".equals(key)) {
            label = "label_field";
            labelTip = "label_field_tip";
        } else if ("tab_dataset".equals(key)) {
            label = "label_dataset";
            labelTip = "label_dataset_tip";
        } else if ("tab_business".equals(key)) {
            label = "label_business";
            labelTip = "label_business_tip";
        } else if ("tab_prompt".equals(key)) {
            label = "label_prompt";
            labelTip = "label_prompt_tip";
        }else if ("tab_showconfig".equals(key)) {
            label = "label_showconfig";
            labelTip = "label_showconfig_tip";
        }else if ("tab_caseset".equals(key)) {
            label="label_caseset";
            labelTip = "label_caseset_tip";
        }
        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#2857E7");
        this.getView().updateControlMetadata(label, labelConfig);
        Map<String, Object> labelTipConfig = new HashMap<>();
        labelTipConfig.put("fc", "#435589");
        this.getView().updateControlMetadata(labelTip, labelTipConfig);

    }

    private void clearTabStyle() {
        Map<String, Object> config = new HashMap<>();
        Style style = new Style();
        Border border = new Border();
        border.setRight("1px solid rgb(235, 238, 242)");
        border.setBottom("1px solid rgb(235, 238, 242)");
        style.setBorder(border);
        config.put("s", style.getStyle());
        // Removes the selected-tab background that changeTabStatus sets.
        config.put("bgik", null);
        this.getView().updateControlMetadata("tab_field", config);
        this.getView().updateControlMetadata("tab_dataset", config);
        this.getView().updateControlMetadata("tab_business", config);
        this.getView().updateControlMetadata("tab_prompt", config);
        this.getView().updateControlMetadata("tab_showconfig", config);
        this.getView().updateControlMetadata("tab_caseset", config);
        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#212121");
        this.getView().updateControlMetadata("label_field", labelConfig);
        this.getView().updateControlMetadata("label_field_tip", labelConfig);
        this.getView().updateControlMetadata("label_dataset", labelConfig);
        this.getView().updateControlMetadata("label_dataset_tip", labelConfig);
        this.getView().updateControlMetadata("label_business", labelConfig);
        this.getView().updateControlMetadata("label_business_tip", labelConfig);
        this.getView().updateControlMetadata("label_prompt", labelConfig);
        this.getView().updateControlMetadata("label_prompt_tip", labelConfig);
        this.getView().updateControlMetadata("label_showconfig", labelConfig);
        this.getView().updateControlMetadata("label_showconfig_tip", labelConfig);
        this.getView().updateControlMetadata("label_caseset", labelConfig);
        this.getView().updateControlMetadata("label_caseset_tip", labelConfig);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        clearTabStyle();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.getStatus();
        // A missing type means a single data set theme, which opens on the field tab. Any other
        // type opens on the dataset tab with business rule captions.
        String type = Optional.ofNullable((String) formShowParameter.getCustomParam("type")).orElse("singleDataSet");
        Label label_tip = this.getControl("label_prompt_tip");
        Label label = this.getControl("label_prompt");
        TextEdit control = this.getControl("prompt_name_tag");
        if (type.equals("singleDataSet")) {
            changeTabStatus("tab_field");
        } else {
            control.setCaption(new LocaleString("业务规则"));
            changeTabStatus("tab_dataset");
            label_tip.setText("承载企业特殊的业务规则");
            label.setText("业务规则配置");
        }

        // 新建时默认进入编辑状态
        this.getPageCache().put("edit", "true");
    }

    /**
     * Single and multi data set controls are always shown as exact complements.
     */
    private void visibleBill(boolean isSingleDataSet) {
        this.getView().setVisible(isSingleDataSet, new String[]{"dataset"});
        this.getView().setVisible(isSingleDataSet, new String[]{"syncstatus"});
        this.getView().setVisible(isSingleDataSet, new String[]{"tab_field"});
        this.getView().setVisible(isSingleDataSet, new String[]{"tabpageap_field"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"tab_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"tabpageap_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"prompt_apply_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"prompt_applyscale"});
    }

    private void loadDataSetButton() {
        if (isSingleData()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("dataset_entryentity");
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        OperationColumn column = this.getControl("dataset_operation");
        column.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                ItemClickListener.super.beforeItemClick(evt);
                Object source = evt.getSource();
                System.out.println(source);
            }
        });
        List<OperationColItem> operationColItems = column.getOperationColItems();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.getString("dataset_status");
            column.setOperationColItems(operationColItems);
        }
    }

    /**
     * Rows whose scope is "part", in any case, get an editable dataset picker. Other rows are
     * reset to the whole-theme value and locked. The column is shown only if at least one row is
     * "part", and is hidden when there are no rows.
     */
    private void loadPromptScale() {
        if (isSingleData()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
        if (rows == null || rows.isEmpty()) {
            this.getView().setVisible(false, new String[]{"prompt_apply_dataset"});
            return;
        }
        ComboEdit comboEdit = this.getControl("prompt_apply_dataset");
        AtomicBoolean isVisible = new AtomicBoolean(false);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getString("prompt_applyscale").equalsIgnoreCase("part")) {
                comboEdit.setEnable("s", true, i);
                isVisible.set(true);
            } else {
                this.getModel().setValue("prompt_apply_dataset", "主题内全部数据集", i);
                comboEdit.setEnable("s", false, i);
            }
        }
        this.getView().setVisible(isVisible.get(), new String[]{"prompt_apply_dataset"});
    }


}
