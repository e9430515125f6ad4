package app.flip.compose

import A.A_2
import A.L_2
import A.P_2
import A.Q_2
import A.a_2
import C.c_2
import F0.g_2
import K0.h_2
import T.N1_2
import T.m_2
import T.p_2
import U0.V_2
import androidx.compose.foundation.layout.l_2
import androidx.compose.foundation.layout.o_2
import app.feed.data.MentionTracker
import app.mentions.TextFieldWithMentions
import app.typography.Typography
import app.ui.images.userAvatar
import b1.i_2
import flipboard.core.R
import g0.e_2
import g0.k_2

/**
 * Caption item: avatar plus a mention-aware text field whose placeholder depends on the source
 * kind and section id.
 */
internal class ContentCaptionItemLambda(
    private val avatarUrl: String,
    private val userName: String,
    private val source: FlipSource,
    private val sectionId: String,
    private val mentionTracker: MentionTracker,
    private val textFieldValue: V_2,
    private val onValueChange: (V_2) -> V_2
) : Function3<c_2, m_2, Int, Unit> {
    override fun invoke(scope: c_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this group
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
            return
        }
        if (p_2.M()) {
            p_2.U(
                1505663839,
                changed,
                -1,
                "com.flipboard.flip.Content.<anonymous>.<anonymous>.<anonymous> (CreateFlipContentScreen.kt:171)"
            )
        }
        // An 8 dp spacer before the row, then a full-width row holding the avatar, the caption
        // field and a trailing 8 dp spacer.
        Q_2.a(
            o_2.i(
                g0.m_2.a_5,
                i_2.k(8.0f)
            ), composer, 6
        )
        val modifier = o_2.h(
            g0.m_2.a_5, 0.0f, 1,
            null
        )
        val alignment = e_2.a.l()
        val measurePolicy = L_2.b(
            a_2.a.f(),
            alignment, composer, 48
        )
        val currentCompositeKeyHash = T.i_2.a(composer, 0)
        val currentCompositionLocalMap = composer.q()
        val materializedModifier = k_2.e(composer, modifier)
        val uiNode = g_2.k
        val factory = uiNode.a()
        // Layout node for the avatar and the caption field
        if (composer.k() == null) {
            T.i_2.c()
        }
        composer.J()
        // When inserting, the node is created from the factory; otherwise the existing node is
        // reused.
        if (composer.f()) {
            composer.u(factory)
        } else {
            composer.r()
        }
        val updater = N1_2.a(composer)
        N1_2.b(updater, measurePolicy, uiNode.c())
        N1_2.b(updater, currentCompositionLocalMap, uiNode.e())
        val setCompositeKeyHash = uiNode.b()
        // The key hash is written on first insert or whenever it differs from the stored one, and
        // is skipped otherwise.
        if (updater.f() || updater.D() != currentCompositeKeyHash) {
            updater.s(currentCompositeKeyHash)
            updater.a(currentCompositeKeyHash, setCompositeKeyHash)
        }
        N1_2.b(updater, materializedModifier, uiNode.d())
        val layoutScope = P_2.a
        val avatarModifier = l_2.j(g0.m_2.a_5, 0.0f, i_2.k(8.0f), 1, null)
        userAvatar(i_2.k(40.0f), avatarUrl, userName, avatarModifier, 0L, 0.0f, false, null, composer, 3078, 240)
        Q_2.a(
            o_2.p(
                g0.m_2.a_5,
                i_2.k(8.0f)
            ), composer, 6
        )
        // Placeholder text depends on the kind of source being flipped
        val placeholder =
            if (source is FlipSource.ContentSource) {
                R.string.flip_compose_caption_placeholder_with_image_text
            } else if (source is FlipSource.ArticleSource || source is FlipSource.DomainSource || source is FlipSource.EmptySource) {
                R.string.flip_compose_caption_placeholder_link
            } else if (source is FlipSource.DrawableSource || source is FlipSource.RetryEvent || source is FlipSource.CancelSource) {
                R.string.flip_compose_caption_placeholder_image
            } else if (sectionId != "flipboard") {
                R.string.flip_compose_caption_placeholder_external
            } else {
                R.string.flip_compose_caption_placeholder_default
            }
        val fieldModifier =
            androidx.compose.foundation.layout.g_2.a(o_2.h(g0.m_2.a_5, 0.0f, 1, null), A_2.Min)
        val string = h_2.a(placeholder, composer, 0)
        val captionMediumText = Typography.TextStyles.captionMediumText
        // The wrapper is cached and rebuilt only when onValueChange changes or nothing is cached
        // yet, so recompositions keep the same callback instance.
        composer.U(5004770)
        val callbackChanged = composer.T(onValueChange)
        var onChange = composer.D()
        if (callbackChanged || onChange == m_2.a.a()) {
            // The returned V_2 from onValueChange is dropped; the field only needs a
            // Unit-returning callback.
            onChange = { value: V_2 ->
                onValueChange(value)
                Unit
            }
            composer.s(onChange)
        }
        @Suppress("UNCHECKED_CAST")
        val onChangeCallback = onChange as (V_2) -> Unit
        composer.O()
        TextFieldWithMentions(
            fieldModifier,
            mentionTracker,
            textFieldValue,
            onChangeCallback,
            20,
            captionMediumText,
            0L,
            0L,
            0L,
            false,
            null,
            false,
            string,
            false,
            null,
            null,
            composer,
            24582,
            3072,
            53184
        )
        Q_2.a(
            o_2.p(
                g0.m_2.a_5,
                i_2.k(8.0f)
            ), composer, 6
        )
        // Closes the row node opened above; it must pair with composer.J so the group structure
        // stays balanced.
        composer.v()
        if (p_2.M()) {
            p_2.T()
        }
    }
}
