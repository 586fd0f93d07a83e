/*
 * Checks that debug tracing set through ORB properties writes to the named file, and that an
 * unknown RAS manager class leaves the default logger in place. The test reads what start-up
 * traced, then applies the same debug setting twenty more times while watching the process's open
 * file descriptors.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.TestSupport;
import com.ibm.rmi.ras.DefaultORBRasLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Debug output to a file, with an unknown RAS manager falling back to the default.
 */
public class LoggingTest
{
    @Test
    public void debugWritesTraceToTheOutputFile() throws Exception
    {
        File log = File.createTempFile("orb", ".log");
        org.omg.CORBA.ORB orb = TestSupport.init("com.ibm.CORBA.Debug", "trace",
            "com.ibm.CORBA.Debug.Output", log.getPath(), "com.ibm.CORBA.RasManager", "no.such.Manager");
        try {
            // The RasManager property names a class that does not exist, so the ORB must still
            // have come up with the default trace logger.
            assertTrue(ORBRas.orbTrcLogger instanceof DefaultORBRasLogger);
            assertTrue(ORBRas.isTrcLogging);
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text.contains("initializeInterceptors"));
            assertTrue(text.contains("Setting ThreadPool plugin=com.ibm.CORBA.iiop.DefaultThreadPool"));
            // /proc/self/fd lists this process's open descriptors, so the check needs a Linux-like
            // system. An unchanged count after twenty identical settings shows that re-applying
            // the setting leaves no extra files open, while the growing file shows tracing goes
            // on.
            int fds = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++)
                ((com.ibm.rmi.corba.ORB) orb).setProperty("com.ibm.CORBA.Debug", "trace");
            assertEquals(fds, new File("/proc/self/fd").list().length);
            assertTrue(Files.size(log.toPath()) > text.length());
        } finally {
            orb.destroy();
        }
    }
}
