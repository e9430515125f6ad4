/*
 * Wraps a single TocSection so it can be held as one value.
 */
package melsarix

import flipboard.model.TocSection

internal class TocSectionHolder(val tocSection: TocSection)
