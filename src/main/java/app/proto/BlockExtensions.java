package app.proto;

import De.g_2;
import De.i_2;
import De.z_2;

import java.util.List;

import we.e_2;
import we.h_2;
import we.j_2;
import we.m_2;
import we.o_2;
import we.r_2;
import we.t_2;
import we.v_2;

/**
 * Protobuf extension fields that attach block lists, a count and a layout to several message
 * types.
 */
public final class BlockExtensions {
    public static final i_2.f_2<m_2, Integer> countExtension = i_2.n(m_2.K(), 0, null, null, 151, z_2.b_2.INT32, Integer.class);
    public static final i_2.f_2<we.c_2, List<we.b_2>> rootBlocksExtension = i_2.m(we.c_2.C0(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<e_2, List<we.b_2>> ownerBlocksExtension = i_2.m(e_2.L(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<j_2, List<we.b_2>> contentBlocksExtension = i_2.m(j_2.e0(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<o_2, List<we.b_2>> pageBlocksExtension = i_2.m(o_2.c0(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    /**
     * Sidebar, footer and page blocks on o_2 each need their own field number: 152, 153 and 150.
     */
    public static final i_2.f_2<o_2, List<we.b_2>> sidebarBlocksExtension = i_2.m(o_2.c0(), we.b_2.z(), null, 152, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<o_2, List<we.b_2>> footerBlocksExtension = i_2.m(o_2.c0(), we.b_2.z(), null, 153, z_2.b_2.MESSAGE, false, we.b_2.class);
    /**
     * Single message extension with a default instance; 151 stays clear of the block list numbers
     * on o_2.
     */
    public static final i_2.f_2<o_2, we.b_2.b_3.c_2> layoutExtension = i_2.n(o_2.c0(), we.b_2.b_3.c_2.L(), we.b_2.b_3.c_2.L(), null, 151, z_2.b_2.MESSAGE, we.b_2.b_3.c_2.class);
    public static final i_2.f_2<h_2, List<we.b_2>> headerBlocksExtension = i_2.m(h_2.D(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<v_2, List<we.b_2>> modelBlocksExtension = i_2.m(v_2.I(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<r_2, List<we.b_2>> listBlocksExtension = i_2.m(r_2.X(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);
    public static final i_2.f_2<t_2, List<we.b_2>> tagBlocksExtension = i_2.m(t_2.K(), we.b_2.z(), null, 150, z_2.b_2.MESSAGE, false, we.b_2.class);

    /**
     * A registry must receive these before parsing, or extension fields are kept as unknown
     * fields.
     */
    public static void registerExtensions(g_2 registry) {
        registry.a(countExtension);
        registry.a(rootBlocksExtension);
        registry.a(ownerBlocksExtension);
        registry.a(contentBlocksExtension);
        registry.a(pageBlocksExtension);
        registry.a(sidebarBlocksExtension);
        registry.a(footerBlocksExtension);
        registry.a(layoutExtension);
        registry.a(headerBlocksExtension);
        registry.a(modelBlocksExtension);
        registry.a(listBlocksExtension);
        registry.a(tagBlocksExtension);
    }
}
