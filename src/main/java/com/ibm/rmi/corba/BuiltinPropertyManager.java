/*
 * Gives the ORB the list of property names it reads, loads their values through the ORB, and lets
 * single properties be changed afterwards. getProperties() must run before getProperty or
 * setProperty, because it creates the Properties table they use. Each later call replaces that
 * table.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;

import java.util.Properties;

/**
 * Manages the properties the ORB itself reads.
 */
public class BuiltinPropertyManager implements PropertyManager
{
    /**
     * Passed to readProperties as the names to look up; getPropertyNames returns this same array.
     */
    private static final String[] names = {
        "com.ibm.CORBA.RasManager", "com.ibm.CORBA.Debug", "com.ibm.CORBA.Debug.Output",
        "com.ibm.CORBA.BootstrapHost", "com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.LocalHost",
        "com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.ORBCharEncoding", "com.ibm.CORBA.ORBWCharDefault",
        "com.ibm.CORBA.enableClientCallbacks", "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.NoLocalInterceptors", "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.FragmentSize",
        "com.ibm.CORBA.MaxBufferPoolSize", "com.ibm.CORBA.requestRetriesCount",
        "com.ibm.CORBA.requestRetriesDelay", "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.LocateRequestTimeout", "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.GIOPAddressingDisposition",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ThreadPool.IsGrowable",
        "com.ibm.CORBA.ThreadPool.MaximumSize", "com.ibm.CORBA.ThreadPool.MinimumSize",
        "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "org.omg.CORBA.ORBInitialHost", "org.omg.CORBA.ORBInitialPort", "org.omg.CORBA.ORBInitialServices",
        "com.sun.CORBA.ORBServerPort", "com.sun.CORBA.ORBServerHost" };

    /**
     * The name passed to readProperties separately, as urlNames.
     */
    private static final String[] urlNames = { "com.ibm.CORBA.InitialReferencesURL" };

    private final com.ibm.CORBA.iiop.ORB orb;
    private Properties props;

    public BuiltinPropertyManager(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /** Reads the managed properties from every source and fills in the defaults. */
    public Properties getProperties()
    {
        // props is kept so that getProperty and setProperty work on this same table.
        props = orb.readProperties(this, names, urlNames);
        orb.checkPropertyDefaults(props);
        return props;
    }

    public String[] getPropertyNames()
    {
        return names;
    }

    public String getProperty(String name)
    {
        // Reads the table loaded by the last getProperties call; a name that is absent gives null.
        return props.getProperty(name);
    }

    /** Stores the value and parses the properties again, so the ORB's setting changes. */
    public boolean setProperty(String name, String value)
    {
        // Any name is accepted, not only the managed ones, and the whole table is parsed again;
        // the result is always true.
        props.put(name, value);
        orb.parseProperties(props);
        return true;
    }
}
