/*
 * Implements a POA that keeps active objects only in its own map and acts as the delegate of every
 * servant it activates. Each POA adds its adapter name to the root's adapters table when
 * constructed. The root is registered as server subcontract 2, so requests go to root.dispatch,
 * which parses the object key, finds the POA by adapter name and the servant by object id. Keys
 * hold a two-byte length, the UTF-8 adapter name and the object id; ids the POA assigns are 8-byte
 * big-endian counter values. POACurrent's thread-local context ties servant calls to their
 * request.
 */
package com.ibm.rmi.poa;

import static java.nio.charset.StandardCharsets.*;
import static org.omg.CORBA.CompletionStatus.COMPLETED_NO;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;

import java.nio.ByteBuffer;
import java.util.*;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.portable.Delegate;

/**
 * A POA with an active object map (RETAIN, USE_ACTIVE_OBJECT_MAP_ONLY); its servants' delegate. The root
 * (subcontract 2) dispatches for all POAs. Key id: adapter name (path, #incarnation if TRANSIENT), object id.
 */
public class POAImpl extends LocalObject implements POA, ServerSubcontract, Delegate
{
    /**
     * Shared by adapter-name suffixes and system ids; next increments it under the class lock, so
     * each value is handed out once. It is seeded with the clock, so values from an earlier run
     * are unlikely to repeat.
     */
    private static long counter = System.currentTimeMillis();
    private final com.ibm.rmi.iiop.ORB orb;
    private final String name, adapter;
    private final POAImpl parent, root;
    private final POAManager manager;
    private final boolean userId, multiple, implicit;
    // name -> child; root: adapter name -> POA; id string -> Servant; UNIQUE_ID: Servant -> id
    private final Hashtable children = new Hashtable(), adapters = new Hashtable(), aom = new Hashtable();
    /**
     * An identity map, so servants match by object identity regardless of equals; it is filled
     * only under UNIQUE_ID.
     */
    private final IdentityHashMap ids = new IdentityHashMap();
    private Policy[] policies = {};

    // v[t]: value of policy type 16 + t (thread, lifespan, uniqueness, assignment, implicit...)
    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManager manager, int[] v)
    {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        root = parent == null ? this : parent.root;
        // The values follow the standard policy enums: multiple means MULTIPLE_ID, userId means
        // USER_ID and implicit means IMPLICIT_ACTIVATION.
        multiple = v[2] == 1;
        userId = v[3] == 0;
        implicit = v[4] == 0;
        // A TRANSIENT POA named child under RootPOA gets RootPOA/child#n with a fresh n, so keys
        // from a destroyed incarnation do not reach a new POA of the same name.
        adapter = path() + (v[1] == 1 ? "" : "#" + next());   // PERSISTENT: the same in each run
        // Registration happens in the constructor, so dispatch can find the name at once; an equal
        // adapter name, as for a PERSISTENT POA made again, replaces the entry.
        root.adapters.put(adapter, this);
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb)
    {
        // Root policies: TRANSIENT, UNIQUE_ID, SYSTEM_ID and IMPLICIT_ACTIVATION.
        POAImpl root = new POAImpl(orb, "RootPOA", null, new POAManagerImpl(), new int[] {0, 0, 0, 1, 0, 0, 0});
        orb.getSubcontractRegistry().registerServerSubcontract(2, root);
        return root;
    }

    private static synchronized long next() { return ++counter; }

    private String path() { return parent == null ? name : parent.path() + "/" + name; }

    private static String str(byte[] id) { return new String(id, ISO_8859_1); }

    /** A null manager gives the child a new one. */
    public POA create_POA(String name, POAManager mgr, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy
    {
        // The defaults differ from the root's only in NO_IMPLICIT_ACTIVATION; at records which
        // policy index set each type, so InvalidPolicy can report it.
        int[] v = {0, 0, 0, 1, 1, 0, 0}, at = new int[7];
        for (short i = 0; i < policies.length; i++) {
            int t = policies[i].policy_type() - THREAD_POLICY_ID.value;
            // Rejected are types outside 16 to 22, policies not made by this class's factories,
            // and any servant retention or request processing value other than RETAIN or
            // USE_ACTIVE_OBJECT_MAP_ONLY. A later policy of the same type overrides an earlier
            // one.
            if (t < 0 || t > 6 || !(policies[i] instanceof PolicyImpl) || t > 4 && ((PolicyImpl) policies[i]).value != 0)
                throw new InvalidPolicy(i);
            v[t] = ((PolicyImpl) policies[i]).value;
            at[t] = i;
        }
        // IMPLICIT_ACTIVATION needs SYSTEM_ID, since implicit activation must make the id itself;
        // the reported index is that of the implicit policy.
        if (v[4] == 0 && v[3] == 0)
            throw new InvalidPolicy((short) at[4]);
        // The lock makes the name check and the put atomic, so two threads cannot both create the
        // same child.
        synchronized (children) {
            if (children.containsKey(name))
                throw new AdapterAlreadyExists();
            POAImpl p = new POAImpl(orb, name, this, mgr == null ? new POAManagerImpl() : mgr, v);
            p.policies = policies.clone();
            children.put(name, p);
            return p;
        }
    }

    public POA find_POA(String name, boolean activate) throws AdapterNonExistent
    {
        // The activate flag has no effect, because there are no adapter activators.
        POA p = (POA) children.get(name);
        if (p == null)
            throw new AdapterNonExistent();
        return p;
    }

    /** Destroys this POA and its children; their objects' requests get OBJECT_NOT_EXIST. */
    public void destroy(boolean etherealize, boolean wait)
    {
        // Children go first, so the whole subtree leaves the root's adapters table; the
        // two-argument removes leave alone a newer POA stored under the same key.
        for (POA c : the_children())
            c.destroy(etherealize, wait);
        if (parent != null)
            parent.children.remove(name, this);
        root.adapters.remove(adapter, this);
        synchronized (this) {
            aom.clear();
            ids.clear();
        }
    }

    /** Deactivates the managers of all POAs (the ORB's shutdown). */
    public void deactivate()
    {
        // Deactivates the manager of every registered POA, not only the root's, and ignores a
        // failure on one so the rest still go down; a manager shared by several POAs is
        // deactivated once per POA.
        for (Object p : root.adapters.values())
            try {
                ((POAImpl) p).manager.deactivate(false, false);
            } catch (UserException ex) {
            }
    }

    /** The policy factories (create_POA takes only RETAIN and USE_ACTIVE_OBJECT_MAP_ONLY). */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue v)
    {
        class P extends PolicyImpl<ThreadPolicyValue> implements ThreadPolicy { P() { super(THREAD_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v)
    {
        class P extends PolicyImpl<LifespanPolicyValue> implements LifespanPolicy { P() { super(LIFESPAN_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v)
    {
        class P extends PolicyImpl<IdUniquenessPolicyValue> implements IdUniquenessPolicy { P() { super(ID_UNIQUENESS_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v)
    {
        class P extends PolicyImpl<IdAssignmentPolicyValue> implements IdAssignmentPolicy { P() { super(ID_ASSIGNMENT_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v)
    {
        class P extends PolicyImpl<ImplicitActivationPolicyValue> implements ImplicitActivationPolicy { P() { super(IMPLICIT_ACTIVATION_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v)
    {
        class P extends PolicyImpl<ServantRetentionPolicyValue> implements ServantRetentionPolicy { P() { super(SERVANT_RETENTION_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v)
    {
        class P extends PolicyImpl<RequestProcessingPolicyValue> implements RequestProcessingPolicy { P() { super(REQUEST_PROCESSING_POLICY_ID.value, v.value(), v); } }
        return new P();
    }

    /** Attributes; no adapter activators (set ignored), servant managers or default servants (WrongPolicy). */
    public String the_name() { return name; }

    public POA the_parent() { return parent; }

    public POA[] the_children() { return (POA[]) children.values().toArray(new POA[0]); }

    public POAManager the_POAManager() { return manager; }

    public AdapterActivator the_activator() { return null; }

    public void the_activator(AdapterActivator a) { }

    public ServantManager get_servant_manager() throws WrongPolicy { throw new WrongPolicy(); }

    public void set_servant_manager(ServantManager m) throws WrongPolicy { throw new WrongPolicy(); }

    public Servant get_servant() throws WrongPolicy { throw new WrongPolicy(); }

    public void set_servant(Servant s) throws WrongPolicy { throw new WrongPolicy(); }

    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy
    {
        // SYSTEM_ID only: newId throws WrongPolicy under USER_ID.
        byte[] id = newId();
        // Only UNIQUE_ID POAs record servants in ids, so under MULTIPLE_ID the same servant can be
        // activated again.
        if (ids.containsKey(s))
            throw new ServantAlreadyActive();
        return put(id, s);
    }

    public synchronized void activate_object_with_id(byte[] id, Servant s) throws ServantAlreadyActive, ObjectAlreadyActive
    {
        if (aom.containsKey(str(id)))
            throw new ObjectAlreadyActive();
        if (ids.containsKey(s))
            throw new ServantAlreadyActive();
        put(id, s);
    }

    private byte[] put(byte[] id, Servant s)
    {
        aom.put(str(id), s);
        if (!multiple)
            ids.put(s, id.clone());
        // Setting the delegate to this POA means the servant's this_object, poa and related calls
        // come here.
        s._set_delegate(this);
        // The clones keep the stored id independent of the caller's array.
        return id.clone();
    }

    private byte[] newId() throws WrongPolicy
    {
        if (userId)
            throw new WrongPolicy();
        return ByteBuffer.allocate(8).putLong(next()).array();
    }

    public synchronized void deactivate_object(byte[] id) throws ObjectNotActive
    {
        // id_to_servant throws ObjectNotActive for an unknown id before anything is removed.
        ids.remove(id_to_servant(id));
        aom.remove(str(id));
    }

    /** References without activation. */
    public org.omg.CORBA.Object create_reference(String repId) throws WrongPolicy
    {
        return create_reference_with_id(newId(), repId);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String repId)
    {
        // The key is built from this POA's adapter name, so a reference made before activation
        // resolves once its id is activated; the server profile is copied with the new key.
        Profile p = orb.getTransportManager().getServerIIOPProfile(policies)
            .copy(ObjectKey.create(2, orb.getServerId(), key(id)));
        return orb.IORToObject(new com.ibm.rmi.IOR(orb, repId, p));
    }

    private org.omg.CORBA.Object ref(byte[] id, Servant s)
    {
        // The first of the servant's interfaces becomes the reference's type id.
        return create_reference_with_id(id, s._all_interfaces(this, id)[0]);
    }

    private byte[] key(byte[] id)
    {
        byte[] a = adapter.getBytes(UTF_8);
        // For a 10-byte adapter name and an 8-byte id, the key is 2 + 10 + 8 = 20 bytes and starts
        // 0x00 0x0A.
        return ByteBuffer.allocate(2 + a.length + id.length).putShort((short) a.length).put(a).put(id).array();
    }

    /** {POA, object id} an ObjectKey or reference of this ORB names, or null. */
    private Object[] find(Object o)
    {
        try {
            ObjectKey k = o instanceof ObjectKey ? (ObjectKey) o
                : orb.objectToIOR((org.omg.CORBA.Object) o).getProfile().getObjectKeyObject();
            // Keys with another subcontract or server id are not this ORB's POA keys.
            if (k.getSubcontractId() != 2 || k.getServerId() != orb.getServerId())
                return null;
            ByteBuffer b = ByteBuffer.wrap(k.getId());
            byte[] a = new byte[b.getShort()], id;
            // Reverses key: reads the name length, then the name, and takes the rest as the object
            // id.
            b.get(a).get(id = new byte[b.remaining()]);
            Object p = root.adapters.get(new String(a, UTF_8));
            return p == null ? null : new Object[] {p, id};
        } catch (RuntimeException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "find:1", ex);
            return null;
        }
    }

    /** The active servant's id (UNIQUE_ID), a new activation (IMPLICIT_ACTIVATION) or its request's id. */
    public synchronized byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy
    {
        // Under MULTIPLE_ID, only implicit activation gives an id; otherwise the result is
        // WrongPolicy, even inside a request.
        if (multiple && !implicit)
            throw new WrongPolicy();
        if (ids.containsKey(s))
            return ((byte[]) ids.get(s)).clone();
        // With implicit activation, an unknown servant is activated here; under MULTIPLE_ID, each
        // call activates it again with a new id.
        if (implicit)
            return put(newId(), s);
        // With neither policy, the id of the request being run on this servant in this POA is
        // used.
        Object[] c = context(s, false);
        if (c != null && c[0] == this)
            return ((byte[]) c[1]).clone();
        throw new ServantNotActive();
    }

    /** Conversions between ids, servants and references of this POA (WrongAdapter for another's). */
    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy
    {
        // Under MULTIPLE_ID without implicit activation, a reference can be made only inside a
        // request on that servant here.
        Object[] c = multiple && !implicit ? context(s, false) : null;
        return c != null && c[0] == this ? ref((byte[]) c[1], s) : ref(servant_to_id(s), s);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object ref) throws ObjectNotActive, WrongAdapter
    {
        return id_to_servant(reference_to_id(ref));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object ref) throws WrongAdapter
    {
        Object[] c = find(ref);
        // References of another POA, or of no POA of this ORB, are WrongAdapter.
        if (c == null || c[0] != this)
            throw new WrongAdapter();
        return (byte[]) c[1];
    }

    public Servant id_to_servant(byte[] id) throws ObjectNotActive
    {
        Servant s = (Servant) aom.get(str(id));
        if (s == null)
            throw new ObjectNotActive();
        return s;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive
    {
        return ref(id, id_to_servant(id));
    }

    /** The adapter id: the key prefix of this POA's objects. */
    public byte[] id() { return ObjectKey.create(2, orb.getServerId(), key(new byte[0])).getBytes(); }

    /** Not used: the POA operations make and drop objects. */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
        throw new NO_IMPLEMENT("use the POA", 1, COMPLETED_NO);
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
        throw new NO_IMPLEMENT("use the POA", 2, COMPLETED_NO);
    }

    /** Runs a request as the POA manager allows, with the POACurrent context; answers _is_a, _non_existent. */
    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh)
    {
        // c[0] may be any POA in the root's table, which is how the root dispatches for all of
        // them.
        Object[] c = find(key);
        if (c == null)
            throw new OBJECT_NOT_EXIST("no POA", 1, COMPLETED_NO);
        POAImpl p = (POAImpl) c[0];
        ((POAManagerImpl) p.manager).enter();
        Servant s = (Servant) p.aom.get(str((byte[]) c[1]));
        if (s == null)
            throw new OBJECT_NOT_EXIST("no object", 2, COMPLETED_NO);
        // The previous context is saved and restored in finally, so a collocated call nested
        // inside another request leaves the outer context intact.
        Object[] old = POACurrent.context.get();
        POACurrent.context.set(new Object[] {p, c[1], s});
        try {
            // _is_a and _non_existent are answered by the servant's own methods; other operations
            // need the servant to be an InvokeHandler.
            if (!op.matches("_is_a|_non_existent"))
                return ((InvokeHandler) s)._invoke(op, in, rh);
            OutputStream out = rh.createReply();
            out.write_boolean(op.equals("_is_a") ? s._is_a(in.read_string()) : s._non_existent());
            return out;
        } finally {
            POACurrent.context.set(old);
        }
    }

    public boolean locate(ObjectKey key)
    {
        Object[] c = find(key);
        // True only if the POA exists and the object id is active in it.
        return c != null && ((POAImpl) c[0]).aom.containsKey(str((byte[]) c[1]));
    }

    /** The request context if on the servant, else null or (need) OBJ_ADAPTER. */
    private static Object[] context(Servant s, boolean need)
    {
        // The thread's context counts only when its servant is this very object; a request on
        // another servant gives null.
        Object[] c = POACurrent.context.get();
        if (c != null && c[2] == s)
            return c;
        if (need)
            throw new OBJ_ADAPTER("not in a request on the servant", 2, COMPLETED_NO);
        return null;
    }

    /** Delegate: the reference of the request's target, else servant_to_reference here. */
    public org.omg.CORBA.Object this_object(Servant s)
    {
        Object[] c = context(s, false);
        try {
            // Inside a request on s, this is the reference for that request's POA and id. Outside
            // one, it is servant_to_reference under this POA's policies, whose user exceptions
            // become OBJ_ADAPTER.
            return c != null ? ((POAImpl) c[0]).ref((byte[]) c[1], s) : servant_to_reference(s);
        } catch (UserException ex) {
            throw new OBJ_ADAPTER(ex.toString(), 3, COMPLETED_NO);
        }
    }

    /** Delegate: the POA and object id of the request on the servant; OBJ_ADAPTER outside one. */
    public POA poa(Servant s) { return (POA) context(s, true)[0]; }

    public byte[] object_id(Servant s) { return ((byte[]) context(s, true)[1]).clone(); }

    /** Delegate: the ORB, the root POA, _is_a; never non-existent; no interface repository. */
    public org.omg.CORBA.ORB orb(Servant s) { return orb; }

    public POA default_POA(Servant s) { return root; }

    public boolean is_a(Servant s, String repId)
    {
        // Every servant claims the base Object type; any other id is searched for among its
        // declared interfaces.
        return repId.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(s._all_interfaces(this, null)).contains(repId);
    }

    public boolean non_existent(Servant s) { return false; }

    public org.omg.CORBA.Object get_interface_def(Servant s)
    {
        throw new NO_IMPLEMENT("no interface repository", 3, COMPLETED_NO);
    }
}
