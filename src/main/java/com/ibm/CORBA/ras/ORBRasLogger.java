/*
 * Declares the tracing calls the ORB makes: entry and exit around methods, exceptions and text,
 * each tagged with a type, the calling object and the method name, plus on/off and output control.
 */
package com.ibm.CORBA.ras;

/**
 * A logger of the ORB. It writes only while logging is on; "{0}" in a trace text takes the
 * parameter.
 */
public interface ORBRasLogger
{
    void entry(long type, Object obj, String method);

    void entry(long type, Object obj, String method, Object parm);

    void exit(long type, Object obj, String method);

    void exit(long type, Object obj, String method, Object parm);

    void exception(long type, Object obj, String method, Throwable ex);

    void trace(long type, Object obj, String method, String text);

    void trace(long type, Object obj, String method, String text, Object parm);

    void setLogging(boolean on);

    /** Sends the output to the named file; null or empty gives System.err. */
    void setLoggingOutput(String fileName);
}
