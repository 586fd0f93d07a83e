package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The server side of an object adapter: makes references for servants and runs the requests
 * whose object keys carry its subcontract id.
 */
public interface ServerSubcontract
{
    /** Gives obj a delegate whose IOR has a new key (from key when not null) and the profile's address. */
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

    /** Removes obj, so requests for it get OBJECT_NOT_EXIST. */
    void destroyObjref(org.omg.CORBA.Object obj);

    /**
     * Runs a request and returns the reply stream made by rh.createReply() or
     * rh.createExceptionReply(); system exceptions become SYSTEM_EXCEPTION replies.
     */
    OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler rh);

    /** Answers a LocateRequest: true for OBJECT_HERE, false for UNKNOWN_OBJECT. */
    boolean locate(ObjectKey key);
}
