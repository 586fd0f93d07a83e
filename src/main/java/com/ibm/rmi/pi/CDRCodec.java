package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.corba.AnyImpl;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;

/**
 * Encodes Anys as CDR encapsulations of one GIOP 1.x version, and decodes them.
 */
public class CDRCodec extends LocalObject implements Codec
{
    private com.ibm.rmi.iiop.ORB orb;
    private int minor;

    /** Makes a codec for GIOP 1.minor. */
    public CDRCodec(com.ibm.rmi.iiop.ORB orb, int minor)
    {
        this.orb = orb;
        this.minor = minor;
    }

    /** Encodes the TypeCode and the value. */
    public byte[] encode(Any data) throws InvalidTypeForEncoding { return encode(data, true); }

    /** Encodes the value only. */
    public byte[] encode_value(Any data) throws InvalidTypeForEncoding
    {
        return encode(data, false);
    }

    private byte[] encode(Any data, boolean withType) throws InvalidTypeForEncoding
    {
        CDROutputStream out = orb.newOutputStream();
        try {
            out.setGIOPVersion(1, minor);
            out.putEndian();
            if (withType)
                out.write_TypeCode(data.type());
            data.write_value(out);
            return out.toByteArray();
        } catch (SystemException e) {
            throw new InvalidTypeForEncoding(e.toString());
        } finally {
            out.releaseBuffer();
        }
    }

    /** Decodes an Any encoded by encode. */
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
        CDRInputStream in;
        try {
            in = input(data);
        } catch (SystemException e) {
            throw new FormatMismatch(e.toString());
        }
        try {
            Any a = new AnyImpl(orb);
            a.read_value(in, tc);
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
