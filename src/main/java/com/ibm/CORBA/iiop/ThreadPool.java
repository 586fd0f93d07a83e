package com.ibm.CORBA.iiop;

/**
 * Runs the ORB's server work.
 */
public interface ThreadPool extends Plugin
{
    /** Runs the work on a thread of the pool. */
    void startWork(Runnable work);

    /** Ends the pool's threads. */
    void cleanup();
}
