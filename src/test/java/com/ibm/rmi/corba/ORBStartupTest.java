/*
 * Exercises ORB.init and the settings it derives: state after start-up, applet parameters, the
 * precedence of property sources, range clamps, runtime setProperty, initial references, the
 * run/shutdown/destroy lifecycle, and value and policy factories. Each test builds its own ORB
 * through the init helper or ORB.init and stores it in the orb field, which tearDown destroys
 * after every test. Tests that change system properties restore them before asserting, so later
 * tests are not affected.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.TestSupport;

import java.applet.*;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * Start-up and configuration of the ORB through ORB.init.
 */
public class ORBStartupTest
{
    /**
     * Common prefix of the ORB property names used below.
     */
    private static final String P = "com.ibm.CORBA.";
    private com.ibm.CORBA.iiop.ORB orb;

    /**
     * Runs after every test, including the lifecycle test that has already destroyed its ORB, so a
     * second destroy must not throw.
     */
    @After
    public void tearDown()
    {
        orb.destroy();
    }

    /**
     * Takes command-line arguments plus name/value pairs and keeps the resulting ORB for tearDown.
     */
    private void init(String[] args, String... kv)
    {
        orb = (com.ibm.CORBA.iiop.ORB) TestSupport.init(args, kv);
    }

    @Test
    public void initReachesActiveWithInitialServices()
    {
        init(new String[0]);
        assertEquals(ORB.ACTIVE, orb.getState());
        assertTrue(Arrays.asList(orb.list_initial_services()).containsAll(
            Arrays.asList("CodecFactory", "PICurrent", "POACurrent", "RootPOA", "DynAnyFactory")));
    }

    /**
     * The applet stub answers only two parameters; every other name yields null, so the ORB must
     * fall back to its defaults for them.
     */
    @Test
    public void appletParametersAreRead() throws Exception
    {
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase()
            {
                try {
                    return new URL("http://127.0.0.1/code/page.html");
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            public String getParameter(String name)
            {
                return name.equals(P + "RequestTimeout") ? "5" : name.equals(P + "InitialReferencesURL") ? "refs" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        orb = (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(applet, TestSupport.props());
        assertEquals(ORB.ACTIVE, orb.getState());
        // The RequestTimeout parameter is given in seconds and read back in milliseconds: 5
        // becomes 5000.
        assertEquals(5000, orb.getRequestTimeout());
        assertEquals("http://127.0.0.1/code/refs", orb.getProperty(P + "InitialReferencesURL"));
    }

    /**
     * Sets the same settings in four sources to show their order of precedence: orb.properties in
     * user.home (all 1), system properties (2), the properties passed to init (3), and
     * command-line arguments (4). Each setting takes the value of the last source that names it.
     */
    @Test
    public void laterSourcesWinAndOldNamesMap() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        Files.writeString(new File(home, "orb.properties").toPath(), P + "RequestTimeout=1\n" + P
            + "LocateRequestTimeout=1\n" + P + "FragmentTimeout=1\n" + P + "requestRetriesDelay=1\n");
        // The previous home is kept so the finally block can restore it.
        String oldHome = System.setProperty("user.home", home.getPath());
        for (String n : new String[] { "LocateRequestTimeout", "FragmentTimeout", "requestRetriesDelay" })
            System.setProperty(P + n, "2");
        try {
            init(new String[] { "-ORBrequestRetriesDelay", "4", "-ORBInitialPort", "1234",
                                "-ORBDefaultInitRef", "corbaloc::127.0.0.1:1" },
                 P + "FragmentTimeout", "3", P + "requestRetriesDelay", "3", "com.sun.CORBA.ORBServerPort", "0");
        } finally {
            System.setProperty("user.home", oldHome);
            // The ORB has already read the system properties during init, so clearing every
            // com.ibm.CORBA. entry here keeps them from leaking into later tests without changing
            // this ORB.
            System.getProperties().keySet().removeIf(k -> ((String) k).startsWith(P));
        }
        // RequestTimeout appears only in the file, so 1 second gives 1000; LocateRequestTimeout is
        // overridden by the system property (2), and FragmentTimeout by the init properties (3).
        assertEquals(1000, orb.getRequestTimeout());
        assertEquals(2000, orb.getLocateRequestTimeout());
        assertEquals(3000, orb.getFragmentTimeout());
        // The argument value 4 beats 3 and 2, and is taken as is, not multiplied by 1000 like the
        // timeouts.
        assertEquals(4, orb.getRequestRetriesDelay());
        assertEquals(1234, orb.getBootstrapPort());
        // The older com.sun.CORBA.ORBServerPort name is mapped onto ListenerPort.
        assertEquals("0", orb.getProperty(P + "ListenerPort"));
        assertNotNull(orb.resolve_initial_references("Nope")); // from the default initial reference
    }

    @Test
    public void defaultsAndClamps()
    {
        // Passes out-of-range or odd values so the assertions can show how each is corrected.
        // RequestTimeout 400 becomes 300000 ms, FragmentTimeout -1 becomes 300000,
        // LocateRequestTimeout -3 becomes 0, and requestRetriesCount 20 becomes 10. The checks
        // below cover the remaining settings.
        init(new String[0], P + "LocalHost", "", P + "requestRetriesCount", "20", P + "RequestTimeout", "400",
             P + "LocateRequestTimeout", "-3", P + "FragmentTimeout", "-1", P + "FragmentSize", "1001",
             P + "BufferSize", "10", P + "MaxOpenConnections", "20", P + "ServerSocketQueueDepth", "3",
             P + "GIOPAddressingDisposition", "7", P + "ThreadPool.MaximumSize", "5",
             P + "ThreadPool.MinimumSize", "8", P + "ThreadPool.InactivityTimeout", "-9",
             P + "ORBCharEncoding", "UTF16", P + "enableClientCallbacks", "true", P + "enableLocateRequest", "true",
             P + "NoLocalInterceptors", "true", P + "SendingContextRunTimeSupported", "no",
             P + "ORBWCharDefault", "ucs2", P + "ServerId", "42", P + "ThreadPool.IsGrowable", "");
        // No port was given, so the bootstrap port keeps its default.
        assertEquals(2809, orb.getBootstrapPort());
        assertFalse(orb.getLocalHost().equals(""));
        assertEquals(10, orb.getRequestRetriesCount());
        assertEquals(300000, orb.getRequestTimeout());
        assertEquals(0, orb.getLocateRequestTimeout());
        assertEquals(300000, orb.getFragmentTimeout());
        // A FragmentSize of 1001 comes back as 1000, and a BufferSize of 10 as 24.
        assertEquals(1000, orb.getFragmentSize());
        assertNotNull(orb.getBufferPool());
        assertEquals(24, orb.getBufferSize());
        // MaxOpenConnections 20 sets the high water mark to 20, and the low water mark derived
        // from it is 15.
        assertEquals(20, orb.getHighWaterMark());
        assertEquals(15, orb.getLowWaterMark());
        assertEquals(50, orb.getSocketQueueDepth());
        assertEquals(0, orb.getAddressingDisposition());
        // The minimum size of 8 exceeds the maximum of 5, so the minimum is held at 5; an
        // inactivity timeout of -9 becomes -1.
        assertEquals(5, orb.getThreadPoolMinSize());
        assertEquals(-1, orb.getThreadPoolTimeOut());
        assertEquals(0x05010001, orb.getCharEncoding());
        assertTrue(orb.getClientCallback() && orb.getLocateRequest() && orb.noLocalInterceptors());
        assertFalse(orb.getCbSupported());
        assertEquals(0x00010100, orb.getWCharDefault());
        assertEquals(42, orb.getServerId());
        // An empty IsGrowable value still yields true.
        assertTrue(orb.getThreadPoolIsGrowable());
    }

    @Test
    public void setPropertyChangesTheSetting()
    {
        init(new String[0]);
        // setProperty returns true and updates both the stored string and the derived value: 7
        // seconds becomes 7000 ms. An unknown name returns false.
        assertTrue(orb.setProperty(P + "RequestTimeout", "7"));
        assertEquals("7", orb.getProperty(P + "RequestTimeout"));
        assertEquals(7000, orb.getRequestTimeout());
        assertFalse(orb.setProperty("no.such.Property", "1"));
    }

    /**
     * Initial references come from three sources: an -ORBInitRef argument, a properties file named
     * by InitialReferencesURL, and an org.omg.CORBA.ORBInitRef.* property. Each corbaloc:rir:/X
     * value must resolve to the very object the ORB returns for X.
     */
    @Test
    public void initialReferences() throws Exception
    {
        File services = File.createTempFile("services", ".properties");
        Files.writeString(services.toPath(), "Svc=corbaloc:rir:/DynAnyFactory\n");
        init(new String[] { "-ORBInitRef", "Arg=corbaloc:rir:/PICurrent" },
             P + "InitialReferencesURL", services.toURI().toString(),
             "org.omg.CORBA.ORBInitRef.Prop", "corbaloc:rir:/CodecFactory");
        org.omg.CORBA.Object current = orb.resolve_initial_references("PICurrent");
        assertSame(current, orb.resolve_initial_references("Arg"));
        assertSame(orb.resolve_initial_references("CodecFactory"), orb.resolve_initial_references("Prop"));
        assertSame(orb.resolve_initial_references("DynAnyFactory"), orb.resolve_initial_references("Svc"));
        orb.register_initial_reference("Mine", current);
        assertSame(current, orb.resolve_initial_references("Mine"));
        assertTrue(Arrays.asList(orb.list_initial_services()).contains("Mine"));
        // A name that is already registered is rejected with InvalidName; a null object is
        // rejected with BAD_PARAM.
        assertThrows(InvalidName.class, () -> orb.register_initial_reference("Mine", current));
        assertThrows(BAD_PARAM.class, () -> orb.register_initial_reference("Null", null));
        assertThrows(InvalidName.class, () -> orb.resolve_initial_references("Unknown"));
    }

    @Test
    public void runReturnsAfterShutdownAndStatesCheck() throws Exception
    {
        init(new String[0]);
        // run blocks the calling thread until shutdown, so it runs on its own thread and the test
        // waits up to 5 s for it to end.
        Thread t = new Thread(() -> orb.run());
        t.start();
        Thread.sleep(200);
        orb.shutdown(true);
        t.join(5000);
        assertFalse(t.isAlive());
        // After shutdown, operations throw BAD_INV_ORDER; after destroy they throw
        // OBJECT_NOT_EXIST instead.
        assertThrows(BAD_INV_ORDER.class, () -> orb.create_any());
        orb.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, () -> orb.create_any());
    }

    /** Default value factory found by repository id. */
    public static class ValDefaultFactory implements org.omg.CORBA.portable.ValueFactory
    {
        /**
         * Returns a fixed string, so a lookup succeeds without any value class being present.
         */
        public Serializable read_value(InputStream in)
        {
            return "v";
        }
    }

    /** A policy factory that makes no policy. */
    public static class PF extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.PolicyFactory
    {
        /**
         * Makes no policy, so registration can be tested without a real policy type.
         */
        public org.omg.CORBA.Policy create_policy(int type, org.omg.CORBA.Any value)
        {
            return null;
        }
    }

    @Test
    public void valueAndPolicyFactories() throws Exception
    {
        init(new String[0]);
        // No Val class exists; the lookup for the ORBStartupTest$Val repository id must find the
        // nested class whose name adds DefaultFactory to that name.
        assertTrue(orb.lookup_value_factory("IDL:com/ibm/rmi/corba/ORBStartupTest$Val:1.0") instanceof ValDefaultFactory);
        ValDefaultFactory f = new ValDefaultFactory();
        // register_value_factory returns the factory it replaces: null the first time, then f.
        assertNull(orb.register_value_factory("IDL:X:1.0", f));
        assertSame(f, orb.register_value_factory("IDL:X:1.0", new ValDefaultFactory()));
        orb.unregister_value_factory("IDL:X:1.0");
        // A second unregister of the same id, or a lookup of an unknown id, throws BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:X:1.0"));
        assertThrows(BAD_PARAM.class, () -> orb.lookup_value_factory("IDL:no/Such:1.0"));
        orb.register_policy_factory(99, new PF());
        // A policy type can be registered only once.
        assertThrows(BAD_INV_ORDER.class, () -> orb.register_policy_factory(99, new PF()));
        // Type 98 has no factory, so create_policy fails with PolicyError reason 0.
        assertEquals(0, assertThrows(PolicyError.class, () -> orb.create_policy(98, orb.create_any())).reason);
    }
}
