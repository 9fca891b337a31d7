/*
 * Prepares the per-thread and per-request context a web-tier operation needs, and undoes only what
 * it prepared. The constructor picks one of four setups: reuse a context bean already stored on
 * the request under "wtcontext"; create and activate a new bean, linked to the request when there
 * is one; on the server with a thread context, just make sure a method context exists; or use the
 * thread's context as it is. destroy reverses only the parts this handler created. Static helpers
 * wrap a Callable in construct, call and destroy, optionally under the administrator's identity,
 * and run batches of such calls on an ExecutorService, making calls that share a request take
 * turns on it.
 */
package wt.httpgw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.UserNotFoundException;
import wt.servlet.ServletState;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTProperties;

public final class WTContextBeanHandler {
    
    
    /**
     * Wraps a failure of setAdministrator so the static runOperationAsAdmin can tell it apart and
     * keep it out of destroy; callers still see a UserNotFoundException.
     */
    private static final class AdministratorNotFoundException extends UserNotFoundException {
        static final long serialVersionUID = 1L;
        
        AdministratorNotFoundException(UserNotFoundException cause) {
            super(cause);
        }
    }
    
    /**
     * Resolved once when the class loads; wt.admin.defaultAdministratorName overrides it, and
     * "Administrator" is used when the property is unset or the local properties cannot be read.
     */
    private static final String ADMINISTRATOR_NAME = getAdministratorName();
    
    private static String getAdministratorName() {
        try {
            return WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName",
                    "Administrator");
        } catch (IOException ex) {
            return "Administrator";
        }
    }
    
    
    
    
    
    public WTContextBeanHandler() {
        this(null);
    }

    public WTContextBeanHandler(HttpServletRequest request) {
        // With no request passed, the one ServletState holds is used; both may be null, which
        // leads to the no-request branches below.
        this.request = request != null ? request : ServletState.getServletRequest();
        boolean hasRequest = this.request != null;
        //If a WTContextBean exists, use it; manage/destroy operations will have no effect on it.
        Object existingBean = hasRequest ? this.request.getAttribute("wtcontext") : null;
        // A bean stored by an earlier handler or by other code lands here; since
        // isLocalContextBean is false, only its creator tears it down.
        if (existingBean instanceof WTContextBean) {
            //Use existing context bean, don't need to do anything else.
            isLocalContextBean = false;
            contextBean = (WTContextBean)existingBean;
            setRequest(contextBean, this.request);
            localMethodContext = null;
            wtContextToRestore = null;
        } else if (hasRequest && WTContext.isInIsolationMode()) {
            //In isolation mode, always create a local WTContextBean linked with the request and activate it.
            isLocalContextBean = true;
            // Saved so destroy can switch the thread back to this context's thread group once the
            // local bean is gone.
            wtContextToRestore = WTContext.findContext();
            contextBean = new WTContextBean();
            // Storing the bean under "wtcontext" lets later handlers on the same request find and
            // reuse it.
            this.request.setAttribute("wtcontext", contextBean);
            setRequest(contextBean, this.request);
            contextBean.setActive(true);
            localMethodContext = null;
        } else { 
            //find the current thread context.
            WTContext wtcontext = WTContext.findContext();
            boolean hasContext = wtcontext != null;
            if (RemoteMethodServer.ServerFlag && hasContext) {
                //server; create a method context if the thread has none.
                isLocalContextBean = false;
                contextBean = null;
                // An existing method context is left in place; only one created here is kept in
                // localMethodContext, so destroy unregisters nothing this handler did not make.
                if (hasMethodContext()) {
                    localMethodContext = null;
                } else {
                    localMethodContext = createMethodContext();
                }
                wtContextToRestore = null;
            } else if (hasContext && !hasRequest) {
                //existing context and no request: use the existing context as is.
                isLocalContextBean = false;
                contextBean = null;
                localMethodContext = null;
                wtContextToRestore = null;
            } else {
                //otherwise create and activate a local WTContextBean.

                isLocalContextBean = true;
                // May be null when the thread had no context; destroy then skips the restore.
                wtContextToRestore = wtcontext;
                contextBean = new WTContextBean();
                // Without a request the bean is activated but linked to no request.
                if (hasRequest) {
                    this.request.setAttribute("wtcontext", contextBean);
                    setRequest(contextBean, this.request);
                }
                contextBean.setActive(true);
                localMethodContext = null;
            }
        }
    }
    
    /**
     * May be null when no request was given and ServletState had none.
     */
    private final ServletRequest request;
    /**
     * null on the server and existing-context paths; runOperationAsAdminOnClient needs it
     * non-null.
     */
    private final WTContextBean contextBean;
    private final WTContext wtContextToRestore;


    private static void setRequest(WTContextBean bean, ServletRequest request) {
        // Only an HttpServletRequest can be linked; any other ServletRequest is skipped.
        if (request instanceof HttpServletRequest) {
            bean.setRequest((HttpServletRequest)request);
        }
    }
    
    /**
     * True only when this handler created the bean; it decides whether destroy tears the bean
     * down.
     */
    private final boolean isLocalContextBean;

    /**
     * Held as Object and cast back in destroyMethodContext; non-null only when the constructor
     * created the method context.
     */
    private final Object localMethodContext;

    public WTContextBean getWTContextBean() {
        return contextBean;
    }
    
    /**
     * Post-remote operation cleanup.
     */
    @Deprecated
    public void destroy() {
        destroy(null);
    }
    
    /**
     * Post-remote operation cleanup. Unregisters a locally created method context and, for a local
     * WTContextBean, detaches it from the request, deactivates and destroys it and restores the previous context.
     */
    public void destroy(Throwable t) {
        // The method context is unregistered with t before the bean is taken apart.
        if (localMethodContext != null) {
            destroyMethodContext(localMethodContext, t);
        }

        if (isLocalContextBean) {
            if (request != null) {
                // Detached before deactivation, so code looking up "wtcontext" on this request
                // afterwards finds nothing.
                request.removeAttribute("wtcontext");
            }
            // t may be null, as with destroy(), when no failure is to be passed on.
            contextBean.setExceptionIfUnset(t);
            contextBean.setActive(false);
            contextBean.destroy();
            if (wtContextToRestore != null) {
                // The previous context is brought back by switching the thread to its thread
                // group.
                WTContext.setContextGroup(wtContextToRestore.getThreadGroup());
            }
        }
    }
    
    
    public static <T> T runOperation(HttpServletRequest request, 
            Callable<T> operation) throws Exception {
        return runOperation(request, operation, true);
    }
    
    /**
     * With autoAssociateExceptionWithDestroy false, destroy gets null even when the operation
     * fails; the failure still reaches the caller.
     */
    public static <T> T runOperation(HttpServletRequest request, 
            Callable<T> operation, boolean autoAssociateExceptionWithDestroy) throws Exception {
        Throwable t = null;
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        try {
            return operation.call();
        } catch (Throwable ex) {
            if (autoAssociateExceptionWithDestroy) {
                t = ex;
            }
            throw ex;
        } finally {
            // Runs whether the call returns or throws, so the handler's setup is undone in both
            // cases.
            handler.destroy(t);
        }
    }
    
    
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request, ExecutorService exec,
            Callable<T>... operations) throws InterruptedException {
        // The varargs form wraps the array in a list and delegates.
        return runOperationsAsAdmin(request, exec, Arrays.asList(operations));
    }
    
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request, ExecutorService exec, 
            Collection<Callable<T>> operations) throws InterruptedException {
        // Each operation gets its own handler on the pool thread that runs it, and all share the
        // same request object, one at a time where they keep or change a bean on it. invokeAll
        // waits for all of them, or cancels unfinished ones when the timeout expires.
        final Collection<Callable<T>> wrappedOperations = 
                getWrappedAdminOperations(request, operations);
        return exec.invokeAll(wrappedOperations);
    }
    
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request, ExecutorService exec,
            long timeout, TimeUnit unit,  Callable<T>... operations) throws InterruptedException {
        return runOperationsAsAdmin(request, exec, timeout, unit, Arrays.asList(operations));
    }
    
    public static <T> List<Future<T>> runOperationsAsAdmin(HttpServletRequest request, ExecutorService exec, 
            long timeout, TimeUnit unit, Collection<Callable<T>> operations) throws InterruptedException {
        final Collection<Callable<T>> wrappedOperations = 
                getWrappedAdminOperations(request, operations);
        // The returned Futures follow the order of operations, and each is finished or cancelled
        // by the time this returns.
        return exec.invokeAll(wrappedOperations, timeout, unit);
    }
    
    public static <T> Collection<Callable<T>> getWrappedAdminOperations(HttpServletRequest request,
            Collection<Callable<T>> operations) {
        // Only wraps; nothing runs until the returned Callables are called, each on whatever
        // thread calls it.
        Collection<Callable<T>> wrappedOperations = new ArrayList<>(operations.size());
        for (Callable<T> operation : operations) {
            wrappedOperations.add(getWrappedAdminOperation(request, operation));
        }
        return wrappedOperations;
    }
    
    public static <T> Callable<T> getWrappedAdminOperation(final HttpServletRequest request, 
            final Callable<T> operation) {
        return new Callable<T>() {

            @Override
            public final T call() throws Exception {
                // On the server path, where the thread has a context, the handler leaves the request
                // alone, so those operations run side by side.
                if (request == null || RemoteMethodServer.ServerFlag && WTContext.findContext() != null
                        && !WTContext.isInIsolationMode() && !(request.getAttribute("wtcontext") instanceof WTContextBean)) {
                    // A null request offers nothing to lock on, so such operations are never
                    // synchronized.
                    return runOperationAsAdmin(request, operation);
                }
                // Other operations on the same request take turns, as they keep or change a bean on it.
                synchronized (request) {
                    // The lock is held from building the handler to destroy, so one operation's
                    // bean is gone before the next one stores its own.
                    return runOperationAsAdmin(request, operation);
                }
            }
        };
    }

    public static <T> T runOperationAsAdmin(HttpServletRequest request, Callable<T> runnable) throws Exception {
        return runOperationAsAdmin(request, runnable, true);
    }
    
    public static <T> T runOperationAsAdmin(HttpServletRequest request, Callable<T> runnable, 
            boolean autoAssociateExceptionWithDestroy) throws Exception {
        Throwable throwable = null;
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        try {
            return handler.runOperationAsAdmin(runnable);
        } catch (Throwable t) {
            // An AdministratorNotFoundException is rethrown but not passed to destroy.
            if (autoAssociateExceptionWithDestroy && !(t instanceof AdministratorNotFoundException)) {
                throwable = t;
            }
            throw t;
        } finally {
            handler.destroy(throwable);
        }
    }
    
    public <T> T runOperationAsAdmin(Callable<T> runnable) throws Exception {
        // RemoteMethodServer.ServerFlag picks the branch; the client branch switches the bean's
        // authentication rather than the session.
        if (RemoteMethodServer.ServerFlag) {
            return runOperationAsAdminOnServer(runnable);
        } else {
            return runOperationAsAdminOnClient(runnable);
        }
    }
    
    private static <T> T runOperationAsAdminOnServer(Callable<T> runnable) throws Exception {
        // Both resources are closed, access-control bypass first, when the call returns or throws;
        // setAdministrator runs inside them.
        try (SessionContext.TempSessionContext tempContext = new SessionContext.TempSessionContext();
                MethodContext.AccessControlByPass aclBypass = new MethodContext.AccessControlByPass()) {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (UserNotFoundException ex) {
                // Wrapped so the static runOperationAsAdmin can keep this failure out of destroy.
                throw new AdministratorNotFoundException(ex);
            }
            return runnable.call();
        }
    }
    
    private <T> T runOperationAsAdminOnClient(Callable<T> runnable) throws Exception {
        // Requires contextBean: on a client it is null only when the thread already had a context
        // and no request was found.
        MethodAuthenticator currentAuthentication = contextBean.getAuthentication();
        GatewayAuthenticator adminAuthentication = new GatewayAuthenticator();
        // The gateway authenticator presents ADMINISTRATOR_NAME as the remote user.
        adminAuthentication.setRemoteUser(ADMINISTRATOR_NAME);
        contextBean.setAuthentication(adminAuthentication);
        try {
            return runnable.call();
        } finally {
            // The earlier authentication is put back whether the call returns or throws, so the
            // bean does not stay on the administrator.
            contextBean.setAuthentication(currentAuthentication);
        }
    }
    
    private static boolean hasMethodContext() {
        // Checks the current thread only; a method context on another thread does not count.
        return MethodContext.getContext(Thread.currentThread()) != null;
    }
    
    private static Object createMethodContext() {
        //create new method context and return it.
        return new MethodContext(null, null);
    }
    
    private static void destroyMethodContext(Object o, Throwable t) {
        MethodContext mc = (MethodContext) o;
        // t is handed on as the outcome and may be null.
        mc.unregister(t);
    }

}
