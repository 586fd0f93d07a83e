package com.ibm.rmi.io;

import org.omg.CORBA.Repository;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBaseOperations;

/** Code base servant: describes the value classes this JVM can load. */
public class FVDCodeBaseImpl implements CodeBaseOperations
{
    private int partnerMajor, partnerMinor;
    private short partnerExtended;

    /** Creates a code base servant. */
    public FVDCodeBaseImpl() { }

    /** Records the version of the partner this servant was made for. */
    public void setPartnerVersion(int major, int minor) { partnerMajor = major; partnerMinor = minor; }

    /** Records the extended version of the partner. */
    public void setPartnerExtended(short extended) { partnerExtended = extended; }

    public Repository get_ir() { return null; }
    public String implementation(String x) { return null; }
    public String implementationx(String x) { return null; }
    public String[] implementations(String[] x) { return new String[x.length]; }
    public FullValueDescription meta(String x) { return null; }
    public FullValueDescription[] metas(String[] x) { return new FullValueDescription[x.length]; }
    public String[] bases(String x) { return new String[0]; }
}
