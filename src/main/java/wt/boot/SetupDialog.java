/*
 * Asks for the cache folder on first run and shows where the boot properties will go; the caller
 * sets that location, calls localize, shows the dialog, then reads cacheDir once it hides.
 */
package wt.boot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * First-run setup: shows where the boot properties will be saved and asks for the folder of the
 * cached jars. OK with a folder sets cacheDir; Cancel or an empty field leaves it null.
 */
class SetupDialog extends Dialog {

    static final long serialVersionUID = 1L;

    private final Label locationLabel = new Label();
    private final Label propertiesLocation = new Label();
    private final Label cacheDirLabel = new Label();
    final TextField cacheDirField = new TextField(50);
    final Button okButton = new Button();
    final Button cancelButton = new Button();

    /** The folder entered, or null. */
    String cacheDir;

    SetupDialog(Frame parent, boolean modal) {
	super(parent, modal);
	// A single column, so each caption sits above its value or field.
	Panel fields = new Panel(new GridLayout(0, 1));
	fields.add(locationLabel);
	fields.add(propertiesLocation);
	fields.add(cacheDirLabel);
	fields.add(cacheDirField);
	add(fields, BorderLayout.CENTER);
	Panel buttons = new Panel();
	buttons.add(okButton);
	buttons.add(cancelButton);
	add(buttons, BorderLayout.SOUTH);

	okButton.addActionListener(e -> {
	    // The text is trimmed, so "  cache " is stored as "cache" and a field of only spaces gives
	    // null.
	    String dir = cacheDirField.getText().trim();
	    cacheDir = dir.length() > 0 ? dir : null;
	    setVisible(false);
	});
	// Cancel and the window close leave cacheDir untouched, so it is null unless an earlier OK in
	// the same dialog set it.
	cancelButton.addActionListener(e -> setVisible(false));
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		setVisible(false);
	    }
	});
    }

    void localize(Locale locale) {
	ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString("10"));
	locationLabel.setText(rb.getString("11"));
	cacheDirLabel.setText(rb.getString("12"));
	okButton.setLabel(rb.getString("1"));
	cancelButton.setLabel(rb.getString("2"));
    }

    /**
     * Shows the path as given, without making it absolute.
     */
    void setPropertiesLocation(File file) {
	propertiesLocation.setText(file.getPath());
    }
}
