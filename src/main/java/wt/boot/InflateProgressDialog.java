package wt.boot;

import java.awt.Frame;

/**
 * Shows the entries inflated while a downloaded jar is stored inflated.
 */
class InflateProgressDialog extends ProgressDialog {

    static final long serialVersionUID = 1L;

    InflateProgressDialog(Frame parent, boolean modal) {
	super(parent, modal, "44", "45");
    }

    void setTotalEntries(int totalEntries) {
	setTotal(totalEntries);
    }

    /** Called by the inflate thread. */
    void setInflatedEntries(int inflatedEntries) {
	setDone(inflatedEntries);
    }
}
