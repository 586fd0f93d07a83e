package com.ibm.rmi.corba;

import java.util.Vector;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a DII request may raise.
 */
public class ExceptionListImpl extends ExceptionList
{
    private Vector list = new Vector();

    public int count() { return list.size(); }

    public void add(TypeCode tc) { list.addElement(tc); }

    public TypeCode item(int index) throws Bounds
    {
        NVListImpl.check(list, index);
        return (TypeCode) list.elementAt(index);
    }

    public void remove(int index) throws Bounds
    {
        NVListImpl.check(list, index);
        list.removeElementAt(index);
    }
}
