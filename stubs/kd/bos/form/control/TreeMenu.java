// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeMenuAddNodesListener;

public class TreeMenu extends Control {
    public TreeMenu() {
    }
    public void addTreeMenuAddNodesListener(TreeMenuAddNodesListener a0) { }
}
