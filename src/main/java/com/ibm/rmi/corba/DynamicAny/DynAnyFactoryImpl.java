/*
 * Creates DynAny objects from an Any or from a bare TypeCode, both through DynAnyImpl.make.
 */
package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/** The DynAnyFactory initial reference: InconsistentTypeCode for a kind a DynAny cannot hold. */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory
{
    private final com.ibm.rmi.corba.ORB orb;

    public DynAnyFactoryImpl(com.ibm.rmi.corba.ORB orb) { this.orb = orb; }

    /**
     * Passes a new input stream over the Any's value, so the DynAny reads the contents without
     * changing the Any's own state.
     */
    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode { return make(value.type(), value.create_input_stream()); }
    /**
     * With no stream, the DynAny is built from the TypeCode alone.
     */
    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode { return make(type, null); }

    private DynAny make(TypeCode tc, InputStream in) throws InconsistentTypeCode
    {
        try
        {
            return DynAnyImpl.make(orb, tc, in);
        }
        catch (BAD_TYPECODE ex)
        {
            // A BAD_TYPECODE from make is reported as the checked InconsistentTypeCode, keeping
            // its message.
            throw new InconsistentTypeCode(ex.getMessage());
        }
    }
}
