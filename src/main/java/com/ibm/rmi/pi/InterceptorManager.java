package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.GIOPMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Runs the ORB initializers, keeps the interceptors they add and starts their interception points.
 */
public class InterceptorManager
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();
    private int slotCount = 0;
    private CurrentImpl current;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb)
    {
        this.orb = (com.ibm.rmi.iiop.ORB) orb;
    }

    /**
     * Instantiates each named ORBInitializer (a class that fails to load or construct is skipped)
     * and calls pre_init on each; returns what runPostInit takes.
     */
    public Object runPreInit(List names)
    {
        List initializers = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            try {
                Class cls = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                initializers.add(cls.getDeclaredConstructor().newInstance());
            } catch (Throwable ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit", ex);
            }
        }
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this, initializers);
        for (Iterator it = initializers.iterator(); it.hasNext();) {
            try {
                ((ORBInitializer) it.next()).pre_init(info);
            } catch (RuntimeException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit", ex);
            }
        }
        return info;
    }

    /** Calls post_init on each initializer that runPreInit made. */
    public void runPostInit(Object info)
    {
        ORBInitInfoImpl initInfo = (ORBInitInfoImpl) info;
        for (Iterator it = initInfo.initializers.iterator(); it.hasNext();) {
            try {
                ((ORBInitializer) it.next()).post_init(initInfo);
            } catch (RuntimeException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPostInit", ex);
            }
        }
    }

    /** Fixes the number of PICurrent slots once the initializers have run. */
    public void initComplete(CurrentImpl current)
    {
        current.setSlotCount(slotCount);
        this.current = current;
    }

    synchronized int allocateSlotId()
    {
        return slotCount++;
    }

    /** Adds an interceptor; DuplicateName for a second one of the same non-empty name. */
    void add(List list, Interceptor interceptor) throws DuplicateName
    {
        String name = interceptor.name();
        for (Iterator it = list.iterator(); it.hasNext();)
            if (name.length() > 0 && name.equals(((Interceptor) it.next()).name()))
                throw new DuplicateName(name);
        list.add(interceptor);
    }

    public List getClientInterceptors()
    {
        return clientInterceptors;
    }

    public List getServerInterceptors()
    {
        return serverInterceptors;
    }

    public List getIORInterceptors()
    {
        return iorInterceptors;
    }

    /** True when collocated calls take the remote path, through the request interceptors. */
    public boolean interceptsLocal()
    {
        return !orb.noLocalInterceptors() && clientInterceptors.size() + serverInterceptors.size() > 0;
    }

    /** Lets the IOR interceptors add components to a profile this ORB makes. */
    public void establishComponents(Profile p)
    {
        for (Iterator it = iorInterceptors.iterator(); it.hasNext();) {
            try {
                ((IORInterceptor) it.next()).establish_components(new IORInfoImpl(p));
            } catch (RuntimeException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "establishComponents", ex);
            }
        }
    }

    /** Runs send_request; null without client interceptors. */
    public RequestInfoImpl sendRequest(ClientGIOP.Call c)
    {
        if (clientInterceptors.isEmpty())
            return null;
        RequestInfoImpl ri = new RequestInfoImpl(orb, clientInterceptors, c, null, (Any[]) current.getSlots().clone());
        ri.exception = ri.start(false);
        return ri;
    }

    /** Runs the server starting points, then the subcontract. */
    public OutputStream dispatch(ServerSubcontract sc, GIOPMessage m)
    {
        if (!serverInterceptors.isEmpty()) {
            current.setSlots(null);
            RequestInfoImpl ri = m.info = new RequestInfoImpl(orb, serverInterceptors, null, m, current.getSlots());
            Exception e = ri.start(false);
            e = e != null ? e : ri.start(true);
            if (e instanceof SystemException)
                throw (SystemException) e;
            if (e != null)
                return m.createLocationForward(orb.objectToIOR(ri.forward));
        }
        return sc.dispatch(m.key, m.operation, m.in, m);
    }
}
