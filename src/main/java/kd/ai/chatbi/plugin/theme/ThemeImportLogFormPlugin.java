/*
 * Fills a dialog that reports an import result. Before binding, the opener's "data" custom
 * parameter is converted by Jackson into a map. setLog writes the success and failure row counts,
 * the failure reason text and a download link into three controls. The map must hold Integer
 * "successRows" and "failedRows" and non-null "reason" and "url", or the unboxing cast or toString
 * throws. generateFailedReason builds a reason text from a map of row index to message.
 */
package kd.ai.chatbi.plugin.theme;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ThemeImportLogFormPlugin extends AbstractFormPlugin {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object originData = this.getView().getFormShowParameter().getCustomParam("data");
		// convertValue turns whatever object the opener passed into a plain Map without
		// serialising to text.
		Map<String, Object> data = (Map<String, Object>) objectMapper.convertValue(originData, Map.class);
		setLog(data);
	}

	private void setLog(Map<String, Object> data) {
		int successRows = (int) data.get("successRows");
		int failedRows = (int) data.get("failedRows");
		Label log = this.getView().getControl("log");
		log.setText(String.format("导入成功 %d 行，导入失败 %d 行，其中失败原因如下：", successRows, failedRows));

		String reasonOrigin = data.get("reason").toString();
		Label failReason = this.getView().getControl("fail_reason");
		failReason.setText(reasonOrigin);

		Hyperlink downloadFile = this.getView().getControl("download_file");
		downloadFile.setUrl(data.get("url").toString());
	}

	private String generateFailedReason(Map<Integer, String> reason) {
		if (reason == null || reason.isEmpty()) {
			return "";
		}

		// Copying into a TreeMap orders the reasons by ascending row index, whatever order the
		// caller's map had.
		Map<Integer, String> sortedReason = new TreeMap<>(reason);
		StringBuilder failedReason = new StringBuilder();

		// 遍历有序Map
		for (Map.Entry<Integer, String> entry : sortedReason.entrySet()) {
			int rowNum = entry.getKey();
			// Keys are zero-based row indexes and the text is one-based. Example: key 0 with "X"
			// becomes "表格第1行的X".
			rowNum += 1;
			String reasonText = entry.getValue();

			failedReason.append("表格第").append(rowNum).append("行的").append(reasonText).append("\n");
		}

		// 删除最后一个换行符
		if (failedReason.length() > 0) {
			// Drops the newline appended after the last reason, so the result has none at the end.
			failedReason.setLength(failedReason.length() - 1);
		}
		return failedReason.toString();
	}
}
