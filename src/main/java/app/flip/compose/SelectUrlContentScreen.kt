/*
 * Shows a screen where the user types an address or search terms, loads the resolved address in an
 * embedded web view and hands the shown page's address back to the caller. SelectUrlContentScreen
 * holds all the state: the field text, the url given to the web view and the currentUrl the web
 * view reports. Submitting in TopBar turns the text into a url through toSearchUrl.
 * WebViewContainer shows the web view only while url is non-empty, and its address callbacks feed
 * normalized addresses back into both the field and currentUrl. The forward button passes
 * currentUrl to onWebsiteSelected.
 */
package app.flip.compose

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import button.VectorIconButton
import com.flipboard.ui.core.R
import okhttp3.HttpUrl
import web.WebView

/**
 * Owns all screen state in remembered values so it survives recomposition, while TopBar and
 * WebViewContainer stay stateless and report events back through the local functions below.
 */
@Composable
fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit
) {
    // Held only so clearAll can reach the view that WebViewContainer creates; it stays null until
    // onWebViewCreated runs.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Typing edits this value, and web navigation overwrites it with the page address.
    var searchText by remember { mutableStateOf("") }
    // URL loaded into the web view
    var url by remember { mutableStateOf("") }
    // URL of the page currently shown
    var currentUrl by remember { mutableStateOf("") }

    fun applyResolvedUrl() {
        url = searchText.toSearchUrl()
    }

    fun onSearchTextChanged(value: String) {
        searchText = value
    }

    // Emptying url hides the web view, because WebViewContainer shows it only for a non-empty url,
    // and emptying currentUrl hides the clear icon and disables the forward button.
    fun clearAll() {
        searchText = ""
        url = ""
        currentUrl = ""
        webView?.clearHistory()
    }

    // Hands back the address the web view last reported, not the typed text, so nothing is passed
    // until a page has reported its address.
    fun selectWebsite() = onWebsiteSelected(currentUrl)

    fun onWebViewCreated(view: WebView) {
        webView = view
    }

    // Both page callbacks write the same normalized value to currentUrl and searchText, so the
    // field follows navigation inside the page.
    fun onWebUrlChanged(value: String?) {
        val normalized = value.normalizeUrl()
        currentUrl = normalized
        searchText = normalized
    }

    fun onWebUrlFinished(value: String?) {
        val normalized = value.normalizeUrl()
        currentUrl = normalized
        searchText = normalized
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopBar(
            currentSearchText = searchText,
            currentUrl = currentUrl,
            onSearchClick = { applyResolvedUrl() },
            onSearchTextChanged = { onSearchTextChanged(it) },
            onClearClick = { clearAll() },
            onWebClick = { selectWebsite() },
            onCloseClick = onDismissClick
        )
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider_tertiary),
            thickness = 1.dp
        )
        // weight(1f) gives the web view all the height left below the top bar and the divider.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            WebViewContainer(
                url = url,
                onWebViewCreated = { onWebViewCreated(it) },
                onWebUrlChanged = { onWebUrlChanged(it) },
                onWebUrlFinished = { onWebUrlFinished(it) }
            )
        }
    }
}

@Composable
private fun TopBar(
    currentSearchText: String,
    currentUrl: String,
    onSearchClick: () -> Unit,
    onSearchTextChanged: (String) -> Unit,
    onClearClick: () -> Unit,
    onWebClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // Gets focus once, through the LaunchedEffect at the end, so the field is focused when the
    // screen appears.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        VectorIconButton(
            Icons.Default.Close,
            onCloseClick,
            tint = colorResource(R.color.text_primary)
        )

        // search text field
        OutlinedTextField(
            value = currentSearchText,
            onValueChange = onSearchTextChanged,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f)
                .onKeyEvent { keyEvent ->
                    // the enter key runs the search and ends editing
                    if (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Returning true consumes the enter key so it goes no further, and the
                        // ImeAction.Search handler below does the same for the soft keyboard's
                        // search action.
                        onSearchClick()
                        focusManager.clearFocus()
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(
                fontSize = 16.sp,
                lineHeight = 20.sp
            ),
            placeholder = {
                Text(text = "Search or enter a URL")
            },
            trailingIcon = {
                AnimatedVisibility(
                    visible = currentUrl.isNotEmpty(),
                    content = TopBarVisibilityLambda(onClearClick)
                )
            },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    onSearchClick()
                    focusManager.clearFocus()
                }
            ),
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                textColor = colorResource(R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(R.color.surface_secondary),
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )

        // Enabled only while currentUrl is non-empty, and normalizeUrl keeps about:blank from
        // counting as an address.
        VectorIconButton(
            Icons.AutoMirrored.Filled.ArrowForward,
            onWebClick,
            enabled = currentUrl.isNotEmpty(),
            tint = colorResource(R.color.text_primary)
        )
    }

    // Keyed on Unit, so focus is requested on first composition only and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}


@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onWebUrlChanged: (String?) -> Unit,
    onWebUrlFinished: (String?) -> Unit
) {
    // Visibility follows url, so clearing url animates the web view out.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        WebView(
            url = url,
            onWebViewCreated = onWebViewCreated,
            onWebUrlChanged = onWebUrlChanged,
            onWebUrlFinished = onWebUrlFinished
        )
    }
}

/**
 * Null, "" and about:blank all map to "", so a blank page counts as no page for the field and the
 * buttons.
 */
private fun String?.normalizeUrl(): String {
    return if (this.isNullOrEmpty() || this == ("about:blank")) {
        ""
    } else {
        this
    }
}

// Input that is a whole web URL is loaded as is, anything else becomes a search query.
private fun String.toSearchUrl(): String {
    // Trimming first means "  example.com " is handled as example.com, and the trimmed text is
    // also what goes into the search query.
    val trimmed = this.trim()
    val queryInput = if (trimmed.contains("://")) trimmed else "https://$trimmed"
    val matcher = Patterns.WEB_URL.matcher(queryInput)
    return if (matcher.find() && matcher.group() == queryInput) {
        queryInput
    } else {
        // HttpUrl encodes the query parameter, giving a Google search address whose q value is the
        // trimmed text.
        HttpUrl.Builder()
            .scheme("https")
            .host("www.google.com")
            .addPathSegment("search")
            .addQueryParameter("q", trimmed)
            .build()
            .toString()
    }
}
