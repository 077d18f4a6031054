/*
 * A Swing dialog carrying one flag, false until setOKButtonPressed is called, that callers read
 * back to learn whether OK was pressed.
 */
package org.netbeans.modules.distributed.vmsanttask;

import javax.swing.JDialog;

/**
 * Dialog that remembers whether the OK button was pressed.
 */
class InputDialog extends JDialog {
    /** If user has pressed OK button, this is true. */
    private boolean isOK = false;


    /** Has user pressed OK button ? */
    public boolean getOKButtonPressed() {
	return isOK;
    }


    public void setOKButtonPressed(boolean isOK) {
        this.isOK = isOK;
    }
}
