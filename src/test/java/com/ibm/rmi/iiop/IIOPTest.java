/*
 * Drives real IIOP between ORBs in one JVM over 127.0.0.1. An Echo servant answers a small set of
 * operations; clients build requests by hand through call or through the DII. Each test creates
 * ORBs through orb, which records them so shutdown can stop them all after the test. Covers static
 * and dynamic invocation, stringified and file references, collocation, persistent keys,
 * callbacks, timeouts and retries, wire settings, the connection cache, bootstrap and orderly
 * shutdown.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.rmi.TestSupport;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;

/** References and invocation over loopback IIOP. */
public class IIOPTest
{
    /** Echo, a user exception, a call back and what the connection saw. */
    static class Echo extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids() { return new String[] { "IDL:test/Echo:1.0" }; }

        /**
         * The reply stream is chosen before the operation runs: oops gets an exception reply and
         * writes a repository id as a user exception, while every other operation gets a normal
         * reply. Unknown operations throw BAD_PARAM with minor 42, which the client sees
         * unchanged.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            OutputStream out = op.equals("oops") ? rh.createExceptionReply() : rh.createReply();
            Connection c = Connection.of(in);
            switch (op) {
            case "echo" -> out.write_string(in.read_string());
            case "len" -> out.write_long(in.read_string().length());
            case "oops" -> out.write_string("IDL:test/Oops:1.0");
            // The argument is a client object, so the server calls back to the client here.
            case "back" -> out.write_boolean(in.read_Object()._non_existent());
            // Reports whether the connection that carried this request knows its partner and code
            // base and uses UTF-8 for chars.
            case "info" -> out.write_boolean(c.partner != null && c.codeBase != null && c.inChar == Connection.UTF8);
            // Shutdown is called from inside a request; the client then sees BAD_INV_ORDER, as
            // bootstrapAndShutdown checks.
            case "stop" -> _orb().shutdown(true);
            // The 1200 ms sleep keeps a request in progress while the server is shut down.
            case "slow" -> { try { Thread.sleep(1200); } catch (InterruptedException x) { } }
            default -> throw new BAD_PARAM(op, 42, CompletionStatus.COMPLETED_NO);
            }
            return out;
        }
    }

    /**
     * Every ORB a test creates, so none is left running after the test.
     */
    private final List<ORB> orbs = new ArrayList<>();

    /** An ORB of com.ibm.CORBA. name/value pairs. */
    private ORB orb(java.lang.Object... kv)
    {
        // Values are Objects because ObjectResolver is passed as a lambda; Properties.put accepts
        // values that are not strings.
        Properties p = TestSupport.props();
        for (int i = 0; i < kv.length; i += 2)
            p.put("com.ibm.CORBA." + kv[i], kv[i + 1]);
        orbs.add(ORB.init(new String[0], p));
        return orbs.get(orbs.size() - 1);
    }

    @After
    public void shutdown()
    {
        for (ORB o : orbs)
            try { o.shutdown(true); } catch (SystemException e) { }
    }

    static InputStream call(org.omg.CORBA.Object o, String op, String... args) throws Exception
    {
        // True asks for a reply; each argument is written as a string. A user exception surfaces
        // as ApplicationException and system exceptions are thrown as they are.
        OutputStream out = ((ObjectImpl) o)._request(op, true);
        for (String a : args)
            out.write_string(a);
        return ((ObjectImpl) o)._invoke(out);
    }

    static String echo(org.omg.CORBA.Object o, String s) throws Exception { return call(o, "echo", s).read_string(); }
    static com.ibm.CORBA.transport.TransportManager tm(ORB o) { return ((com.ibm.rmi.ORB) o).getTransportManager(); }
    static org.omg.CORBA.Object loc(ORB o, int port) { return o.string_to_object("corbaloc:iiop:127.0.0.1:" + port + "/k"); }
    static ServerSocket listen() throws Exception { return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); }

    static int freePort() throws Exception
    {
        // Binds an ephemeral port and closes it at once, giving a port with no listener at that
        // moment.
        try (ServerSocket s = listen()) { return s.getLocalPort(); }
    }

    /**
     * Requires the exception and that at least ms milliseconds passed before it was thrown.
     */
    static void takes(long ms, Class<? extends Throwable> c, org.junit.function.ThrowingRunnable r)
    {
        long t = System.currentTimeMillis();
        assertThrows(c, r);
        assertTrue(System.currentTimeMillis() - t >= ms);
    }

    private static String connected(ORB server, Echo e)
    {
        server.connect(e);
        return server.object_to_string(e);
    }

    @Test public void staticAndDynamicInvocation() throws Exception
    {
        ORB server = orb(), client = orb();
        Echo e = new Echo();
        var o = client.string_to_object(connected(server, e));
        assertEquals("hi", echo(o, "hi"));
        assertTrue(o._is_a("IDL:omg.org/CORBA/Object:1.0") && !o._is_a("IDL:other:1.0") && !o._non_existent());
        // The user exception reaches the client as an ApplicationException carrying the repository
        // id the servant wrote.
        assertEquals("IDL:test/Oops:1.0", assertThrows(ApplicationException.class, () -> call(o, "oops")).getId());
        assertEquals(42, assertThrows(BAD_PARAM.class, () -> call(o, "nope")).minor);
        Request[] rs = new Request[4];
        for (int i = 0; i < 4; i++) {
            (rs[i] = o._request("echo")).add_in_arg().insert_string("" + i);
            rs[i].set_return_type(client.get_primitive_tc(TCKind.tk_string));
        }
        // Each Request is used only once: one deferred, two sent together, one oneway.
        rs[0].send_deferred();
        rs[0].get_response();
        assertEquals("0", rs[0].return_value().extract_string());
        client.send_multiple_requests_deferred(new Request[] { rs[1], rs[2] });
        // Deferred replies can arrive in any order, so the two are compared as a set.
        assertEquals(Set.of(rs[1], rs[2]), Set.of(client.get_next_response(), client.get_next_response()));
        client.send_multiple_requests_oneway(new Request[] { rs[3] });
        Request u = o._request("oops");
        u.exceptions().add(client.create_exception_tc("IDL:test/Oops:1.0", "Oops", new StructMember[0]));
        // When the reply's exception matches a TypeCode in the exceptions list, invoke stores
        // UnknownUserException in the environment instead of throwing it.
        u.invoke();
        assertTrue(u.env().exception() instanceof UnknownUserException);
        Request bad = o._request("nope");
        // A system exception is both thrown by invoke and kept in the environment as the same
        // object.
        assertSame(assertThrows(BAD_PARAM.class, bad::invoke), bad.env().exception());
        server.connect(e); // no effect
        ((com.ibm.rmi.corba.ORB) server).unregister(e); // disconnects
        assertThrows(OBJECT_NOT_EXIST.class, () -> echo(o, "x"));
        assertTrue(o._non_existent());
    }

    @Test public void stringsURLsAndCollocation() throws Exception
    {
        var orb = (com.ibm.rmi.corba.ORB) orb();
        // A null object round-trips through its string form back to null.
        assertNull(orb.string_to_object(orb.object_to_string(null)));
        assertThrows(MARSHAL.class, () -> orb.object_to_string(new LocalObject() { }));
        // The text after IOR: is not valid hex, so it is rejected.
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("IOR:0g"));
        Echo e = new Echo();
        var f = java.io.File.createTempFile("ior", ".txt");
        f.deleteOnExit();
        java.nio.file.Files.writeString(f.toPath(), connected(orb, e));
        // string_to_object also accepts a file URL whose file holds the IOR.
        var o = (ObjectImpl) orb.string_to_object(f.toURI().toString());
        // Client and servant share one ORB, so preinvoke hands back the servant directly and the
        // ORB keeps this ServantObject until postinvoke clears it.
        var so = o._servant_preinvoke("echo", Echo.class);
        assertSame(e, so.servant);
        assertSame(so, orb.getProxyInvoke());
        assertFalse(orb.getCopyObjectProxyFlag());
        o._servant_postinvoke(so);
        assertNull(orb.getProxyInvoke());
        // Asking for a type the servant is not switches on the copy-object flag.
        o._servant_preinvoke("echo", String.class); // the wrong type
        assertTrue(orb.getCopyObjectProxyFlag());
    }

    @Test public void registerAndResolve() throws Exception
    {
        // register without an object key fails with OBJ_ADAPTER on an ORB that has no ServerId.
        assertThrows(OBJ_ADAPTER.class, () -> ((com.ibm.CORBA.iiop.ORB) orb()).register(new Echo(), null));
        // The fixed ServerId and listener port let a second ORB answer references made by the
        // first; the resolver creates a servant only for the key acct.
        java.lang.Object[] kv = { "ServerId", "42", "ListenerPort", "" + freePort(),
            "ObjectResolver", (ObjectResolver) k -> "acct".equals(new String(k.getBytes())) ? new Echo() : null };
        var s1 = (com.ibm.CORBA.iiop.ORB) orb(kv);
        Echo e = new Echo();
        s1.register(e, "acct".getBytes(), null);
        // The reference is taken before s1 stops, then used against a new ORB with the same
        // settings, which must rebuild the servant through the resolver.
        var o = orb().string_to_object(s1.object_to_string(e));
        s1.shutdown(true);
        orb(kv);
        assertEquals("again", echo(o, "again"));
    }

    @Test public void clientCallbacks() throws Exception
    {
        ORB client = orb("enableClientCallbacks", "true", "SendingContextRunTimeSupported", "false");
        var o = (ObjectImpl) client.string_to_object(connected(orb(), new Echo()));
        Echo cb = new Echo();
        ((com.ibm.rmi.corba.ORB) client).internalConnect(cb);
        OutputStream out = o._request("back", true);
        out.write_Object(cb);
        // false means the server found the callback object alive.
        assertFalse(o._invoke(out).read_boolean());
        // -1 shows the client never opened a listener, so the callback could not have come in
        // through one.
        assertEquals(-1, tm(client).getListenerPort());
    }

    @Test public void timeoutsAndRetries() throws Exception
    {
        // The socket accepts connections but never replies, so requests time out instead of
        // failing at once.
        try (ServerSocket silent = listen()) {
            int p = silent.getLocalPort();
            ORB a = orb("RequestTimeout", "1", "requestRetriesCount", "2", "requestRetriesDelay", "300");
            ORB b = orb("enableLocateRequest", "true", "LocateRequestTimeout", "1");
            // One-second request and locate timeouts both end in NO_RESPONSE after at least 900
            // ms.
            takes(900, NO_RESPONSE.class, () -> echo(loc(a, p), "x"));
            takes(900, NO_RESPONSE.class, () -> echo(loc(b, p), "x"));
            // With no listener on the port, each attempt fails at once; two retries with a 300 ms
            // delay give at least 600 ms before COMM_FAILURE.
            takes(600, COMM_FAILURE.class, () -> echo(loc(a, freePort()), "x"));
        }
    }

    @Test public void wireSettings() throws Exception
    {
        // The 64-byte fragment size forces the 5002-character reply into many fragments, and the
        // non-Latin characters need multi-byte encoding.
        String ref = connected(orb("FragmentSize", "64", "ORBCharEncoding", "UTF8"), new Echo());
        String big = "\u03a9\u20ac " + "x".repeat(5000);
        // Each client uses a different addressing disposition against the same reference.
        String[] settings = { "GIOPAddressingDisposition", "1", "GIOPAddressingDisposition", "2" };
        for (int i = 0; i < settings.length; i += 2) {
            var o = orb(settings[i], settings[i + 1]).string_to_object(ref);
            assertEquals(big, echo(o, big));
            assertTrue(call(o, "info").read_boolean());
        }
        var u = orb("ORBCharEncoding", "UTF8").string_to_object(ref);
        // Eight threads share one reference and its connection; the string has 4 characters, so
        // every call must return 4 without replies being mixed up.
        for (var f : Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(8, () -> call(u, "len", "\u03a9\u20ac-i").read_long())))
            assertEquals(4, (int) f.get());
    }

    @Test public void connectionCache() throws Exception
    {
        // Opens 12 connections to 12 listeners, one more than the maximum of 11. The assertion
        // expects that going past the maximum brings the cache down to the minimum of 5.
        var tm = tm(orb("MaxOpenConnections", "11", "MinOpenConnections", "5"));
        ServerSocket[] socks = new ServerSocket[12];
        for (int i = 0; i < 12; i++)
            tm.getConnection("127.0.0.1", (socks[i] = listen()).getLocalPort());
        assertEquals(5, tm.getConnectionCount());
        for (ServerSocket s : socks)
            s.close();
    }

    /**
     * Bootstrapping uses the server's listener port. The test then checks shutdown: a call in
     * progress finishes, a held request fails, and the listening port is released.
     */
    @Test(timeout = 60000) public void bootstrapAndShutdown() throws Exception
    {
        var server = (com.ibm.rmi.iiop.ORB) orb();
        server.register_initial_reference("Echo", server.string_to_object(connected(server, new Echo())));
        server.register_initial_reference("L", new LocalObject() { });
        int port = tm(server).getListenerPort();
        var client = (com.ibm.rmi.iiop.ORB) orb("BootstrapPort", "" + port);
        var names = List.of(client.list_initial_services());
        // The local object has no stringified form, so it must be left out of the remote list.
        assertTrue(names.contains("Echo") && !names.contains("L"));
        var o = client.resolve_initial_references("Echo");
        assertEquals("hi", echo(o, "hi"));
        String[] urls = { "127.0.0.1:" + freePort(), "127.0.0.1:" + port };
        // The URLs are tried in order: the first has no listener, so the second one answers.
        assertEquals("hi", echo(client.resolve_initial_references_remote("Echo", urls), "hi"));
        assertTrue(List.of(client.list_initial_services_remote(urls)).contains("Echo"));
        // shutdown(true) called from inside a request is refused with BAD_INV_ORDER, so the server
        // keeps running.
        assertEquals(0x4F4D0003, assertThrows(BAD_INV_ORDER.class, () -> call(o, "stop")).minor);
        var ex = Executors.newFixedThreadPool(2);
        var slow = ex.submit(() -> call(o, "slow"));
        // The RootPOA was never activated and stays HOLDING, so the echo request on this reference
        // waits instead of running.
        var h = POAHelper.narrow(server.resolve_initial_references("RootPOA")).servant_to_reference(new Servant() {
            public String[] _all_interfaces(POA p, byte[] i) { return new String[1]; } });
        var held = ex.submit(() -> echo(client.string_to_object(server.object_to_string(h)), "x"));   // RootPOA: HOLDING
        // The pause lets the slow call and the held request reach the server before it shuts down.
        Thread.sleep(300);
        server.shutdown(true);
        // Binding the port succeeds only if shutdown released the listener.
        new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();   // the listener's port is free
        slow.get();
        // The slow call finished normally, while the request held by the POA fails with
        // OBJ_ADAPTER.
        assertTrue(assertThrows(ExecutionException.class, held::get).getCause() instanceof OBJ_ADAPTER);
    }
}
