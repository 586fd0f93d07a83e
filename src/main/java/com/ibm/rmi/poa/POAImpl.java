package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.IdentityHashMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.portable.Delegate;

/**
 * A portable object adapter with an active object map (RETAIN, USE_ACTIVE_OBJECT_MAP_ONLY).
 * The root POA is server subcontract 2 and dispatches the requests of all POAs of its ORB; each
 * POA is the servant delegate of the servants it activates. A key's id is the adapter name
 * (the POA path, plus an incarnation number when TRANSIENT) and the object id.
 */
public class POAImpl extends LocalObject implements POA, ServerSubcontract, Delegate
{
    private static long counter = System.currentTimeMillis();
    private final com.ibm.rmi.iiop.ORB orb;
    private final String name, adapter;
    private final POAImpl parent, root;
    private final POAManager manager;
    private final boolean userId, multiple, implicit;
    private final Hashtable children = new Hashtable();
    private final Hashtable adapters = new Hashtable();         // root: adapter name -> POAImpl
    private final Hashtable aom = new Hashtable();              // id string -> Servant
    private final IdentityHashMap ids = new IdentityHashMap();  // Servant -> id string, UNIQUE_ID

    // v[t]: value of policy type 16 + t (thread, lifespan, uniqueness, assignment, implicit, ...)
    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManager manager, int[] v)
    {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        root = parent == null ? this : parent.root;
        multiple = v[2] == 1;
        userId = v[3] == 0;
        implicit = v[4] == 0;
        adapter = path() + (v[1] == 1 ? "" : "#" + next());   // PERSISTENT: the same in each run
        root.adapters.put(adapter, this);
    }

    /** Creates the root POA of the ORB and registers it as server subcontract 2. */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb)
    {
        POAImpl root = new POAImpl(orb, "RootPOA", null, new POAManagerImpl(), new int[] {0, 0, 0, 1, 0, 0, 0});
        orb.getSubcontractRegistry().registerServerSubcontract(2, root);
        return root;
    }

    private static synchronized long next() { return ++counter; }

    private String path() { return parent == null ? name : parent.path() + "/" + name; }

    private static String str(byte[] id) { return new String(id, StandardCharsets.ISO_8859_1); }

    /** Creates a child POA; a null manager gives it a new one. */
    public POA create_POA(String name, POAManager mgr, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy
    {
        int[] v = {0, 0, 0, 1, 1, 0, 0}, at = new int[7];
        for (short i = 0; i < policies.length; i++) {
            int t = policies[i].policy_type() - 16;
            if (t < 0 || t > 6 || !(policies[i] instanceof PolicyImpl) || t > 4 && ((PolicyImpl) policies[i]).value != 0)
                throw new InvalidPolicy(i);
            v[t] = ((PolicyImpl) policies[i]).value;
            at[t] = i;
        }
        if (v[4] == 0 && v[3] == 0)
            throw new InvalidPolicy((short) at[4]);
        synchronized (children) {
            if (children.containsKey(name))
                throw new AdapterAlreadyExists();
            POAImpl p = new POAImpl(orb, name, this, mgr == null ? new POAManagerImpl() : mgr, v);
            children.put(name, p);
            return p;
        }
    }

    /** Finds a child POA (there are no adapter activators). */
    public POA find_POA(String name, boolean activate) throws AdapterNonExistent
    {
        POA p = (POA) children.get(name);
        if (p == null)
            throw new AdapterNonExistent();
        return p;
    }

    /** Destroys this POA and its children; their objects' requests get OBJECT_NOT_EXIST. */
    public void destroy(boolean etherealize, boolean wait)
    {
        POA[] c = the_children();
        for (int i = 0; i < c.length; i++)
            c[i].destroy(etherealize, wait);
        if (parent != null)
            parent.children.remove(name, this);
        root.adapters.remove(adapter, this);
        synchronized (this) {
            aom.clear();
            ids.clear();
        }
    }

    /** Creates a ThreadPolicy. */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue v)
    {
        class P extends PolicyImpl implements ThreadPolicy
        { P() { super(16, v.value()); } public ThreadPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates a LifespanPolicy. */
    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v)
    {
        class P extends PolicyImpl implements LifespanPolicy
        { P() { super(17, v.value()); } public LifespanPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates an IdUniquenessPolicy. */
    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v)
    {
        class P extends PolicyImpl implements IdUniquenessPolicy
        { P() { super(18, v.value()); } public IdUniquenessPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates an IdAssignmentPolicy. */
    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v)
    {
        class P extends PolicyImpl implements IdAssignmentPolicy
        { P() { super(19, v.value()); } public IdAssignmentPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates an ImplicitActivationPolicy. */
    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v)
    {
        class P extends PolicyImpl implements ImplicitActivationPolicy
        { P() { super(20, v.value()); } public ImplicitActivationPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates a ServantRetentionPolicy (create_POA takes only RETAIN). */
    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v)
    {
        class P extends PolicyImpl implements ServantRetentionPolicy
        { P() { super(21, v.value()); } public ServantRetentionPolicyValue value() { return v; } }
        return new P();
    }

    /** Creates a RequestProcessingPolicy (create_POA takes only USE_ACTIVE_OBJECT_MAP_ONLY). */
    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v)
    {
        class P extends PolicyImpl implements RequestProcessingPolicy
        { P() { super(22, v.value()); } public RequestProcessingPolicyValue value() { return v; } }
        return new P();
    }

    /** Returns the POA's name. */
    public String the_name() { return name; }

    /** Returns the parent POA, null for the root. */
    public POA the_parent() { return parent; }

    /** Returns the child POAs. */
    public POA[] the_children() { return (POA[]) children.values().toArray(new POA[0]); }

    /** Returns the POA manager. */
    public POAManager the_POAManager() { return manager; }

    /** Returns null: adapter activators are not supported. */
    public AdapterActivator the_activator() { return null; }

    /** Ignored: adapter activators are not supported. */
    public void the_activator(AdapterActivator a)
    {
    }

    /** Raises WrongPolicy: servant managers are not supported. */
    public ServantManager get_servant_manager() throws WrongPolicy { throw new WrongPolicy(); }

    /** Raises WrongPolicy: servant managers are not supported. */
    public void set_servant_manager(ServantManager m) throws WrongPolicy { throw new WrongPolicy(); }

    /** Raises WrongPolicy: default servants are not supported. */
    public Servant get_servant() throws WrongPolicy { throw new WrongPolicy(); }

    /** Raises WrongPolicy: default servants are not supported. */
    public void set_servant(Servant s) throws WrongPolicy { throw new WrongPolicy(); }

    /** Activates a servant under a new system id. */
    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy
    {
        if (userId)
            throw new WrongPolicy();
        if (!multiple && ids.containsKey(s))
            throw new ServantAlreadyActive();
        return put(newId(), s);
    }

    /** Activates a servant under the given id. */
    public synchronized void activate_object_with_id(byte[] id, Servant s) throws ServantAlreadyActive, ObjectAlreadyActive
    {
        if (aom.containsKey(str(id)))
            throw new ObjectAlreadyActive();
        if (!multiple && ids.containsKey(s))
            throw new ServantAlreadyActive();
        put(id, s);
    }

    private byte[] put(byte[] id, Servant s)
    {
        aom.put(str(id), s);
        if (!multiple)
            ids.put(s, str(id));
        s._set_delegate(this);
        return id.clone();
    }

    private static byte[] newId() { return ByteBuffer.allocate(8).putLong(next()).array(); }

    /** Removes an object from the active object map. */
    public synchronized void deactivate_object(byte[] id) throws ObjectNotActive
    {
        Servant s = (Servant) aom.remove(str(id));
        if (s == null)
            throw new ObjectNotActive();
        ids.remove(s, str(id));
    }

    /** Makes a reference for a new system id without activating it. */
    public org.omg.CORBA.Object create_reference(String repId) throws WrongPolicy
    {
        if (userId)
            throw new WrongPolicy();
        return create_reference_with_id(newId(), repId);
    }

    /** Makes a reference for the id without activating it. */
    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String repId)
    {
        Profile p = orb.getTransportManager().getServerIIOPProfile()
            .copy(ObjectKey.create(2, orb.getServerId(), key(id)));
        return orb.IORToObject(new com.ibm.rmi.IOR(orb, repId, p));
    }

    /** The reference of an id served by the servant. */
    org.omg.CORBA.Object ref(byte[] id, Servant s)
    {
        return create_reference_with_id(id, s._all_interfaces(this, id)[0]);
    }

    private byte[] key(byte[] id)
    {
        byte[] a = adapter.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(2 + a.length + id.length).putShort((short) a.length).put(a).put(id).array();
    }

    /** {POA, object id} that a key of this ORB names, or null. */
    private Object[] find(ObjectKey k)
    {
        if (k.getSubcontractId() != 2 || k.getServerId() != orb.getServerId())
            return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(k.getId());
            byte[] a = new byte[b.getShort()], id;
            b.get(a).get(id = new byte[b.remaining()]);
            Object p = root.adapters.get(new String(a, StandardCharsets.UTF_8));
            return p == null ? null : new Object[] {p, id};
        } catch (RuntimeException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "find:1", ex);
            return null;
        }
    }

    /**
     * Returns the id of an active servant (UNIQUE_ID), activates it (IMPLICIT_ACTIVATION) or gives
     * the id of the request it runs in this POA.
     */
    public synchronized byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy
    {
        if (multiple && !implicit)
            throw new WrongPolicy();
        if (!multiple && ids.containsKey(s))
            return ((String) ids.get(s)).getBytes(StandardCharsets.ISO_8859_1);
        if (implicit)
            return put(newId(), s);
        Object[] c = context(s, false);
        if (c != null && c[0] == this)
            return ((byte[]) c[1]).clone();
        throw new ServantNotActive();
    }

    /** Returns the reference of servant_to_id. */
    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy
    {
        return ref(servant_to_id(s), s);
    }

    /** Returns the servant active for a reference of this POA. */
    public Servant reference_to_servant(org.omg.CORBA.Object ref) throws ObjectNotActive, WrongAdapter
    {
        return id_to_servant(reference_to_id(ref));
    }

    /** Returns the object id of a reference of this POA. */
    public byte[] reference_to_id(org.omg.CORBA.Object ref) throws WrongAdapter
    {
        Object[] c = null;
        try {
            c = find(orb.objectToIOR(ref).getProfile().getObjectKeyObject());
        } catch (RuntimeException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "reference_to_id:1", ex);
        }
        if (c == null || c[0] != this)
            throw new WrongAdapter();
        return (byte[]) c[1];
    }

    /** Returns the servant active under the id. */
    public Servant id_to_servant(byte[] id) throws ObjectNotActive
    {
        Servant s = (Servant) aom.get(str(id));
        if (s == null)
            throw new ObjectNotActive();
        return s;
    }

    /** Returns the reference of an active object. */
    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive
    {
        return ref(id, id_to_servant(id));
    }

    /** Returns the adapter id: the key prefix of this POA's objects. */
    public byte[] id() { return key(new byte[0]); }

    /** Not used: references come from the POA operations. */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
        throw new NO_IMPLEMENT("use the POA", 1, CompletionStatus.COMPLETED_NO);
    }

    /** Not used: objects leave through deactivate_object. */
    public void destroyObjref(org.omg.CORBA.Object obj)
    {
        throw new NO_IMPLEMENT("use the POA", 2, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Runs a request on the servant the key names, as its POA manager's state allows, with the
     * POACurrent context set; answers _is_a and _non_existent itself.
     */
    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh)
    {
        Object[] c = find(key);
        if (c == null)
            throw new OBJECT_NOT_EXIST("no POA", 1, CompletionStatus.COMPLETED_NO);
        POAImpl p = (POAImpl) c[0];
        ((POAManagerImpl) p.manager).enter();
        Servant s = (Servant) p.aom.get(str((byte[]) c[1]));
        if (s == null)
            throw new OBJECT_NOT_EXIST("no object", 2, CompletionStatus.COMPLETED_NO);
        Object[] old = POACurrent.context.get();
        POACurrent.context.set(new Object[] {p, c[1], s});
        try {
            if (!op.equals("_is_a") && !op.equals("_non_existent"))
                return ((InvokeHandler) s)._invoke(op, in, rh);
            boolean b = op.equals("_is_a") ? s._is_a(in.read_string()) : s._non_existent();
            OutputStream out = rh.createReply();
            out.write_boolean(b);
            return out;
        } finally {
            POACurrent.context.set(old);
        }
    }

    /** Tells whether the key names an active object. */
    public boolean locate(ObjectKey key)
    {
        Object[] c = find(key);
        return c != null && ((POAImpl) c[0]).aom.containsKey(str((byte[]) c[1]));
    }

    /** The request context when it runs on the servant: else null, or OBJ_ADAPTER when needed. */
    private static Object[] context(Servant s, boolean need)
    {
        Object[] c = POACurrent.context.get();
        if (c != null && c[2] == s)
            return c;
        if (need)
            throw new OBJ_ADAPTER("not in a request on the servant", 2, CompletionStatus.COMPLETED_NO);
        return null;
    }

    /** Delegate: returns the ORB. */
    public org.omg.CORBA.ORB orb(Servant s) { return orb; }

    /** Delegate: the reference of the request's target, else servant_to_reference here. */
    public org.omg.CORBA.Object this_object(Servant s)
    {
        Object[] c = context(s, false);
        try {
            return c != null ? ((POAImpl) c[0]).ref((byte[]) c[1], s) : servant_to_reference(s);
        } catch (UserException ex) {
            throw new OBJ_ADAPTER(ex.toString(), 3, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Delegate: the POA of the request on the servant; OBJ_ADAPTER outside one. */
    public POA poa(Servant s) { return (POA) context(s, true)[0]; }

    /** Delegate: the object id of the request on the servant; OBJ_ADAPTER outside one. */
    public byte[] object_id(Servant s) { return ((byte[]) context(s, true)[1]).clone(); }

    /** Delegate: returns the root POA. */
    public POA default_POA(Servant s) { return root; }

    /** Delegate: whether the servant supports the interface. */
    public boolean is_a(Servant s, String repId)
    {
        return repId.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(s._all_interfaces(this, null)).contains(repId);
    }

    /** Delegate: returns false. */
    public boolean non_existent(Servant s) { return false; }

    /** Delegate: raises NO_IMPLEMENT, there is no interface repository. */
    public org.omg.CORBA.Object get_interface_def(Servant s)
    {
        throw new NO_IMPLEMENT("no interface repository", 3, CompletionStatus.COMPLETED_NO);
    }
}
