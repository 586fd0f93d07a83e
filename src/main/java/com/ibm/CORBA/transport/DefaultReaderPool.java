/*
 * Starts each reader Runnable on its own daemon thread, so open readers never keep the JVM alive.
 */
package com.ibm.CORBA.transport;

/**
 * The default reader pool: one reader thread per connection.
 */
public class DefaultReaderPool implements ReaderPool
{
    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
    }

    public void startReader(Runnable reader)
    {
        Thread t = new Thread(reader, "ORB reader");
        t.setDaemon(true);
        t.start();
    }
}
