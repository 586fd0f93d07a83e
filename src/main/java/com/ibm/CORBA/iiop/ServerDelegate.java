package com.ibm.CORBA.iiop;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Subcontract 0 (ORB.connect): keeps object key -> servant and runs requests on the servant's
 * InvokeHandler._invoke; answers _is_a, _non_existent and _interface itself.
 */
public class ServerDelegate implements ServerSubcontract
{
    protected final com.ibm.rmi.iiop.ORB orb;
    protected final Hashtable servants = new Hashtable();
    private final int subcontractId;
    private final SecureRandom random = new SecureRandom();

    public ServerDelegate(com.ibm.rmi.iiop.ORB orb)
    {
        this(orb, 0);
    }

    protected ServerDelegate(com.ibm.rmi.iiop.ORB orb, int subcontractId)
    {
        this.orb = orb;
        this.subcontractId = subcontractId;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
        ObjectImpl s = (ObjectImpl) obj;
        byte[] id = key != null ? key.getBytes() : new byte[16];
        if (key == null)
            random.nextBytes(id);
        ObjectKey k = ObjectKey.create(subcontractId, orb.getServerId(), id);
        Profile p = profile != null ? profile.copy(k)
            : orb.getTransportManager().newProfile(orb.getLocalHost(), 0).copy(k);
        servants.put(k, s);
        s._set_delegate(new ClientSubcontract(orb, new com.ibm.rmi.IOR(orb, s._ids()[0], p)));
    }

    public void destroyObjref(org.omg.CORBA.Object obj)
    {
        servants.remove(((ClientSubcontract) ((ObjectImpl) obj)._get_delegate()).marshal()
            .getProfile().getObjectKeyObject());
    }

    /** Returns the servant connected under the key, or null. */
    public ObjectImpl getServant(ObjectKey key)
    {
        return (ObjectImpl) servants.get(key);
    }

    public OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler rh)
    {
        ObjectImpl s = getServant(key);
        if (s == null)
            throw new OBJECT_NOT_EXIST("No object for " + key, 1229126656, CompletionStatus.COMPLETED_NO);
        if (!(s instanceof InvokeHandler) && !operation.startsWith("_"))
            return ((com.ibm.rmi.iiop.GIOPMessage) rh).createLocationForward(orb.objectToIOR(s));
        OutputStream out;
        if (operation.equals("_is_a")) {
            String id = in.read_string();
            out = rh.createReply();
            out.write_boolean(id.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(s._ids()).contains(id));
        } else if (operation.equals("_non_existent")) {
            out = rh.createReply();
            out.write_boolean(false);
        } else if (operation.equals("_interface") || operation.equals("_get_interface")) {
            out = rh.createReply();
            out.write_Object(null);
        } else if (s instanceof InvokeHandler) {
            out = ((InvokeHandler) s)._invoke(operation, in, rh);
        } else {
            throw new NO_IMPLEMENT(operation, 1229126657, CompletionStatus.COMPLETED_NO);
        }
        return out;
    }

    public boolean locate(ObjectKey key)
    {
        return getServant(key) != null;
    }
}
