// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation run on a view (the source of the before/after operation events). */
public class AbstractOperate {
    private String operateKey;
    private OperateOption option;
    private IFormView view;

    public AbstractOperate() {
    }
    public void init(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }
    public String getOperateKey() { return operateKey; }
    public OperateOption getOption() { return option; }
    public IFormView getView() { return view; }
}
