/*
 * Factory for the ORB's message and trace loggers, each made from the org, prod, comp and name
 * strings.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRasLogger;

/**
 * Makes the ORB's message and trace loggers. com.ibm.CORBA.RasManager may name another
 * implementation.
 */
public interface ORBRasManager
{
    ORBRasLogger createOrbMsgLogger(String org, String prod, String comp, String name);

    ORBRasLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
