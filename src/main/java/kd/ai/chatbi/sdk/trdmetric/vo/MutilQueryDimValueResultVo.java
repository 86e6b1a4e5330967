/*
 * Reads the remote reply; the values sit two levels deep and are reached by getData().getData().
 * Unknown keys are skipped at both levels.
 */
package kd.ai.chatbi.sdk.trdmetric.vo;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 远程方法 getDimEnumValueForVector 的结果：{status, data:{data:[…]}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MutilQueryDimValueResultVo {
    /**
     * Primitive, so a reply without status reads as false.
     */
    private boolean status;
    private DimValueData data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public DimValueData getData() {
        return data;
    }

    public void setData(DimValueData data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DimValueData {
        /**
         * Elements are whatever Jackson makes of untyped JSON: strings, numbers, booleans, maps or
         * lists.
         */
        private List<Object> data;

        public List<Object> getData() {
            return data;
        }

        public void setData(List<Object> data) {
            this.data = data;
        }
    }
}
