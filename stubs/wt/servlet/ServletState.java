/*
 * Stand-in for the application server's servlet state (not part of this project): the servlet
 * request that the current thread serves.
 */
package wt.servlet;

import javax.servlet.http.HttpServletRequest;

public class ServletState {

    private static final ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getServletRequest() {
        return requests.get();
    }

    public static void setServletRequest(HttpServletRequest request) {
        requests.set(request);
    }
}
