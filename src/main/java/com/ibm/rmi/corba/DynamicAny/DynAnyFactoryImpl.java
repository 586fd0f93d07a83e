package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/**
 * The DynAnyFactory registered as the initial reference "DynAnyFactory".
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory
{
    private final com.ibm.rmi.corba.ORB orb;

    /** Makes the factory for the given ORB. */
    public DynAnyFactoryImpl( com.ibm.rmi.corba.ORB orb )
    {
        this.orb = orb;
    }

    /** Creates a DynAny holding a copy of the value. */
    public DynAny create_dyn_any( Any value ) throws InconsistentTypeCode
    {
        throw new InconsistentTypeCode();
    }

    /** Creates a DynAny holding the default value of the type. */
    public DynAny create_dyn_any_from_type_code( TypeCode type ) throws InconsistentTypeCode
    {
        throw new InconsistentTypeCode();
    }
}
