package wt.boot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Shows the bytes received while a jar downloads. Cancel sets cancelled, which the download
 * thread reads; disposeForGood closes the dialog when the download ends, also before it is shown.
 */
class DownloadProgressDialog extends Dialog {

    static final long serialVersionUID = 1L;

    final Label progress = new Label();
    final Button cancelButton = new Button();
    private String format = "{0} / {1}";
    private long totalBytes;
    private long receivedBytes;
    private boolean disposedForGood;

    volatile boolean cancelled;

    DownloadProgressDialog(Frame parent, boolean modal) {
	super(parent, modal);
	add(progress, BorderLayout.CENTER);
	Panel buttons = new Panel();
	buttons.add(cancelButton);
	add(buttons, BorderLayout.SOUTH);
	cancelButton.addActionListener(e -> cancelled = true);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		cancelled = true;
	    }
	});
    }

    /** Wide enough for the longest count. */
    public Dimension getPreferredSize() {
	Dimension size = super.getPreferredSize();
	size.width = Math.max(size.width, 360);
	return size;
    }

    void localize(Locale locale) {
	ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString("42"));
	format = rb.getString("43");
	cancelButton.setLabel(rb.getString("2"));
	showProgress();
    }

    void setSize(long totalBytes) {
	this.totalBytes = totalBytes;
	showProgress();
    }

    /** Called by the download thread for each block written. */
    void received(int bytes) {
	synchronized (this) {
	    receivedBytes += bytes;
	}
	EventQueue.invokeLater(this::showProgress);
    }

    private synchronized void showProgress() {
	progress.setText(MessageFormat.format(format, receivedBytes, totalBytes));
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
