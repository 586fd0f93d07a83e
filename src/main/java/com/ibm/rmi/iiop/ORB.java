/*
 * Input streams default to big-endian GIOP 1.2 and all go through the five-argument factory;
 * output streams take the ORB's buffer and fragment sizes; the ClientGIOP is made on first use.
 * The remaining methods pass straight to the superclass, except set_delegate, which wires a
 * servant to the root POA.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.InitialReferenceClient;
import com.ibm.rmi.util.PartnerVersion;

import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The IIOP ORB: makes the CDR streams and the client GIOP, and opens to other packages the
 * members of the base ORB that the transport, marshalling and adapters need.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    private ClientGIOP clientGIOP;

    public synchronized ClientGIOP getClientGIOP()
    {
        // Synchronization ensures a single ClientGIOP, made on the first call.
        if (clientGIOP == null)
            clientGIOP = new ClientGIOP(this);
        return clientGIOP;
    }

    public CDRInputStream newInputStream(byte buf[], int bufSize)
    {
        return newInputStream(buf, bufSize, false, 1, 2);
    }

    public CDRInputStream newInputStream(byte buf[], int bufSize, int GIOPMajor, int GIOPMinor)
    {
        return newInputStream(buf, bufSize, false, GIOPMajor, GIOPMinor);
    }

    public CDRInputStream newInputStream(byte buf[], int bufSize, boolean littleEndian)
    {
        return newInputStream(buf, bufSize, littleEndian, 1, 2);
    }

    public CDRInputStream newInputStream(byte buf[], int bufSize, boolean littleEndian,
                                         int GIOPMajor, int GIOPMinor)
    {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buf, bufSize, littleEndian, GIOPMajor, GIOPMinor);
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
    {
        // Passing the ORB's own fragment size lets the stream take a pooled buffer.
        return newOutputStream(getBufferSize(), getFragmentSize());
    }

    public com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int size, int fragSize)
    {
        return new com.ibm.rmi.iiop.CDROutputStream(this, size, fragSize);
    }

    public InitialReferenceClient getInitialReferenceClient()
    {
        return initialReferenceClient;
    }

    /** Gives a POA skeleton servant the root POA's delegate, as Servant._this(orb) asks. */
    public void set_delegate(Object servant)
    {
        try {
            ((org.omg.PortableServer.Servant) servant)._set_delegate(
                (org.omg.PortableServer.portable.Delegate) resolve_initial_references("RootPOA"));
        } catch (InvalidName ex) {
            // A missing RootPOA reference surfaces as INTERNAL, completed no.
            throw new org.omg.CORBA.INTERNAL("no RootPOA", 1229125016, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Each of these only calls the superclass version, made public here.
     */
    public String getLocalHost() { return super.getLocalHost(); }

    public int getServerId() { return super.getServerId(); }

    public int getSocketQueueDepth() { return super.getSocketQueueDepth(); }

    public int getFragmentSize() { return super.getFragmentSize(); }

    public int getCharEncoding() { return super.getCharEncoding(); }

    public CodeSetComponentInfo getCodeSetComponentInfo() { return super.getCodeSetComponentInfo(); }

    public ServiceContext getPartnerServiceCtx() { return super.getPartnerServiceCtx(); }

    public ServiceContext getStreamFormatVersionCtx() { return super.getStreamFormatVersionCtx(); }

    public IOR getServantIOR(PartnerVersion pv) { return super.getServantIOR(pv); }

    public ThreadPool getThreadPool() { return super.getThreadPool(); }

    public ObjectResolver getObjectResolver() { return super.getObjectResolver(); }

    public String[] getArguments() { return super.getArguments(); }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        super.register_initial_reference(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String s, String[] interfaces) throws InvalidName
    {
        return super.resolve_initial_references_remote(s, interfaces);
    }

    public String[] list_initial_services_remote(String[] interfaces)
    {
        return super.list_initial_services_remote(interfaces);
    }
}
