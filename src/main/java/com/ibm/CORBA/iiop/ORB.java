package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.BootstrapServer;

/**
 * The ORB class that programs name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    /**
     * Makes the bootstrap server that answers initial reference requests under the key INIT on
     * this ORB's listener.
     */
    public void createBootstrapServer(Profile profile)
    {
        ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).setBootstrapServer(new BootstrapServer(this));
    }

    /**
     * Wakes run(), closes the listener and the connections, cleans up the thread pool and leaves
     * the ORB INACTIVE.
     */
    public void shutdown(boolean wait_for_completion)
    {
        checkState();
        setState(INACTIVE);
        synchronized (shutdownObj) {
            shutdownObj.notifyAll();
        }
        getTransportManager().close();
        getThreadPool().cleanup();
    }

    /**
     * Shuts the ORB down if it is still active and marks it DESTROYED.
     */
    public void destroy()
    {
        if (getState() == ACTIVE)
            shutdown(true);
        setState(DESTROYED);
    }
}
