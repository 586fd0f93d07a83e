package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Profile;

import org.omg.CORBA.*;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;

/**
 * The IORInfo of an IIOP profile this ORB makes. No policy is known there (INV_POLICY).
 */
public class IORInfoImpl extends LocalObject implements IORInfo
{
    private final Profile profile;

    IORInfoImpl(Profile profile)
    {
        this.profile = profile;
    }

    public Policy get_effective_policy(int type) { throw new INV_POLICY(0x4F4D0002, CompletionStatus.COMPLETED_NO); }
    public void add_ior_component(TaggedComponent c) { add_ior_component_to_profile(c, 0); }

    public void add_ior_component_to_profile(TaggedComponent c, int profileId)
    {
        if (profileId != 0)
            throw new BAD_PARAM(0x4F4D001D, CompletionStatus.COMPLETED_NO);
        profile.addComponent(c);
    }

    public int manager_id() { throw RequestInfoImpl.notKept(); }
    public short state() { throw RequestInfoImpl.notKept(); }
    public ObjectReferenceTemplate adapter_template() { throw RequestInfoImpl.notKept(); }
    public ObjectReferenceFactory current_factory() { throw RequestInfoImpl.notKept(); }
    public void current_factory(ObjectReferenceFactory f) { throw RequestInfoImpl.notKept(); }
}
