/*
 * Names each logger by component and logger name with a .msg or .trc suffix, so comp "orb" and
 * name "x" give "orb.x.trc". Only the trace logger gets true, which ties its switch to
 * ORBRas.isTrcLogging.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBRasLogger;

/**
 * Makes the default loggers, which write text lines to System.err or a file.
 */
public class DefaultORBRasManager implements ORBRasManager
{
    public ORBRasLogger createOrbMsgLogger(String org, String prod, String comp, String name)
    {
        return new DefaultORBRasLogger(comp + "." + name + ".msg", false);
    }

    public ORBRasLogger createOrbTrcLogger(String org, String prod, String comp, String name)
    {
        return new DefaultORBRasLogger(comp + "." + name + ".trc", true);
    }
}
