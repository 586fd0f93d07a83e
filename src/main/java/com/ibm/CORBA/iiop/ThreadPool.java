/*
 * Plugin contract: startWork queues work, and cleanup ends the pool.
 */
package com.ibm.CORBA.iiop;

/**
 * Runs the ORB's server work.
 */
public interface ThreadPool extends Plugin
{
    void startWork(Runnable work);

    void cleanup();
}
