package dialog

import androidx.compose.foundation.layout.Arrangement
import A.L_2
import A.P_2
import A.SpacerKt
import F0.g_2
import N.Z_2
import N.q_2
import T.ComposablesKt
import T.Composer
import T.ComposerKt
import T.S0_2
import T.Updater
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.d_2
import androidx.compose.foundation.layout.l_2
import androidx.compose.foundation.layout.o_2
import androidx.compose.ui.window.i_2
import b0.ComposableLambdaKt
import button.ButtonKt
import androidx.compose.ui.Alignment
import g0.ComposedModifierKt
import androidx.compose.ui.Modifier

// Runs a button's action, then dismisses the dialog if requested
private fun runActions(action: (() -> Unit)?, dismiss: Boolean, onDismissRequest: () -> Unit) {
    if (action != null) {
        action.invoke()
    }
    if (dismiss) {
        onDismissRequest.invoke()
    }
}

fun FLAlertDialog(onDismissRequest: () -> Unit, confirmButtonText: String, onConfirmClick: (() -> Unit)?, modifier: Modifier?, dismissButtonText: String?, onDismissButtonClick: (() -> Unit)?, titleContent: ((Composer, Int) -> Unit)?, textContent: ((Composer, Int) -> Unit)?, stackedButtons: Boolean, containerColor: Long, contentColor: Long, properties: i_2?, dismissOnBack: Boolean, dismissOnClickOutside: Boolean, composer: Composer, changed: Int, changed1: Int, defaults: Int) {
    // Each parameter takes a group of bits in dirty or dirty1, and a set bit in defaults means the
    // caller left that parameter out.
    var dirty = changed
    var dirty1 = changed1
    var onConfirmClick = onConfirmClick
    var modifier = modifier
    var dismissButtonText = dismissButtonText
    var onDismissButtonClick = onDismissButtonClick
    var titleContent = titleContent
    var textContent = textContent
    var stackedButtons = stackedButtons
    var containerColor = containerColor
    var contentColor = contentColor
    var properties = properties
    var dismissOnBack = dismissOnBack
    var dismissOnClickOutside = dismissOnClickOutside
    val dialogComposer = composer.h(1114579779)
    // Change flags per parameter, used to decide whether the call can be skipped
    if ((defaults and 1) != 0) {
        // A left-out parameter is marked as static, so it is never compared.
        dirty = changed or 6
    } else if ((changed and 6) == 0) {
        dirty = (if (dialogComposer.F(onDismissRequest)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 48) == 0) {
        dirty = dirty or if (dialogComposer.T(confirmButtonText)) 32 else 16
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 384
    } else if ((changed and 384) == 0) {
        dirty = dirty or if (dialogComposer.F(onConfirmClick)) 256 else 128
    }
    if ((defaults and 8) != 0) {
        dirty = dirty or 3072
    } else if ((changed and 3072) == 0) {
        dirty = dirty or if (dialogComposer.T(modifier)) 2048 else 1024
    }
    if ((defaults and 16) != 0) {
        dirty = dirty or 24576
    } else if ((changed and 24576) == 0) {
        dirty = dirty or if (dialogComposer.T(dismissButtonText)) 16384 else 8192
    }
    if ((defaults and 32) != 0) {
        dirty = dirty or 196608
    } else if ((changed and 196608) == 0) {
        dirty = dirty or if (dialogComposer.F(onDismissButtonClick)) 131072 else 65536
    }
    if ((defaults and 64) != 0) {
        dirty = dirty or 1572864
    } else if ((changed and 1572864) == 0) {
        dirty = dirty or if (dialogComposer.F(titleContent)) 1048576 else 524288
    }
    if ((defaults and 128) != 0) {
        dirty = dirty or 12582912
    } else if ((changed and 12582912) == 0) {
        dirty = dirty or if (dialogComposer.F(textContent)) 8388608 else 4194304
    }
    if ((defaults and 256) != 0) {
        dirty = dirty or 100663296
    } else if ((changed and 100663296) == 0) {
        dirty = dirty or if (dialogComposer.b(stackedButtons)) 67108864 else 33554432
    }
    // containerColor has no static case; when defaulted it is marked as changed, because its value
    // depends on the theme.
    if ((changed and 805306368) == 0) {
        dirty = dirty or if ((defaults and 512) == 0 && dialogComposer.e(containerColor)) 536870912 else 268435456
    }
    if ((changed1 and 6) == 0) {
        // contentColor lives in the first group of dirty1 and follows the same rule as
        // containerColor.
        dirty1 = changed1 or if ((defaults and 1024) == 0 && dialogComposer.e(contentColor)) 4 else 2
    }
    if ((defaults and 2048) != 0) {
        dirty1 = dirty1 or 48
    } else if ((changed1 and 48) == 0) {
        dirty1 = dirty1 or if (dialogComposer.T(properties)) 32 else 16
    }
    if ((defaults and 4096) != 0) {
        dirty1 = dirty1 or 384
    } else if ((changed1 and 384) == 0) {
        dirty1 = dirty1 or if (dialogComposer.b(dismissOnBack)) 256 else 128
    }
    if ((defaults and 8192) != 0) {
        dirty1 = dirty1 or 3072
    } else if ((changed1 and 3072) == 0) {
        dirty1 = dirty1 or if (!dialogComposer.b(dismissOnClickOutside)) 1024 else 2048
    }
    // The whole call is skipped only when every group reports unchanged in both flag words and the
    // composer allows skipping.
    if ((dirty and 306783379) == 306783378 && (dirty1 and 1171) == 1170 && dialogComposer.j()) {
        dialogComposer.L()
    } else {
        dialogComposer.H()
        // Bit 1 of changed marks a restart; if the defaults are not stale, the earlier values are
        // reused and only the color flags are reset.
        if ((changed and 1) != 0 && !dialogComposer.N()) {
            dialogComposer.L()
            if ((defaults and 512) != 0) {
                // These masks clear the containerColor and contentColor groups, so the colors are
                // not treated as known to be unchanged.
                dirty = dirty and -0x70000001
            }
            if ((defaults and 1024) != 0) {
                dirty1 = dirty1 and -15
            }
        } else {
            // Defaults are applied in parameter order; contentColor must come after containerColor
            // because it is derived from it.
            if ((defaults and 4) != 0) {
                onConfirmClick = null
            }
            if ((defaults and 8) != 0) {
                modifier = Modifier.a_5
            }
            if ((defaults and 16) != 0) {
                dismissButtonText = null
            }
            if ((defaults and 32) != 0) {
                onDismissButtonClick = null
            }
            if ((defaults and 64) != 0) {
                titleContent = null
            }
            if ((defaults and 128) != 0) {
                textContent = null
            }
            if ((defaults and 256) != 0) {
                stackedButtons = false
            }
            if ((defaults and 512) != 0) {
                // The default container color is read from the current theme.
                containerColor = Z_2.a.a(dialogComposer, Z_2.b).n()
                dirty = dirty and -0x70000001
            }
            if ((defaults and 1024) != 0) {
                // The default content color is derived from the final containerColor and passed
                // its change bits, (dirty shr 27) and 14.
                contentColor = q_2.b(containerColor, dialogComposer, (dirty shr 27) and 14)
                dirty1 = dirty1 and -15
            }
            if ((defaults and 2048) != 0) {
                properties = i_2()
            }
            if ((defaults and 4096) != 0) {
                dismissOnBack = true
            }
            if ((defaults and 8192) != 0) {
                dismissOnClickOutside = true
            }
        }
        dialogComposer.w()
        if (ComposerKt.M()) {
            ComposerKt.U(1114579779, dirty, dirty1, "com.flipboard.ui.core.dialog.FLAlertDialog (Dialog.kt:181)")
        }
        if (stackedButtons) {
            // Each branch opens its own group with a distinct key, so switching stackedButtons
            // swaps the subtree instead of reusing nodes.
            dialogComposer.U(54784208)
            // Dismiss and confirm buttons side by side, each taking half of the row
            val buttonsContent = ComposableLambdaKt.d(-1337442480, true, object : (Composer, Int) -> Unit {
                override fun invoke(rowComposer: Composer, rowChanged: Int) {
                    if ((rowChanged and 3) != 2 || !rowComposer.j()) {
                        if (ComposerKt.M()) {
                            ComposerKt.U(-1337442480, rowChanged, -1, "com.flipboard.ui.core.dialog.FLAlertDialog.<anonymous> (Dialog.kt:192)")
                        }
                        val modifierCompanion = Modifier.a_5
                        val fillWidth = o_2.h(modifierCompanion, 0.0f, 1, null)
                        val spacing = 8f
                        // 8 dp of horizontal padding and 2 dp of vertical padding around the row.
                        val rowModifier = l_2.i(fillWidth, b1.i_2.k(spacing), b1.i_2.k(2f))
                        val alignmentCompanion = Alignment.a
                        val verticalAlignment = alignmentCompanion.i()
                        val horizontalArrangement = Arrangement.a.e()
                        val dismissText = dismissButtonText
                        val rowMeasurePolicy = L_2.b(horizontalArrangement, verticalAlignment, rowComposer, 54)
                        val rowKeyHash = ComposablesKt.a(rowComposer, 0)
                        val rowLocalMap = rowComposer.q()
                        val rowMaterialized = ComposedModifierKt.e(rowComposer, rowModifier)
                        val nodeCompanion = g_2.k
                        val rowFactory = nodeCompanion.a()
                        // Layout nodes may only be emitted when the composer has an applier;
                        // without one, ComposablesKt.c() is called.
                        if (rowComposer.k() == null) {
                            ComposablesKt.c()
                        }
                        rowComposer.J()
                        // A node is created on first insert; on later passes the existing node is
                        // reused.
                        if (rowComposer.f()) {
                            rowComposer.u(rowFactory)
                        } else {
                            rowComposer.r()
                        }
                        val rowUpdater = Updater.a(rowComposer)
                        Updater.b(rowUpdater, rowMeasurePolicy, nodeCompanion.c())
                        Updater.b(rowUpdater, rowLocalMap, nodeCompanion.e())
                        val rowSetKeyHash = nodeCompanion.b()
                        // The key hash is written again only when inserting or when it differs
                        // from the stored value.
                        if (rowUpdater.f() || rowUpdater.D() != rowKeyHash) {
                            rowUpdater.s(rowKeyHash)
                            rowUpdater.a(rowKeyHash, rowSetKeyHash)
                        }
                        Updater.b(rowUpdater, rowMaterialized, nodeCompanion.d())
                        val rowScope = P_2.a
                        rowComposer.U(-931070583)
                        // Without dismiss text, neither the dismiss button nor the spacer after it
                        // is shown, and the confirm box takes the whole row.
                        if (dismissText != null) {
                            // Weight 1 with fill true gives each present button an equal share of
                            // the row.
                            val dismissBoxModifier = rowScope.a(modifierCompanion, 1.0f, true)
                            val dismissBoxPolicy = b_2.g(alignmentCompanion.o(), false)
                            val dismissKeyHash = ComposablesKt.a(rowComposer, 0)
                            val dismissLocalMap = rowComposer.q()
                            val dismissMaterialized = ComposedModifierKt.e(rowComposer, dismissBoxModifier)
                            val dismissFactory = nodeCompanion.a()
                            if (rowComposer.k() == null) {
                                ComposablesKt.c()
                            }
                            rowComposer.J()
                            if (rowComposer.f()) {
                                rowComposer.u(dismissFactory)
                            } else {
                                rowComposer.r()
                            }
                            val dismissUpdater = Updater.a(rowComposer)
                            Updater.b(dismissUpdater, dismissBoxPolicy, nodeCompanion.c())
                            Updater.b(dismissUpdater, dismissLocalMap, nodeCompanion.e())
                            val dismissSetKeyHash = nodeCompanion.b()
                            if (dismissUpdater.f() || dismissUpdater.D() != dismissKeyHash) {
                                dismissUpdater.s(dismissKeyHash)
                                dismissUpdater.a(dismissKeyHash, dismissSetKeyHash)
                            }
                            Updater.b(dismissUpdater, dismissMaterialized, nodeCompanion.d())
                            val dismissBoxScope = d_2.a
                            val dismissButtonModifier = o_2.h(modifierCompanion, 0.0f, 1, null)
                            rowComposer.U(-1746271574)
                            // The click handler is rebuilt only when one of its captured values
                            // changes, so the button otherwise keeps the same lambda.
                            val dismissCallbackChanged = rowComposer.T(onDismissButtonClick) or rowComposer.b(dismissOnClickOutside) or rowComposer.T(onDismissRequest)
                            var dismissCallback = rowComposer.D()
                            if (dismissCallbackChanged || dismissCallback === Composer.a.a()) {
                                // The dismiss button runs its action first and then calls
                                // onDismissRequest only when dismissOnClickOutside is true.
                                dismissCallback = { runActions(onDismissButtonClick, dismissOnClickOutside, onDismissRequest) }
                                rowComposer.s(dismissCallback)
                            }
                            rowComposer.O()
                            ButtonKt.flOutlineButton(dismissText, dismissCallback as () -> Unit, dismissButtonModifier, false, null, rowComposer, 384, 24)
                            rowComposer.v()
                            // The spacer matches the 8 dp row padding and separates the two
                            // buttons.
                            SpacerKt.a(o_2.t(modifierCompanion, b1.i_2.k(spacing)), rowComposer, 6)
                        }
                        rowComposer.O()
                        val confirmBoxModifier = rowScope.a(modifierCompanion, 1.0f, true)
                        val confirmBoxPolicy = b_2.g(alignmentCompanion.o(), false)
                        val confirmKeyHash = ComposablesKt.a(rowComposer, 0)
                        val confirmLocalMap = rowComposer.q()
                        val confirmMaterialized = ComposedModifierKt.e(rowComposer, confirmBoxModifier)
                        val confirmFactory = nodeCompanion.a()
                        if (rowComposer.k() == null) {
                            ComposablesKt.c()
                        }
                        rowComposer.J()
                        if (rowComposer.f()) {
                            rowComposer.u(confirmFactory)
                        } else {
                            rowComposer.r()
                        }
                        val confirmUpdater = Updater.a(rowComposer)
                        Updater.b(confirmUpdater, confirmBoxPolicy, nodeCompanion.c())
                        Updater.b(confirmUpdater, confirmLocalMap, nodeCompanion.e())
                        val confirmSetKeyHash = nodeCompanion.b()
                        if (confirmUpdater.f() || confirmUpdater.D() != confirmKeyHash) {
                            confirmUpdater.s(confirmKeyHash)
                            confirmUpdater.a(confirmKeyHash, confirmSetKeyHash)
                        }
                        Updater.b(confirmUpdater, confirmMaterialized, nodeCompanion.d())
                        val confirmBoxScope = d_2.a
                        val confirmButtonModifier = o_2.h(modifierCompanion, 0.0f, 1, null)
                        rowComposer.U(-1746271574)
                        val confirmCallbackChanged = rowComposer.T(onConfirmClick) or rowComposer.b(dismissOnBack) or rowComposer.T(onDismissRequest)
                        var confirmCallback = rowComposer.D()
                        if (confirmCallbackChanged || confirmCallback === Composer.a.a()) {
                            // The confirm button runs its action first and then calls
                            // onDismissRequest only when dismissOnBack is true.
                            confirmCallback = { runActions(onConfirmClick, dismissOnBack, onDismissRequest) }
                            rowComposer.s(confirmCallback)
                        }
                        rowComposer.O()
                        ButtonKt.flButton(confirmButtonText, confirmCallback as () -> Unit, confirmButtonModifier, false, null, null, rowComposer, 384, 56)
                        rowComposer.v()
                        // The first v() closes the confirm box and the second closes the row; each
                        // must match a J().
                        rowComposer.v()
                        if (ComposerKt.M()) {
                            ComposerKt.T()
                        }
                    } else {
                        rowComposer.L()
                    }
                }
            }, dialogComposer, 54)
            // The flag groups are shifted to match the parameter positions of N.i_2.b, which takes
            // no separate dismiss button; 48 marks its buttons slot as static.
            val shifted = dirty shr 9
            val shifted1 = dirty1 shl 21
            // The final argument, 32, marks the sixth parameter, passed here as null, as left out.
            N.i_2.b(onDismissRequest, buttonsContent, modifier, titleContent, textContent, null, containerColor, contentColor, properties, dialogComposer, (dirty and 14) or 48 or ((dirty shr 3) and 896) or (shifted and 7168) or (57344 and shifted) or (shifted and 3670016) or (29360128 and shifted1) or (shifted1 and 234881024), 32)
            dialogComposer.O()
        } else {
            dialogComposer.U(56839260)
            val confirmButton = ComposableLambdaKt.d(1416444007, true, object : (Composer, Int) -> Unit {
                override fun invoke(buttonComposer: Composer, buttonChanged: Int) {
                    if ((buttonChanged and 3) != 2 || !buttonComposer.j()) {
                        if (ComposerKt.M()) {
                            ComposerKt.U(1416444007, buttonChanged, -1, "com.flipboard.ui.core.dialog.FLAlertDialog.<anonymous> (Dialog.kt:243)")
                        }
                        val confirmText = confirmButtonText
                        buttonComposer.U(-1746271574)
                        // Confirm handling is the same as in the stacked row: the optional action,
                        // then a dismiss call only if dismissOnBack is true.
                        val callbackChanged = buttonComposer.T(onConfirmClick) or buttonComposer.b(dismissOnBack) or buttonComposer.T(onDismissRequest)
                        var callback = buttonComposer.D()
                        if (callbackChanged || callback === Composer.a.a()) {
                            callback = { runActions(onConfirmClick, dismissOnBack, onDismissRequest) }
                            buttonComposer.s(callback)
                        }
                        buttonComposer.O()
                        ButtonKt.flButton(confirmText, callback as () -> Unit, null, false, null, null, buttonComposer, 0, 60)
                        if (ComposerKt.M()) {
                            ComposerKt.T()
                        }
                    } else {
                        buttonComposer.L()
                    }
                }
            }, dialogComposer, 54)
            val dismissButton = ComposableLambdaKt.d(-257145879, true, object : (Composer, Int) -> Unit {
                override fun invoke(buttonComposer: Composer, buttonChanged: Int) {
                    if ((buttonChanged and 3) != 2 || !buttonComposer.j()) {
                        if (ComposerKt.M()) {
                            ComposerKt.U(-257145879, buttonChanged, -1, "com.flipboard.ui.core.dialog.FLAlertDialog.<anonymous> (Dialog.kt:254)")
                        }
                        val dismissText = dismissButtonText
                        // With null dismiss text this slot still composes but emits nothing.
                        if (dismissText != null) {
                            buttonComposer.U(-1746271574)
                            val callbackChanged = buttonComposer.T(onDismissButtonClick) or buttonComposer.b(dismissOnClickOutside) or buttonComposer.T(onDismissRequest)
                            var callback = buttonComposer.D()
                            if (callbackChanged || callback === Composer.a.a()) {
                                callback = { runActions(onDismissButtonClick, dismissOnClickOutside, onDismissRequest) }
                                buttonComposer.s(callback)
                            }
                            buttonComposer.O()
                            ButtonKt.flTextButton(dismissText, callback as () -> Unit, null, false, null, buttonComposer, 0, 28)
                        }
                        if (ComposerKt.M()) {
                            ComposerKt.T()
                        }
                    } else {
                        buttonComposer.L()
                    }
                }
            }, dialogComposer, 54)
            // The shift is 6 here, not 9, because N.i_2.a takes the dismiss button as its own
            // parameter, which moves the later groups; 3120 marks the confirm and dismiss slots as
            // static.
            val shifted = dirty shr 6
            val shifted1 = dirty1 shl 24
            N.i_2.a(onDismissRequest, confirmButton, modifier, dismissButton, titleContent, textContent, null, containerColor, contentColor, properties, dialogComposer, (dirty and 14) or 3120 or ((dirty shr 3) and 896) or (57344 and shifted) or (458752 and shifted) or (shifted and 29360128) or (234881024 and shifted1) or (shifted1 and 1879048192), 64)
            dialogComposer.O()
        }
        if (ComposerKt.M()) {
            ComposerKt.T()
        }
    }
    // The restart passes changed or 1 so the next run reuses the values already resolved instead
    // of applying the defaults again.
    dialogComposer.l()?.a { nextComposer: Composer, _: Int ->
        FLAlertDialog(onDismissRequest, confirmButtonText, onConfirmClick, modifier, dismissButtonText, onDismissButtonClick, titleContent, textContent, stackedButtons, containerColor, contentColor, properties, dismissOnBack, dismissOnClickOutside, nextComposer, S0_2.a(changed or 1), S0_2.a(changed1), defaults)
    }
}
