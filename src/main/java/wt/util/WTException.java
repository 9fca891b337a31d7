package wt.util;

/**
 * The checked exception of the wt packages.
 */
public class WTException extends Exception {

    static final long serialVersionUID = 1L;

    public WTException(String message) {
        super(message);
    }
}
