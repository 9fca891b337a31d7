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
 * Shows the entries inflated while a downloaded jar is stored inflated. Cancel sets cancelled,
 * which the inflate thread reads.
 */
class InflateProgressDialog extends Dialog {

    static final long serialVersionUID = 1L;

    private final Label progress = new Label();
    final Button cancelButton = new Button();
    private String format = "{0} / {1}";
    private volatile int totalEntries;
    private volatile int inflatedEntries;

    volatile boolean cancelled;

    InflateProgressDialog(Frame parent, boolean modal) {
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
	setTitle(rb.getString("44"));
	format = rb.getString("45");
	cancelButton.setLabel(rb.getString("2"));
	showProgress();
    }

    void setTotalEntries(int totalEntries) {
	this.totalEntries = totalEntries;
	showProgress();
    }

    /** Called by the inflate thread. */
    void setInflatedEntries(int inflatedEntries) {
	this.inflatedEntries = inflatedEntries;
	EventQueue.invokeLater(this::showProgress);
    }

    private void showProgress() {
	progress.setText(MessageFormat.format(format, inflatedEntries, totalEntries));
    }
}
