/*
 * Holds a done and a total count under the dialog's monitor; the worker thread updates them
 * through setTotal and setDone, which post showProgress to the AWT event queue so the label is
 * changed there. Cancel or closing the window sets the volatile cancelled flag for the worker to
 * poll; neither hides the dialog.
 */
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
 * What the download and inflate progress dialogs share: a count of the total done, updated from
 * the worker thread, and a Cancel button that sets cancelled, which the worker thread reads.
 */
abstract class ProgressDialog extends Dialog {

    static final long serialVersionUID = 1L;

    final Label progress = new Label();
    final Button cancelButton = new Button();
    private final String titleKey;
    private final String formatKey;
    /**
     * Used until localize loads the subclass's format text, so updates before that still show,
     * say, "10 / 40".
     */
    private String format = "{0} / {1}";
    private long done;
    private long total;

    volatile boolean cancelled;

    ProgressDialog(Frame parent, boolean modal, String titleKey, String formatKey) {
	super(parent, modal);
	this.titleKey = titleKey;
	this.formatKey = formatKey;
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
	// At least 360 pixels wide, so the label is not clipped as the counts grow.
	size.width = Math.max(size.width, 360);
	return size;
    }

    void localize(Locale locale) {
	ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString(titleKey));
	format = rb.getString(formatKey);
	cancelButton.setLabel(rb.getString("2"));
	showProgress();
    }

    synchronized void setTotal(long total) {
	this.total = total;
	EventQueue.invokeLater(this::showProgress);
    }

    synchronized void setDone(long done) {
	this.done = done;
	EventQueue.invokeLater(this::showProgress);
    }

    synchronized long getDone() {
	return done;
    }

    private synchronized void showProgress() {
	// With key 43 in an English default locale, done 2048 and total 4096 read "2,048 of 4,096
	// bytes received".
	progress.setText(MessageFormat.format(format, done, total));
    }
}
