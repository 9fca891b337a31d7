/*
 * Drives WTContextBeanHandler against the wt.* server classes, whose static and per-thread state
 * the tests set up and then inspect. The request proxy keeps attributes in a map, so a test can
 * see the bean the handler stores or removes under "wtcontext". The tests cover reusing or
 * creating the bean, destroying it with a failure, isolation mode, and method contexts on the
 * server. They also cover runOperation's handling of failures and running as the administrator on
 * client and server, in the calling thread and on pools. reset runs around every test because that
 * state is static and would leak between tests.
 */
package wt.httpgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import wt.method.MethodAuthenticator;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.UserNotFoundException;
import wt.session.SessionHelper;
import wt.util.WTContext;

/** WTContextBeanHandler on the application server stand-ins. */
class WTContextBeanHandlerTest {

    /**
     * WTContext keys contexts by thread group, so tests register their context under this group
     * and reset removes it again.
     */
    final ThreadGroup group = Thread.currentThread().getThreadGroup();

    @BeforeAll
    static void nameTheAdministrator() {
        // The client admin test expects this name as the remote user, and reset gives
        // SessionHelper.manager.administrator the same value for the server tests.
        System.setProperty("wt.admin.defaultAdministratorName", "siteadmin");
    }

    @BeforeEach
    @AfterEach
    void reset() {
        WTContext.remove(group);
        WTContext.setContextGroup(null);
        WTContext.setIsolationMode(false);
        RemoteMethodServer.ServerFlag = false;
        SessionHelper.manager.administrator = "siteadmin";
        MethodContext context = MethodContext.getContext(Thread.currentThread());
        // unregister(null) removes a context left registered for the test thread, so the next test
        // starts with none.
        if (context != null) {
            context.unregister(null);
        }
    }

    /** A request that keeps its attributes. */
    static HttpServletRequest request() {
        // Only attribute get, set and remove are answered; any other request method throws
        // UnsupportedOperationException, so a test fails if the handler calls one.
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(WTContextBeanHandlerTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    case "removeAttribute" -> attributes.remove(args[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    static WTContextBean beanOf(HttpServletRequest request) {
        return (WTContextBean) request.getAttribute("wtcontext");
    }

    @Test
    void existingBeanIsReusedAndLeftAlone() {
        HttpServletRequest request = request();
        WTContextBean bean = new WTContextBean();
        request.setAttribute("wtcontext", bean);
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        // A bean already on the request is reused and given the request, but destroy then leaves
        // it attached, undestroyed and without the exception.
        assertSame(bean, handler.getWTContextBean());
        assertSame(request, bean.getRequest());
        handler.destroy(new Exception());
        assertSame(bean, beanOf(request));
        assertFalse(bean.isDestroyed());
        assertNull(bean.getException());
    }

    @Test
    void newLocalBeanIsActiveUntilDestroyed() {
        HttpServletRequest request = request();
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        WTContextBean bean = handler.getWTContextBean();
        assertSame(bean, beanOf(request));
        assertTrue(bean.isActive());
        assertSame(request, bean.getRequest());
        Exception failure = new Exception();
        // For a bean the handler created itself, destroy removes the attribute, deactivates and
        // destroys the bean and records the failure.
        handler.destroy(failure);
        assertNull(beanOf(request));
        assertFalse(bean.isActive());
        assertTrue(bean.isDestroyed());
        assertSame(failure, bean.getException());

        bean = new WTContextBeanHandler().getWTContextBean(); // no request anywhere
        assertTrue(bean.isActive());
        assertNull(bean.getRequest());
    }

    @Test
    void isolationModeMakesABeanAndRestoresTheContext() {
        WTContext context = new WTContext(group, Locale.US);
        WTContext.setIsolationMode(true);
        HttpServletRequest request = request();
        // Isolation mode makes the handler create a bean even though a context is registered for
        // this group.
        WTContextBeanHandler handler = new WTContextBeanHandler(request);
        assertTrue(handler.getWTContextBean().isActive());
        assertSame(handler.getWTContextBean(), beanOf(request));
        WTContext.setContextGroup(new ThreadGroup("elsewhere"));
        handler.destroy(null);
        assertTrue(handler.getWTContextBean().isDestroyed());
        // Although the lookup group was switched before destroy, findContext again yields the
        // original context, so destroy must put back the lookup state it found.
        assertSame(context, WTContext.findContext());
    }

    @Test
    void existingContextWithoutRequestIsUsedAsIs() {
        new WTContext(group, Locale.US);
        // With a context registered and no request, no bean is made and destroy(null) has nothing
        // to undo.
        WTContextBeanHandler handler = new WTContextBeanHandler(null);
        assertNull(handler.getWTContextBean());
        handler.destroy(null);
    }

    @Test
    void serverGetsAMethodContextWhenTheThreadHasNone() {
        new WTContext(group, Locale.US);
        RemoteMethodServer.ServerFlag = true;
        WTContextBeanHandler handler = new WTContextBeanHandler(request());
        assertNull(handler.getWTContextBean());
        // On the server with a context but no method context for the thread, the handler registers
        // one; destroy unregisters it with the failure.
        MethodContext created = MethodContext.getContext(Thread.currentThread());
        assertNotNull(created);
        Exception failure = new Exception();
        handler.destroy(failure);
        assertNull(MethodContext.getContext(Thread.currentThread()));
        assertSame(failure, created.getUnregisteredWith());

        MethodContext existing = new MethodContext(null, null);
        new WTContextBeanHandler(request()).destroy(failure);
        // A method context that was already registered is neither replaced nor unregistered by the
        // handler.
        assertSame(existing, MethodContext.getContext(Thread.currentThread()));
    }

    @Test
    void runOperationHandsTheFailureToDestroy() throws Exception {
        HttpServletRequest request = request();
        // A one-element array lets the lambdas hand the bean they saw back to the test.
        WTContextBean[] bean = new WTContextBean[1];
        assertEquals("done", WTContextBeanHandler.runOperation(request, () -> {
            bean[0] = beanOf(request);
            return "done";
        }));
        assertTrue(bean[0].isDestroyed());
        IllegalStateException failure = new IllegalStateException();
        Callable<Object> failing = () -> {
            bean[0] = beanOf(request);
            throw failure;
        };
        // The same exception instance is rethrown and also recorded on the bean.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> WTContextBeanHandler.runOperation(request, failing)));
        assertSame(failure, bean[0].getException());
        assertThrows(IllegalStateException.class, () -> WTContextBeanHandler.runOperation(request, failing, false));
        // Each run creates a new bean because destroy removed the old one; with false as the third
        // argument the failure is still thrown but not recorded.
        assertNull(bean[0].getException());
    }

    static String remoteUser(HttpServletRequest request) {
        // The authentication that is current during the operation is read from the bean, so this
        // shows whom the operation ran as.
        return ((GatewayAuthenticator) beanOf(request).getAuthentication()).getRemoteUser();
    }

    @Test
    void clientRunsAsTheAdministratorAndRestoresTheAuthentication() throws Exception {
        HttpServletRequest request = request();
        WTContextBean bean = new WTContextBean();
        MethodAuthenticator user = new GatewayAuthenticator();
        bean.setAuthentication(user);
        request.setAttribute("wtcontext", bean);
        // On the client the operation runs with an authentication whose remote user is the
        // administrator, and the user's own authentication comes back afterwards, also when the
        // operation throws.
        assertEquals("siteadmin", WTContextBeanHandler.runOperationAsAdmin(request, () -> remoteUser(request)));
        assertSame(user, bean.getAuthentication());
        assertThrows(IllegalStateException.class, () -> WTContextBeanHandler.runOperationAsAdmin(request, () -> {
            throw new IllegalStateException();
        }));
        assertSame(user, bean.getAuthentication());

        // two operations on a pool with the request: the second starts while the first runs
        // (unless it waits its turn) and ends after it; the user's authentication is back after both
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Each wrapped operation counts down in once it is running, then blocks until out is
            // released.
            BiFunction<CountDownLatch, CountDownLatch, Future<String>> start = (in, out) -> pool.submit(
                    WTContextBeanHandler.getWrappedAdminOperation(request, () -> {
                        in.countDown();
                        out.await();
                        return remoteUser(request);
                    }));
            CountDownLatch firstIn = new CountDownLatch(1), firstOut = new CountDownLatch(1);
            CountDownLatch secondIn = new CountDownLatch(1), secondOut = new CountDownLatch(1);
            Future<String> first = start.apply(firstIn, firstOut);
            firstIn.await();
            Future<String> second = start.apply(secondIn, secondOut);
            // The wait is timed because the second operation may be held until the first finishes;
            // the test goes on either way.
            secondIn.await(200, TimeUnit.MILLISECONDS);
            firstOut.countDown();
            assertEquals("siteadmin", first.get());
            secondOut.countDown();
            assertEquals("siteadmin", second.get());
            assertSame(user, bean.getAuthentication());
        } finally {
            // shutdownNow interrupts an operation still blocked in await if an assertion above
            // failed.
            pool.shutdownNow();
        }
    }

    @Test
    void serverRunsAsTheAdministratorInATemporarySession() throws Exception {
        new WTContext(group, Locale.US);
        RemoteMethodServer.ServerFlag = true;
        SessionHelper.manager.setPrincipal("someone");
        // On the server the principal is the administrator and access control is bypassed only
        // while the operation runs; both are restored afterwards.
        assertEquals("siteadmin true", WTContextBeanHandler.runOperationAsAdmin(null,
                () -> SessionHelper.manager.getPrincipal() + " " + MethodContext.isAccessControlBypassed()));
        assertEquals("someone", SessionHelper.manager.getPrincipal());
        assertFalse(MethodContext.isAccessControlBypassed());

        SessionHelper.manager.administrator = null;
        Exception missing = assertThrows(UserNotFoundException.class,
                () -> WTContextBeanHandler.runOperationAsAdmin(null, () -> "never"));
        // The thrown exception's class is a direct subclass of UserNotFoundException, not the
        // plain one that setAdministrator throws.
        assertEquals(UserNotFoundException.class, missing.getClass().getSuperclass());
        // The method context used for the attempt was unregistered without recording the failure.
        assertNull(MethodContext.getLastUnregistered().getUnregisteredWith());
        assertEquals("someone", SessionHelper.manager.getPrincipal());
    }

    @Test
    void operationsRunAsTheAdministratorOnAPool() throws Exception {
        new WTContext(group, Locale.US);
        RemoteMethodServer.ServerFlag = true;
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Callable<String> principal = () -> SessionHelper.manager.getPrincipal();
            // Results come back in the order the operations were given, each run as the
            // administrator.
            List<Future<String>> results = WTContextBeanHandler.runOperationsAsAdmin(null, pool, principal, principal);
            assertEquals("siteadmin", results.get(0).get());
            assertEquals("siteadmin", results.get(1).get());

            results = WTContextBeanHandler.runOperationsAsAdmin(null, pool, 500, TimeUnit.MILLISECONDS, principal, () -> {
                Thread.sleep(10000);
                return "slow";
            });
            assertEquals("siteadmin", results.get(0).get());
            // Under the 500 millisecond limit the sleeping operation is cancelled, while the quick
            // one still completes.
            assertTrue(results.get(1).isCancelled());

            // with one request, the handler leaves it alone, so both run at once
            HttpServletRequest request = request();
            CountDownLatch both = new CountDownLatch(2);
            Callable<String> meet = () -> {
                both.countDown();
                // Each operation returns the principal only if both reached the latch within ten
                // seconds; "alone" would show they ran one after the other.
                return both.await(10, TimeUnit.SECONDS) ? SessionHelper.manager.getPrincipal() : "alone";
            };
            results = WTContextBeanHandler.runOperationsAsAdmin(request, pool, meet, meet);
            assertEquals("siteadmin", results.get(0).get());
            assertEquals("siteadmin", results.get(1).get());
        } finally {
            pool.shutdownNow();
        }
    }
}
