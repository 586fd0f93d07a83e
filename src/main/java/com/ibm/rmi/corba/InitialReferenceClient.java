/*
 * Collects initial references from several sources before any lookup: objects registered in
 * process, name-to-URL strings from arguments or properties, and a Properties file read lazily
 * from the services URL. URL strings are turned into objects by orb.string_to_object. For a remote
 * lookup, a stub is built for object key INIT at a host:port and asked to "get" a name or "list"
 * all names. Any failure there gives null, so the next source or address is tried.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;

import java.io.InputStream;
import java.net.URL;
import java.util.*;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.*;

/**
 * Holds the ORB's initial references and resolves names in order: registered here, -ORBInitRef,
 * the services URL file, -ORBDefaultInitRef, then the bootstrap server.
 */
public class InitialReferenceClient
{
    private final ORB orb;
    private final Hashtable registered = new Hashtable();
    private final Hashtable initRefs = new Hashtable();
    private String defaultInitRef;
    private int initialServicesPort = ORB.defaultInitialServicesPort;
    private URL servicesURL;
    private Properties services;

    public InitialReferenceClient(ORB orb)
    {
        this.orb = orb;
    }

    /** Takes -ORBInitRef name=URL and -ORBDefaultInitRef URL from the arguments. */
    public void setDefaultRefs(String[] args)
    {
        // Stopping at i + 1 < length means every flag has a value, and a trailing flag is ignored;
        // ++i skips the value just used. A later occurrence replaces an earlier one.
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i]))
                addInitRef(args[++i]);
            else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
        }
    }

    /** Takes org.omg.CORBA.ORBInitRef.name=URL and org.omg.CORBA.ORBDefaultInitRef from the properties. */
    public void setDefaultRefsFromProperties(Properties props)
    {
        if (props == null)
            return;
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // e.g. org.omg.CORBA.ORBInitRef.NameService stores its URL under NameService.
            if (key.startsWith("org.omg.CORBA.ORBInitRef."))
                initRefs.put(key.substring("org.omg.CORBA.ORBInitRef.".length()), props.getProperty(key));
        }
        // The existing default is kept unless the property is present.
        defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef", defaultInitRef);
    }

    private void addInitRef(String nameEqualsUrl)
    {
        int eq = nameEqualsUrl.indexOf('=');
        // A missing '=' or an empty name is ignored. For "a=b=c" the name is "a" and the URL is
        // "b=c".
        if (eq > 0)
            initRefs.put(nameEqualsUrl.substring(0, eq), nameEqualsUrl.substring(eq + 1));
    }

    public void setInitialServicesPort(int port)
    {
        initialServicesPort = port;
    }

    public synchronized void setServicesURL(URL url)
    {
        servicesURL = url;
        // Dropping the cached table makes the next getServices load the new URL.
        services = null;
    }

    /** Registers an initial reference here and in the INS registry. */
    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        // A null object is rejected before any table changes.
        if (obj == null)
            throw new BAD_PARAM("null object for " + id, 1330446344, CompletionStatus.COMPLETED_NO);
        synchronized (registered) {
            // The check and the put happen under one lock, so the first registration of an id wins
            // and later ones get InvalidName, as do null and empty ids.
            if (id == null || id.length() == 0 || registered.containsKey(id))
                throw new InvalidName(id);
            registered.put(id, obj);
        }
        // Publishing to the INS registry lets corbaloc requests for the id reach the object.
        orb.getINSRegistry().register(id, obj);
    }

    public org.omg.CORBA.Object resolveLocal(String id)
    {
        return id == null ? null : (org.omg.CORBA.Object) registered.get(id);
    }

    public String[] listLocal()
    {
        synchronized (registered) {
            return (String[]) registered.keySet().toArray(new String[registered.size()]);
        }
    }

    /** Resolves the name through every source in turn; InvalidName when none knows it. */
    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        org.omg.CORBA.Object obj = resolveLocal(id);
        if (obj != null)
            return obj;
        // Reached with a null id only after the local lookup returned null.
        if (id == null)
            throw new InvalidName();
        if (initRefs.containsKey(id))
            return orb.string_to_object((String) initRefs.get(id));
        String ref = getServices().getProperty(id);
        if (ref != null)
            return orb.string_to_object(ref);
        if (defaultInitRef != null)
            return orb.string_to_object(defaultInitRef + "/" + id);
        // Falls back to a single address built from the bootstrap host and initialServicesPort.
        return resolve_initial_references_remote(id, new String[] { bootstrapAddress() });
    }

    /** Resolves the name at the first of the host:port addresses whose bootstrap server knows it. */
    public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] urls) throws InvalidName
    {
        // call gives null on any failure, so the next address is tried; InvalidName comes only
        // after all of them fail.
        for (int i = 0; urls != null && i < urls.length; i++) {
            org.omg.CORBA.Object obj = (org.omg.CORBA.Object) call(urls[i], id);
            if (obj != null)
                return obj;
        }
        throw new InvalidName(id);
    }

    /** Lists the names of every source, the bootstrap server's included when it answers. */
    public String[] list_initial_services()
    {
        List names = new ArrayList();
        add(names, listLocal());
        // add keeps the first occurrence of each name and skips a null array, such as a failed
        // bootstrap call.
        add(names, initRefs.keySet().toArray(new String[0]));
        add(names, getServices().keySet().toArray(new String[0]));
        add(names, (String[]) call(bootstrapAddress(), null));
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Lists the names known to the bootstrap servers at the host:port addresses. */
    public String[] list_initial_services_remote(String[] urls)
    {
        List names = new ArrayList();
        for (int i = 0; urls != null && i < urls.length; i++)
            add(names, (String[]) call(urls[i], null));
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void add(List names, Object[] more)
    {
        for (int i = 0; more != null && i < more.length; i++)
            if (!names.contains(more[i]))
                names.add(more[i]);
    }

    private synchronized Properties getServices()
    {
        // Loaded once per services URL. A failed load is logged and leaves the empty or partly
        // filled table cached until setServicesURL is called again.
        if (services == null) {
            services = new Properties();
            if (servicesURL != null) {
                try (InputStream in = servicesURL.openStream()) {
                    services.load(in);
                } catch (Exception ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "getServices", ex);
                }
            }
        }
        return services;
    }

    private String bootstrapAddress()
    {
        return orb.getBootstrapHost() + ":" + initialServicesPort;
    }

    /** Asks the bootstrap server at host:port to "get" the id, or to "list" (null id); null if it fails. */
    private Object call(String address, String id)
    {
        org.omg.CORBA.portable.InputStream in = null;
        ObjectImpl stub = null;
        try {
            // lastIndexOf splits "h:900" into host h and port 900. A bad port or a missing colon
            // throws inside the try and gives null.
            int colon = address.lastIndexOf(':');
            stub = (ObjectImpl) orb.IORToObject(new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) orb, "",
                new Profile(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)),
                            new ObjectKey("INIT".getBytes()))));
            // "get" sends the id and reads back an object reference; "list" sends nothing and
            // reads back a string sequence.
            OutputStream out = stub._request(id == null ? "list" : "get", true);
            if (id != null)
                out.write_string(id);
            in = stub._invoke(out);
            return id == null ? StringSeqHelper.read(in) : in.read_Object();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "call", ex);
            return null;
        } finally {
            // The reply is released even after a failure; in may still be null then.
            if (stub != null)
                stub._releaseReply(in);
        }
    }
}
