package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference: a type id and the IIOP profile used to reach the object.
 */
public interface IOR
{
    /** Returns "IOR:" followed by the hex digits of the reference's CDR encapsulation. */
    String stringify();

    /** Returns the IIOP profile of the reference (null for the null reference). */
    Profile getProfile();

    /** Returns the repository id of the referenced object's most derived interface. */
    String getTypeId();
}
