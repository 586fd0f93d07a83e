/*
 * Lets TypeCodeImpl.read share one TypeCode instance per repository id across reads.
 */
package com.ibm.rmi.corba;

/** The ORB's map of repository ids to TypeCodes, which reading TypeCodes shares. */
public interface TypeCodeFactory
{
    void setTypeCode(String id, TypeCodeImpl code);

    /** The TypeCode kept under the id, or null. */
    TypeCodeImpl getTypeCode(String id);
}
