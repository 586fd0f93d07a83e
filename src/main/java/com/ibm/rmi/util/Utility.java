/*
 * Collects static helpers: dprint forwards to the trace logger only when trace logging is on,
 * three methods share a tie-to-stub map, and getFactory maps a repository id to a default value
 * factory class.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Helpers of the ORB: debug output, the stubs cached for ties and value factory lookup.
 */
public class Utility
{
    /** Stubs read back in this ORB for references to its own connected ties, by tie. */
    private static final Map stubsForTies = new WeakHashMap();

    public static void dprint(Object obj, String msg)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, obj, "dprint", msg);
    }

    public static void putStubForTie(Object tie, org.omg.CORBA.Object stub)
    {
        // WeakHashMap is not thread-safe, so every access locks the map; its keys are held weakly,
        // so an entry goes away once its tie is unreachable.
        synchronized (stubsForTies) {
            stubsForTies.put(tie, stub);
        }
    }

    public static org.omg.CORBA.Object getStubForTie(Object tie)
    {
        synchronized (stubsForTies) {
            return (org.omg.CORBA.Object) stubsForTies.get(tie);
        }
    }

    public static void purgeStubForTie(org.omg.CORBA.Object tie)
    {
        synchronized (stubsForTies) {
            stubsForTies.remove(tie);
        }
    }

    /**
     * Loads the default value factory named by an IDL repository id: IDL:a/b/C:1.0 gives
     * a.b.CDefaultFactory. MARSHAL if there is none.
     */
    public static ValueFactory getFactory(Class clz, String codebase, org.omg.CORBA.ORB orb, String repositoryId)
    {
        try {
            // Taking from index 4 to the last colon drops the "IDL:" prefix and the version. An id
            // with nothing there, such as "IDL:", makes substring throw, and that ends as MARSHAL
            // like any other failure.
            String name = repositoryId.substring(4, repositoryId.lastIndexOf(':')).replace('/', '.');
            return (ValueFactory) Util.loadClass(name + "DefaultFactory", codebase, null).newInstance();
        } catch (Exception ex) {
            throw new MARSHAL("No value factory for " + repositoryId + ": " + ex,
                              1229125899, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
