/*
 * Tests NetAuthenticator after NetAuthenticatorInstaller has made it the default Authenticator.
 * Each request calls Authenticator.requestPasswordAuthentication on a pool thread. The test thread
 * can then find the login dialog with TestSupport.awaitWindow, press its buttons on the event
 * thread, and collect the result through answer. Stored credentials are looked up by host, port
 * and prompt, where null matches anything. Interaction can be switched off per thread or by
 * default, and reset puts the default back and clears the user property after each test.
 */
package com.lorlevik.net.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wt.boot.TestSupport;

/** The rules of NetAuthenticator, installed as the default Authenticator the way BootstrapMain installs it. */
class NetAuthenticatorTest {

    /**
     * A cached pool lets each blocked request wait on its own thread; shutdownNow in reset
     * interrupts any still waiting.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();
    NetAuthenticator authenticator;

    @BeforeEach
    void installAuthenticator() {
        NetAuthenticatorInstaller.install();
        // The cast assumes install leaves a NetAuthenticator as the default.
        authenticator = (NetAuthenticator) Authenticator.getDefault();
    }

    @AfterEach
    void reset() {
        System.clearProperty("com.lorlevik.net.auth.user");
        NetAuthenticator.resetDefaultAllowUserInteraction(true);
        executor.shutdownNow();
    }

    Future<PasswordAuthentication> request(String host, int port, String prompt, String scheme) {
        // Passes a null InetAddress and "http" as the protocol; the call blocks until a dialog is
        // answered or the authenticator answers without one.
        return executor.submit(() -> Authenticator.requestPasswordAuthentication(host, null, port, "http", prompt, scheme));
    }

    static PasswordAuthentication answer(Future<PasswordAuthentication> request) throws Exception {
        // The 30 second bound turns a dialog that never opens or never closes into a
        // TimeoutException instead of a hung test.
        return request.get(30, TimeUnit.SECONDS);
    }

    static void click(JDialog dialog, String text) {
        // Clicks the first button with exactly this text, later on the event thread; get() throws
        // if the dialog has no such button.
        EventQueue.invokeLater(() -> TestSupport.find(dialog, JButton.class).stream()
                .filter(b -> b.getText().equals(text)).findFirst().get().doClick());
    }

    static String labels(JDialog dialog) {
        // Label texts joined by "|", so a check such as "Realm:|the realm" means those labels come
        // next to each other in component order.
        return TestSupport.find(dialog, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining("|"));
    }

    @Test
    void credentialsAreFoundByHostPortAndPromptWithDefaults() throws Exception {
        // Four entries that differ in which of host, port and prompt is null. The lookups below
        // expect the closest match: "SERVER.example" finds the "Server.Example" entry because host
        // case is ignored. A null prompt matches prompt "other", a null port matches 9090, and the
        // all-null entry answers any other host.
        authenticator.setCredentials("Server.Example", 8080, "realm", "exact", false, "p1");
        authenticator.setCredentials("server.example", 8080, null, "anyPrompt", false, "p2");
        authenticator.setCredentials("server.example", null, "realm", "anyPort", false, "p3");
        authenticator.setCredentials(null, null, null, "anyHost", false, "p4");
        assertEquals("exact", user("SERVER.example", 8080, "realm"));
        assertEquals("anyPrompt", user("server.example", 8080, "other"));
        assertEquals("anyPort", user("server.example", 9090, "realm"));
        assertEquals("anyHost", user("elsewhere", 80, "x"));

        // Through the default Authenticator a stored match answers at once, with no dialog,
        // carrying the stored user and password.
        PasswordAuthentication auth = answer(request("server.example", 8080, "realm", "Basic"));
        assertEquals("exact", auth.getUserName());
        assertArrayEquals("p1".toCharArray(), auth.getPassword());
    }

    String user(String host, int port, String prompt) {
        String[] user = new String[1];
        // Only the user name is read back through the one-element array; the other two out
        // arguments are null.
        authenticator.getCredentials(host, port, prompt, user, null, null);
        return user[0];
    }

    @Test
    void noDialogWhenInteractionIsOff() throws Exception {
        // With the default off and no setting on the pool thread, no dialog opens and the request
        // answers null.
        NetAuthenticator.setDefaultAllowUserInteraction(false);
        assertNull(answer(request("h1", 80, "r", "Basic")));

        NetAuthenticator.setDefaultAllowUserInteraction(true);
        assertNull(answer(executor.submit(() -> {
            // The thread's own setting, made inside the task, turns the dialog off even while the
            // default allows it.
            NetAuthenticator.setAllowUserInteraction(false);
            return Authenticator.requestPasswordAuthentication("h1", null, 80, "http", "r", "Basic");
        })));

        // the thread's mode wins over the default
        NetAuthenticator.setDefaultAllowUserInteraction(false);
        Future<PasswordAuthentication> request = executor.submit(() -> {
            NetAuthenticator.setAllowUserInteraction(true);
            return Authenticator.requestPasswordAuthentication("h1", null, 80, "http", "r", "Basic");
        });
        // The dialog must open here; Cancel makes the request answer null.
        click(TestSupport.awaitWindow(JDialog.class), "Cancel");
        assertNull(answer(request));
    }

    @Test
    void loginDialogReturnsWhatWasTyped() throws Exception {
        // The property is expected to prefill the still-editable user field.
        System.setProperty("com.lorlevik.net.auth.user", "known");
        Future<PasswordAuthentication> request = request("h2", 80, "the realm", "Basic");
        JDialog dialog = TestSupport.awaitWindow(JDialog.class);
        assertTrue(labels(dialog).contains("Realm:|the realm|Scheme:|Basic"), labels(dialog));
        List<JTextField> fields = TestSupport.find(dialog, JTextField.class);
        assertEquals(2, fields.size());
        assertEquals("known", fields.get(0).getText());
        assertTrue(fields.get(0).isEditable());
        EventQueue.invokeAndWait(() -> fields.get(1).setText("typed"));
        click(dialog, "Login");
        PasswordAuthentication auth = answer(request);
        assertEquals("known", auth.getUserName());
        assertArrayEquals("typed".toCharArray(), auth.getPassword());

        // Stores a user with true as fifth argument and no password: the dialog still opens, but
        // its user field is expected to be read-only.
        authenticator.setCredentials("h3", 80, null, "fixed", true, null);
        System.clearProperty("com.lorlevik.net.auth.user");
        request = request("h3", 80, "<html><b>r", "Basic");
        dialog = TestSupport.awaitWindow(JDialog.class);
        assertFalse(TestSupport.find(dialog, JTextField.class).get(0).isEditable());
        // the server's realm is shown as it was sent, not rendered as HTML
        JLabel realm = TestSupport.find(dialog, JLabel.class).stream().filter(l -> "<html><b>r".equals(l.getText())).findFirst().get();
        // Swing sets this client property only on labels it renders as HTML, so its absence means
        // the realm is shown as plain text.
        assertNull(realm.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey));
        click(dialog, "Cancel");
        assertNull(answer(request));
    }

    @Test
    void ntlmAsksForTheDomain() throws Exception {
        // For NTLM the dialog is expected to drop the realm row and add a third field for the
        // domain. The user name then comes back as domain, backslash, user.
        Future<PasswordAuthentication> request = request("h4", 80, "r", "NTLM");
        JDialog dialog = TestSupport.awaitWindow(JDialog.class);
        assertFalse(labels(dialog).contains("Realm:"), labels(dialog));
        List<JTextField> fields = TestSupport.find(dialog, JTextField.class);
        assertEquals(3, fields.size());
        EventQueue.invokeAndWait(() -> {
            fields.get(0).setText("user");
            fields.get(1).setText("pw");
            fields.get(2).setText("DOMAIN");
        });
        click(dialog, "Login");
        assertEquals("DOMAIN\\user", answer(request).getUserName());
    }
}
