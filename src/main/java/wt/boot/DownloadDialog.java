/*
 * Shows the remote and local details of one jar and lets the user pick among inflating it,
 * downloading it only, or keeping the cached copy. The caller fills the value labels through the
 * setters, calls localize so the labels and buttons get text, then shows the dialog; once it
 * hides, the selected checkbox of choice tells the outcome. OK just hides, so the selection stays;
 * Cancel and the window close clear it, so a null selection means the user declined.
 */
package wt.boot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Asks whether to download a jar that is newer on the server than in the cache. OK closes with
 * the choice selected; Cancel closes with none of the three choices selected.
 */
class DownloadDialog extends Dialog {

    static final long serialVersionUID = 1L;

    private final Label messageLabel = new Label();
    /**
     * Caption labels, one per entry of the values array built in the constructor; index i of both
     * arrays forms one grid row.
     */
    private final Label[] names = new Label[5];
    private final Label remoteFile = new Label();
    private final Label remoteModified = new Label();
    private final Label size = new Label();
    private final Label localFile = new Label();
    private final Label localModified = new Label();
    private final CheckboxGroup choice = new CheckboxGroup();
    final Checkbox inflateRadioButton = new Checkbox("", choice, true);
    final Checkbox downloadRadioButton = new Checkbox("", choice, false);
    final Checkbox oldFileRadioButton = new Checkbox("", choice, false);
    final Button okButton = new Button();
    final Button cancelButton = new Button();

    /**
     * Loaded with the default locale so setSize and formatDate can read texts even before localize
     * is called; localize replaces it.
     */
    private ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB");
    private Locale locale = Locale.getDefault();

    DownloadDialog(Frame parent, boolean modal) {
	super(parent, modal);
	add(messageLabel, BorderLayout.NORTH);
	Panel fields = new Panel(new GridLayout(0, 2));
	Label[] values = { remoteFile, remoteModified, size, localFile, localModified };
	for (int i = 0; i < names.length; i++) {
	    names[i] = new Label();
	    fields.add(names[i]);
	    fields.add(values[i]);
	}
	fields.add(inflateRadioButton);
	// The blank labels fill the second column of the two-column grid, so each radio button starts
	// its own row.
	fields.add(new Label());
	fields.add(downloadRadioButton);
	fields.add(new Label());
	fields.add(oldFileRadioButton);
	add(fields, BorderLayout.CENTER);
	Panel buttons = new Panel();
	buttons.add(okButton);
	buttons.add(cancelButton);
	add(buttons, BorderLayout.SOUTH);

	okButton.addActionListener(e -> setVisible(false));
	cancelButton.addActionListener(e -> cancel());
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		cancel();
	    }
	});
    }

    private void cancel() {
	choice.setSelectedCheckbox(null);
	setVisible(false);
    }

    void localize(Locale locale) {
	this.locale = locale;
	rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString("30"));
	messageLabel.setText(rb.getString("31"));
	for (int i = 0; i < names.length; i++) {
	    // Keys 32 to 36 in turn, matching remoteFile, remoteModified, size, localFile and
	    // localModified.
	    names[i].setText(rb.getString(Integer.toString(32 + i)));
	}
	inflateRadioButton.setLabel(rb.getString("37"));
	downloadRadioButton.setLabel(rb.getString("38"));
	oldFileRadioButton.setLabel(rb.getString("39"));
	okButton.setLabel(rb.getString("1"));
	cancelButton.setLabel(rb.getString("2"));
    }

    void setRemoteFile(URL url) {
	remoteFile.setText(url.toExternalForm());
    }

    void setRemoteModified(long time) {
	remoteModified.setText(formatDate(time));
    }

    void setSize(long bytes) {
	// With the default English bundle and an English default locale, 1234567 becomes "1,234,567
	// bytes", since MessageFormat groups the digits of a number argument.
	size.setText(MessageFormat.format(rb.getString("40"), bytes));
    }

    void setLocalFile(File file) {
	localFile.setText(file.getPath());
    }

    void setLocalModified(long time) {
	localModified.setText(formatDate(time));
    }

    private String formatDate(long time) {
	// A time of 0 shows the "none" text instead of the 1970 epoch date, so a missing date reads as
	// absent.
	if (time == 0) {
	    return rb.getString("41");
	}
	return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(time));
    }
}
