package com.ibm.rmi.corba;

import java.util.ArrayList;
import org.omg.CORBA.*;

/** The TypeCodes of the user exceptions a DII request may raise. */
public class ExceptionListImpl extends ExceptionList
{
    /**
     * TypeCodes in the order they were added.
     */
    private ArrayList list = new ArrayList();

    public int count() { return list.size(); }
    public void add(TypeCode tc) { list.add(tc); }
    /**
     * Both methods go through NVListImpl.at, passing false to read an entry and true to remove it.
     */
    public TypeCode item(int index) throws Bounds { return (TypeCode) NVListImpl.at(list, index, false); }
    public void remove(int index) throws Bounds { NVListImpl.at(list, index, true); }
}
