package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference: the most derived type id and the IIOP profile (null for the
 * null reference); stringify gives "IOR:" and the hex digits of its CDR encapsulation.
 */
public interface IOR
{
    String stringify();
    Profile getProfile();
    String getTypeId();
}
