package flipboard.gui.section.item

import A.N_2
import A.P_2
import Ad.v_2
import Md.l_2
import N.D0_2
import P0.b0_2
import T.N1_2
import T.S0_2
import T.m_2
import T.p_2
import T.y1_2
import android.content.Context
import androidx.compose.foundation.b_2
import androidx.compose.foundation.d_2
import androidx.compose.foundation.layout.o_2
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import avatar.Avatar
import b1.i_2
import button.IconButtons
import clipboard.ClipboardUtil
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import content.MentionText
import content.SectionLinks
import dialog.ConfirmDialog
import flipboard.core.R
import flipboard.gui.section.ActionBarAction
import flipboard.gui.section.ActionBarData
import flipboard.gui.section.SectionActionBar
import g0.k_2
import gf.q_2
import java.util.Objects
import richtext.RichText
import styled.HighlightedText
import app.typography.AppTheme
import zd.O_2

/**
 * Renders the top bar as a column holding optional mention text, then a row with a 40dp avatar,
 * the author name and an optional "added to magazine" line. There is 16dp of padding above and
 * below and a secondary-surface background.
 */
private fun renderTopBarWrapper(
    commentary: Commentary,
    magazineLink: ValidSectionLink,
    onProfileClick: Md.a_2<O_2>,
    onCommentLinkClick: l_2<in Mention, O_2>,
    onToggleSortOrder: Md.a_2<O_2>,
    onMagazineClick: Md.a_2<O_2>,
    mu: m_2,
    n: Int
) {
    var dirty = n
    val m = mu.h(1446858185)
    // A slot is only checked when the caller left it at 0. Otherwise the caller's own 2 or 4 is
    // trusted and copied through from n.
    if ((n and 6) == 0) {
        dirty = (if (m.F(commentary)) 4 else 2) or n
    }
    if ((n and 0x30) == 0) {
        dirty = dirty or (if (m.F(magazineLink)) 32 else 16)
    }
    if ((n and 0x180) == 0) {
        dirty = dirty or (if (m.F(onProfileClick)) 256 else 128)
    }
    if ((n and 0xc00) == 0) {
        dirty = dirty or (if (m.F(onCommentLinkClick)) 2048 else 1024)
    }
    if ((n and 0x6000) == 0) {
        dirty = dirty or (if (m.F(onToggleSortOrder)) 16384 else 8192)
    }
    if ((0x30000 and n) == 0) {
        dirty = dirty or (if (m.F(onMagazineClick)) 131072 else 65536)
    }
    // Each argument owns a 3-bit slot above bit 0: 4 means it changed, 2 means it is the same, and
    // 0 means the caller passed no information, so it is compared here with m.F. The mask 0x12493
    // equals 0x12492 only when all six slots report "same" and bit 0, the force flag, is clear.
    // Only then, and only if the composer allows skipping, is the previous output reused.
    if ((0x12493 and dirty) == 74898 && m.j()) {
        m.L()
    } else {
        if (p_2.M()) {
            p_2.U(1446858185, dirty, -1, "flipboard.gui.section.item.TopBar (StatusItemComposeView.kt:531)")
        }
        val modifier = g0.m_2.a_5
        val background = b_2.d(
            o_2.h(modifier, 0.0f, 1, null),
            K0.a_2.a(R.color.note_surface_secondary, m, 0),
            null,
            2,
            null
        )
        val padding = 16f
        val columnModifier = androidx.compose.foundation.layout.l_2.j(background, i_2.k(padding), 0.0f, 2, null)
        val arrangement = A.a_2.a
        val verticalArrangement = arrangement.g()
        val alignment = g0.e_2.a
        val columnPolicy = A.e_2.a(verticalArrangement, alignment.k(), m, 0)
        val columnKeyHash = T.i_2.a(m, 0)
        val columnLocals = m.q()
        val columnMaterialized = k_2.e(m, columnModifier)
        val nodeFactory = F0.g_2.k
        val columnConstructor = nodeFactory.a()
        // The layout node needs an applier, and T.i_2.c() is called when m.k() has none. Between
        // m.J() and the matching m.v(), a fresh node is created while inserting and the existing
        // one is reused otherwise.
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(columnConstructor)
        } else {
            m.r()
        }
        val columnUpdater = N1_2.a(m)
        N1_2.b(columnUpdater, columnPolicy, nodeFactory.c())
        N1_2.b(columnUpdater, columnLocals, nodeFactory.e())
        val columnSetHash = nodeFactory.b()
        // The compositeKeyHash is written only on first insertion or when it differs, which avoids
        // a redundant set on every recomposition. The measure policy and locals are set before it,
        // and the materialized modifier is set after.
        if (columnUpdater.f() || columnUpdater.D() != columnKeyHash) {
            columnUpdater.s(columnKeyHash)
            columnUpdater.a(columnKeyHash, columnSetHash)
        }
        N1_2.b(columnUpdater, columnMaterialized, nodeFactory.d())
        A.Q_2.a(o_2.i(modifier, i_2.k(padding)), m, 6)
        val text: CharSequence = commentary.text ?: ""
        // Every m.U(key) opens a replaceable group that the next m.O() closes. Conditional content
        // lives inside such groups, so removing one side of a pair corrupts the slot table.
        m.U(1954303865)
        // For null or empty text, neither the rich text nor its 12dp spacer below is emitted. The
        // surrounding U/O group keeps the slot layout aligned either way.
        if (text.length > 0) {
            m.U(1849434622)
            // The MentionText is computed from the first commentary seen in this slot and then
            // reused. No key ties it to commentary, so a later commentary with different text does
            // not rebuild it here.
            var rememberedText = m.D()
            if (rememberedText == m_2.a.a()) {
                rememberedText = MentionText.fromCommentary(commentary)
                m.s(rememberedText)
            }
            val mentionText = rememberedText as MentionText
            m.O()
            val textModifier = o_2.h(modifier, 0.0f, 1, null)
            val textColor = K0.a_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, m, 0)
            RichText.show(
                textModifier,
                mentionText,
                onCommentLinkClick,
                AppTheme.Typography.body(),
                textColor,
                null,
                4,
                0,
                0L,
                true,
                false,
                null,
                onProfileClick,
                null,
                m,
                ((dirty shr 3) and 0x380) or 0x30180006,
                dirty and 0x380,
                11680
            )
            A.Q_2.a(o_2.i(modifier, i_2.k(12f)), m, 6)
        }
        m.O()
        val rowModifier = o_2.h(modifier, 0.0f, 1, null)
        val rowPolicy = A.L_2.b(arrangement.d(), alignment.l(), m, 6)
        val rowKeyHash = T.i_2.a(m, 0)
        val rowLocals = m.q()
        val rowMaterialized = k_2.e(m, rowModifier)
        val rowConstructor = nodeFactory.a()
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(rowConstructor)
        } else {
            m.r()
        }
        val rowUpdater = N1_2.a(m)
        N1_2.b(rowUpdater, rowPolicy, nodeFactory.c())
        N1_2.b(rowUpdater, rowLocals, nodeFactory.e())
        val rowSetHash = nodeFactory.b()
        if (rowUpdater.f() || rowUpdater.D() != rowKeyHash) {
            rowUpdater.s(rowKeyHash)
            rowUpdater.a(rowKeyHash, rowSetHash)
        }
        N1_2.b(rowUpdater, rowMaterialized, nodeFactory.d())
        val avatarName = commentary.authorDisplayName ?: ""
        val image = commentary.authorImage
        val imageUrl = image?.url
        Avatar.show(
            i_2.k(40f),
            avatarName,
            imageUrl,
            null,
            K0.a_2.a(R.color.gray_lightest, m, 0),
            0.0f,
            false,
            null,
            m,
            6,
            232
        )
        A.Q_2.a(o_2.t(modifier, i_2.k(12f)), m, 6)
        val nameColumnModifier = o_2.h(modifier, 0.0f, 1, null)
        val nameColumnPolicy = A.e_2.a(arrangement.g(), alignment.k(), m, 0)
        val nameColumnKeyHash = T.i_2.a(m, 0)
        val nameColumnLocals = m.q()
        val nameColumnMaterialized = k_2.e(m, nameColumnModifier)
        val nameColumnConstructor = nodeFactory.a()
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(nameColumnConstructor)
        } else {
            m.r()
        }
        val nameColumnUpdater = N1_2.a(m)
        N1_2.b(nameColumnUpdater, nameColumnPolicy, nodeFactory.c())
        N1_2.b(nameColumnUpdater, nameColumnLocals, nodeFactory.e())
        val nameColumnSetHash = nodeFactory.b()
        if (nameColumnUpdater.f() || nameColumnUpdater.D() != nameColumnKeyHash) {
            nameColumnUpdater.s(nameColumnKeyHash)
            nameColumnUpdater.a(nameColumnKeyHash, nameColumnSetHash)
        }
        N1_2.b(nameColumnUpdater, nameColumnMaterialized, nodeFactory.d())
        m.U(5004770)
        // (dirty and 0xe000) == 16384 means the onToggleSortOrder slot reported "changed". In that
        // case the remembered click lambda is rebuilt, so it never keeps calling a stale callback.
        val nameClickChanged = (dirty and 0xe000) == 16384
        var rememberedNameClick = m.D()
        if (nameClickChanged || rememberedNameClick == m_2.a.a()) {
            // Tapping the author name in the top bar invokes onToggleSortOrder.
            rememberedNameClick = object : Md.a_2<O_2> {
                override fun invoke(): O_2 {
                    onToggleSortOrder.invoke()
                    return O_2.a
                }
            }
            m.s(rememberedNameClick)
        }
        val onNameClick = rememberedNameClick as Md.a_2<O_2>
        m.O()
        val nameModifier = d_2.f(modifier, false, null, null, onNameClick, 7, null)
        val name = commentary.authorDisplayName ?: ""
        val nameColor = K0.a_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, m, 0)
        val typography = AppTheme.Typography
        D0_2.b(
            name,
            nameModifier,
            nameColor,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            1,
            0,
            null,
            typography.title(),
            m,
            0,
            3072,
            57336
        )
        val magazineTitle = magazineLink.title
        m.U(927694863)
        // When the link has no title, there is no "added to magazine" line and no click target for
        // onMagazineClick.
        if (magazineTitle != null) {
            val label = K0.h_2.b(R.string.added_to_magazine_format, arrayOf<Any>(magazineTitle), m, 0)
            // titleStart is where q_2.t0 finds magazineTitle inside the formatted label. The
            // highlight span runs from titleStart to titleStart plus the title length; for
            // example, a title of 6 characters found at 10 spans 10 to 16.
            val titleStart = q_2.t0(label, magazineTitle, 0, false, 6, null)
            // Highlight the magazine title inside the formatted label.
            val spans = v_2.e(
                P0.d_2.d_3(
                    P0.G_2(
                        K0.a_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, m, 0),
                        0L,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        null,
                        65534,
                        null
                    ),
                    titleStart,
                    magazineTitle.length + titleStart
                )
            )
            val annotatedLabel = P0.d_2(label, spans, null, 4, null)
            m.U(5004770)
            // (dirty and 0x70000) == 131072 means onMagazineClick changed, so the remembered click
            // is replaced.
            val magazineClickChanged = (dirty and 0x70000) == 131072
            var rememberedMagazineClick = m.D()
            if (magazineClickChanged || rememberedMagazineClick == m_2.a.a()) {
                rememberedMagazineClick = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        onMagazineClick.invoke()
                        return O_2.a
                    }
                }
                m.s(rememberedMagazineClick)
            }
            val onMagazineTextClick = rememberedMagazineClick as Md.a_2<O_2>
            m.O()
            D0_2.c(
                annotatedLabel,
                d_2.f(modifier, false, null, null, onMagazineTextClick, 7, null),
                K0.a_2.a(com.flipboard.ui.core.R.color.text_secondary_reverse, m, 0),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                typography.title(),
                m,
                0,
                3072,
                122872
            )
        }
        m.O()
        // The first two calls close the name column and the row; the third, after the trailing
        // 16dp spacer, closes the outer column. They must stay balanced with the three m.J() calls
        // above.
        m.v()
        m.v()
        A.Q_2.a(o_2.i(modifier, i_2.k(padding)), m, 6)
        m.v()
        if (p_2.M()) {
            p_2.T()
        }
    }
    // Registers a restart lambda. It calls this function again with the same arguments, and n or 1
    // sets the force bit so the restarted pass cannot skip itself.
    m.l()?.a(object : Md.p_2<m_2, Int, O_2> {
        override fun invoke(composer: m_2, changed: Int): O_2 {
            renderTopBarWrapper(
                commentary,
                magazineLink,
                onProfileClick,
                onCommentLinkClick,
                onToggleSortOrder,
                onMagazineClick,
                composer,
                S0_2.a(n or 1)
            )
            return O_2.a
        }
    })
}

/**
 * Public entry that only forwards to renderTopBarWrapper. n carries the caller's change flags for
 * the six arguments.
 */
fun showTopBar(
    commentary: Commentary,
    magazineLink: ValidSectionLink,
    onProfileClick: Md.a_2<O_2>,
    onCommentLinkClick: l_2<in Mention, O_2>,
    onToggleSortOrder: Md.a_2<O_2>,
    onMagazineClick: Md.a_2<O_2>,
    mu: m_2,
    n: Int
) {
    renderTopBarWrapper(
        commentary,
        magazineLink,
        onProfileClick,
        onCommentLinkClick,
        onToggleSortOrder,
        onMagazineClick,
        mu,
        n
    )
}

/**
 * Wraps SectionActionBar in 12dp spacers above and below.
 */
private fun actionBarSectionWrapper(
    sectionModing: ActionBarData,
    sectionConfig: Md.q_2<in ActionBarAction, in Boolean, in Boolean, O_2>,
    mu: m_2,
    n: Int
) {
    val m = mu.h(715363686)
    var dirty: Int
    if ((n and 6) == 0) {
        // ActionBarData is compared with m.T rather than m.F, which uses a different comparison
        // than the lambda argument.
        dirty = (if (m.T(sectionModing)) 4 else 2) or n
    } else {
        dirty = n
    }
    if ((n and 0x30) == 0) {
        dirty = dirty or (if (m.F(sectionConfig)) 32 else 16)
    }
    // Mask 0x13 covers the force bit and the two slots. A value of 18 means both arguments are
    // unchanged and nothing is forced.
    if ((dirty and 0x13) == 18 && m.j()) {
        m.L()
    } else {
        if (p_2.M()) {
            p_2.U(715363686, dirty, -1, "flipboard.gui.section.item.ActionBarSection (StatusItemComposeView.kt:813)")
        }
        val modifier = g0.m_2.a_5
        val spacing = 12f
        A.Q_2.a(o_2.i(modifier, i_2.k(spacing)), m, 6)
        SectionActionBar.render(
            sectionModing,
            false,
            true,
            sectionConfig,
            m,
            (dirty and 0xe) or 0x180 or ((dirty shl 6) and 0x1c00),
            2
        )
        A.Q_2.a(o_2.i(modifier, i_2.k(spacing)), m, 6)
        if (p_2.M()) {
            p_2.T()
        }
    }
    m.l()?.a(object : Md.p_2<m_2, Int, O_2> {
        override fun invoke(composer: m_2, changed: Int): O_2 {
            actionBarSectionWrapper(sectionModing, sectionConfig, composer, S0_2.a(n or 1))
            return O_2.a
        }
    })
}

/**
 * Public entry forwarding to actionBarSectionWrapper.
 */
fun actionBarSection(
    sectionModing: ActionBarData,
    sectionConfig: Md.q_2<in ActionBarAction, in Boolean, in Boolean, O_2>,
    mu: m_2,
    n: Int
) {
    actionBarSectionWrapper(sectionModing, sectionConfig, mu, n)
}

/**
 * Renders the row of avatar, author name, subtitle or magazine line, and an overflow menu. Ten
 * arguments fill n; the eleventh, onExtraItemClick, needs the second flag word changed1 because
 * each word holds at most ten 3-bit slots.
 */
private fun authorBarWrapper(
    commentary: Commentary?,
    date: String?,
    avatarUrl: String?,
    authorName: String,
    subtitle: String,
    isReply: Boolean,
    onProfileClick: l_2<in ValidSectionLink, O_2>,
    onCommentLinkClick: l_2<in Commentary, O_2>,
    onToggleSortOrder: l_2<in Commentary, O_2>,
    onMenuItemSelected: l_2<in Commentary, O_2>,
    onExtraItemClick: Md.a_2<O_2>?,
    mu: m_2,
    n: Int,
    changed1: Int
) {
    var dirty = n
    val m = mu.h(824149825)
    if ((n and 6) == 0) {
        dirty = (if (m.F(commentary)) 4 else 2) or n
    }
    if ((n and 0x30) == 0) {
        dirty = dirty or (if (m.T(date)) 32 else 16)
    }
    if ((n and 0x180) == 0) {
        dirty = dirty or (if (m.T(avatarUrl)) 256 else 128)
    }
    if ((n and 0xc00) == 0) {
        dirty = dirty or (if (m.T(authorName)) 2048 else 1024)
    }
    if ((n and 0x6000) == 0) {
        dirty = dirty or (if (m.T(subtitle)) 16384 else 8192)
    }
    if ((n and 0x30000) == 0) {
        dirty = dirty or (if (m.b(isReply)) 131072 else 65536)
    }
    if ((n and 0x180000) == 0) {
        dirty = dirty or (if (m.F(onProfileClick)) 1048576 else 524288)
    }
    if ((n and 0xc00000) == 0) {
        dirty = dirty or (if (m.F(onCommentLinkClick)) 8388608 else 4194304)
    }
    if ((n and 0x6000000) == 0) {
        dirty = dirty or (if (m.F(onToggleSortOrder)) 67108864 else 33554432)
    }
    if ((n and 0x30000000) == 0) {
        dirty = dirty or (if (m.F(onMenuItemSelected)) 536870912 else 268435456)
    }
    val dirty1: Int
    if ((changed1 and 6) == 0) {
        dirty1 = changed1 or (if (m.F(onExtraItemClick)) 4 else 2)
    } else {
        dirty1 = changed1
    }
    // Skipping needs all ten slots in dirty to read "same" (0x12492493 masked equal to 0x12492492)
    // and onExtraItemClick's slot in dirty1 to read 2.
    if ((dirty and 0x12492493) == 306783378 && (dirty1 and 3) == 2 && m.j()) {
        m.L()
    } else {
        if (p_2.M()) {
            p_2.U(824149825, dirty, dirty1, "flipboard.gui.section.item.AuthorBar (StatusItemComposeView.kt:610)")
        }
        val modifier = g0.m_2.a_5
        val rowModifier = androidx.compose.foundation.layout.l_2.i(modifier, i_2.k(20f), i_2.k(4f))
        val alignment = g0.e_2.a
        val verticalAlignment = alignment.i()
        val arrangement = A.a_2.a
        val rowPolicy = A.L_2.b(arrangement.f(), verticalAlignment, m, 48)
        val rowKeyHash = T.i_2.a(m, 0)
        val rowLocals = m.q()
        val rowMaterialized = k_2.e(m, rowModifier)
        val nodeFactory = F0.g_2.k
        val rowConstructor = nodeFactory.a()
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(rowConstructor)
        } else {
            m.r()
        }
        val rowUpdater = N1_2.a(m)
        N1_2.b(rowUpdater, rowPolicy, nodeFactory.c())
        N1_2.b(rowUpdater, rowLocals, nodeFactory.e())
        val rowSetHash = nodeFactory.b()
        if (rowUpdater.f() || rowUpdater.D() != rowKeyHash) {
            rowUpdater.s(rowKeyHash)
            rowUpdater.a(rowKeyHash, rowSetHash)
        }
        N1_2.b(rowUpdater, rowMaterialized, nodeFactory.d())
        val rowScope = P_2.a
        val avatarSize = i_2.k(32f)
        val avatarBackground = K0.a_2.a(R.color.gray_lightest, m, 0)
        m.U(-1633490746)
        // commentary is compared by m.F on every pass, so a different Commentary instance rebuilds
        // the click lambdas even when the callbacks are the same.
        val commentaryChanged = m.F(commentary)
        // The onProfileClick slot, reused by the avatar, name and magazine link clicks. The value
        // 1048576 means that callback changed.
        val profileClickFlags = 0x380000 and dirty
        val avatarClickChanged = commentaryChanged or (profileClickFlags == 1048576)
        var rememberedAvatarClick = m.D()
        if (avatarClickChanged || rememberedAvatarClick == m_2.a.a()) {
            rememberedAvatarClick = object : Md.a_2<O_2> {
                override fun invoke(): O_2 {
                    triggerAuthorLinkSelected(commentary, onProfileClick)
                    return O_2.a
                }
            }
            m.s(rememberedAvatarClick)
        }
        val onAvatarClick = rememberedAvatarClick as Md.a_2<O_2>
        m.O()
        Avatar.show(
            avatarSize,
            authorName,
            avatarUrl,
            null,
            avatarBackground,
            0.0f,
            false,
            onAvatarClick,
            m,
            ((dirty shr 6) and 0x70) or 6 or (dirty and 0x380),
            104
        )
        A.Q_2.a(o_2.t(modifier, i_2.k(12f)), m, 6)
        // Weight 1 lets the text column take all width left after the avatar and spacer, which
        // pushes the menu to the end of the row.
        val columnModifier = N_2.a(rowScope, modifier, 1.0f, false, 2, null)
        val columnPolicy = A.e_2.a(arrangement.g(), alignment.k(), m, 0)
        val columnKeyHash = T.i_2.a(m, 0)
        val columnLocals = m.q()
        val columnMaterialized = k_2.e(m, columnModifier)
        val columnConstructor = nodeFactory.a()
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(columnConstructor)
        } else {
            m.r()
        }
        val columnUpdater = N1_2.a(m)
        N1_2.b(columnUpdater, columnPolicy, nodeFactory.c())
        N1_2.b(columnUpdater, columnLocals, nodeFactory.e())
        val columnSetHash = nodeFactory.b()
        if (columnUpdater.f() || columnUpdater.D() != columnKeyHash) {
            columnUpdater.s(columnKeyHash)
            columnUpdater.a(columnKeyHash, columnSetHash)
        }
        N1_2.b(columnUpdater, columnMaterialized, nodeFactory.d())
        val nameText = P0.d_2(authorName, null, 2, null)
        val typography = AppTheme.Typography
        val nameStyle = b0_2.c(
            typography.caption(),
            K0.a_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, m, 0),
            0L,
            null,
            null,
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            0,
            0,
            0L,
            null,
            null,
            null,
            0,
            0,
            null,
            16777214,
            null
        )
        m.U(-1633490746)
        val nameClickChanged = m.F(commentary) or (profileClickFlags == 1048576)
        var rememberedNameClick = m.D()
        if (nameClickChanged || rememberedNameClick == m_2.a.a()) {
            rememberedNameClick = object : l_2<Int, O_2> {
                override fun invoke(offset: Int): O_2 {
                    triggerAuthorLinkSelected(commentary, onProfileClick)
                    return O_2.a
                }
            }
            m.s(rememberedNameClick)
        }
        val onNameClick = rememberedNameClick as l_2<Int, O_2>
        m.O()
        H.g_2.a(nameText, null, nameStyle, false, 0, 1, null, onNameClick, m, 196608, 90)
        val links = commentary?.sectionLinks
        val link = if (links != null) SectionLinks.findMagazine(links) else null
        val magazineTitle = link?.title
        // The magazine line replaces the subtitle only for replies whose section links contain a
        // magazine with a title. In every other case, including a null commentary, the subtitle is
        // shown.
        if (isReply && link != null && magazineTitle != null) {
            m.U(-1602903821)
            m.U(-1633490746)
            val linkClickChanged = (profileClickFlags == 1048576) or m.F(link)
            var rememberedLinkClick = m.D()
            if (linkClickChanged || rememberedLinkClick == m_2.a.a()) {
                rememberedLinkClick = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        invokeLinkCallback(onProfileClick, link)
                        return O_2.a
                    }
                }
                m.s(rememberedLinkClick)
            }
            val onLinkClick = rememberedLinkClick as Md.a_2<O_2>
            m.O()
            val linkModifier = d_2.f(modifier, false, null, null, onLinkClick, 7, null)
            D0_2.c(
                HighlightedText.format(
                    com.flipboard.ui.core.R.color.text_primary_reverse,
                    R.string.added_to_magazine_format,
                    magazineTitle,
                    m,
                    HighlightedText.stability shl 9
                ),
                linkModifier,
                K0.a_2.a(com.flipboard.ui.core.R.color.text_secondary_reverse, m, 0),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                typography.caption(),
                m,
                0,
                3072,
                122872
            )
            m.O()
        } else {
            m.U(-1602236143)
            D0_2.b(
                subtitle,
                null,
                K0.a_2.a(com.flipboard.ui.core.R.color.text_secondary_reverse, m, 0),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                typography.caption(),
                m,
                (dirty shr 12) and 0xe,
                3072,
                57338
            )
            m.O()
        }
        m.v()
        m.U(842023786)
        // A null commentary shows no overflow menu at all.
        if (commentary != null) {
            val shifted = dirty shr 15
            // The menu's flag, block and hide actions are wired from onCommentLinkClick,
            // onToggleSortOrder and onMenuItemSelected in that order, and date lands in the
            // currentUserId slot. The flags repack each caller's 3-bit slot into the callee's
            // order: dirty shr 15 moves bits 0x380000 to 0x70, 0x1c00000 to 0x380, 0xe000000 to
            // 0x1c00 and 0x70000000 to 0xe000, and dirty1 shl 15 moves onExtraItemClick's bits
            // into 0x70000.
            commentDropDownMenuWrapper(
                commentary,
                date,
                onCommentLinkClick,
                onToggleSortOrder,
                onMenuItemSelected,
                onExtraItemClick,
                m,
                (dirty and 0x70) or (shifted and 0x380) or (shifted and 0x1c00) or (shifted and 0xe000) or
                    (0x70000 and (dirty1 shl 15)),
                0
            )
        }
        m.O()
        m.v()
        if (p_2.M()) {
            p_2.T()
        }
    }
    m.l()?.a(object : Md.p_2<m_2, Int, O_2> {
        override fun invoke(composer: m_2, changed: Int): O_2 {
            authorBarWrapper(
                commentary,
                date,
                avatarUrl,
                authorName,
                subtitle,
                isReply,
                onProfileClick,
                onCommentLinkClick,
                onToggleSortOrder,
                onMenuItemSelected,
                onExtraItemClick,
                composer,
                S0_2.a(n or 1),
                S0_2.a(changed1)
            )
            return O_2.a
        }
    })
}

/**
 * Overflow menu for one comment: copy, flag, block and hide items, an optional extra item, and
 * three confirmation dialogs. Each bit of defaultMask marks one parameter as defaulted.
 */
private fun commentDropDownMenuWrapper(
    commentary: Commentary,
    currentUserId: String?,
    onFlag: l_2<in Commentary, O_2>,
    onBlock: l_2<in Commentary, O_2>,
    onHide: l_2<in Commentary, O_2>,
    onExtraItemClick: Md.a_2<O_2>?,
    mu: m_2,
    n: Int,
    defaultMask: Int
) {
    var dirty = n
    val m = mu.h(-2094826418)
    // A defaulted parameter's slot is forced to "same" (6, 0x30, ...) instead of being compared,
    // because its value is not used as given.
    if ((defaultMask and 1) != 0) {
        dirty = n or 6
    } else if ((n and 6) == 0) {
        dirty = (if (m.F(commentary)) 4 else 2) or n
    }
    if ((defaultMask and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((n and 0x30) == 0) {
        dirty = dirty or (if (m.T(currentUserId)) 32 else 16)
    }
    if ((defaultMask and 4) != 0) {
        dirty = dirty or 0x180
    } else if ((n and 0x180) == 0) {
        dirty = dirty or (if (m.F(onFlag)) 256 else 128)
    }
    if ((defaultMask and 8) != 0) {
        dirty = dirty or 0xc00
    } else if ((n and 0xc00) == 0) {
        dirty = dirty or (if (m.F(onBlock)) 2048 else 1024)
    }
    if ((defaultMask and 0x10) != 0) {
        dirty = dirty or 0x6000
    } else if ((n and 0x6000) == 0) {
        dirty = dirty or (if (m.F(onHide)) 16384 else 8192)
    }
    val extraDefault = defaultMask and 0x20
    var extraItemClick = onExtraItemClick
    if (extraDefault != 0) {
        dirty = dirty or 0x30000
    } else if ((0x30000 and n) == 0) {
        dirty = dirty or (if (m.F(onExtraItemClick)) 131072 else 65536)
    }
    if ((dirty and 0x12493) == 74898 && m.j()) {
        m.L()
    } else {
        // Bit 0x20 of defaultMask replaces onExtraItemClick with null, which hides the extra menu
        // item.
        if (extraDefault != 0) {
            extraItemClick = null
        }
        if (p_2.M()) {
            p_2.U(-2094826418, dirty, -1, "flipboard.gui.section.item.CommentDropDownMenu (StatusItemComposeView.kt:687)")
        }
        val context: Context = m.i(AndroidCompositionLocals_androidKt.g())
        // Remembered state for the overflow menu and its three confirmation dialogs.
        m.U(1849434622)
        var rememberedMenuState = m.D()
        val empty = m_2.a
        if (rememberedMenuState == empty.a()) {
            rememberedMenuState = y1_2.i(false, null, 2, null)
            m.s(rememberedMenuState)
        }
        val menuOpen = rememberedMenuState as T.u0_2<Boolean>
        m.O()
        m.U(1849434622)
        var rememberedFlagState = m.D()
        if (rememberedFlagState == empty.a()) {
            rememberedFlagState = y1_2.i(false, null, 2, null)
            m.s(rememberedFlagState)
        }
        val flagDialogOpen = rememberedFlagState as T.u0_2<Boolean>
        m.O()
        m.U(1849434622)
        var rememberedBlockState = m.D()
        if (rememberedBlockState == empty.a()) {
            rememberedBlockState = y1_2.i(false, null, 2, null)
            m.s(rememberedBlockState)
        }
        val blockDialogOpen = rememberedBlockState as T.u0_2<Boolean>
        m.O()
        m.U(1849434622)
        var rememberedHideState = m.D()
        if (rememberedHideState == empty.a()) {
            rememberedHideState = y1_2.i(false, null, 2, null)
            m.s(rememberedHideState)
        }
        val hideDialogOpen = rememberedHideState as T.u0_2<Boolean>
        m.O()
        // Kotlin == is null-safe, so a comment with no authorUserId also counts as the user's own
        // when currentUserId is null, and the flag, block and hide items are then hidden.
        val isOwnComment = commentary.authorUserId == currentUserId
        val modifier = g0.m_2.a_5
        val boxPolicy = androidx.compose.foundation.layout.b_2.g(g0.e_2.a.o(), false)
        val boxKeyHash = T.i_2.a(m, 0)
        val boxLocals = m.q()
        val boxMaterialized = k_2.e(m, modifier)
        val nodeFactory = F0.g_2.k
        val boxConstructor = nodeFactory.a()
        if (!Objects.nonNull(m.k())) {
            T.i_2.c()
        }
        m.J()
        if (m.f()) {
            m.u(boxConstructor)
        } else {
            m.r()
        }
        val boxUpdater = N1_2.a(m)
        N1_2.b(boxUpdater, boxPolicy, nodeFactory.c())
        N1_2.b(boxUpdater, boxLocals, nodeFactory.e())
        val boxSetHash = nodeFactory.b()
        if (boxUpdater.f() || boxUpdater.D() != boxKeyHash) {
            boxUpdater.s(boxKeyHash)
            boxUpdater.a(boxKeyHash, boxSetHash)
        }
        N1_2.b(boxUpdater, boxMaterialized, nodeFactory.d())
        val menuIcon = P.e_2.a(O.a_2.a.a())
        val iconSize = i_2.k(24f)
        val transparent = n0.v0_2.b.f()
        val iconTint = K0.a_2.a(com.flipboard.ui.core.R.color.text_primary_reverse, m, 0)
        m.U(5004770)
        // Remembered without a key: menuOpen is itself remembered, so the same state object is
        // always captured.
        var rememberedIconClick = m.D()
        if (rememberedIconClick == empty.a()) {
            rememberedIconClick = object : Md.a_2<O_2> {
                override fun invoke(): O_2 {
                    toggleMenuOpenInternal(menuOpen)
                    return O_2.a
                }
            }
            m.s(rememberedIconClick)
        }
        val onIconClick = rememberedIconClick as Md.a_2<O_2>
        m.O()
        IconButtons.show(menuIcon, onIconClick, null, transparent, iconSize, 0.0f, 0.0f, false, null, iconTint, m, 27696, 484)
        val expanded = readMenuOpen(menuOpen)
        m.U(5004770)
        var rememberedDismiss = m.D()
        if (rememberedDismiss == empty.a()) {
            rememberedDismiss = object : Md.a_2<O_2> {
                override fun invoke(): O_2 {
                    closeMenu(menuOpen)
                    return O_2.a
                }
            }
            m.s(rememberedDismiss)
        }
        val onDismissMenu = rememberedDismiss as Md.a_2<O_2>
        m.O()
        val extraClick = extraItemClick
        N.j_2.a(
            expanded,
            onDismissMenu,
            null,
            0L,
            null,
            null,
            b0.d_2.d(-808129081, true, object : Md.q_2<A.h_2, m_2, Int, O_2> {
                override fun invoke(scope: A.h_2, composer: m_2, changed: Int): O_2 {
                    // Inside the menu content, the same skip test is applied to its own two-slot
                    // flags.
                    if ((changed and 0x11) == 16 && composer.j()) {
                        composer.L()
                        return O_2.a
                    }
                    if (p_2.M()) {
                        p_2.U(
                            -808129081,
                            changed,
                            -1,
                            "flipboard.gui.section.item.CommentDropDownMenu.<anonymous>.<anonymous> (StatusItemComposeView.kt:708)"
                        )
                    }
                    val text = commentary.text
                    composer.U(777036034)
                    // Copy appears only when the comment has text. The remembered action is
                    // rebuilt if the context or the text changes.
                    if (text != null) {
                        composer.U(-1746271574)
                        val copyChanged = composer.F(context) or composer.T(text)
                        var rememberedCopy = composer.D()
                        if (copyChanged || rememberedCopy == m_2.a.a()) {
                            rememberedCopy = object : Md.a_2<O_2> {
                                override fun invoke(): O_2 {
                                    copyToClipboard(context, text, menuOpen)
                                    return O_2.a
                                }
                            }
                            composer.s(rememberedCopy)
                        }
                        val onCopy = rememberedCopy as Md.a_2<O_2>
                        composer.O()
                        N.j_2.b(onCopy, null, false, null, null, StatusItemComposables.copyMenuItemText(), composer, 196608, 30)
                    }
                    composer.O()
                    composer.U(777049244)
                    // Flag, block and hide are offered only for comments not written by the
                    // current user.
                    if (!isOwnComment) {
                        composer.U(-1633490746)
                        var rememberedFlag = composer.D()
                        val emptyValue = m_2.a
                        if (rememberedFlag == emptyValue.a()) {
                            rememberedFlag = object : Md.a_2<O_2> {
                                override fun invoke(): O_2 {
                                    openFlagDialog(menuOpen, flagDialogOpen)
                                    return O_2.a
                                }
                            }
                            composer.s(rememberedFlag)
                        }
                        val onFlagItem = rememberedFlag as Md.a_2<O_2>
                        composer.O()
                        N.j_2.b(onFlagItem, null, false, null, null, StatusItemComposables.flagMenuItemText(), composer, 196614, 30)
                        composer.U(-1633490746)
                        var rememberedBlock = composer.D()
                        if (rememberedBlock == emptyValue.a()) {
                            rememberedBlock = object : Md.a_2<O_2> {
                                override fun invoke(): O_2 {
                                    openBlockDialog(menuOpen, blockDialogOpen)
                                    return O_2.a
                                }
                            }
                            composer.s(rememberedBlock)
                        }
                        val onBlockItem = rememberedBlock as Md.a_2<O_2>
                        composer.O()
                        N.j_2.b(onBlockItem, null, false, null, null, StatusItemComposables.blockMenuItemText(), composer, 196614, 30)
                        composer.U(-1633490746)
                        var rememberedHide = composer.D()
                        if (rememberedHide == emptyValue.a()) {
                            rememberedHide = object : Md.a_2<O_2> {
                                override fun invoke(): O_2 {
                                    openHideDialog(menuOpen, hideDialogOpen)
                                    return O_2.a
                                }
                            }
                            composer.s(rememberedHide)
                        }
                        val onHideItem = rememberedHide as Md.a_2<O_2>
                        composer.O()
                        N.j_2.b(onHideItem, null, false, null, null, StatusItemComposables.hideMenuItemText(), composer, 196614, 30)
                    }
                    composer.O()
                    // The extra item appears only when a non-null onExtraItemClick reaches this
                    // point.
                    if (extraClick != null) {
                        composer.U(-1633490746)
                        val extraChanged = composer.T(extraClick)
                        var rememberedExtra = composer.D()
                        if (extraChanged || rememberedExtra == m_2.a.a()) {
                            rememberedExtra = object : Md.a_2<O_2> {
                                override fun invoke(): O_2 {
                                    invokeAndClose(extraClick, menuOpen)
                                    return O_2.a
                                }
                            }
                            composer.s(rememberedExtra)
                        }
                        val onExtraItem = rememberedExtra as Md.a_2<O_2>
                        composer.O()
                        N.j_2.b(onExtraItem, null, false, null, null, StatusItemComposables.extraMenuItemText(), composer, 196608, 30)
                    }
                    if (p_2.M()) {
                        p_2.T()
                    }
                    return O_2.a
                }
            }, m, 54) as Md.q_2<A.h_2, m_2, Int, O_2>,
            m,
            1572912,
            60
        )
        m.v()
        m.U(1211570987)
        // Each dialog is part of the composition only while its flag is true.
        if (readFlagState(flagDialogOpen)) {
            val confirmText = K0.h_2.a(R.string.flag_inappropriate, m, 0)
            val cancelText = K0.h_2.a(R.string.cancel_button, m, 0)
            m.U(5004770)
            var rememberedDismissFlag = m.D()
            if (rememberedDismissFlag == empty.a()) {
                rememberedDismissFlag = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        dismissFlagDialog(flagDialogOpen)
                        return O_2.a
                    }
                }
                m.s(rememberedDismissFlag)
            }
            val onDismissFlag = rememberedDismissFlag as Md.a_2<O_2>
            m.O()
            m.U(-1633490746)
            // The confirm action is rebuilt when onFlag's slot (0x380) reports changed or when
            // commentary differs.
            val flagChanged = ((dirty and 0x380) == 256) or m.F(commentary)
            var rememberedConfirmFlag = m.D()
            if (flagChanged || rememberedConfirmFlag == empty.a()) {
                rememberedConfirmFlag = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        // Confirming only invokes onFlag. This lambda does not reset
                        // flagDialogOpen.
                        invokeFlagCallback(onFlag, commentary)
                        return O_2.a
                    }
                }
                m.s(rememberedConfirmFlag)
            }
            val onConfirmFlag = rememberedConfirmFlag as Md.a_2<O_2>
            m.O()
            ConfirmDialog.show(
                onDismissFlag,
                confirmText,
                onConfirmFlag,
                null,
                cancelText,
                null,
                StatusItemComposables.flagDialogTitle(),
                StatusItemComposables.flagDialogText(),
                false,
                0L,
                0L,
                null,
                false,
                false,
                m,
                14155782,
                0,
                16168
            )
        }
        m.O()
        m.U(1211589562)
        if (readBlockState(blockDialogOpen)) {
            val confirmText = K0.h_2.a(R.string.block_user_confirm_button, m, 0)
            val cancelText = K0.h_2.a(R.string.cancel_button, m, 0)
            m.U(5004770)
            var rememberedDismissBlock = m.D()
            if (rememberedDismissBlock == empty.a()) {
                rememberedDismissBlock = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        dismissBlockDialog(blockDialogOpen)
                        return O_2.a
                    }
                }
                m.s(rememberedDismissBlock)
            }
            val onDismissBlock = rememberedDismissBlock as Md.a_2<O_2>
            m.O()
            m.U(-1633490746)
            // Same as for flag, keyed on onBlock's slot 0x1c00.
            val blockChanged = ((dirty and 0x1c00) == 2048) or m.F(commentary)
            var rememberedConfirmBlock = m.D()
            if (blockChanged || rememberedConfirmBlock == empty.a()) {
                rememberedConfirmBlock = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        invokeBlockCallback(onBlock, commentary)
                        return O_2.a
                    }
                }
                m.s(rememberedConfirmBlock)
            }
            val onConfirmBlock = rememberedConfirmBlock as Md.a_2<O_2>
            m.O()
            ConfirmDialog.show(
                onDismissBlock,
                confirmText,
                onConfirmBlock,
                null,
                cancelText,
                null,
                b0.d_2.d(-568027155, true, object : Md.p_2<m_2, Int, O_2> {
                    override fun invoke(composer: m_2, changed: Int): O_2 {
                        if ((changed and 3) == 2 && composer.j()) {
                            composer.L()
                            return O_2.a
                        }
                        if (p_2.M()) {
                            p_2.U(
                                -568027155,
                                changed,
                                -1,
                                "flipboard.gui.section.item.CommentDropDownMenu.<anonymous> (StatusItemComposeView.kt:778)"
                            )
                        }
                        val titleFormat = R.string.block_user_alert_title
                        // A missing display name is formatted as an empty string rather than null.
                        val authorName = commentary.authorDisplayName
                        D0_2.b(
                            K0.h_2.b(titleFormat, arrayOf<Any>(authorName ?: ""), composer, 0),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            null,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            null,
                            composer,
                            0,
                            0,
                            131070
                        )
                        if (p_2.M()) {
                            p_2.T()
                        }
                        return O_2.a
                    }
                }, m, 54) as Md.p_2<m_2, Int, O_2>,
                StatusItemComposables.blockDialogText(),
                false,
                0L,
                0L,
                null,
                false,
                false,
                m,
                14155782,
                0,
                16168
            )
        }
        m.O()
        if (readHideState(hideDialogOpen)) {
            val confirmText = K0.h_2.a(R.string.hide_confirm_button, m, 0)
            val cancelText = K0.h_2.a(R.string.cancel_button, m, 0)
            m.U(5004770)
            var rememberedDismissHide = m.D()
            if (rememberedDismissHide == empty.a()) {
                rememberedDismissHide = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        dismissHideDialog(hideDialogOpen)
                        return O_2.a
                    }
                }
                m.s(rememberedDismissHide)
            }
            val onDismissHide = rememberedDismissHide as Md.a_2<O_2>
            m.O()
            m.U(-1633490746)
            // Keyed on onHide's slot 0xe000.
            val hideFlagsChanged = (0xe000 and dirty) == 16384
            val hideChanged = m.F(commentary) or hideFlagsChanged
            var rememberedConfirmHide = m.D()
            if (hideChanged || rememberedConfirmHide == empty.a()) {
                rememberedConfirmHide = object : Md.a_2<O_2> {
                    override fun invoke(): O_2 {
                        invokeHideCallback(onHide, commentary)
                        return O_2.a
                    }
                }
                m.s(rememberedConfirmHide)
            }
            val onConfirmHide = rememberedConfirmHide as Md.a_2<O_2>
            m.O()
            ConfirmDialog.show(
                onDismissHide,
                confirmText,
                onConfirmHide,
                null,
                cancelText,
                null,
                StatusItemComposables.hideDialogTitle(),
                b0.d_2.d(-138926131, true, object : Md.p_2<m_2, Int, O_2> {
                    override fun invoke(composer: m_2, changed: Int): O_2 {
                        if ((changed and 3) == 2 && composer.j()) {
                            composer.L()
                            return O_2.a
                        }
                        if (p_2.M()) {
                            p_2.U(
                                -138926131,
                                changed,
                                -1,
                                "flipboard.gui.section.item.CommentDropDownMenu.<anonymous> (StatusItemComposeView.kt:798)"
                            )
                        }
                        val messageFormat = R.string.confirm_mute_user_optional_msg_format
                        val authorName = commentary.authorDisplayName
                        D0_2.b(
                            K0.h_2.b(messageFormat, arrayOf<Any>(authorName ?: ""), composer, 0),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            null,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            null,
                            composer,
                            0,
                            0,
                            131070
                        )
                        if (p_2.M()) {
                            p_2.T()
                        }
                        return O_2.a
                    }
                }, m, 54) as Md.p_2<m_2, Int, O_2>,
                false,
                0L,
                0L,
                null,
                false,
                false,
                m,
                14155782,
                0,
                16168
            )
        }
        if (p_2.M()) {
            p_2.T()
        }
        // Carries the possibly defaulted value out, so the restart call below reuses what this
        // pass used.
        extraItemClick = extraClick
    }
    val restartExtraClick = extraItemClick
    m.l()?.a(object : Md.p_2<m_2, Int, O_2> {
        override fun invoke(composer: m_2, changed: Int): O_2 {
            commentDropDownMenuWrapper(
                commentary,
                currentUserId,
                onFlag,
                onBlock,
                onHide,
                restartExtraClick,
                composer,
                S0_2.a(n or 1),
                defaultMask
            )
            return O_2.a
        }
    })
}

/**
 * Only the first author link is passed on. A null commentary, null links or no author link means
 * no callback at all.
 */
private fun triggerAuthorLinkSelected(commentary: Commentary?, onProfileClick: l_2<in ValidSectionLink, O_2>) {
    if (commentary != null) {
        val links = commentary.sectionLinks
        if (links != null) {
            val authorLink = links.firstOrNull { it.isAuthor }
            if (authorLink != null) {
                onProfileClick.invoke(authorLink)
            }
            return
        }
    }
}

/**
 * Closes the menu before copying, so it is already dismissed even if the copy call fails.
 */
private fun copyToClipboard(context: Context, text: String, menuOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
    ClipboardUtil.copy(context, text, null, 2, null)
}

/**
 * Flips the current value, so one icon both opens and closes the menu.
 */
private fun toggleMenuOpenInternal(menuOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, !readMenuOpen(menuOpen))
}

/**
 * Public entry forwarding to authorBarWrapper with both flag words.
 */
fun authorBar(
    commentary: Commentary?,
    date: String?,
    avatarUrl: String?,
    authorName: String,
    subtitle: String,
    isReply: Boolean,
    onProfileClick: l_2<in ValidSectionLink, O_2>,
    onCommentLinkClick: l_2<in Commentary, O_2>,
    onToggleSortOrder: l_2<in Commentary, O_2>,
    onMenuItemSelected: l_2<in Commentary, O_2>,
    onExtraItemClick: Md.a_2<O_2>?,
    mu: m_2,
    n: Int,
    changed1: Int
) {
    authorBarWrapper(
        commentary,
        date,
        avatarUrl,
        authorName,
        subtitle,
        isReply,
        onProfileClick,
        onCommentLinkClick,
        onToggleSortOrder,
        onMenuItemSelected,
        onExtraItemClick,
        mu,
        n,
        changed1
    )
}

private fun closeMenu(menuOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
}

/**
 * The menu closes before the dialog opens, so the two are never shown together.
 */
private fun openFlagDialog(menuOpen: T.u0_2<Boolean>, flagDialogOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeFlagState(flagDialogOpen, true)
}

private fun openBlockDialog(menuOpen: T.u0_2<Boolean>, blockDialogOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeBlockState(blockDialogOpen, true)
}

private fun openHideDialog(menuOpen: T.u0_2<Boolean>, hideDialogOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeHideState(hideDialogOpen, true)
}

private fun dismissFlagDialog(flagDialogOpen: T.u0_2<Boolean>) {
    writeFlagState(flagDialogOpen, false)
}

private fun invokeFlagCallback(onFlag: l_2<in Commentary, O_2>, commentary: Commentary) {
    onFlag.invoke(commentary)
}

private fun dismissBlockDialog(blockDialogOpen: T.u0_2<Boolean>) {
    writeBlockState(blockDialogOpen, false)
}

private fun invokeBlockCallback(onBlock: l_2<in Commentary, O_2>, commentary: Commentary) {
    onBlock.invoke(commentary)
}

private fun dismissHideDialog(hideDialogOpen: T.u0_2<Boolean>) {
    writeHideState(hideDialogOpen, false)
}

private fun invokeHideCallback(onHide: l_2<in Commentary, O_2>, commentary: Commentary) {
    onHide.invoke(commentary)
}

/**
 * Closes the menu, then runs the action.
 */
private fun invokeAndClose(action: Md.a_2<O_2>, menuOpen: T.u0_2<Boolean>) {
    writeMenuOpen(menuOpen, false)
    action.invoke()
}

private fun invokeLinkCallback(callback: l_2<in ValidSectionLink, O_2>, link: ValidSectionLink) {
    callback.invoke(link)
}

private fun readMenuOpen(menuOpen: T.u0_2<Boolean>): Boolean {
    return menuOpen.getValue_2()
}

private fun writeMenuOpen(menuOpen: T.u0_2<Boolean>, value: Boolean) {
    menuOpen.setValue(value)
}

private fun readFlagState(flagDialogOpen: T.u0_2<Boolean>): Boolean {
    return flagDialogOpen.getValue_2()
}

private fun writeFlagState(flagDialogOpen: T.u0_2<Boolean>, value: Boolean) {
    flagDialogOpen.setValue(value)
}

private fun readBlockState(blockDialogOpen: T.u0_2<Boolean>): Boolean {
    return blockDialogOpen.getValue_2()
}

private fun writeBlockState(blockDialogOpen: T.u0_2<Boolean>, value: Boolean) {
    blockDialogOpen.setValue(value)
}

private fun readHideState(hideDialogOpen: T.u0_2<Boolean>): Boolean {
    return hideDialogOpen.getValue_2()
}

private fun writeHideState(hideDialogOpen: T.u0_2<Boolean>, value: Boolean) {
    hideDialogOpen.setValue(value)
}
