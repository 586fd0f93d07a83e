/*
 * Plugin contract that runs each connection's reader Runnable.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/**
 * Runs the reader of each connection.
 */
public interface ReaderPool extends Plugin
{
    void startReader(Runnable reader);
}
