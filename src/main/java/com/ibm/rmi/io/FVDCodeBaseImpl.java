/*
 * Answers a peer's questions about Java value classes by RMI repository id: where a class's code
 * comes from, its serializable superclasses, and a FullValueDescription built by reflection over
 * its serializable fields. Every query first turns the id into a Class through load, which throws
 * BAD_PARAM for any id it cannot resolve. implementation turns that failure into null, while meta
 * and bases pass it on. The TypeCodes in a description come from the ORB given to setORB, so that
 * call must come before meta.
 */
package com.ibm.rmi.io;

import java.io.*;
import java.util.Arrays;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.rmi.CORBA.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBaseOperations;

/** Code base servant: describes the value classes this JVM can load, by repository id. */
public class FVDCodeBaseImpl implements CodeBaseOperations
{
    /**
     * KINDS and PRIMS are parallel: a primitive field's JVM type code is looked up in PRIMS and
     * the same index picks its TCKind, so 'I' at index 4 gives tk_long and 'J' at index 5 gives
     * tk_longlong.
     */
    private static final TCKind[] KINDS = { TCKind.tk_boolean, TCKind.tk_octet, TCKind.tk_wchar,
        TCKind.tk_short, TCKind.tk_long, TCKind.tk_longlong, TCKind.tk_float, TCKind.tk_double };
    private static final String PRIMS = "ZBCSIJFD";
    /**
     * Matches a \Uxxxx escape in the class-name part of an id; load replaces each one with the
     * char of that hex value, so \U0024 becomes $.
     */
    private static final Pattern ESC = Pattern.compile("\\\\U(\\p{XDigit}{4})");
    private final ValueHandler vh = Util.createValueHandler();
    private ORB orb;

    /** Take the partner version (ORB.createServantIOR); the answers do not depend on it. */
    public void setPartnerVersion(int major, int minor) { }
    public void setPartnerExtended(short extended) { }

    /** Sets the ORB that makes the TypeCodes (the connected tie's ORB). */
    public void setORB(ORB orb) { this.orb = orb; }

    /** No interface repository: always nil. */
    public Repository get_ir() { return null; }

    /** The codebase URL of the class with repository id x, or null. */
    public String implementation(String x)
    {
        try {
            return Util.getCodebase(load(x));
        } catch (BAD_PARAM e) {
            // Unknown or unloadable ids give null here rather than an exception, so
            // implementations returns null in their places.
            return null;
        }
    }

    public String implementationx(String x) { return implementation(x); }

    public String[] implementations(String[] x)
    {
        // One result per id, in the same order; an empty array gives an empty array.
        return Arrays.stream(x).map(this::implementation).toArray(String[]::new);
    }

    public FullValueDescription meta(String x)
    {
        Class c = load(x);
        String id = vh.getRMIRepositoryID(c), name = c.getSimpleName();
        // Custom marshaling is assumed for Externalizable classes and for any class that itself
        // declares a one-argument method named writeObject.
        boolean custom = Externalizable.class.isAssignableFrom(c) || Arrays.stream(c.getDeclaredMethods())
            .anyMatch(w -> w.getName().equals("writeObject") && w.getParameterCount() == 1);
        // These are the serializable fields as Java serialization sees them, following
        // serialPersistentFields when the class declares it; for a class that is not Serializable,
        // lookupAny gives no fields.
        ObjectStreamField[] fs = ObjectStreamClass.lookupAny(c).getFields();
        ValueMember[] m = new ValueMember[fs.length];
        for (int i = 0; i < fs.length; i++) {
            ObjectStreamField f = fs[i];
            // A member is public only when c itself declares a public field of that name;
            // inherited public fields and non-public ones are marked private.
            boolean pub = Arrays.stream(c.getFields()).anyMatch(g -> g.getName().equals(f.getName())
                && g.getDeclaringClass() == c);
            m[i] = new ValueMember(f.getName(), vh.getRMIRepositoryID(f.getType()), id, "", typeCode(f),
                null, pub ? PUBLIC_MEMBER.value : PRIVATE_MEMBER.value);
        }
        // The base value id is filled only when the superclass is a serializable class other than
        // Object, which is the same test bases uses; the same members go into both the description
        // and its value TypeCode.
        return new FullValueDescription(name, id, false, custom, "", "",
            new OperationDescription[0], new AttributeDescription[0], m, new Initializer[0],
            new String[0], new String[0], false,
            isBase(c.getSuperclass()) ? vh.getRMIRepositoryID(c.getSuperclass()) : "",
            orb.create_value_tc(id, name, custom ? VM_CUSTOM.value : VM_NONE.value, null, m));
    }

    public FullValueDescription[] metas(String[] x)
    {
        return Arrays.stream(x).map(this::meta).toArray(FullValueDescription[]::new);
    }

    /** Repository ids of the serializable superclasses of x's class. */
    public String[] bases(String x)
    {
        // Walks up from the direct superclass while isBase holds, nearest first: for C extends B
        // extends A, with A Serializable and extending Object, the bases of C's id are B's id,
        // then A's. A non-serializable superclass stops the walk even if classes above it are
        // serializable.
        return Stream.<Class>iterate(load(x).getSuperclass(), FVDCodeBaseImpl::isBase, Class::getSuperclass)
            .map(vh::getRMIRepositoryID).toArray(String[]::new);
    }

    private static boolean isBase(Class c)
    {
        return c != null && c != java.lang.Object.class && Serializable.class.isAssignableFrom(c);
    }

    private TypeCode typeCode(ObjectStreamField f)
    {
        if (f.isPrimitive())
            return orb.get_primitive_tc(KINDS[PRIMS.indexOf(f.getTypeCode())]);
        Class t = f.getType();
        String id = vh.getRMIRepositoryID(t);
        // Only the outline of a field's type is given: String becomes a WStringValue box of an
        // unbounded wstring (bound 0), interfaces and Object become abstract interfaces, and every
        // other class becomes a value TypeCode with no members, not its full description.
        if (t == String.class)
            return orb.create_value_box_tc(id, "WStringValue", orb.create_wstring_tc(0));
        if (t.isInterface() || t == java.lang.Object.class)
            return orb.create_abstract_interface_tc(id, t.getSimpleName());
        return orb.create_value_tc(id, t.getSimpleName(), VM_NONE.value, null, new ValueMember[0]);
    }

    // Loads the class named by an RMI repository id ("RMI:name:hash[:suid]", \Uxxxx escapes).
    private static Class load(String id)
    {
        try {
            // An id must start with RMI:, and the class name runs up to the next colon, so
            // RMI:p.Q:hash:suid loads p.Q and the hash and suid are not compared. A missing second
            // colon makes substring throw, which is caught like a load failure.
            if (id.startsWith("RMI:"))
                return Util.loadClass(ESC.matcher(id.substring(4, id.indexOf(':', 4))).replaceAll(m ->
                    Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16))), null, null);
        } catch (Exception e) {
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L, FVDCodeBaseImpl.class, "load:1", e);
        }
        // Reached for ids without the RMI: prefix and after any logged failure, so every
        // unresolvable id comes out as BAD_PARAM with COMPLETED_NO.
        throw new BAD_PARAM(id, 1330446340, CompletionStatus.COMPLETED_NO);
    }
}
