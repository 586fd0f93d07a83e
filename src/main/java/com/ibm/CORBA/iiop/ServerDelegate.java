/*
 * Keeps the servants of subcontract 0 or 1 in a table keyed by ObjectKey and answers the requests
 * for them. createObjref builds the key from a user key or 16 random bytes plus the ORB's server
 * id, and gives the servant a ClientSubcontract that points back here. For subcontract 1 keys of
 * this server, getServant falls back to the ORB's ObjectResolver and registers what it returns.
 * dispatch answers the built-in operations itself and passes other operations to an InvokeHandler,
 * or forwards them to the object's own IOR.
 */
package com.ibm.CORBA.iiop;

import java.security.SecureRandom;
import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/**
 * Subcontracts 0 (connect; null profile: a callback one, port 0) and 1 (register; null profile: the
 * listener's; unknown keys go to the ObjectResolver). _is_a, _non_existent and _interface are answered here.
 */
public class ServerDelegate implements ServerSubcontract
{
    private final com.ibm.rmi.iiop.ORB orb;
    private final Hashtable servants = new Hashtable();
    private final int subcontractId;
    private final SecureRandom random = new SecureRandom();

    public ServerDelegate(com.ibm.rmi.iiop.ORB orb, int subcontractId)
    {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
        ObjectImpl s = (ObjectImpl) obj;
        // A servant already in the table keeps its reference, and the call does nothing, even with
        // a different key.
        if (servants.containsValue(s))
            return;
        // Without a user key, the id is 16 bytes from SecureRandom, so generated keys are unlikely
        // to collide.
        byte[] id = key != null ? key.getBytes() : new byte[16];
        if (key == null)
            random.nextBytes(id);
        ObjectKey k = ObjectKey.create(subcontractId, orb.getServerId(), id);
        // Subcontract 1 defaults to the listener's profile, opening the listener if needed;
        // subcontract 0 gets a port-0 profile, which ClientSubcontract treats as local.
        if (profile == null)
            profile = subcontractId == 1 ? orb.getTransportManager().getServerIIOPProfile()
                : orb.getTransportManager().newProfile(orb.getLocalHost(), 0);
        servants.put(k, s);
        s._set_delegate(new ClientSubcontract(orb, new com.ibm.rmi.IOR(orb, s._ids()[0], profile.copy(k))));
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
        servants.remove(orb.objectToIOR(obj).getProfile().getObjectKeyObject());
    }

    /** The servant (or resolved reference) under the key, or null. */
    public ObjectImpl getServant(ObjectKey key)
    {
        ObjectImpl s = (ObjectImpl) servants.get(key);
        ObjectResolver r = orb.getObjectResolver();
        // The resolver is tried only on a table miss, only for subcontract 1, and only for keys
        // carrying this ORB's server id.
        if (s != null || subcontractId != 1 || r == null || key.getServerId() != orb.getServerId())
            return s;
        UserKey uk = new com.ibm.rmi.corba.UserKeyImpl(key.getId());
        org.omg.CORBA.Object o = r.resolve(uk);
        // Only an InvokeHandler is registered under the user key, so later lookups hit the table;
        // any other object is returned as is, and dispatch forwards to it.
        if (o instanceof InvokeHandler)
            createObjref(uk, o, null);
        return (ObjectImpl) o;
    }

    public OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler rh)
    {
        ObjectImpl s = getServant(key);
        if (s == null)
            throw new OBJECT_NOT_EXIST("No object for " + key, 1229126656, CompletionStatus.COMPLETED_NO);
        OutputStream out;
        switch (operation) {
        // _is_a is answered from the servant's ids, and the base Object id is always true.
        case "_is_a" -> {
            String id = in.read_string();
            (out = rh.createReply()).write_boolean(id.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(s._ids()).contains(id));
        }
        case "_non_existent" -> (out = rh.createReply()).write_boolean(false);
        case "_interface" -> (out = rh.createReply()).write_Object(null);
        default -> {
            if (s instanceof InvokeHandler h)
                return h._invoke(operation, in, rh);
            // A servant that cannot run requests itself is forwarded to its own reference. If that
            // reference carries this same key, the forward would point back here, so NO_IMPLEMENT
            // is thrown instead.
            IOR to = orb.objectToIOR(s);
            if (to.getProfile().getObjectKeyObject().equals(key))
                throw new NO_IMPLEMENT(key.toString(), 1229126657, CompletionStatus.COMPLETED_NO);
            out = ((com.ibm.rmi.iiop.GIOPMessage) rh).createLocationForward(to);
        }
        }
        return out;
    }

    public boolean locate(ObjectKey key)
    {
        return getServant(key) != null;
    }
}
