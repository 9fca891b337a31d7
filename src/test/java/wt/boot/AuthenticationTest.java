/*
 * Installs from a TestSupport.Codebase that requires HTTP Basic credentials for its files. One
 * test boots BootstrapMain in a child java whose credentials come from properties. The other tests
 * run TestSupport.install in this JVM with NetAuthenticator installed, then fill in or cancel its
 * login dialog. Each test gets a fresh server with an app.jar dated a minute back. The user.home
 * property is saved when the test object is made and restored after each test.
 */
package wt.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lorlevik.net.auth.NetAuthenticatorInstaller;

import wt.boot.TestSupport.Codebase;
import wt.boot.TestSupport.Run;

/** Downloads from a codebase whose jars need HTTP Basic authentication. */
class AuthenticationTest {

    Codebase codebase;
    String userHome = System.getProperty("user.home");
    final ExecutorService executor = Executors.newCachedThreadPool();

    @BeforeEach
    void serve() throws Exception {
        codebase = new Codebase();
        // The user and password the server accepts, joined by a colon.
        codebase.basicAuth = "boot:secret";
        codebase.put("wt/boot/boot.properties", "version=0\nautoDownload=true\n");
        codebase.put("app.jar", TestSupport.jar(null, Map.of("a.txt", new byte[1]), "a"), System.currentTimeMillis() - 60000);
    }

    @AfterEach
    void stop() {
        System.setProperty("user.home", userHome);
        codebase.close();
        executor.shutdownNow();
    }

    @Test
    void bootsWithTheConfiguredCredentialsPropertyFirst() throws Exception {
        File home = TestSupport.home("cacheDir=@HOME@/cache", "allowUserInteraction=false");
        // The map gives the right user but a wrong password, while the -D option gives the
        // accepted password. The boot can only succeed if the -D value wins.
        Run run = TestSupport.java(home,
                Map.of("com.lorlevik.net.auth.user", "boot", "com.lorlevik.net.auth.password", "wrong"),
                List.of("-Dcom.lorlevik.net.auth.password=secret"), "wt.boot.BootstrapMain",
                "boot_codebase=" + codebase.url(), "boot_jar=app.jar", "boot_class=wt.httpgw.LanguagePreference", "en");
        assertEquals(0, run.exit, run.toString());
        // A 200 for the jar shows the child sent credentials the server accepted.
        assertTrue(codebase.log.contains("GET /app.jar 200"), codebase.log.toString());
    }

    @Test
    void asksTheUserWhenNothingIsKnown() throws Exception {
        // Needed here because the install runs in this JVM, where BootstrapMain has not installed
        // the authenticator.
        NetAuthenticatorInstaller.install();
        Future<String[]> install = TestSupport.install(executor, codebase, TestSupport.home("cacheDir=@HOME@/cache"));
        JDialog login = TestSupport.awaitWindow(JDialog.class);
        List<JTextField> fields = TestSupport.find(login, JTextField.class);
        // Typing and clicking happen in one event-thread task; one cached path as result means the
        // jar was installed.
        java.awt.EventQueue.invokeAndWait(() -> {
            fields.get(0).setText("boot");
            fields.get(1).setText("secret");
            button(login, "Login").doClick();
        });
        assertEquals(1, install.get(30, TimeUnit.SECONDS).length);
    }

    @Test
    void cancelledLoginFailsTheDownload() throws Exception {
        NetAuthenticatorInstaller.install();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The error message is captured to be checked below; finally puts the real stderr back
        // even when the assertion fails.
        System.setErr(new PrintStream(captured, true));
        try {
            Future<String[]> install = TestSupport.install(executor, codebase, TestSupport.home("cacheDir=@HOME@/cache"));
            JDialog login = TestSupport.awaitWindow(JDialog.class);
            java.awt.EventQueue.invokeLater(() -> button(login, "Cancel").doClick());
            // A cancelled login yields an empty result. It also yields the same "not found or
            // missing modification date" message as a missing file.
            assertArrayEquals(new String[0], install.get(30, TimeUnit.SECONDS));
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains(codebase.url() + "app.jar not found or missing modification date."),
                captured.toString());
    }

    /**
     * get() throws if the dialog has no button with exactly this text.
     */
    static JButton button(JDialog dialog, String text) {
        return TestSupport.find(dialog, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }
}
