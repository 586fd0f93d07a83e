/*
 * Implements the Portable Interceptor codec over the ORB's own CDR streams for one fixed GIOP
 * 1.minor version. Encodings are encapsulations that begin with the byte-order flag, and any
 * SystemException from marshaling is reported as the codec exception of the operation.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import org.omg.CORBA.*;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.*;

/** Encodes Anys as CDR encapsulations of one GIOP 1.x version, and decodes them. */
public class CDRCodec extends LocalObject implements Codec
{
    private com.ibm.rmi.iiop.ORB orb;
    private int minor;

    public CDRCodec(com.ibm.rmi.iiop.ORB orb, int minor)
    {
        this.orb = orb;
        this.minor = minor;
    }

    public byte[] encode(Any data) throws InvalidTypeForEncoding { return encode(data, true); }

    public byte[] encode_value(Any data) throws InvalidTypeForEncoding { return encode(data, false); }

    private byte[] encode(Any data, boolean withType) throws InvalidTypeForEncoding
    {
        CDROutputStream out = orb.newOutputStream(64, 0);
        try {
            out.setGIOPVersion(1, minor);
            // The byte-order flag must come first, because input consumes it before anything else
            // is read.
            out.putEndian();
            // encode writes the TypeCode before the value, so decode can rebuild the Any with
            // read_any; encode_value output has only the value and needs the TypeCode given again
            // to decode_value.
            if (withType)
                out.write_TypeCode(data.type());
            data.write_value(out);
            return out.toByteArray();
        } catch (SystemException e) {
            throw new InvalidTypeForEncoding(e.toString());
        }
    }

    public Any decode(byte[] data) throws FormatMismatch
    {
        try {
            return input(data).read_any();
        } catch (SystemException e) {
            throw new FormatMismatch(e.toString());
        }
    }

    /** Decodes a value of the given TypeCode; TypeMismatch when the data does not fit it. */
    public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch
    {
        // Empty input is a format error rather than a type error, since it lacks even the
        // byte-order flag.
        if (data.length == 0)
            throw new FormatMismatch("no data");
        CDRInputStream in = input(data);
        try {
            Any a = orb.create_any();
            a.read_value(in, tc);
            // The value must use up the whole buffer; trailing bytes mean the TypeCode does not
            // fit, as when data made for a long is read with a short TypeCode.
            if (in.remaining() == 0)
                return a;
        } catch (SystemException e) {
            throw new TypeMismatch(e.toString());
        }
        throw new TypeMismatch(in.remaining() + " bytes left");
    }

    private CDRInputStream input(byte[] data)
    {
        CDRInputStream in = orb.newInputStream(data, data.length, false, 1, minor);
        in.consumeEndian();
        return in;
    }
}
