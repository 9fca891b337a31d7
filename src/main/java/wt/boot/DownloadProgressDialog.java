package wt.boot;

import java.awt.Frame;

/**
 * Shows the bytes received while a jar downloads. disposeForGood closes the dialog when the
 * download ends, also before it is shown.
 */
class DownloadProgressDialog extends ProgressDialog {

    static final long serialVersionUID = 1L;

    private boolean disposedForGood;

    DownloadProgressDialog(Frame parent, boolean modal) {
	super(parent, modal, "42", "43");
    }

    void setSize(long totalBytes) {
	setTotal(totalBytes);
    }

    /** Called by the download thread for each block written. */
    synchronized void received(int bytes) {
	setDone(getDone() + bytes);
    }

    /** Closes the dialog and keeps it from being shown later. Runs on the event thread. */
    void disposeForGood() {
	disposedForGood = true;
	dispose();
    }

    public void setVisible(boolean visible) {
	if (!(visible && disposedForGood)) {
	    super.setVisible(visible);
	}
    }
}
