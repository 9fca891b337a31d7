/*
 * Reports the server's and the local loader versions and a download URL, then waits for Continue
 * or Exit; the caller reads okToContinue once the dialog hides. Continue is the only path that
 * sets okToContinue; Exit and the window close just hide. The download button is enabled only
 * while both a URL and an applet context are set, and it opens the page without closing the
 * dialog.
 */
package wt.boot;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Tells that the server has a newer bootstrap loader and where to get it. Continue sets
 * okToContinue; Exit leaves it false.
 */
@SuppressWarnings("deprecation")
class NewVersionDialog extends Dialog {

    static final long serialVersionUID = 1L;

    private final Label messageLabel = new Label();
    private final Label remoteVersionLabel = new Label();
    private final Label remoteVersion = new Label();
    private final Label localVersionLabel = new Label();
    private final Label localVersion = new Label();
    private final Label downloadUrlLabel = new Label();
    private final Label downloadUrl = new Label();
    final Button downloadButton = new Button();
    final Button continueButton = new Button();
    final Button exitButton = new Button();

    private URL url;
    private AppletContext appletContext;

    /** Whether the user chose to go on with the installed loader. */
    boolean okToContinue;

    NewVersionDialog(Frame parent, boolean modal) {
	super(parent, modal);
	add(messageLabel, BorderLayout.NORTH);
	Panel fields = new Panel(new GridLayout(0, 2));
	fields.add(remoteVersionLabel);
	fields.add(remoteVersion);
	fields.add(localVersionLabel);
	fields.add(localVersion);
	fields.add(downloadUrlLabel);
	fields.add(downloadUrl);
	add(fields, BorderLayout.CENTER);
	Panel buttons = new Panel();
	buttons.add(downloadButton);
	buttons.add(continueButton);
	buttons.add(exitButton);
	add(buttons, BorderLayout.SOUTH);
	// Disabled until setDownloadUrl and setAppletContext have both supplied non-null values.
	downloadButton.setEnabled(false);

	// showDocument asks the browser to open the URL; the dialog stays open so the user can still
	// choose Continue or Exit.
	downloadButton.addActionListener(e -> appletContext.showDocument(url));
	continueButton.addActionListener(e -> {
	    okToContinue = true;
	    setVisible(false);
	});
	exitButton.addActionListener(e -> setVisible(false));
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		setVisible(false);
	    }
	});
    }

    /**
     * Fills only the captions, title and button labels from BootRB; the version and URL values
     * come from their setters.
     */
    void localize(Locale locale) {
	ResourceBundle rb = ResourceBundle.getBundle("wt.boot.BootRB", locale);
	setTitle(rb.getString("20"));
	messageLabel.setText(rb.getString("21"));
	remoteVersionLabel.setText(rb.getString("22"));
	localVersionLabel.setText(rb.getString("23"));
	downloadUrlLabel.setText(rb.getString("24"));
	downloadButton.setLabel(rb.getString("25"));
	continueButton.setLabel(rb.getString("26"));
	exitButton.setLabel(rb.getString("27"));
    }

    void setRemoteVersion(int version) {
	remoteVersion.setText(Integer.toString(version));
    }

    void setLocalVersion(int version) {
	localVersion.setText(Integer.toString(version));
    }

    void setDownloadUrl(URL url) {
	this.url = url;
	// A null URL shows an empty field and disables the button.
	downloadUrl.setText(url != null ? url.toExternalForm() : "");
	downloadButton.setEnabled(url != null && appletContext != null);
    }

    /** With an applet context, the download button opens the download URL in the browser. */
    void setAppletContext(AppletContext appletContext) {
	this.appletContext = appletContext;
	// Both setters recompute the enabled state, so they may be called in either order.
	downloadButton.setEnabled(url != null && appletContext != null);
    }
}
