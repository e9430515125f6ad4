/*
 * Holds the instance-selector screen state and checks whether a host name exists on the chosen
 * service. verifyHost first sets the loading flag. It then runs the matching repository check on
 * the IO dispatcher. Back on the main dispatcher, it clears the flag and either passes the host
 * name to the success callback or turns the failure into an error kind. Every change goes through
 * setUiState, which replaces the whole state object, so each helper copies the current state and
 * changes only its own fields. clearError undoes what showError sets.
 */
package app.meldetor.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon.data.MastodonRepository
import flap.results.LoadError
import flap.results.LoadResult

class InstanceSelectorViewModel(
    private val mastodonRepository: MastodonRepository,
    private val pixelfedRepository: PixelfedRepository,
) : ViewModel() {

    /**
     * Compose state, so each new value causes composables that read getUiState to recompose.
     */
    private val uiState = mutableStateOf(InstanceSelectorUiState())

    fun getUiState(): InstanceSelectorUiState = uiState.value

    fun setUiState(state: InstanceSelectorUiState) {
        uiState.value = state
    }

    /**
     * Keeps the current error fields; only the flag changes.
     */
    fun setLoading(isLoading: Boolean) = setUiState(getUiState().copy(isLoading = isLoading))

    fun clearError() = setUiState(
        getUiState().copy(
            error = ServiceErrorKind.NONE,
            errorMessageFromServer = null
        )
    )

    private fun showError(errorType: ServiceErrorKind, errorMessageFromServer: String? = null) {
        setUiState(
            getUiState().copy(
                error = errorType,
                errorMessageFromServer = errorMessageFromServer
            )
        )
    }

    fun verifyHost(
        serviceId: String,
        hostName: String,
        onVerifySuccess: (String) -> Unit
    ) {
        setLoading(true)
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                // Only "mastodon" and "pixelfed" are accepted; any other id throws
                // IllegalArgumentException inside the coroutine.
                when (serviceId) {
                    "mastodon" -> {
                        mastodonRepository.verifyMastodonHost(hostName)
                    }

                    "pixelfed" -> {
                        pixelfedRepository.verifyHost(hostName)
                    }

                    else -> throw IllegalArgumentException("Service $serviceId not supported")
                }
            }
            withContext(Dispatchers.Main) {
                setLoading(false)
                when (response) {
                    is LoadResult.Success -> {
                        // Loading has already been cleared before the callback runs.
                        onVerifySuccess(hostName)
                    }

                    is LoadResult.Failure -> {
                        // The HTTP code is checked before the error type, so a 404 always shows
                        // NO_INSTANCE with the server's message, even when the error is a
                        // NetworkError.
                        when (response.code) {
                            HttpURLConnection.HTTP_NOT_FOUND -> showError(
                                ServiceErrorKind.NO_INSTANCE,
                                response.message
                            )

                            else -> when (response.error) {
                                is LoadError.NetworkError -> showError(
                                    ServiceErrorKind.CONNECTION
                                )

                                is LoadError.Unknown -> showError(
                                    ServiceErrorKind.UNKNOWN,
                                    response.message
                                )

                                else -> {
                                    /*do nothing*/
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
