/*
 * Covers ORB plugins, the default thread pool's sizing, portable ORB initializers and a user RAS
 * manager. Plugin and initializer classes record what they run in the static calls list, which
 * tests clear before starting an ORB and read afterwards. The initializer also stores the slot it
 * allocates in the static slot field for the test to use. The init helper adds the RAS manager to
 * every ORB, and tearDown destroys the ORB after each test.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.DefaultThreadPool;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.ORBRasLogger;
import com.ibm.rmi.TestSupport;
import com.ibm.rmi.ras.DefaultORBRasLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Plugins, the thread pool, ORB initializers and a user RAS manager.
 */
public class PluginTest
{
    /**
     * Shared across tests and ORBs; tests that check it clear it first.
     */
    static final List calls = new ArrayList();
    /**
     * Written by Init.pre_init and read by the initializer test once the ORB is up.
     */
    static int slot;

    /** A RAS manager whose loggers are of their own class. */
    public static class RasManager extends DefaultORBRasManager implements ORBRasManager
    {
        public ORBRasLogger createOrbTrcLogger(String o, String p, String c, String n)
        {
            // The anonymous subclass gives the logger a class other than DefaultORBRasLogger
            // itself, which pluginsAreLoadedAndFound checks for.
            return new DefaultORBRasLogger("test", true) { };
        }
    }

    /** One plugin of each plugin interface. */
    public static class AllPlugin implements WLMPlugin, PMIPlugin, LSDPlugin
    {
        /**
         * Called once per plugin instance, even though the class implements three plugin
         * interfaces.
         */
        public void init(com.ibm.CORBA.iiop.ORB orb)
        {
            calls.add("init");
        }
    }

    /** A thread pool plugin that replaces the default one. */
    public static class Pool extends DefaultThreadPool
    {
    }

    /** An ORB initializer using each ORBInitInfo operation. */
    public static class Init extends LocalObject implements ORBInitializer
    {
        /**
         * Runs before post_init; the initial reference, slot and policy factory set up here must
         * stay visible in the finished ORB.
         */
        public void pre_init(ORBInitInfo info)
        {
            calls.add("pre");
            try {
                assertNotNull(info.codec_factory());
                info.register_initial_reference("FromInit", (Current) info.resolve_initial_references("PICurrent"));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            slot = info.allocate_slot_id();
            info.register_policy_factory(77, new ORBStartupTest.PF());
        }

        public void post_init(ORBInitInfo info)
        {
            calls.add("post");
        }
    }

    private com.ibm.CORBA.iiop.ORB orb;

    @After
    public void tearDown()
    {
        orb.destroy();
    }

    /**
     * Takes name/value pairs and always appends the RAS manager pair, so every ORB in this class
     * uses RasManager.
     */
    private void init(String... kv)
    {
        List all = new ArrayList(Arrays.asList(kv));
        all.addAll(Arrays.asList("com.ibm.CORBA.RasManager", RasManager.class.getName()));
        orb = (com.ibm.CORBA.iiop.ORB) TestSupport.init((String[]) all.toArray(new String[0]));
    }

    @Test
    public void pluginsAreLoadedAndFound()
    {
        calls.clear();
        // Plugins are named by the property suffix with an empty value. The unknown class must be
        // skipped without failing init, and Pool adds nothing to calls because it does not
        // override init.
        init("com.ibm.CORBA.ORBPluginClass." + AllPlugin.class.getName(), "",
             "com.ibm.CORBA.ORBPluginClass." + Pool.class.getName(), "",
             "com.ibm.CORBA.ORBPluginClass.no.such.Plugin", "");
        assertEquals(Arrays.asList("init"), calls);
        Object p = orb.getPlugin(AllPlugin.class.getName());
        assertNotNull(p);
        // One instance serves all three plugin roles.
        assertSame(p, orb.getWLMPlugin());
        assertSame(p, orb.getPMIServer());
        assertSame(p, orb.getLSDPlugin());
        assertEquals(1, orb.getPlugins("com.ibm.CORBA.iiop.WLM").length);
        assertTrue(Arrays.asList(orb.getPlugins()).contains(p));
        assertTrue(orb.getThreadPool() instanceof Pool);
        assertFalse(ORBRas.orbTrcLogger.getClass() == DefaultORBRasLogger.class);
    }

    @Test
    public void defaultThreadPoolHonoursSettings() throws Exception
    {
        init("com.ibm.CORBA.ThreadPool.MinimumSize", "1", "com.ibm.CORBA.ThreadPool.MaximumSize", "3",
             "com.ibm.CORBA.ThreadPool.InactivityTimeout", "200");
        // With a minimum of 1 the pool starts with one thread.
        DefaultThreadPool pool = (DefaultThreadPool) orb.getThreadPool();
        assertEquals(1, pool.getSize());
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(5);
        // Five tasks block on the release latch, so the pool grows but stops at its maximum of 3.
        for (int i = 0; i < 5; i++)
            pool.startWork(() -> {
                try {
                    release.await();
                } catch (InterruptedException ex) {
                }
                ran.countDown();
            });
        assertEquals(3, pool.getSize());
        release.countDown();
        // All five tasks must run, so the two that found no free thread still run once threads are
        // free.
        ran.await();
        // After an 800 ms idle period the extra threads must have gone, leaving the minimum of 1.
        Thread.sleep(800);
        assertEquals(1, pool.getSize());
    }

    @Test
    public void initializersRunInOrderWithWorkingInitInfo() throws Exception
    {
        calls.clear();
        // The unknown initializer class must be skipped while Init still runs pre_init and then
        // post_init.
        init("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "",
             "org.omg.PortableInterceptor.ORBInitializerClass.no.such.Init", "");
        assertEquals(Arrays.asList("pre", "post"), calls);
        Current current = (Current) orb.resolve_initial_references("FromInit");
        assertSame(orb.resolve_initial_references("PICurrent"), current);
        org.omg.CORBA.Any any = orb.create_any();
        any.insert_long(5);
        current.set_slot(slot, any);
        assertEquals(5, current.get_slot(slot).extract_long());
        // Only the slot allocated in pre_init exists, so the next id is InvalidSlot.
        assertThrows(InvalidSlot.class, () -> current.get_slot(slot + 1));
        assertNotNull(orb.get_policy_factory(77));
    }
}
