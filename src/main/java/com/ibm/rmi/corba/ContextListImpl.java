/*
 * Keeps context names in insertion order. item and remove share NVListImpl.at, whose flag says
 * whether to delete the entry.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import org.omg.CORBA.*;

/** The context property names a DII request sends. */
public class ContextListImpl extends ContextList
{
    private ArrayList list = new ArrayList();

    /**
     * The ORB argument is not kept.
     */
    public ContextListImpl(org.omg.CORBA.ORB orb) { }

    public int count() { return list.size(); }
    public void add(String name) { list.add(name); }
    public String item(int index) throws Bounds { return (String) NVListImpl.at(list, index, false); }
    public void remove(int index) throws Bounds { NVListImpl.at(list, index, true); }
}
