package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Subcontract 1 (ORB.register): keys come from the user key; a key of this server id that is
 * not held is asked of the ORB's ObjectResolver. A resolved servant is registered under the
 * key, a resolved reference is forwarded to. A null profile means the listener's.
 */
public class RegisterDelegate extends ServerDelegate
{
    public RegisterDelegate(com.ibm.rmi.iiop.ORB orb)
    {
        super(orb, 1);
    }

    /** A null profile gives the listener's. */
    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile)
    {
        super.createObjref(key, obj, profile != null ? profile : orb.getTransportManager().getServerIIOPProfile());
    }

    public ObjectImpl getServant(ObjectKey key)
    {
        ObjectImpl s = super.getServant(key);
        ObjectResolver r = orb.getObjectResolver();
        if (s != null || r == null || key.getServerId() != orb.getServerId())
            return s;
        UserKey uk = new com.ibm.rmi.corba.UserKeyImpl(key.getId());
        org.omg.CORBA.Object o = r.resolve(uk);
        if (o instanceof InvokeHandler)
            createObjref(uk, o, null);
        return (ObjectImpl) o;
    }
}
