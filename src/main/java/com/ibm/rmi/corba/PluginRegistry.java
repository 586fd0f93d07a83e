/*
 * Loads ORB plugin classes by name through the thread's context class loader, creates each with
 * its no-argument constructor and initialises it with the ORB. Each group method picks the first
 * working class of one prerequisite type from the name list, falling back to a built-in default,
 * and removes the matching names so a later loadPlugins call does not load them again. Every
 * plugin is indexed under its class name and each Plugin sub-interface its class hierarchy
 * implements, so getPlugin finds it by interface name too.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.*;

import java.util.*;

/** Loads the com.ibm.CORBA.ORBPluginClass.* plugins; finds each by class and plugin interface name. */
public class PluginRegistry
{
    private final ORB orb;
    private final Map elements = new HashMap();
    private final List plugins = new ArrayList();

    public PluginRegistry(ORB orb)
    {
        this.orb = orb;
    }

    /** Groups one to three take out of the list the thread pool, reader pool and transport, else add the default. */
    public void loadPrereqPluginsGroupOne(List names)
    {
        loadPrereq(names, ThreadPool.class, DefaultThreadPool.class);
    }

    public void loadPrereqPluginsGroupTwo(List names)
    {
        loadPrereq(names, ReaderPool.class, DefaultReaderPool.class);
    }

    public void loadPrereqPluginsGroupThree(List names)
    {
        loadPrereq(names, Transport.class, DefaultTransport.class);
    }

    /** Instantiates and initialises the plugins left in the list. */
    public void loadPlugins(List names)
    {
        for (Iterator it = names.iterator(); it.hasNext();)
            add(load((String) it.next()));
    }

    public Object getElement(String name)
    {
        return getPlugin(name);
    }

    public synchronized Plugin getPlugin(String name)
    {
        return (Plugin) elements.get(name);
    }

    public synchronized Plugin[] getPlugins(String prefix)
    {
        List found = new ArrayList();
        for (Iterator it = elements.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // One plugin sits under several keys, so the contains check keeps each once; the order
            // follows the HashMap and is unspecified.
            if (((String) e.getKey()).startsWith(prefix) && !found.contains(e.getValue()))
                found.add(e.getValue());
        }
        return (Plugin[]) found.toArray(new Plugin[0]);
    }

    public synchronized Plugin[] getPlugins()
    {
        return (Plugin[]) plugins.toArray(new Plugin[0]);
    }

    private void loadPrereq(List names, Class type, Class dflt)
    {
        // Names that fail to load or have another type stay in the list; a matching name is
        // removed even when its add fails, and the scan goes on to the next match.
        for (Iterator it = names.iterator(); it.hasNext();) {
            Class cls = load((String) it.next());
            if (cls != null && type.isAssignableFrom(cls)) {
                it.remove();
                if (add(cls))
                    return;
            }
        }
        // Reached only when no listed class of this type could be added.
        add(dflt);
    }

    private Class load(String name)
    {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (Throwable ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "load", ex);
            return null;
        }
    }

    private synchronized boolean add(Class cls)
    {
        if (cls == null)
            return false;
        try {
            Plugin p = (Plugin) cls.getDeclaredConstructor().newInstance();
            p.init((com.ibm.CORBA.iiop.ORB) orb);
            plugins.add(p);
            // A later plugin with the same class or interface name replaces the earlier entry
            // here, while both stay in plugins.
            elements.put(cls.getName(), p);
            for (Class c = cls; c != null; c = c.getSuperclass())
                addInterfaces(c.getInterfaces(), p);
            return true;
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "add", ex);
            return false;
        }
    }

    private void addInterfaces(Class[] types, Plugin p)
    {
        for (int i = 0; i < types.length; i++) {
            if (Plugin.class.isAssignableFrom(types[i]) && types[i] != Plugin.class) {
                elements.put(types[i].getName(), p);
                addInterfaces(types[i].getInterfaces(), p);
            }
        }
    }
}
