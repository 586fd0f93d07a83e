/*
 * Reads the Implementation-Version from each class's package. logVersions writes to the trace
 * logger only when tracing is on. checkVersions always compares the two versions and reports a
 * mismatch through the message logger.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

/**
 * Logs the versions of the ORB and the JVM, and checks that the ORB's packages match.
 */
public class Version
{
    public static void logVersions()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, "com.ibm.rmi.util.Version", "logVersions",
                                      "ORB version " + version(com.ibm.CORBA.iiop.ORB.class)
                                      + ", JVM " + System.getProperty("java.vm.name") + " "
                                      + System.getProperty("java.version"));
    }

    /** Logs a message when the com.ibm.CORBA and com.ibm.rmi classes come from different versions. */
    public static void checkVersions()
    {
        String corba = version(com.ibm.CORBA.iiop.ORB.class);
        String rmi = version(com.ibm.rmi.ORB.class);
        // Two "unknown" values compare equal, so classes without version attributes produce no
        // message.
        if (!corba.equals(rmi))
            ORBRas.orbMsgLogger.trace(8208L, "com.ibm.rmi.util.Version", "checkVersions",
                                      "ORB class versions differ: com.ibm.CORBA " + corba
                                      + ", com.ibm.rmi " + rmi);
    }

    private static String version(Class cls)
    {
        Package p = cls.getPackage();
        String v = (p == null) ? null : p.getImplementationVersion();
        // A class with no package, or a package with no Implementation-Version, reports "unknown".
        return (v == null) ? "unknown" : v;
    }
}
