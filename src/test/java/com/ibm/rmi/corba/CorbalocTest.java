package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.rmi.TestSupport;
import com.ibm.rmi.stubs.NamingStub;

import org.junit.*;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.*;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/** corbaloc, corbaname and the INS registry against the naming stand-in over loopback. */
public class CorbalocTest
{
    private static org.omg.CORBA.ORB server, client;
    private static NamingStub root;
    private static String addr;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 leaves the choice of port to the server, so addr reads the port from root's
        // profile instead of using a fixed number.
        server = TestSupport.init("com.ibm.CORBA.ListenerPort", "0");
        client = TestSupport.init("com.ibm.CORBA.enableLocateRequest", "true");
        root = NamingStub.start(server);
        NamingStub a = new NamingStub();
        server.connect(a);
        ((com.ibm.rmi.iiop.ORB) server).register_initial_reference("My Context", a);
        addr = "127.0.0.1:" + port(root);
    }

    @AfterClass
    public static void stop()
    {
        client.shutdown(true);
        server.shutdown(true);
    }

    private static int port(org.omg.CORBA.Object o)
    {
        // Reads the port from the reference's profile through its client subcontract delegate.
        return ((ClientSubcontract) ((ObjectImpl) o)._get_delegate()).marshal().getProfile().getPort();
    }

    private static NamingContextExt ctx(String url)
    {
        return NamingContextExtHelper.unchecked_narrow(client.string_to_object(url));
    }

    private static NameComponent[] name(String id, String kind)
    {
        return new NameComponent[] { new NameComponent(id, kind) };
    }

    /** iiop addresses: version, a dead first address, %-escaped keys, the default port. */
    @Test
    public void corbalocIiop()
    {
        // Nothing listens on port 1, so success means the ORB moved on to the second address,
        // whose empty protocol means iiop; %53 is S, which gives the key NameService.
        assertFalse(ctx("corbaloc:iiop:1.2@127.0.0.1:1,:" + addr + "/Name%53ervice")._non_existent());
        assertFalse(ctx("CorbaLoc:iiop:" + addr + "/My%20Context")._non_existent());
        // An address with no port gives 2809.
        assertEquals(2809, port(client.string_to_object("corbaloc:iiop:127.0.0.1/k")));
    }

    @Test
    public void corbalocRir()
    {
        assertTrue(client.string_to_object("CORBALOC:rir:/CodecFactory") instanceof org.omg.IOP.CodecFactory);
        // rir with an empty key resolves on the server to root itself.
        assertSame(root, server.string_to_object("corbaloc:rir:/"));
    }

    @Test
    public void malformed()
    {
        for (String u : new String[] { "corbaloc:iiop:127.0.0.1:1", "corbaloc:iiop:h:99999/k", "corbaloc:foo:h/k",
                                       "corbaloc:iiop:h/%4", "corbaloc:rir:,iiop:h/k", "corbaloc:rir:/NoSuch",
                                       "corbaname:iiop:h:x#a" })
            assertEquals(u, OMGVMCID.value, assertThrows(BAD_PARAM.class, () -> client.string_to_object(u)).minor & ~0xfff);
    }

    /** corbaname: the context itself, a compound name through a bound context, NotFound. */
    @Test
    public void corbaname() throws Exception
    {
        NamingContextExt nc = ctx("corbaname:iiop:" + addr), ac = ctx("corbaloc:iiop:" + addr + "/My%20Context");
        // The two rebinds make a loop: a in the root leads to My Context, and b.c there leads back
        // to the root, so a/b.c must stringify like nc.
        nc.rebind(name("a", ""), ac);
        ac.rebind(name("b", "c"), nc);
        assertEquals(client.object_to_string(nc),
                     client.object_to_string(client.string_to_object("corbaname:iiop:" + addr + "#a/b.c")));
        assertNotNull(server.string_to_object("corbaname:rir:#a"));
        assertTrue(assertThrows(BAD_PARAM.class, () -> client.string_to_object(
            "corbaname::" + addr + "/NameService#nope")).getCause() instanceof NotFound);
    }

    @Test
    public void insRegistry() throws Exception
    {
        // CodecFactory, a locality-constrained initial reference, and an unknown key must both
        // report non-existent over iiop.
        for (String key : new String[] { "CodecFactory", "Nope" })
            assertTrue(client.string_to_object("corbaloc:iiop:" + addr + "/" + key)._non_existent());
        NamingStub b = new NamingStub();
        client.connect(b);
        ((com.ibm.rmi.iiop.ORB) server).register_initial_reference("Remote", b);
        assertFalse(ctx("corbaloc:iiop:" + addr + "/Remote")._non_existent());
    }
}
