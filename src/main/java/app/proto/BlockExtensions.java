/*
 * Declares protocol buffer lite extensions that attach lists of block messages, one int32 count
 * and one singular message to several containing message types, and registers them in a registry.
 * Each extension ties a containing type's default instance to a field number and wire type. The
 * registry filled by registerExtensions must be the one passed when parsing, or these fields are
 * not read as extensions.
 */
package app.proto;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.WireFormat;

import java.util.List;

import we.e_2;
import we.h_2;
import we.j_2;
import we.m_2;
import we.o_2;
import we.r_2;
import we.t_2;
import we.v_2;

public final class BlockExtensions {
    /**
     * Singular int32 extension at field number 151 with default 0; the two nulls stand for no
     * message default instance and no enum map.
     */
    public static final GeneratedMessageLite.GeneratedExtension<m_2, Integer> countExtension = GeneratedMessageLite.newSingularGeneratedExtension(m_2.K(), 0, null, null, 151, WireFormat.FieldType.INT32, Integer.class);
    /**
     * Repeated, unpacked message extension at field number 150; the element default instance tells
     * the parser how to build each element.
     */
    public static final GeneratedMessageLite.GeneratedExtension<we.c_2, List<we.b_2>> rootBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(we.c_2.C0(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<e_2, List<we.b_2>> ownerBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(e_2.L(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<j_2, List<we.b_2>> contentBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(j_2.e0(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<o_2, List<we.b_2>> pageBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(o_2.c0(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    /**
     * This containing type carries three block lists at field numbers 150, 152 and 153 plus a
     * singular message at 151, so these numbers must stay distinct within it.
     */
    public static final GeneratedMessageLite.GeneratedExtension<o_2, List<we.b_2>> sidebarBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(o_2.c0(), we.b_2.z(), null, 152, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<o_2, List<we.b_2>> footerBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(o_2.c0(), we.b_2.z(), null, 153, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    /**
     * Singular message extension whose default value is the element type's default instance, which
     * is what a read returns when the field is absent.
     */
    public static final GeneratedMessageLite.GeneratedExtension<o_2, we.b_2.b_3.c_2> layoutExtension = GeneratedMessageLite.newSingularGeneratedExtension(o_2.c0(), we.b_2.b_3.c_2.L(), we.b_2.b_3.c_2.L(), null, 151, WireFormat.FieldType.MESSAGE, we.b_2.b_3.c_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<h_2, List<we.b_2>> headerBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(h_2.D(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<v_2, List<we.b_2>> modelBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(v_2.I(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<r_2, List<we.b_2>> listBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(r_2.X(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);
    public static final GeneratedMessageLite.GeneratedExtension<t_2, List<we.b_2>> tagBlocksExtension = GeneratedMessageLite.newRepeatedGeneratedExtension(t_2.K(), we.b_2.z(), null, 150, WireFormat.FieldType.MESSAGE, false, we.b_2.class);

    public static void registerExtensions(ExtensionRegistryLite registry) {
        // Order does not matter here, since the registry looks each extension up by containing
        // type and field number.
        registry.add(countExtension);
        registry.add(rootBlocksExtension);
        registry.add(ownerBlocksExtension);
        registry.add(contentBlocksExtension);
        registry.add(pageBlocksExtension);
        registry.add(sidebarBlocksExtension);
        registry.add(footerBlocksExtension);
        registry.add(layoutExtension);
        registry.add(headerBlocksExtension);
        registry.add(modelBlocksExtension);
        registry.add(listBlocksExtension);
        registry.add(tagBlocksExtension);
    }
}
