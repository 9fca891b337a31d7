/*
 * Stand-in for the application server's exception for a user that does not exist (not part of
 * this project).
 */
package wt.org;

public class UserNotFoundException extends Exception {

    static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }

    public UserNotFoundException(Throwable cause) {
        super(cause);
    }
}
