/*
 * Serves requests whose object key names an object registered under that string. If the object
 * lives on this ORB's own listener, dispatch and locate go directly to the server subcontract for
 * its real key. If it lives anywhere else, dispatch replies with a location forward to its IOR.
 * Keys are matched by ObjectKey.toString, so a name must be registered before requests for it
 * arrive.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.*;

/** Foreign keys ("NameService") for this ORB's initial references, reached by corbaloc:iiop:host:port/name. */
public class INSRegistry implements ServerSubcontract
{
    private final com.ibm.rmi.iiop.ORB orb;
    /**
     * Maps the registered name to the object; Hashtable makes register safe against concurrent
     * lookups.
     */
    private final Hashtable objects = new Hashtable();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public void register(String key, org.omg.CORBA.Object obj)
    {
        objects.put(key, obj);
    }

    /** Sends the request to the servant registered under the key, else forwards it there; OBJECT_NOT_EXIST if none. */
    public OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler rh)
    {
        ObjectKey target = target(key);
        if (target != null)
            return orb.getSubcontractRegistry().getServerSubcontract(target).dispatch(target, operation, in, rh);
        // Only an ObjectImpl can be forwarded; anything else registered under the key gives
        // OBJECT_NOT_EXIST just as an unknown key does.
        if (objects.get(key.toString()) instanceof ObjectImpl o)
            return ((com.ibm.rmi.iiop.GIOPMessage) rh).createLocationForward(orb.objectToIOR(o));
        throw new OBJECT_NOT_EXIST(key.toString(), 1229140993, CompletionStatus.COMPLETED_NO);
    }

    /** True when the key names a registered servant of this ORB that is there, or another ORB's object (forwarded). */
    public boolean locate(ObjectKey key)
    {
        ObjectKey target = target(key);
        return target != null ? orb.getSubcontractRegistry().getServerSubcontract(target).locate(target)
            : objects.get(key.toString()) instanceof ObjectImpl;
    }

    // The key of the servant registered under key that this ORB's listener serves, else null.
    private ObjectKey target(ObjectKey key)
    {
        Object obj = objects.get(key.toString());
        if (!(obj instanceof ObjectImpl))
            return null;
        try {
            ClientSubcontract d = (ClientSubcontract) ((ObjectImpl) obj)._get_delegate();
            Profile p = d.marshal().getProfile();
            ObjectKey k = p.getObjectKeyObject();
            // All four must hold (a non-negative subcontract id, this server id, host and listener
            // port) before the object counts as local; any miss means null, so the object is
            // treated as remote.
            return k.getSubcontractId() >= 0 && k.getServerId() == orb.getServerId() && p.getHost().equals(orb.getLocalHost())
                && p.getPort() == orb.getTransportManager().getListenerPort() ? k : null;
        } catch (BAD_OPERATION | ClassCastException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "target:1", e);
            return null;
        }
    }
}
