package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.TransportManager;
import com.ibm.rmi.IOR;
import com.ibm.rmi.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** Two ORBs over loopback IIOP: references, invocation, DII, bootstrap and the wire settings. */
public class IIOPTest
{
    /** Echo servant: echo, a user exception, a call back and what the connection saw. */
    static class Echo extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids() { return new String[] { "IDL:test/Echo:1.0" }; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            OutputStream out;
            try {
                switch (op) {
                case "echo": String s = in.read_string(); out = rh.createReply(); out.write_string(s); return out;
                case "oops": out = rh.createExceptionReply(); out.write_string("IDL:test/Oops:1.0"); out.write_long(7); return out;
                case "call": String r = echo(in.read_Object(), "cb"); out = rh.createReply(); out.write_string(r); return out;
                case "info":
                    Connection c = Connection.of(in);
                    out = rh.createReply();
                    out.write_boolean(c.partner != null && c.codeBase != null);
                    out.write_ulong(c.inChar);
                    return out;
                default: throw new BAD_PARAM(op, 42, CompletionStatus.COMPLETED_NO);
                }
            } catch (ApplicationException | RemarshalException e) {
                throw new UNKNOWN(e.toString());
            }
        }
    }

    private final List<ORB> orbs = new ArrayList<>();

    private ORB orb(String... kv)
    {
        return track(TestSupport.init(kv));
    }

    private ORB track(ORB o)
    {
        orbs.add(o);
        return o;
    }

    @After
    public void shutdown()
    {
        for (ORB o : orbs)
            try { o.shutdown(true); } catch (SystemException e) { }
    }

    static InputStream call(org.omg.CORBA.Object o, String op, String arg) throws ApplicationException, RemarshalException
    {
        OutputStream out = ((ObjectImpl) o)._request(op, true);
        if (arg != null)
            out.write_string(arg);
        return ((ObjectImpl) o)._invoke(out);
    }

    static String echo(org.omg.CORBA.Object o, String s) throws ApplicationException, RemarshalException
    {
        return call(o, "echo", s).read_string();
    }

    static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static TransportManager tm(ORB o)
    {
        return ((com.ibm.rmi.ORB) o).getTransportManager();
    }

    private String connected(ORB server)
    {
        Echo e = new Echo();
        server.connect(e);
        return server.object_to_string(e);
    }

    @Test
    public void remoteInvocation() throws Exception
    {
        ORB server = orb(), client = orb();
        Echo e = new Echo();
        server.connect(e);
        org.omg.CORBA.Object o = client.string_to_object(server.object_to_string(e));
        assertEquals("hi", echo(o, "hi"));
        assertTrue(o._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(o._is_a("IDL:other:1.0"));
        assertFalse(o._non_existent() || ((ObjectImpl) o)._is_local());
        try { call(o, "oops", null); fail(); } catch (ApplicationException x) {
            assertEquals("IDL:test/Oops:1.0", x.getId());
            assertEquals(x.getId(), x.getInputStream().read_string());
            assertEquals(7, x.getInputStream().read_long());
        }
        try { call(o, "nope", null); fail(); } catch (BAD_PARAM x) { assertEquals(42, x.minor); }
        com.ibm.CORBA.iiop.ORB co = (com.ibm.CORBA.iiop.ORB) client;
        com.ibm.CORBA.iiop.IOR ior = co.objectToIOR(o);
        assertEquals("IDL:test/Echo:1.0", ior.getTypeId());
        assertEquals("hi", echo(co.IORToObject(ior), "hi"));
        assertTrue(call(o, "info", null).read_boolean());
        assertNotNull(tm(client).getConnection("127.0.0.1", ior.getProfile().getPort()).partner);
        server.disconnect(e);
        try { echo(o, "x"); fail(); } catch (OBJECT_NOT_EXIST x) { }
        assertTrue(o._non_existent());
    }

    private static String file(String line) throws Exception
    {
        File f = File.createTempFile("ior", ".txt");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) { w.write(line + "\n"); }
        return f.toURI().toURL().toString();
    }

    @Test
    public void stringsURLsAndCollocation() throws Exception
    {
        ORB orb = orb();
        String nil = orb.object_to_string(null);
        assertTrue(nil.startsWith("IOR:"));
        assertNull(orb.string_to_object(nil));
        try { orb.object_to_string(new LocalObject() { }); fail(); } catch (MARSHAL x) { }
        try { orb.string_to_object("IOR:0g"); fail(); } catch (BAD_PARAM x) { }
        Echo e = new Echo();
        orb.connect(e);
        String two = file(file(orb.object_to_string(e)));
        ObjectImpl o = (ObjectImpl) orb.string_to_object(two);
        assertEquals("hi", echo(o, "hi"));
        try { orb.string_to_object(file(two)); fail(); } catch (BAD_PARAM x) { }
        assertTrue(o._is_local());
        ServantObject so = o._servant_preinvoke("echo", Echo.class);
        assertSame(e, so.servant);
        assertSame(so, ((com.ibm.rmi.corba.ORB) orb).getProxyInvoke());
        o._servant_postinvoke(so);
        assertNull(((com.ibm.rmi.corba.ORB) orb).getProxyInvoke());
    }

    @Test
    public void registerAndResolve() throws Exception
    {
        try { ((com.ibm.CORBA.iiop.ORB) orb()).register(new Echo(), null); fail(); } catch (OBJ_ADAPTER x) { }
        int port = freePort();
        Properties p = TestSupport.props("com.ibm.CORBA.ServerId", "42", "com.ibm.CORBA.ListenerPort", "" + port);
        p.put("com.ibm.CORBA.ObjectResolver", (ObjectResolver) k -> null);
        com.ibm.CORBA.iiop.ORB s1 = (com.ibm.CORBA.iiop.ORB) track(ORB.init(new String[0], p));
        Echo e = new Echo();
        s1.register(e, "acct".getBytes(), null);
        ObjectKey key = s1.objectToIOR(e).getProfile().getObjectKeyObject();
        assertEquals(42, key.getServerId());
        assertEquals("acct", new String(key.getId()));
        ORB client = orb();
        org.omg.CORBA.Object o = client.string_to_object(s1.object_to_string(e));
        assertEquals("hi", echo(o, "hi"));
        s1.unregister(e);
        try { echo(o, "x"); fail(); } catch (OBJECT_NOT_EXIST x) { }
        s1.shutdown(true);
        p.put("com.ibm.CORBA.ObjectResolver", (ObjectResolver) k -> "acct".equals(new String(k.getBytes())) ? new Echo() : null);
        track(ORB.init(new String[0], p));
        assertEquals("again", echo(o, "again"));
    }

    @Test
    public void clientCallbacks() throws Exception
    {
        ORB server = orb();
        ORB client = orb("com.ibm.CORBA.enableClientCallbacks", "true",
                         "com.ibm.CORBA.SendingContextRunTimeSupported", "false");
        Echo cb = new Echo();
        ((com.ibm.rmi.corba.ORB) client).internalConnect(cb);
        assertEquals(0, ((com.ibm.rmi.corba.ORB) client).objectToIOR(cb).getProfile().getPort());
        ObjectImpl o = (ObjectImpl) client.string_to_object(connected(server));
        OutputStream out = o._request("call", true);
        out.write_Object(cb);
        assertEquals("cb", o._invoke(out).read_string());
        assertEquals(-1, tm(client).getListenerPort());
    }

    private static Request echoRequest(ORB orb, org.omg.CORBA.Object o, String s)
    {
        NVList args = orb.create_list(1);
        args.add_value("s", orb.create_any(), ARG_IN.value).value().insert_string(s);
        Any r = orb.create_any();
        r.type(orb.get_primitive_tc(TCKind.tk_string));
        return o._create_request(null, "echo", args, orb.create_named_value("", r, ARG_OUT.value));
    }

    @Test
    public void dynamicInvocation() throws Exception
    {
        ORB client = orb();
        org.omg.CORBA.Object o = client.string_to_object(connected(orb()));
        Request r = o._request("echo");
        r.add_in_arg().insert_string("a");
        r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        r.invoke();
        assertEquals("a", r.return_value().extract_string());
        Request d = echoRequest(client, o, "d");
        d.send_deferred();
        d.get_response();
        assertTrue(d.poll_response());
        assertEquals("d", d.return_value().extract_string());
        Request[] rs = { echoRequest(client, o, "0"), echoRequest(client, o, "1"), echoRequest(client, o, "2") };
        client.send_multiple_requests_deferred(rs);
        HashSet<String> got = new HashSet<>();
        for (int i = 0; i < 3; i++)
            got.add(client.get_next_response().return_value().extract_string());
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2")), got);
        assertFalse(client.poll_next_response());
        client.send_multiple_requests_oneway(new Request[] { echoRequest(client, o, "w") });
        Request u = o._request("oops");
        u.exceptions().add(client.create_exception_tc("IDL:test/Oops:1.0", "Oops",
            new StructMember[] { new StructMember("v", client.get_primitive_tc(TCKind.tk_long), null) }));
        u.invoke();
        assertTrue(u.env().exception() instanceof UnknownUserException);
        Request bad = o._request("nope");
        try { bad.invoke(); fail(); } catch (BAD_PARAM x) { assertSame(x, bad.env().exception()); }
    }

    private static org.omg.CORBA.Object ref(ORB orb, int port)
    {
        com.ibm.rmi.iiop.ORB o = (com.ibm.rmi.iiop.ORB) orb;
        return o.IORToObject(new IOR(o, "", new Profile("127.0.0.1", port, new ObjectKey(new byte[1]))));
    }

    @Test
    public void timeoutsAndRetries() throws Exception
    {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            ORB a = orb("com.ibm.CORBA.RequestTimeout", "1");
            ORB b = orb("com.ibm.CORBA.enableLocateRequest", "true", "com.ibm.CORBA.LocateRequestTimeout", "1");
            for (ORB x : new ORB[] { a, b }) {
                long t = System.currentTimeMillis();
                try { echo(ref(x, silent.getLocalPort()), "x"); fail(); } catch (NO_RESPONSE e) { }
                assertTrue(System.currentTimeMillis() - t >= 900);
            }
        }
        ORB c = orb("com.ibm.CORBA.requestRetriesCount", "2", "com.ibm.CORBA.requestRetriesDelay", "300");
        long t = System.currentTimeMillis();
        try { echo(ref(c, freePort()), "x"); fail(); } catch (COMM_FAILURE e) { assertEquals(CompletionStatus.COMPLETED_NO, e.completed); }
        assertTrue(System.currentTimeMillis() - t >= 600);
    }

    @Test
    public void wireSettings() throws Exception
    {
        String ref = connected(orb("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.ORBCharEncoding", "UTF8"));
        String big = "\u03a9\u20ac " + "x".repeat(5000);
        String[][] settings = { { "com.ibm.CORBA.FragmentSize", "64" }, { "com.ibm.CORBA.GIOPAddressingDisposition", "1" },
            { "com.ibm.CORBA.GIOPAddressingDisposition", "2" }, { "com.ibm.CORBA.enableLocateRequest", "true" } };
        for (String[] kv : settings) {
            org.omg.CORBA.Object o = orb(kv).string_to_object(ref);
            assertEquals(big, echo(o, big));
            InputStream in = call(o, "info", null);
            assertTrue(in.read_boolean());
            assertEquals(Connection.UTF8, in.read_ulong());
        }
    }

    @Test
    public void connectionCache() throws Exception
    {
        ORB c = orb("com.ibm.CORBA.MaxOpenConnections", "11", "com.ibm.CORBA.MinOpenConnections", "5");
        ServerSocket[] socks = new ServerSocket[12];
        for (int i = 0; i < 12; i++) {
            socks[i] = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            tm(c).getConnection("127.0.0.1", socks[i].getLocalPort());
            assertTrue(tm(c).getConnectionCount() <= 11);
        }
        assertEquals(5, tm(c).getConnectionCount());
        for (ServerSocket s : socks)
            s.close();
    }

    @Test
    public void bootstrapAndShutdown() throws Exception
    {
        com.ibm.rmi.iiop.ORB server = (com.ibm.rmi.iiop.ORB) orb("com.ibm.CORBA.ListenerPort", "0");
        Echo e = new Echo();
        server.connect(e);
        server.register_initial_reference("Echo", e);
        int port = tm(server).getListenerPort();
        com.ibm.rmi.iiop.ORB client = (com.ibm.rmi.iiop.ORB) orb("com.ibm.CORBA.BootstrapPort", "" + port);
        assertTrue(Arrays.asList(client.list_initial_services()).contains("Echo"));
        assertEquals("hi", echo(client.resolve_initial_references("Echo"), "hi"));
        String[] urls = { "127.0.0.1:" + freePort(), "127.0.0.1:" + port };
        assertEquals("hi", echo(client.resolve_initial_references_remote("Echo", urls), "hi"));
        assertTrue(Arrays.asList(client.list_initial_services_remote(urls)).contains("Echo"));
        server.shutdown(true);
        boolean refused = false;
        for (int i = 0; i < 20 && !refused; i++, Thread.sleep(100))
            try { new Socket("127.0.0.1", port).close(); } catch (java.io.IOException x) { refused = true; }
        assertTrue(refused);
    }
}
