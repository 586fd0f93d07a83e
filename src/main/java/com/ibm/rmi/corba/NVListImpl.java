package com.ibm.rmi.corba;

import java.util.Vector;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A list of named values (DII arguments).
 */
public class NVListImpl extends NVList
{
    private ORB orb;
    private Vector list;

    /** Makes an empty list with room for count items. */
    public NVListImpl(ORB orb, int count)
    {
        this.orb = orb;
        list = new Vector(Math.max(count, 1));
    }

    public int count() { return list.size(); }

    public NamedValue add(int flags) { return add_value("", new AnyImpl(orb), flags); }

    public NamedValue add_item(String name, int flags)
    {
        return add_value(name, new AnyImpl(orb), flags);
    }

    public NamedValue add_value(String name, Any value, int flags)
    {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        list.addElement(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds
    {
        check(list, index);
        return (NamedValue) list.elementAt(index);
    }

    public void remove(int index) throws Bounds
    {
        check(list, index);
        list.removeElementAt(index);
    }

    /** Bounds unless index is an index of the list. */
    static void check(Vector list, int index) throws Bounds
    {
        if (index < 0 || index >= list.size())
            throw new Bounds();
    }
}
