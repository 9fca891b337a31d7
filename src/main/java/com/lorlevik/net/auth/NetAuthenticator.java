package com.lorlevik.net.auth;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A {@link java.net.Authenticator} implementation for network client authentication.
 * It presents a user interface with a login dialog that gets the user name and password from the
 * end user.
 * User names and passwords can also be set up using the {@code setCredentials()} and {@code
 * getCredentials()} methods, or the {@code com.lorlevik.net.auth.user} and {@code com.lorlevik.net.auth.password}
 * system properties or environment variables.
 * <p>
 * The default allow user interaction mode is used to determine if the {@code getPasswordAuthentication()}
 * method will display the authentication UI.
 * In addition to the default allow user interaction mode, a thread specific allow user interaction
 * mode is used.
 * A thread specific allow user interaction mode of {@code true} will cause the authenticator to
 * display the UI.
 * A thread specific allow user interaction mode of {@code false} will cause the authenticator to
 * NOT display the UI.
 * A {@code null} thread specific allow user interaction mode will cause the default allow user
 * interaction mode to control the display of the UI.
 */
public final class NetAuthenticator extends java.net.Authenticator {

    /* Class references to the nested classes. */

    private static final Class boldTextLabelClass = BoldTextLabel.class;
    private static final Class credentialsClass = Credentials.class;
    private static final Class loginDialogRunnerClass = LoginDialogRunner.class;
    private static final Class optionActionListenerClass = OptionActionListener.class;
    private static final Class plainTextLabelClass = PlainTextLabel.class;

    /**
     * The thread-local parent component used by the thread initiating user interaction to generate
     * the login dialog.
     * Initially, there is no parent defined unless set explicitly.
     *
     * @see #setParentComponent(Component)
     * @see #resetParentComponent(Component)
     */
    private static final ThreadLocal<Component> parentComponents = new ThreadLocal();

    /**
     * The thread-specific allow user interaction mode; {@code null} means use the default mode.
     *
     * @see #setAllowUserInteraction(boolean)
     * @see #resetAllowUserInteraction(java.lang.Boolean)
     */
    private static final ThreadLocal<Boolean> allowUserInteractionStates = new ThreadLocal();

    /**
     * The default allow user interaction mode.
     * The authenticator shall enable dialog display from all threads unless this mode is disabled
     * using {@link #setDefaultAllowUserInteraction(boolean)}.
     *
     * @see #setDefaultAllowUserInteraction(boolean)
     */
    private static volatile boolean defaultAllowUserInteraction = true;

    /**
     * Sets the default allow user interaction mode and return the previous default allow user interaction
     * mode.
     *
     * @param defaultAllowUserInteraction The default allow user interaction mode.
     *
     * @return The previous default allow user interaction value.
     * {@code true} if the default allow user interaction mode was enabled.
     * {@code false} if the default allow user interaction mode was disabled.
     */
    public static boolean setDefaultAllowUserInteraction(final boolean defaultAllowUserInteraction) {
        final boolean previousDefaultAllowUserInteraction;
        previousDefaultAllowUserInteraction = NetAuthenticator.defaultAllowUserInteraction;
        NetAuthenticator.defaultAllowUserInteraction = defaultAllowUserInteraction;
        return previousDefaultAllowUserInteraction;
    }

    /**
     * Resets the default allow user interaction mode to the previously set mode.
     *
     * @param defaultAllowUserInteraction The default allow user interaction mode.
     *
     * @see #setDefaultAllowUserInteraction(boolean)
     */
    public static void resetDefaultAllowUserInteraction(final boolean defaultAllowUserInteraction) {
        NetAuthenticator.defaultAllowUserInteraction = defaultAllowUserInteraction;
    }

    /**
     * Sets the thread-specific allow user interaction mode and return the previous thread-specific
     * allow user interaction mode.
     *
     * @param allowUserInteraction The allow user interaction mode.
     *
     * @return The previous thread-specific allow user interaction mode.
     * {@code true} if user interaction is allowed (dialog may be created).
     * {@code false} if user interaction is NOT allowed (dialog will NOT be created).
     * {@code null} if user interaction is set to the default allow interaction mode.
     */
    public static Boolean setAllowUserInteraction(final boolean allowUserInteraction) {
        final Boolean previousAllowUserInteraction;
        previousAllowUserInteraction = allowUserInteractionStates.get();
        allowUserInteractionStates.set(Boolean.valueOf(allowUserInteraction));
        return previousAllowUserInteraction;
    }

    /**
     * Resets the thread-specific allow user interaction mode to the previously set thread-specific
     * mode.
     *
     * @param allowUserInteraction The allow user interaction mode value to reset.
     */
    public static void resetAllowUserInteraction(final Boolean allowUserInteraction) {
        allowUserInteractionStates.set(allowUserInteraction);
    }

    /**
     * Get the thread-local parent component used by the thread initiating user interaction to generate
     * the login dialog.
     *
     * @return The login parent component set for this thread (may be {@code null}).
     *
     * @see #setParentComponent(Component)
     * @see #resetParentComponent(Component)
     */
    public static Component getParentComponent() {
        return parentComponents.get();
    }

    /**
     * Set the thread-local parent component used by the thread initiating user interaction to generate
     * the login dialog.
     *
     * @param parentComponent The login dialog parent component set for this thread (may be {@code null}).
     *
     * @return The previously set parent component (may be {@code null}).
     *
     * @see #resetParentComponent(Component)
     */
    public static Component setParentComponent(final Component parentComponent) {
        final Component previousParentComponent;
        previousParentComponent = parentComponents.get();
        parentComponents.set(parentComponent);
        return previousParentComponent;
    }

    /**
     * Reset the thread-local parent component used by the thread initiating user interaction to
     * generate the login dialog.
     * <strong>NOTE: This ALWAYS assigns the specified parent component to the thread; it does not
     * "return" the previously set parent component.</strong>
     *
     * @param parentComponent The login dialog parent component set for this thread (may be {@code null}).
     *
     * @see #setParentComponent(Component)
     */
    public static void resetParentComponent(final Component parentComponent) {
        parentComponents.set(parentComponent);
    }

    /**
     * Called when password authentication is needed.
     * If the authenticator does not already know both the user name and the password for the
     * requesting site, it displays an authentication/login dialog.
     *
     * @return The password authentication encoded with the user name and password, or {@code null}
     * if user interaction is not allowed or the dialog was cancelled.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        /* If there is a thread-specific allow user interaction mode, use it. */

        final Boolean allowUserInteraction;
        // A thread-specific mode always wins over the default, in both directions: TRUE shows the
        // dialog even when the default is disabled.
        if ((allowUserInteraction=allowUserInteractionStates.get()) != null) {
            if ( ! allowUserInteraction) {
                return null;
            }
        }

        /* Otherwise, if the default allow user interaction mode is disabled, do not display
           dialog. */

        else if ( ! defaultAllowUserInteraction) {
            return null;
        }

        /* Since user can display dialog, check if we already know the username and password,
           and
           return them. */

        final String user[] = new String[1];
        final String password[] = new String[1];
        final boolean userIsReadOnly[] = new boolean[1];
        getCredentials(getRequestingHost(),getRequestingPort(),getRequestingPrompt(),user,userIsReadOnly,password);
        final String prespecifiedUser;
        final String prespecifiedPassword;
        final boolean prespecifiedUserIsReadOnly = userIsReadOnly[0];
        // Only a complete pair skips the dialog. A user alone (from a realm entry or the system
        // property) is passed on to prefill the user field.
        if (((prespecifiedUser=user[0]) != null) && ((prespecifiedPassword=password[0]) != null)) {
            return new PasswordAuthentication(prespecifiedUser,prespecifiedPassword.toCharArray());
        }

        /* Display the login dialog from the event dispatch thread. */

        final AtomicReference<PasswordAuthentication> authHolder = new AtomicReference();
        // The runner's constructor reads the requesting host, port, prompt, scheme and the parent
        // component on this thread. The thread-local parent would read differently on the event
        // dispatch thread, so it must not be read there.
        invokeGuiAndWait(new LoginDialogRunner(authHolder,
                                               prespecifiedUser,
                                               prespecifiedUserIsReadOnly));
        final PasswordAuthentication authentication;
        authentication = authHolder.get();
        // Clear the holder so it no longer references the credentials after they are handed back.
        authHolder.set(null);
        return authentication;
    }

    /**
     * Runs the given runnable on the event dispatch thread and waits for it to complete.
     *
     * @param runnable The runnable to execute.
     */
    public static void invokeGuiAndWait(final Runnable runnable) {
        // EventQueue.invokeAndWait throws an Error when called on the dispatch thread itself, so
        // run directly in that case.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (final InvocationTargetException | InterruptedException x) {
                // Only VirtualMachineErrors escape unwrapped; everything else, including
                // interruption, is wrapped with its root cause in a RuntimeException.
                throw new RuntimeException(unwrapAndRethrowVirtualMachineErrors(x));
            }
        }
    }

    /**
     * Login dialog runner class.
     */
    private final class LoginDialogRunner implements java.lang.Runnable {

        private final AtomicReference<PasswordAuthentication> authHolder;
        private final java.awt.Component parentComponent;
        private final java.util.Locale locale;
        private final java.net.InetAddress siteAddress;
        private final String host;
        private final int port;
        private final String prompt;
        private final String scheme;
        private final java.net.Authenticator.RequestorType requestorType;
        private final String prespecifiedUser;
        private final boolean prespecifiedUserIsReadOnly;

        LoginDialogRunner(final AtomicReference<PasswordAuthentication> authHolder,
                          final String prespecifiedUser,
                          final boolean prespecifiedUserIsReadOnly) {
            this.authHolder = authHolder;
            // Thread-local, so this must run on the thread that requested authentication, not on
            // the event dispatch thread.
            this.parentComponent = NetAuthenticator.parentComponents.get();
            this.siteAddress = getRequestingSite();
            this.host = getRequestingHost();
            this.port = getRequestingPort();
            final String requestingPrompt;
            // Null prompt and scheme become "" so the labels and the NTLM test never see null.
            this.prompt = ((requestingPrompt=getRequestingPrompt()) != null) ? requestingPrompt : "";
            final String requestingScheme;
            this.scheme = ((requestingScheme=getRequestingScheme()) != null) ? requestingScheme : "";
            this.requestorType = getRequestorType();
            this.prespecifiedUser = prespecifiedUser;
            this.prespecifiedUserIsReadOnly = prespecifiedUserIsReadOnly;

            // The locale is looked up reflectively and is optional. Any failure to load the class
            // or to invoke its methods leaves the locale null; only VirtualMachineErrors
            // propagate.
            java.util.Locale l = null;
            try {
                final ClassLoader cl;
                final Class wtContextClass;
                // Prefer the context class loader; it is null when absent or when reading it is
                // denied, and then Class.forName is used instead.
                if (((cl = NetAuthenticator.getContextClassLoader()) != null)) {
                    wtContextClass = cl.loadClass("wt.util.WTContext");
                } else {
                    wtContextClass = Class.forName("wt.util.WTContext");
                }
                final Object tg;
                tg = wtContextClass.getMethod("currentThreadGroup", new java.lang.Class[0]).invoke(null);
                final Object context;
                context = wtContextClass.getMethod("findContext", new java.lang.Class[] { java.lang.ThreadGroup.class }).invoke(null, new java.lang.Object[] { tg });
                if (context != null) {
                    l = (java.util.Locale) wtContextClass.getMethod("getLocale", new java.lang.Class[0]).invoke(context, new java.lang.Object[0]);
                }
            } catch (final Throwable e) {
                unwrapAndRethrowVirtualMachineErrors(e);
            }
            this.locale = l;
        }

        public void run() {
            java.util.Locale l = this.locale;
            final java.awt.Component parentComponent;
            // The locale falls back in this order: context locale, parent component locale, JVM
            // default. Component.getLocale throws IllegalComponentStateException when neither the
            // component nor any ancestor has a locale, which is treated as "no locale".
            if ((l == null) && ((parentComponent=this.parentComponent) != null)) {
                try {
                    l = parentComponent.getLocale();
                } catch (final java.awt.IllegalComponentStateException x) {
                }
            }
            if (l == null) {
                l = java.util.Locale.getDefault();
            }
            final String siteString;
            final java.util.ResourceBundle bundle;
            final java.net.InetAddress siteAddress;
            final String host;
            bundle = java.util.ResourceBundle.getBundle(authResource.class.getName(),l);
            // The site text prefers the resolved address, then a non-empty host name, then a
            // localized placeholder. The port is appended as is, so a host "h" on port 8080 reads
            // "h:8080".
            if ((siteAddress=this.siteAddress) != null) {
                siteString = siteAddress.toString();
            } else if ((host=this.host) != null && host.length() > 0) {
                siteString = host;
            } else {
                siteString = bundle.getString("0");
            }
            final String siteAndPortText = siteString + ":" + this.port;
            final javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridBagLayout());
            javax.swing.JLabel label;
            java.awt.GridBagConstraints c;
            label = new BoldTextLabel(bundle.getString("1"));
            c = new java.awt.GridBagConstraints(); //row 0, col 0
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            c.fill = java.awt.GridBagConstraints.NONE;
            c.insets = new Insets(4,0,6,0);
            panel.add(label,c);
            // Proxy authentication uses a different label for the site row than server
            // authentication.
            final String requestingKey = (this.requestorType == java.net.Authenticator.RequestorType.PROXY) ? "16" :
                    "2";
            label = new PlainTextLabel(bundle.getString(requestingKey));
            c = new java.awt.GridBagConstraints(); //row 1, col 0
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.insets = new Insets(2,10,2,0);
            panel.add(label,c);
            label = new PlainTextLabel(siteAndPortText);
            c = new java.awt.GridBagConstraints(); //row 1, col 1
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            c.insets = new Insets(2,15,2,0);
            panel.add(label,c);
            // The prompt row is not shown for NTLM
            boolean isNTLM = "NTLM".equalsIgnoreCase(scheme);
            // NTLM hides the prompt row and instead adds a domain row below the password.
            if (!isNTLM) {
                label = new PlainTextLabel(bundle.getString("3"));
                c = new java.awt.GridBagConstraints(); //row 2, col 0
                c.anchor = java.awt.GridBagConstraints.WEST;
                c.insets = new Insets(2, 10, 2, 0);
                panel.add(label, c);
                // The prompt comes from the server, so Swing is kept from reading it as HTML.
                label = new PlainTextLabel(null);
                label.putClientProperty("html.disable", Boolean.TRUE);
                label.setText(prompt);
                c = new java.awt.GridBagConstraints(); //row 2, col 1
                c.anchor = java.awt.GridBagConstraints.WEST;
                c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                c.insets = new Insets(2, 15, 2, 0);
                panel.add(label, c);
            }
            label = new PlainTextLabel(bundle.getString("4"));
            c = new java.awt.GridBagConstraints(); //row 3, col 0
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.insets = new Insets(2,10,2,0);
            panel.add(label,c);
            label = new PlainTextLabel(scheme);
            c = new java.awt.GridBagConstraints(); //row 3, col 1
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            c.insets = new Insets(2,15,2,0);
            panel.add(label,c);
            final javax.swing.JTextField usernameField;
            usernameField = new javax.swing.JTextField();
            usernameField.setColumns(20);
            label = new BoldTextLabel(bundle.getString("5"));
            setDisplayedMnemonic(label, bundle.getString("6"));
            label.setLabelFor(usernameField);
            c = new java.awt.GridBagConstraints(); //row 4, col 0
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.insets = new Insets(7,0,3,0);
            panel.add(label,c);
            c = new java.awt.GridBagConstraints(); //row 4, col 1
            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            c.fill = java.awt.GridBagConstraints.HORIZONTAL;
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.weightx = 1.0d;
            c.insets = new Insets(7,15,3,0);
            panel.add(usernameField,c);
            final javax.swing.JPasswordField passwordField;
            passwordField = new javax.swing.JPasswordField();
            passwordField.setColumns(20);
            label = new BoldTextLabel(bundle.getString("7"));
            setDisplayedMnemonic(label, bundle.getString("8"));
            label.setLabelFor(passwordField);
            c = new java.awt.GridBagConstraints(); //row 5, col 0
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.insets = new Insets(3,0,3,0);
            panel.add(label,c);
            c = new java.awt.GridBagConstraints(); //row 5, col 1
            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            c.fill = java.awt.GridBagConstraints.HORIZONTAL;
            c.anchor = java.awt.GridBagConstraints.WEST;
            c.weightx = 1.0d;
            c.insets = new Insets(3,15,3,0);
            panel.add(passwordField,c);

            // Domain field for NTLM authentication
            javax.swing.JTextField domainField = null;
            if (isNTLM) {
                domainField = new javax.swing.JTextField();
                domainField.setColumns(20);
                label = new BoldTextLabel(bundle.getString("9"));
                setDisplayedMnemonic(label, bundle.getString("10"));
                label.setLabelFor(domainField);
                c = new java.awt.GridBagConstraints(); //row 6, col 0
                c.anchor = java.awt.GridBagConstraints.WEST;
                c.insets = new Insets(3, 0, 3, 0);
                panel.add(label, c);
                c = new java.awt.GridBagConstraints(); //row 6, col 1
                c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                c.fill = java.awt.GridBagConstraints.HORIZONTAL;
                c.anchor = java.awt.GridBagConstraints.WEST;
                c.weightx = 1.0d;
                c.insets = new Insets(3, 15, 3, 0);
                panel.add(domainField, c);
            }

            javax.swing.JButton loginButton = new javax.swing.JButton(bundle.getString("12"));
            setMnemonic(loginButton, bundle.getString("13"));
            javax.swing.JButton cancelButton = new javax.swing.JButton(bundle.getString("14"));
            setMnemonic(cancelButton, bundle.getString("15"));

            final Object optionArray[] = { loginButton, cancelButton };
            javax.swing.JOptionPane joptionPane = new javax.swing.JOptionPane();
            joptionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
            joptionPane.setMessage(panel);
            joptionPane.setOptions(optionArray);
            joptionPane.setWantsInput(false);
            // Start with no value, so that closing the window without pressing a button cannot
            // look like a login at the check after the dialog closes.
            joptionPane.setValue(null);
            javax.swing.JDialog dialog;
            dialog = joptionPane.createDialog(this.parentComponent,bundle.getString("11"));

            // JOptionPane attaches no listeners to options that are components, so this listener
            // must record the pressed button and hide the dialog.
            OptionActionListener listener = new OptionActionListener(dialog, joptionPane);
            loginButton.addActionListener(listener);
            cancelButton.addActionListener(listener);
            dialog.setResizable(true);
            // Enter triggers Login.
            dialog.getRootPane().setDefaultButton(loginButton);
            dialog.pack();

            dialog.setAlwaysOnTop(true);
            final String prespecifiedUser;
            // A prespecified user is prefilled. When it is read-only, focus goes to the password
            // field, since the user field cannot be edited.
            if ((prespecifiedUser=this.prespecifiedUser) != null) {
                usernameField.setText(prespecifiedUser);
                if (this.prespecifiedUserIsReadOnly) {
                    usernameField.setEditable(false);
                    passwordField.requestFocusInWindow();
                } else {
                    usernameField.requestFocusInWindow();
                }
            } else {
                usernameField.requestFocusInWindow();
            }
            // The option pane dialog is modal, so this blocks until a button hides it or the
            // window is closed.
            dialog.setVisible(true);
            dialog.dispose();

            // Only the Login button yields credentials; Cancel or closing the window leaves the
            // holder empty, and the caller returns null.
            if (joptionPane.getValue() == loginButton) {
                final char userPassword[] = passwordField.getPassword();
                String domain = null;
                if (domainField != null)
                    domain = domainField.getText();
                String userName;
                // if NTLM & domain is not empty
                if (isNTLM && (domain != null && domain.length() > 0)) {
                    userName = domain + '\\' + usernameField.getText();
                } else {
                    userName = usernameField.getText();
                }
                final PasswordAuthentication auth = new PasswordAuthentication(userName, userPassword);
                this.authHolder.set(auth);
                // PasswordAuthentication keeps its own copy of the password, so blanking this
                // array leaves the returned credentials intact.
                java.util.Arrays.fill(userPassword,' ');
            }
        }
    }

    /**
     * Return the root cause of the specified exception, rethrowing it if it is a
     * {@link VirtualMachineError}.
     *
     * @param x The throwable from which to derive the origin.
     *
     * @return The root cause of the specified exception.
     */
    public static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable x) {
        // Keeps VirtualMachineErrors such as OutOfMemoryError from being swallowed by callers that
        // catch Throwable.
        final Throwable rootCause = getRootCause(x);
        if (rootCause instanceof VirtualMachineError) {
            throw (VirtualMachineError) rootCause;
        }
        return rootCause;
    }

    /**
     * Return the root cause of the specified exception.
     *
     * @param x The throwable from which to derive the origin.
     *
     * @return The root cause of the specified exception.
     */
    private static Throwable getRootCause(Throwable x) {
        Throwable cause;
        // Only InvocationTargetException and ExceptionInInitializerError are unwrapped,
        // recursively, until one has no cause; any other throwable is returned as is.
        return (((x instanceof InvocationTargetException) ||
                 (x instanceof ExceptionInInitializerError)) &&
                ((cause = x.getCause()) != null)) ? getRootCause(cause) : x;
    }

    /**
     * Get a system property or the equivalent environment variable.
     *
     * @param propertyName The name of the property or environment variable to get.
     *
     * @return The value of the property or environment variable (if any).
     */
    static String getSystemProperty(final String propertyName) {
        String propertyValue;
        // The system property takes precedence over an environment variable of the same name.
        // Reading both is done as a privileged action.
        if ((propertyValue=AccessController.doPrivileged(new PrivilegedAction<String>() {
            public final String run() {
                final String propertyValue;
                return (((propertyValue=System.getProperty(propertyName)) != null) ? propertyValue : System.getenv(propertyName));
            }
        })) != null) {
            return propertyValue;
        }
        return null;
    }

    /**
     * Get the context class loader of the current thread.
     *
     * @return The context class loader of the current thread (may be {@code null}).
     *
     */
    private static ClassLoader getContextClassLoader() {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                public final ClassLoader run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        } catch (final java.lang.SecurityException x) {
            return null;
        }
    }

    /**
     * Sets the displayed mnemonic of the label.
     *
     * @param label label to be modified
     * @param mnemonic String to parse for the mnemonic
     */
    private static void setDisplayedMnemonic(JLabel label,
                                             final String mnemonic) {
        // Only the first character is used; a null or empty string leaves the mnemonic unset.
        if (mnemonic != null && mnemonic.length() > 0) {
          label.setDisplayedMnemonic(mnemonic.charAt(0));
        }
    }

    /**
     * Sets the mnemonic of a button.
     *
     * @param button button to be modified
     * @param mnemonic String to parse for the mnemonic
     */
    public static void setMnemonic(JButton button,
                                   final String mnemonic) {
        // Only the first character is used; a null or empty string leaves the mnemonic unset.
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
    }

    /**
     * An OptionActionListener used by the JOptionPane.
       @see JOptionPane
     */
    public static final class OptionActionListener implements ActionListener {
        /**
          * The parent dialog.
          */
        private final Dialog dialog;

        /**
         * The JOptionPane.
         */
        private final JOptionPane joptionPane;

        /**
         * The constructor for the class.
         *
         * @param dialog the dialog
         * @param joptionPane the JOptionPane
         */
        public OptionActionListener(Dialog dialog, JOptionPane joptionPane) {
            this.dialog = dialog;
            this.joptionPane = joptionPane;
        }

        /**
          * Call back on action performed.
          */
        public void actionPerformed(ActionEvent e) {
            // The pressed button becomes the pane's value, which is compared by identity with the
            // Login button after the dialog closes.
            joptionPane.setValue(e.getSource());
            dialog.setVisible(false);
        }
    }

    /**
     * A bold JLabel.
     */
    public static final class BoldTextLabel extends JLabel {
        /**
         * The serial version UID for this class.
         */
        static final long serialVersionUID = 1L;

        /**
         * Constructor for a bold text label.
         *
         * @param text the label text
         */
        public BoldTextLabel(String text) {
            super(text);
        }

        /**
         * Override to ensure label font is bold.
         */
        public void setFont(Font f) {
            // if it's not already bold, make it so
            if (f != null && !f.isBold()) {
                f = f.deriveFont(Font.BOLD);
            }
            super.setFont(f);
        }
    }

    /**
     * A plain JLabel.
     */
    public static final class PlainTextLabel extends JLabel {
        /**
         * The serial version UID for this class.
         */
        static final long serialVersionUID = 1L;

        /**
         * Constructor for a plain text label.
         *
         * @param text the label text
         */
        public PlainTextLabel(String text) {
            super(text);
        }

        /**
         * Override to ensure label font is plain.
         */
        public void setFont(Font f) {
            if (f != null) {
                f = f.deriveFont(Font.PLAIN);
            }
            super.setFont(f);
        }
    }

    /**
     * Utility class for managing credentials.
     */
    private static final class Credentials {
        final String user;
        final boolean userIsReadOnly;
        final String password;

        Credentials(String user, boolean userIsReadOnly, String password) {
            this.user = user;
            this.userIsReadOnly = userIsReadOnly;
            this.password = password;
        }
    }

    /**
     * Associates a user and password with a realm name.
     *
     * @param host The host web content is serving on (e.g., "localhost"). null may be used to specify
     * the default realm.
     * @param port The port web content is serving on (e.g., 80). null may be used to specify the default
     * port.
     * @param prompt The requesting prompt. null may be used to specify the default prompt.
     * @param user The user to associate with the realm name.
     * @param userIsReadOnly Specifies whether the user should be rendered read-only.
     * @param password The password to associate with the realm name.
     */
    public void setCredentials(String host, final Integer port, final String prompt, final String user, final boolean userIsReadOnly, final String password) {
        // Hosts are stored lower-cased, and lookups lower-case too, so host matching ignores case.
        if (host != null) {
            host = host.toLowerCase();
        }
        synchronized (credentialsMap) {

            /* Find or create host map. */

            Map hostMap;
            // A null host, port or prompt key is stored as is and acts as the default at that
            // level.
            if ((hostMap=credentialsMap.get(host)) == null) {
                hostMap = new HashMap(2);
                credentialsMap.put(host,hostMap);
            }

            /* Find or create port map.*/

            Map portMap;
            if ((portMap=(Map)hostMap.get(port)) == null) {
                portMap = new HashMap(2);
                hostMap.put(port,portMap);
            }
            // A second call with the same host, port and prompt replaces the earlier entry.
            portMap.put(prompt,new Credentials(user,userIsReadOnly,password));
        }
    }

    /**
     * Get the user name and password associated with a realm name.
     *
     * @param host The host web content is serving on (e.g., "localhost"). null may be used to specify
     * the default realm.
     * @param port The port web content is serving on (e.g., 80).
     * @param prompt The requesting prompt. null may be used to specify the default prompt.
     * @param userOut The array to contain the user name associated with the realm name (or null).
     * @param userIsReadOnlyOut The array to contain the user read-only state associated with the
     * realm name (or null).
     * @param passwordOut The array to contain the password associated with the realm name (or null).
     */
    public void getCredentials(final String host, final int port, final String prompt, final String[] userOut, final boolean[] userIsReadOnlyOut, final String[] passwordOut) {

        /* Search for realm name credentials. */

        final Credentials credentials;
        String user;
        String password = null;
        boolean userIsReadOnly = false;
        // A realm entry whose user is null still supplies its password and read-only flag once the
        // user comes from the system property.
        if ((credentials=getCredentials(host, port, prompt)) != null) {
            user = credentials.user;
        } else {
            user = null;
        }
        try {

            /* If no realm name entry was found, get the user name and password associated directly
               with the process. */

            if (user == null) {
                // The process-wide user is used only when no realm entry supplies one.
                user = NetAuthenticator.getSystemProperty("com.lorlevik.net.auth.user");
            }
            if (user != null) {

                /* Get the user name read-only state from the realm name credentials or default 'false'. */

                if (credentials != null) {
                    userIsReadOnly = credentials.userIsReadOnly;
                    password = credentials.password;
                }

                /* Get the password associated directly with the process if no realm name entry was found. */

                if (password == null) {
                    // The process-wide password is used only when a user is known and the realm
                    // entry has no password, so a password alone is never returned.
                    password = NetAuthenticator.getSystemProperty("com.lorlevik.net.auth.password");
                }
            }
        } catch (final java.lang.SecurityException x) {
            // The credentials are not available - this is OK.
        }
        // Each output array is optional; only non-null arrays are written, always at index 0.
        if (userOut != null) {
            userOut[0] = user;
        }
        if (passwordOut != null) {
            passwordOut[0] = password;
        }
        if (userIsReadOnlyOut != null) {
            userIsReadOnlyOut[0] = userIsReadOnly;
        }
    }

    /**
     * Searches the connection realm tree from most specific to least
     * specific ('default realm').
     * It will return with the first credentials entry found.
     *
     * @param host The network host.
     * @param port The host network port.
     * @param prompt The connection prompt.
     *
     * @return The credentials associated with the realm specified by the given parameter
     * triplet, using the default values for any realm mismatches.
     */
    private Credentials getCredentials(final String host, final int port, final String prompt) {
        Map hostMap;
        Map portMap;
        String normalizedHost;
        if (host != null) {
            normalizedHost = host.toLowerCase();
        } else {
            normalizedHost = host;
        }
        synchronized (credentialsMap) {

            /* Search for a host match. */

            if ((hostMap=credentialsMap.get(normalizedHost)) == null) {

                /* If the requested host had no match, use the default host map. */

                hostMap = credentialsMap.get(null);
            }
            if (hostMap != null) {

                /* Search for a port match. */

                if ((portMap=(Map)hostMap.get(port)) == null) {

                    /* If the requested port had no match, use the default port map. */

                    portMap = (Map)hostMap.get(null);
                }

                /* If a port map is found, find a credentials match. */

                if (portMap != null) {

                    /* Search for a prompt match. */

                    Credentials credentials;
                    if ((credentials=(Credentials)portMap.get(prompt)) == null) {

                        /* If the requested prompt had no match, use the default prompt. */

                        credentials = (Credentials)portMap.get(null);
                    }
                    return credentials;
                }
            }
            return null;
        }
    }

    /**
     * Values are the ports maps.
     * Keys are the hosts; null for default.
     */
    private final Map<String,Map<Integer,Map<String,Credentials>>> credentialsMap = new HashMap(0);
}
