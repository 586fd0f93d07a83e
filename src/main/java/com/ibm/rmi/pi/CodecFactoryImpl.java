/*
 * Hands out CDRCodec instances after checking that the requested encoding is one they can handle.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;

/** Makes codecs for the CDR encapsulation encoding, GIOP versions 1.0 to 1.2. */
public class CodecFactoryImpl extends LocalObject implements CodecFactory
{
    private com.ibm.rmi.iiop.ORB orb;

    /**
     * The ORB must be the IIOP kind, or the cast fails.
     */
    public CodecFactoryImpl(com.ibm.rmi.corba.ORB orb) { this.orb = (com.ibm.rmi.iiop.ORB) orb; }

    /** UnknownEncoding for other formats or versions. */
    public Codec create_codec(Encoding enc) throws UnknownEncoding
    {
        // Only CDR encapsulation with major version 1 and minor version 0, 1 or 2 is accepted, so
        // a request for 1.3 or 2.0 gets UnknownEncoding; the minor version is then fixed in the
        // codec.
        if (enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
            || enc.minor_version < 0 || enc.minor_version > 2)
            throw new UnknownEncoding();
        return new CDRCodec(orb, enc.minor_version);
    }
}
