/*
 * Base for the ORB classes; it creates the transport manager the first time it is asked for.
 */
package com.ibm.rmi;

import com.ibm.CORBA.transport.TransportManager;

/**
 * Root of the ORB class hierarchy: holds the ORB's transport manager.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    private TransportManager transportManager;

    /**
     * Synchronized so that concurrent first calls share one TransportManager.
     */
    public synchronized TransportManager getTransportManager()
    {
        if (transportManager == null)
            transportManager = new TransportManager(this);
        return transportManager;
    }
}
