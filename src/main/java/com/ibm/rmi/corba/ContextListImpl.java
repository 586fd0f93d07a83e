package com.ibm.rmi.corba;

import java.util.Vector;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a DII request sends.
 */
public class ContextListImpl extends ContextList
{
    private Vector list = new Vector();

    /** Makes an empty list. */
    public ContextListImpl(org.omg.CORBA.ORB orb)
    {
    }

    public int count() { return list.size(); }

    public void add(String name) { list.addElement(name); }

    public String item(int index) throws Bounds
    {
        NVListImpl.check(list, index);
        return (String) list.elementAt(index);
    }

    public void remove(int index) throws Bounds
    {
        NVListImpl.check(list, index);
        list.removeElementAt(index);
    }
}
