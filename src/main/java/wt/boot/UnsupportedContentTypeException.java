package wt.boot;

import java.io.IOException;

/**
 * Thrown for an HTTP response whose content type is not application/octet-stream.
 */
public class UnsupportedContentTypeException extends IOException {

    static final long serialVersionUID = 1L;

    public UnsupportedContentTypeException(String contentType) {
        super("unsupported content type: " + contentType);
    }
}
