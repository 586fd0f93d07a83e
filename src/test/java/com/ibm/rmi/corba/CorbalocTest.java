package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.rmi.TestSupport;
import com.ibm.rmi.stubs.NamingStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.IOP.CodecFactory;

/** corbaloc, corbaname and the INS registry against the naming stand-in over loopback. */
public class CorbalocTest
{
    private static org.omg.CORBA.ORB server, client;
    private static NamingStub root, a;
    private static String addr;

    @BeforeClass
    public static void start() throws Exception
    {
        server = TestSupport.init("com.ibm.CORBA.ListenerPort", "0");
        client = TestSupport.init();
        root = NamingStub.start(server);
        a = new NamingStub();
        server.connect(a);
        ((com.ibm.rmi.iiop.ORB) server).register_initial_reference("My Context", a);
        addr = "127.0.0.1:" + profile(root).getPort();
    }

    @AfterClass
    public static void stop()
    {
        client.shutdown(true);
        server.shutdown(true);
    }

    private static com.ibm.CORBA.iiop.Profile profile(org.omg.CORBA.Object o)
    {
        return ((ClientSubcontract) ((ObjectImpl) o)._get_delegate()).marshal().getProfile();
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
    public void corbalocIiop() throws Exception
    {
        NamingContextExt nc = ctx("corbaloc:iiop:1.2@127.0.0.1:1,:" + addr + "/Name%53ervice");
        nc.rebind(name("x", ""), nc);
        assertFalse(nc.resolve_str("x")._non_existent());
        assertFalse(ctx("CorbaLoc:iiop:" + addr + "/My%20Context")._non_existent());
        assertEquals(2809, profile(client.string_to_object("corbaloc:iiop:127.0.0.1/k")).getPort());
    }

    /** rir: goes to resolve_initial_references, NameService by default. */
    @Test
    public void corbalocRir()
    {
        assertTrue(client.string_to_object("CORBALOC:rir:/CodecFactory") instanceof CodecFactory);
        assertSame(root, server.string_to_object("corbaloc:rir:/"));
    }

    /** Malformed URLs and unknown rir names give BAD_PARAM. */
    @Test
    public void malformed()
    {
        String[] bad = { "corbaloc:iiop:127.0.0.1:1", "corbaloc:iiop:h:99999/k", "corbaloc:foo:h/k",
                         "corbaloc:iiop:h/%4", "corbaloc:rir:,iiop:h/k", "corbaloc:rir:/NoSuch",
                         "corbaloc:iiop:/k", "corbaname:iiop:h:x#a" };
        for (int i = 0; i < bad.length; i++) {
            try {
                client.string_to_object(bad[i]);
                fail(bad[i]);
            } catch (BAD_PARAM e) {
                assertEquals(bad[i], OMGVMCID.value, e.minor & 0xfffff000);
            }
        }
    }

    /** corbaname: the context itself, a compound name through a bound context, NotFound. */
    @Test
    public void corbaname() throws Exception
    {
        NamingContextExt nc = ctx("corbaname:iiop:" + addr);
        org.omg.CORBA.Object ac = client.string_to_object("corbaloc:iiop:" + addr + "/My%20Context");
        nc.rebind(name("a", ""), ac);
        NamingContextExtHelper.unchecked_narrow(ac).rebind(name("b", "c"), nc);
        org.omg.CORBA.Object o = client.string_to_object("corbaname:iiop:" + addr + "#a/b.c");
        assertEquals(client.object_to_string(nc), client.object_to_string(o));
        assertNotNull(server.string_to_object("corbaname:rir:#a"));
        try {
            client.string_to_object("corbaname::" + addr + "/NameService#nope");
            fail();
        } catch (BAD_PARAM e) {
            assertTrue(e.getCause() instanceof NotFound);
        }
    }

    /** INS keys of local objects and unknown keys do not exist. */
    @Test
    public void insRegistry()
    {
        assertTrue(client.string_to_object("corbaloc:iiop:" + addr + "/CodecFactory")._non_existent());
        assertTrue(client.string_to_object("corbaloc:iiop:" + addr + "/Nope")._non_existent());
    }
}
