package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Runs the ORB initializers and keeps the interceptors they add.
 */
public class InterceptorManager
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final List clientInterceptors = new ArrayList();
    private final List serverInterceptors = new ArrayList();
    private final List iorInterceptors = new ArrayList();
    private int slotCount = 0;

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
}
