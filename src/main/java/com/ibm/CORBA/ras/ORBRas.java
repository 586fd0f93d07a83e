/*
 * Holds process-wide static logger references and flags that every ORB in the process shares.
 */
package com.ibm.CORBA.ras;

/**
 * The ORB's loggers, shared by every ORB of the process.
 */
public class ORBRas
{
    /** True while the trace logger writes; set by that logger's setLogging. */
    public static boolean isTrcLogging = false;

    /** The trace logger, made when the first ORB parses its properties. */
    public static ORBRasLogger orbTrcLogger;

    /**
     * The message logger, shared across ORBs in the same way as the trace logger.
     */
    public static ORBRasLogger orbMsgLogger;

    /** True when the first ORB runs in an applet. */
    public static boolean isRunningInApplet = false;
}
