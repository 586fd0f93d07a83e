/*
 * Builds Properties for ORB.init with the ORB class and loopback hosts preset, then applies the
 * caller's pairs, which can override them.
 */
package com.ibm.rmi;

import java.util.Properties;

/**
 * Starts test ORBs the way programs do, on the loopback address.
 */
public class TestSupport
{
    /** ORB.init with the ORB class, loopback hosts and the given key/value pairs. */
    public static org.omg.CORBA.ORB init(String... keyValues)
    {
        return init(new String[0], keyValues);
    }

    /** ORB.init with arguments, the ORB class, loopback hosts and the given key/value pairs. */
    public static org.omg.CORBA.ORB init(String[] args, String... keyValues)
    {
        return org.omg.CORBA.ORB.init(args, props(keyValues));
    }

    /** The init Properties: ORB class, loopback hosts, then the given pairs. */
    public static Properties props(String... keyValues)
    {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        // Pairs go in after the defaults, so a repeated key wins; a last key without a value is
        // skipped, so ("a","1","b") sets only a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            p.put(keyValues[i], keyValues[i + 1]);
        return p;
    }
}
