/*
 * Displays a failure's full stack trace in a read-only text area; the caller sets the throwable
 * and calls localize before showing it, and both OK and the window close just hide the dialog.
 */
package wt.boot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Shows the stack trace of a failure inside the installer; OK closes it.
 */
class ExceptionDialog extends Dialog {

    static final long serialVersionUID = 1L;

    private final Label messageLabel = new Label();
    final TextArea exception = new TextArea(15, 80);
    final Button okButton = new Button();

    ExceptionDialog(Frame parent, boolean modal) {
	super(parent, modal);
	add(messageLabel, BorderLayout.NORTH);
	exception.setEditable(false);
	add(exception, BorderLayout.CENTER);
	Panel buttons = new Panel();
	buttons.add(okButton);
	add(buttons, BorderLayout.SOUTH);
	okButton.addActionListener(e -> setVisible(false));
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		setVisible(false);
	    }
	});
    }

    void localize(Locale locale) {
	// Looks the bundle up afresh for the given locale instead of keeping it, since only the three
	// labels need text.
	ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString("46"));
	messageLabel.setText(rb.getString("47"));
	okButton.setLabel(rb.getString("1"));
    }

    void setException(Throwable t) {
	StringWriter trace = new StringWriter();
	// printStackTrace writes the whole trace, including any cause chain, into the StringWriter, so
	// the area shows what would otherwise go to standard error.
	t.printStackTrace(new PrintWriter(trace));
	exception.setText(trace.toString());
    }
}
