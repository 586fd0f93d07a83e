/*
 * Extends the base ORB with creating the bootstrap server and with the ordered shutdown and
 * destroy of its adapters, transport and threads.
 */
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
     * Deactivates the POA managers, closes the listener and, after the requests in progress if waiting
     * (BAD_INV_ORDER in one), the connections; wakes run(), cleans up the thread pool; leaves it INACTIVE.
     */
    public void shutdown(boolean wait_for_completion)
    {
        checkState();
        // A thread serving a request cannot wait for requests to finish, since it would wait for
        // itself.
        if (wait_for_completion && getTransportManager().serving.contains(Thread.currentThread()))
            throw new org.omg.CORBA.BAD_INV_ORDER(0x4F4D0003, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        ((com.ibm.rmi.poa.POAImpl) getSubcontractRegistry().getServerSubcontract(2)).deactivate();
        getTransportManager().close(wait_for_completion);
        setState(INACTIVE);
        // The state is set to INACTIVE before the threads waiting on shutdownObj are woken.
        synchronized (shutdownObj) {
            shutdownObj.notifyAll();
        }
        getThreadPool().cleanup();
    }

    /**
     * Shuts the ORB down if it is still active and marks it DESTROYED.
     */
    public void destroy()
    {
        // Only an ACTIVE ORB is shut down, so destroy after shutdown does not reach checkState
        // again.
        if (getState() == ACTIVE)
            shutdown(true);
        setState(DESTROYED);
    }
}
