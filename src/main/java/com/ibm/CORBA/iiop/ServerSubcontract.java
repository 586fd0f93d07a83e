package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.*;

/** An object adapter: makes references for servants and runs the requests for its keys. */
public interface ServerSubcontract
{
    /** Gives obj a delegate whose IOR has a new key (from key if any) and the profile's address. */
    default void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) { }

    /** Removes obj, so requests for it get OBJECT_NOT_EXIST. */
    default void destroyObjref(org.omg.CORBA.Object obj) { }

    /** Runs a request: the reply stream rh made, or a thrown system exception. */
    OutputStream dispatch(ObjectKey key, String operation, InputStream in, ResponseHandler rh);

    /** Answers a LocateRequest: true for OBJECT_HERE. */
    boolean locate(ObjectKey key);
}
