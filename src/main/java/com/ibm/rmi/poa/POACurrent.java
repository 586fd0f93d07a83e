/*
 * Answers PortableServer::Current queries from the per-thread context that POAImpl.dispatch
 * installs around each servant call; outside a request, every query raises NoContext.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.NoContext;

/** PortableServer::Current: the POA, id, reference and servant of this thread's request; else NoContext. */
public class POACurrent extends LocalObject implements Current
{
    /** Per thread, {POA, object id, servant} of the innermost request POAImpl runs, or null. */
    static final ThreadLocal<Object[]> context = new ThreadLocal<>();

    private static Object[] get() throws NoContext
    {
        Object[] c = context.get();
        if (c == null)
            throw new NoContext();
        return c;
    }

    public POA get_POA() throws NoContext { return (POA) get()[0]; }

    /**
     * Returns a copy, so callers cannot change the stored id.
     */
    public byte[] get_object_id() throws NoContext { return ((byte[]) get()[1]).clone(); }

    /**
     * The reference is rebuilt from the current request's POA and id through this_object.
     */
    public org.omg.CORBA.Object get_reference() throws NoContext { return ((POAImpl) get_POA()).this_object(get_servant()); }

    public Servant get_servant() throws NoContext { return (Servant) get()[2]; }
}
