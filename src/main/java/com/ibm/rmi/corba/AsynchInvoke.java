/*
 * Invokes a DII request on whatever thread runs it, then notifies the ORB if asked to.
 */
package com.ibm.rmi.corba;

/** Runs a deferred DII request and, when told, tells the ORB a response came. */
public class AsynchInvoke implements Runnable
{
    private final ORB orb;
    private final RequestImpl req;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl req, boolean notifyORB)
    {
        this.orb = orb;
        this.req = req;
        this.notifyORB = notifyORB;
    }

    public void run()
    {
        try {
            // System exceptions are caught so the notification below still happens.
            req.invoke();
        } catch (org.omg.CORBA.SystemException e) {
            // kept in the request's env()
        }
        if (notifyORB)
            orb.notifyResponse();
    }
}
