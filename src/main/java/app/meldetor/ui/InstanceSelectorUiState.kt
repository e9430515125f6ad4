/*
 * Immutable screen state: loading flag, error kind and optional server-supplied error text.
 */
package app.meldetor.ui

data class InstanceSelectorUiState(
    val isLoading: Boolean = false,
    val error: ServiceErrorKind = ServiceErrorKind.NONE,
    val errorMessageFromServer: String? = null,
)
