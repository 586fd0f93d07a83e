package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread and, when told, tells the ORB a response came.
 */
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
        req.doInvoke();
        if (notifyORB)
            orb.notifyResponse();
    }
}
