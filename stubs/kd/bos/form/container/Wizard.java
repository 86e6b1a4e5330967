// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import java.util.Map;
import kd.bos.form.control.Control;

public class Wizard extends Control {
    public Wizard() {
    }
    public void setWizardCurrentStep(Map<String,Object> a0) { }
}
