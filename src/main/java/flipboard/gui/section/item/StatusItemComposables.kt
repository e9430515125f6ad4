package flipboard.gui.section.item

import A.RowScope
import K0.h_2
import N.TextKt
import T.Composer
import T.ComposerKt
import b0.ComposableLambdaKt
import flipboard.core.R
import app.typography.Typography

// Shared composable lambdas for the status item's menu entries and alert texts.
object StatusItemComposables {
    /**
     * Each entry is created once and held by this object, so every caller shares the same lambda
     * instance rather than allocating one per composition. The first argument to b is the group
     * key, and it must stay unique among these entries.
     */
    val flagInappropriateLambda: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.b(1523796182, false) { _: RowScope, composer: Composer, i: Int ->
        if ((i and 17) == 16 && composer.j()) {
            // Tells the composer to reuse the group recorded last time, so the skipped body still
            // leaves its slots in place.
            composer.L()
            return@b
        }
        // The trace start and end calls run only while tracing is enabled, and they must pair up;
        // an early return is placed before the start call so it never leaves an end call
        // unmatched.
        if (ComposerKt.M()) {
            ComposerKt.U(1523796182, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$1523796182.<anonymous> (StatusItemComposeView.kt:726)")
        }
        // The final mask 65534 leaves only the first text argument and the style as supplied
        // values; every other parameter takes its default. The label is resolved through the
        // composer, so it follows the current resource configuration.
        TextKt.b(h_2.a(R.string.flag_inappropriate, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.TextStyles.bodyText, composer, 0, 0, 65534)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function3<RowScope, Composer, Int, Unit>
    val copyButtonLambda: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.b(-1572652065, false) { _: RowScope, composer: Composer, i: Int ->
        if ((i and 17) == 16 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-1572652065, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-1572652065.<anonymous> (StatusItemComposeView.kt:716)")
        }
        TextKt.b(h_2.a(R.string.copy_button, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.TextStyles.bodyText, composer, 0, 0, 65534)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * The alert texts take no RowScope, so the slot for the composer's flags is the lowest and the
     * skip check masks with 3.
     */
    val blockUserAlertLambda: Function2<Composer, Int, Unit> = ComposableLambdaKt.b(-331857332, false) { composer: Composer, i: Int ->
        if ((i and 3) == 2 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-331857332, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-331857332.<anonymous> (StatusItemComposeView.kt:781)")
        }
        // Here the style argument is left null, and the mask 131070 marks it as defaulted too.
        // These alert texts therefore take the surrounding style, while the row labels above use
        // the body text style.
        TextKt.b(h_2.a(R.string.block_user_alert_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function2<Composer, Int, Unit>
    val showLessMuteUserLambda: Function2<Composer, Int, Unit> = ComposableLambdaKt.b(-375095954, false) { composer: Composer, i: Int ->
        if ((i and 3) == 2 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-375095954, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-375095954.<anonymous> (StatusItemComposeView.kt:795)")
        }
        TextKt.b(h_2.a(R.string.show_less_mute_user, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function2<Composer, Int, Unit>
    /**
     * The row labels all follow one shape and differ only in key, string resource and trace label.
     * Changing the key alone leaves the trace text pointing at the old key, so the two should
     * change together.
     */
    val hideConfirmLambda: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.b(1340822798, false) { _: RowScope, composer: Composer, i: Int ->
        if ((i and 17) == 16 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(1340822798, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$1340822798.<anonymous> (StatusItemComposeView.kt:742)")
        }
        TextKt.b(h_2.a(R.string.hide_confirm_button, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.TextStyles.bodyText, composer, 0, 0, 65534)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function3<RowScope, Composer, Int, Unit>
    val blockUserConfirmLambda: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.b(-1089927667, false) { _: RowScope, composer: Composer, i: Int ->
        if ((i and 17) == 16 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-1089927667, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-1089927667.<anonymous> (StatusItemComposeView.kt:734)")
        }
        TextKt.b(h_2.a(R.string.block_user_confirm_button, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.TextStyles.bodyText, composer, 0, 0, 65534)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function3<RowScope, Composer, Int, Unit>
    val moreButtonLambda: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.b(1601917271, false) { _: RowScope, composer: Composer, i: Int ->
        if ((i and 17) == 16 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(1601917271, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$1601917271.<anonymous> (StatusItemComposeView.kt:752)")
        }
        TextKt.b(h_2.a(R.string.more_button, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Typography.TextStyles.bodyText, composer, 0, 0, 65534)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function3<RowScope, Composer, Int, Unit>
    /**
     * The report and confirmation alerts share the body of the block alert; only the message
     * resource changes.
     */
    val reportAuthorAlertLambda: Function2<Composer, Int, Unit> = ComposableLambdaKt.b(-1910068715, false) { composer: Composer, i: Int ->
        if ((i and 3) == 2 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-1910068715, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-1910068715.<anonymous> (StatusItemComposeView.kt:764)")
        }
        TextKt.b(h_2.a(R.string.report_author_alert_message, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function2<Composer, Int, Unit>
    val areYouSureLambda: Function2<Composer, Int, Unit> = ComposableLambdaKt.b(-927075338, false) { composer: Composer, i: Int ->
        if ((i and 3) == 2 && composer.j()) {
            composer.L()
            return@b
        }
        if (ComposerKt.M()) {
            ComposerKt.U(-927075338, i, -1, "flipboard.gui.section.item.ComposableSingletons\$StatusItemComposeViewKt.lambda\$-927075338.<anonymous> (StatusItemComposeView.kt:761)")
        }
        TextKt.b(h_2.a(R.string.are_you_sure, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    } as Function2<Composer, Int, Unit>
}
