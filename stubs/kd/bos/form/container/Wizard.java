// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import java.util.Map;

/** A wizard: the current step (and its status) set on it. */
public class Wizard extends Container {
    private Map<String, Object> currentStep;

    public Wizard() {
    }
    public Map<String, Object> getWizardCurrentStep() { return currentStep; }
    public void setWizardCurrentStep(Map<String,Object> currentStep) { this.currentStep = currentStep; }

    @Override
    public String toString() {
        return "current step " + currentStep;
    }
}
