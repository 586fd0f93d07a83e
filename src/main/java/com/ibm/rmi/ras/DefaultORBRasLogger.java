/*
 * Writes each call as one line of date, logger name, caller, method and text, but only after
 * setLogging(true), and entry, exit, exception and trace all reduce to write. The stream starts as
 * System.err, and setLoggingOutput swaps it for an appending, auto-flushing file stream. Both
 * methods hold the same monitor, so a line never goes to a stream while it is being closed.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.*;

import java.io.*;
import java.text.MessageFormat;
import java.util.Date;

/**
 * The default logger: one line a record, to System.err or to the file set as its output.
 */
public class DefaultORBRasLogger implements ORBRasLogger
{
    private final String name;
    private final boolean isTrace;
    private boolean logging = false;
    private PrintStream out = System.err;
    private String file;

    public DefaultORBRasLogger(String name, boolean isTrace)
    {
        this.name = name;
        this.isTrace = isTrace;
    }

    public void entry(long type, Object obj, String method) { write(obj, method, "Entry"); }

    public void entry(long type, Object obj, String method, Object parm) { write(obj, method, "Entry " + parm); }

    public void exit(long type, Object obj, String method) { write(obj, method, "Exit"); }

    public void exit(long type, Object obj, String method, Object parm) { write(obj, method, "Exit " + parm); }

    public void exception(long type, Object obj, String method, Throwable ex) { write(obj, method, String.valueOf(ex)); }

    public void trace(long type, Object obj, String method, String text) { write(obj, method, text); }

    public void trace(long type, Object obj, String method, String text, Object parm)
    {
        // A text holding the {0} placeholder is formatted with parm, so "got {0}" with 5 gives
        // "got 5"; any other text gets parm appended after a space.
        write(obj, method, text.indexOf("{0}") >= 0 ? MessageFormat.format(text, new Object[] { parm }) : text + " " + parm);
    }

    public void setLogging(boolean on)
    {
        logging = on;
        // A trace logger also mirrors the flag into ORBRas.isTrcLogging, which callers test before
        // they build trace text.
        if (isTrace)
            ORBRas.isTrcLogging = on;
    }

    public synchronized void setLoggingOutput(String fileName)
    {
        // A name equal to the current one, including null twice, keeps the current stream open.
        if (java.util.Objects.equals(fileName, file))
            return;
        // The old file stream is closed first; System.err itself is never closed.
        if (out != System.err)
            out.close();
        out = System.err;
        // A null or empty name ends with output on System.err.
        if ((file = fileName) == null || fileName.equals(""))
            return;
        try {
            out = new PrintStream(new FileOutputStream(fileName, true), true);
        } catch (IOException ex) {
            System.err.println(name + ": cannot write " + fileName + ": " + ex);
        }
    }

    private synchronized void write(Object obj, String method, String text)
    {
        if (!logging)
            return;
        String who = obj instanceof String s ? s : obj == null ? "" : obj.getClass().getName();
        out.println(new Date() + " " + name + " " + who + " " + method + " " + text);
    }
}
