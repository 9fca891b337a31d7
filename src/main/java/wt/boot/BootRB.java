/*
 * Holds the default English texts of the boot loader, looked up by numeric string keys grouped by
 * user: 1 and 2 are shared button labels, the tens go to setup, the twenties to the new version
 * dialog, 30 to 47 to the download, progress and error dialogs, and the fifties to start-up and
 * jar install messages.
 */
package wt.boot;

import java.util.ListResourceBundle;

/**
 * The texts of BootstrapMain, JarInstaller and the installer's dialogs.
 */
public class BootRB extends ListResourceBundle {

    /**
     * Keys 32 to 36 must stay consecutive and in this order, because DownloadDialog builds them as
     * 32 + i for its five field names; {0} and {1} are MessageFormat arguments.
     */
    private static final Object[][] contents = {
	{ "1", "OK" },
	{ "2", "Cancel" },
	// SetupDialog
	{ "10", "Bootstrap Loader Setup" },
	{ "11", "The boot properties will be saved in:" },
	{ "12", "Folder for the cached jar files:" },
	// NewVersionDialog
	{ "20", "New Bootstrap Loader Version" },
	{ "21", "A newer version of the bootstrap loader is available on the server." },
	{ "22", "Server version:" },
	{ "23", "Local version:" },
	{ "24", "Download from:" },
	{ "25", "Open Download Page" },
	{ "26", "Continue" },
	{ "27", "Exit" },
	// DownloadDialog
	{ "30", "Download" },
	{ "31", "A newer jar file is available on the server." },
	{ "32", "Remote file:" },
	{ "33", "Remote date:" },
	{ "34", "Size:" },
	{ "35", "Local file:" },
	{ "36", "Local date:" },
	{ "37", "Download and inflate" },
	{ "38", "Download only" },
	{ "39", "Keep the cached file" },
	{ "40", "{0} bytes" },
	{ "41", "none" },
	// DownloadProgressDialog
	{ "42", "Downloading" },
	{ "43", "{0} of {1} bytes received" },
	// InflateProgressDialog
	{ "44", "Inflating" },
	{ "45", "{0} of {1} entries inflated" },
	// ExceptionDialog
	{ "46", "Bootstrap Loader Error" },
	{ "47", "The bootstrap loader failed:" },
	// BootstrapMain
	{ "50", "missing {0} parameter" },
	// JarInstaller
	{ "58", "{0} not found or missing modification date." },
	{ "59", "{0} not available" },
    };

    protected Object[][] getContents() {
	return contents;
    }
}
