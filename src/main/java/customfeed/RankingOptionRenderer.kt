package customfeed

import A.O_2
import Md.q_2
import N.D0_2
import T.i_2
import T.m_2
import T.p_2
import androidx.compose.foundation.layout.o_2
import com.flipboard.ui.core.R
import g0.e_2
import java.util.Objects
import ranking.RankingOption
import app.typography.AppTypography

/**
 * Draws the content of one ranking dropdown item: a full-width title above a description, both in
 * the primary text colour.
 */
internal class RankingOptionRenderer(
    private val presenter: CustomFeedPresenter,
    private val option: RankingOption,
) : q_2<Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        drawRankingOption(scope as O_2, composer as m_2, (changed as Number).toInt())
        return zd.O_2.a
    }

    fun drawRankingOption(dropdownMenuItemScope: O_2, composer: m_2, changed: Int) {
        // Bit 4 with bit 0 clear means the parameters are unchanged. If the composer can also
        // skip, the whole item is skipped and keeps its previous output.
        if ((changed and 17) == 16 && composer.j()) {
            composer.L()
        } else {
            if (p_2.M()) {
                p_2.U(
                    1220977772,
                    changed,
                    -1,
                    "com.flipboard.customFeed.CustomFeedPresenter.LandingPageRankingOption.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:810)",
                )
            }
            val screenHandler = presenter
            val selectedOption = option
            val mod = g0.m_2.a_5
            val measurePolicy = A.e_2.a(A.a_2.a.g(), e_2.a.k(), composer, 0)
            val compositeKeyHash = i_2.a(composer, 0)
            val localMap = composer.q()
            val materialized = g0.k_2.e(composer, mod)
            val nodeFactory = F0.g_2.k
            val nodeConstructor = nodeFactory.a()
            // This layout needs an applier. Reporting the error first means the node is never
            // emitted into a composer that has no applier.
            if (!Objects.nonNull(composer.k())) {
                i_2.c()
            }
            composer.J()
            // A node is created only while inserting. Otherwise the existing node is reused and
            // only its properties are updated below.
            if (composer.f()) {
                composer.u(nodeConstructor)
            } else {
                composer.r()
            }
            val updater = T.N1_2.a(composer)
            T.N1_2.b(updater, measurePolicy, nodeFactory.c())
            T.N1_2.b(updater, localMap, nodeFactory.e())
            val setCompositeKeyHash = nodeFactory.b()
            // The hash is written on a new node or when it differs. For example, if the stored
            // value equals the current one, nothing is written.
            if (updater.f() || updater.D() != compositeKeyHash) {
                updater.s(compositeKeyHash)
                updater.a(compositeKeyHash, setCompositeKeyHash)
            }
            T.N1_2.b(updater, materialized, nodeFactory.d())
            val columnScope = A.i_2.a
            // Only the title fills the width. The description uses the bare modifier and wraps to
            // its own content.
            val fillWidth = o_2.h(mod, 0.0f, 1, null)
            val textColor = K0.a_2.a(R.color.text_primary, composer, 0)
            val typography = AppTypography.Styles
            val titleStyle = typography.titleStyle()
            D0_2.b(
                screenHandler.rankingOptionTitle(selectedOption),
                fillWidth,
                textColor,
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
                titleStyle,
                composer,
                48,
                0,
                65528,
            )
            val descriptionColor = K0.a_2.a(R.color.text_primary, composer, 0)
            val descriptionStyle = typography.bodyStyle()
            D0_2.b(
                screenHandler.rankingOptionDescription(selectedOption),
                mod,
                descriptionColor,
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
                descriptionStyle,
                composer,
                48,
                0,
                65528,
            )
            composer.v()
            if (p_2.M()) {
                p_2.T()
            }
        }
    }
}
