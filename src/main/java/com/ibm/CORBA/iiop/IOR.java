/*
 * Exposes an object reference's string form, IIOP profile and type id.
 */
package com.ibm.CORBA.iiop;

/** An object reference: the most derived type id and the IIOP profile (null for the null reference). */
public interface IOR
{
    String stringify();
    Profile getProfile();
    String getTypeId();
}
