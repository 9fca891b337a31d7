/*
 * Drives the installer's AWT dialogs while TestSupport.install runs on a pool thread against a
 * local Codebase serving app.jar. Each test waits for a dialog with awaitWindow, sets its controls
 * on the event thread and presses a button. It then reads the install's result: the cached jar's
 * path, or an empty array when the install gives up. An AWT listener records the class of every
 * window opened, for dialogs that close before they can be awaited. Newer copies of app.jar are
 * put on the server to make later installs ask again.
 */
package wt.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static wt.boot.TestSupport.awaitWindow;
import static wt.boot.TestSupport.home;
import static wt.boot.TestSupport.press;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wt.boot.TestSupport.Codebase;

/** The installer's dialogs, driven on screen while a JarClassLoaderFactory installs a jar. */
class InstallerDialogsTest {

    /**
     * The result an install is expected to give when it gives up.
     */
    static final String[] NONE = {};
    final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Copy-on-write because the listener adds on the event thread while the test thread reads.
     */
    final List<Class<?>> opened = new CopyOnWriteArrayList<>();
    /**
     * Records only WINDOW_OPENED events, by the class of their source window.
     */
    final AWTEventListener openedListener = e -> {
        if (e.getID() == WindowEvent.WINDOW_OPENED) {
            opened.add(e.getSource().getClass());
        }
    };
    Codebase codebase;
    String userHome;

    @BeforeEach
    void serve() throws Exception {
        userHome = System.getProperty("user.home");
        codebase = new Codebase();
        // Fifty random 1 KB entries, dated a minute back.
        codebase.put("app.jar", appJar(50), System.currentTimeMillis() - 60000);
        // Registered before any install starts and removed in stop, so each test sees only its own
        // windows.
        Toolkit.getDefaultToolkit().addAWTEventListener(openedListener, AWTEvent.WINDOW_EVENT_MASK);
    }

    @AfterEach
    void stop() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(openedListener);
        System.setProperty("user.home", userHome);
        codebase.close();
        executor.shutdownNow();
    }

    /** A jar of incompressible entries, 1 KB each. */
    static byte[] appJar(int entries) throws Exception {
        // Seeded with the entry count, so the same count always gives the same bytes; random data
        // keeps the jar from shrinking when deflated.
        Random random = new Random(entries);
        Map<String, byte[]> files = new java.util.TreeMap<>();
        for (int i = 0; i < entries; i++) {
            byte[] data = new byte[1024];
            random.nextBytes(data);
            files.put("data/" + i, data);
        }
        return TestSupport.jar(null, files, "data/");
    }

    Future<String[]> install(File home) {
        return TestSupport.install(executor, codebase, home);
    }

    static String[] result(Future<String[]> install) throws Exception {
        return install.get(30, TimeUnit.SECONDS);
    }

    static String texts(Window window) {
        return TestSupport.find(window, Label.class).stream().map(Label::getText).collect(Collectors.joining("|"));
    }

    File jarIn(File home) {
        // The cache folder is named after host and port; port 8123 gives
        // cache/127.0.0.1.8123/app.jar.
        return new File(home, "cache/127.0.0.1." + codebase.server.getAddress().getPort() + "/app.jar");
    }

    static void onEventThread(Runnable r) throws Exception {
        // Also serves as a barrier: it returns only after every event queued before it has been
        // dispatched.
        EventQueue.invokeAndWait(r);
    }

    @Test
    void setupAsksForTheCacheFolder() throws Exception {
        // autoDownload keeps a DownloadDialog away, and a home without cacheDir makes the
        // installer open SetupDialog.
        codebase.put("wt/boot/boot.properties", "version=0\nautoDownload=true\n");
        File home = home();
        Future<String[]> install = install(home);
        SetupDialog setup = awaitWindow(SetupDialog.class);
        // The dialog shows the properties file's path; after OK that file is expected to contain a
        // cacheDir line.
        assertTrue(texts(setup).contains(new File(home, ".wtboot.properties").getPath()), texts(setup));
        onEventThread(() -> setup.cacheDirField.setText(home + "/cache"));
        press(setup.okButton);
        assertArrayEquals(new String[] { jarIn(home).getPath() }, result(install));
        assertTrue(new String(Files.readAllBytes(new File(home, ".wtboot.properties").toPath())).contains("cacheDir="));

        File other = home();
        install = install(other);
        // Cancel gives an empty result.
        press(awaitWindow(SetupDialog.class).cancelButton);
        assertArrayEquals(NONE, result(install));

        install = install(other);
        // OK with the folder left unset also gives an empty result and creates no cache folder.
        press(awaitWindow(SetupDialog.class).okButton);
        assertArrayEquals(NONE, result(install));
        assertFalse(new File(other, "cache").exists());
    }

    @Test
    void newVersionOnTheServerIsAnnounced() throws Exception {
        // The server announces version 2 while the client is at 0; the dialog shows both, and the
        // download link resolved against the codebase URL.
        codebase.put("wt/boot/boot.properties", "version=2\ndownloadUrl=/download.html\nautoDownload=true\n");
        File home = home("cacheDir=@HOME@/cache");
        Future<String[]> install = install(home);
        NewVersionDialog dialog = awaitWindow(NewVersionDialog.class);
        assertTrue(texts(dialog).contains("|2|"), texts(dialog));
        assertTrue(texts(dialog).contains("|0|"), texts(dialog));
        assertTrue(texts(dialog).contains(codebase.url() + "download.html"), texts(dialog));
        press(dialog.continueButton);
        assertEquals(1, result(install).length);

        install = install(home);
        // Exit abandons the install where Continue went on.
        press(awaitWindow(NewVersionDialog.class).exitButton);
        assertArrayEquals(NONE, result(install));
    }

    @Test
    void downloadChoicesDecideWhatIsCached() throws Exception {
        // This test serves no boot.properties, and every install below is expected to open a
        // DownloadDialog.
        File home = home("cacheDir=@HOME@/cache");
        Future<String[]> install = install(home);
        DownloadDialog first = awaitWindow(DownloadDialog.class);
        // No cached copy yet, so keeping the old file cannot be chosen.
        assertFalse(first.oldFileRadioButton.isEnabled());
        assertTrue(texts(first).contains(codebase.url() + "app.jar|"), texts(first));
        assertTrue(texts(first).contains(jarIn(home).getPath()), texts(first));
        onEventThread(() -> first.downloadRadioButton.setState(true));
        press(first.okButton);
        assertEquals(1, result(install).length);
        assertEquals(ZipEntry.DEFLATED, method(jarIn(home)));

        // The same bytes dated 30 seconds later than the first put, so newer than the cache.
        codebase.put("app.jar", codebase.files.get("app.jar"), System.currentTimeMillis() - 30000);
        install = install(home);
        DownloadDialog second = awaitWindow(DownloadDialog.class);
        assertTrue(second.oldFileRadioButton.isEnabled());
        // The dialog is expected to preselect the choice made in the previous install.
        assertTrue(second.downloadRadioButton.getState()); // the choice made last time
        onEventThread(() -> second.inflateRadioButton.setState(true));
        press(second.okButton);
        assertEquals(1, result(install).length);
        assertEquals(ZipEntry.STORED, method(jarIn(home)));
        onEventThread(() -> {}); // the opened events have been dispatched
        // The inflate choice stores entries uncompressed; its progress dialog may close too soon
        // to await, so the listener's record is checked.
        assertTrue(opened.contains(InflateProgressDialog.class));

        // The cached date before a newer 10-entry jar is served; keeping the old file must leave
        // the date unchanged.
        long cachedTime = jarIn(home).lastModified();
        codebase.put("app.jar", appJar(10), System.currentTimeMillis());
        install = install(home);
        DownloadDialog third = awaitWindow(DownloadDialog.class);
        onEventThread(() -> third.oldFileRadioButton.setState(true));
        press(third.okButton);
        assertEquals(1, result(install).length);
        assertEquals(cachedTime, jarIn(home).lastModified());

        install = install(home);
        press(awaitWindow(DownloadDialog.class).cancelButton);
        assertArrayEquals(NONE, result(install));
        assertEquals(cachedTime, jarIn(home).lastModified());
        // Cancel leaves the cache as it was. The 50-entry jar is still there, with one entry more
        // than its data entries.
        assertEquals(50 + 1, entries(jarIn(home)));
    }

    static int method(File jar) throws Exception {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.getEntry("data/0").getMethod();
        }
    }

    static int entries(File jar) throws Exception {
        try (ZipFile zip = new ZipFile(jar)) {
            return zip.size();
        }
    }

    @Test
    void downloadProgressIsShownAndCanBeCancelled() throws Exception {
        codebase.put("wt/boot/boot.properties", "version=0\nautoDownload=true\n");
        // The test expects the codebase to stall partway through the jar until the latch is
        // counted down.
        codebase.hold = new CountDownLatch(1);
        File home = home("cacheDir=@HOME@/cache");
        Future<String[]> install = install(home);
        DownloadProgressDialog progress = awaitWindow(DownloadProgressDialog.class);
        // Polls for up to 1000 times 20 ms until the text no longer starts with "0 ".
        for (int i = 0; i < 1000 && progress.progress.getText().startsWith("0 "); i++) {
            Thread.sleep(20);
        }
        // Expects "N of M bytes received" with N not starting at zero.
        assertTrue(progress.progress.getText().matches("[1-9]\\S* of \\S+ bytes received"), progress.progress.getText());
        codebase.hold.countDown();
        assertEquals(1, result(install).length);
        // The progress dialog must be closed once the install returns.
        assertFalse(progress.isShowing());

        codebase.hold = new CountDownLatch(1);
        File other = home("cacheDir=@HOME@/cache");
        install = install(other);
        // Cancel during the stall is expected to surface as an InterruptedIOException in an
        // ExceptionDialog. It must leave neither the jar nor its .tmp file behind.
        press(awaitWindow(DownloadProgressDialog.class).cancelButton);
        onEventThread(() -> {}); // cancelled before the rest of the jar comes
        codebase.hold.countDown();
        ExceptionDialog error = awaitWindow(ExceptionDialog.class);
        assertTrue(error.exception.getText().contains("java.io.InterruptedIOException"), error.exception.getText());
        press(error.okButton);
        assertArrayEquals(NONE, result(install));
        assertFalse(jarIn(other).exists());
        assertFalse(new File(jarIn(other).getPath() + ".tmp").exists());
    }

    @Test
    void failureInsideTheInstallerIsShown() throws Exception {
        codebase.put("wt/boot/boot.properties", "version=0\nautoDownload=true\n");
        // cacheDir lies inside .wtboot.properties, which is a file in the home. Creating the cache
        // fails, and the FileNotFoundException is shown in an ExceptionDialog.
        File home = home("cacheDir=@HOME@/.wtboot.properties/cache");
        Future<String[]> install = install(home);
        ExceptionDialog error = awaitWindow(ExceptionDialog.class);
        assertTrue(error.exception.getText().contains("FileNotFoundException"), error.exception.getText());
        press(error.okButton);
        assertArrayEquals(NONE, result(install));
    }
}
