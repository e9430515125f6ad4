/*
 * A text view whose end drawable is the verified badge whenever verifiedType is non-null.
 * setVerifiedType sets the badge and its padding together, so a null clears both.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R

/**
 * A person's name, followed by the verified badge when the account is verified (verifiedType is
 * set, whatever its kind).
 */
class UsernameTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /** Shows the badge for a non-null verifiedType and takes it away for null. */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType != null) R.drawable.ic_verified_checkmark else 0
        // The relative form puts the badge at the end, which is the left side in right-to-left
        // layouts; 0 removes the drawable.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
        compoundDrawablePadding = if (verifiedType != null) resources.getDimensionPixelSize(R.dimen.item_space_very_small) else 0
    }
}
