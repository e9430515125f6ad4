/*
 * Builds the Compose screen for choosing a magazine to flip an item into: a top bar with a close
 * button, a caption row that shows the current caption or a placeholder, and a searchable,
 * sortable magazine list. SelectMagazinesScreen holds the search text and the list scroll state
 * and passes them down. MagazineList lays out the section header, the SearchBar beside a sort
 * dropdown, and a LazyColumn of MagazineItem rows. Query edits, sort choices, magazine taps,
 * caption actions and closing all leave through callbacks, and magazines are drawn in the order
 * received, with no filtering or sorting done here.
 */
package app.flip.compose

import android.annotation.SuppressLint
import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.flip.compose.MagazinePickerViewModel.MagazineSortType
import buttons.FlipIconButton
import buttons.FlipVectorIconButton
import com.flipboard.data.models.Magazine
import datetime.abbreviatedTimeText
import datetime.toTimeMillis
import flipboard.core.R
import images.AvatarImage
import images.FlipImage
import kotlinx.coroutines.launch
import mentions.MentionsString
import app.flip.compose.MentionsText
import app.typography.FlipTextStyles
import com.flipboard.ui.core.R as UiR

/**
 * Shared corner radius for the magazine thumbnail, its placeholder box and the large new-magazine
 * card, so their rounded corners match.
 */
private val cornerRadius = 8.dp

/**
 * Stateless apart from the search text: every user action is forwarded to the caller, and
 * allMagazines is rendered exactly as passed in, so any filtering by query or ordering by
 * currentMagazineSortType must already be applied to that list.
 */
@Composable
fun SelectMagazinesScreen(
    currentMagazineSortType: MagazineSortType,
    allMagazines: List<Magazine>,
    userName: String,
    avatarImageUrl: String?,
    mentionsString: MentionsString,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazineSortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit
) {
    // Local copy of the query that drives the text field and the empty-search logic; it is held
    // with remember, so it starts empty again if this screen leaves composition.
    var searchQuery by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(UiR.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Created here rather than inside MagazineList so the same LazyListState reaches both the
        // LazyColumn and the SearchBar's clear button, which scrolls the list back to the top.
        val listState = rememberLazyListState()
        TopBar(
            onCloseClicked = onCloseClicked
        )
        AddCaptionButton(
            mentionsString = mentionsString,
            userName = userName,
            avatarImageUrl = avatarImageUrl,
            onClick = onAddCaptionClicked,
            onClearCaptionClicked = onClearCaptionClicked
        )
        // The query callback first notifies the caller and then updates the local searchQuery;
        // both happen for typing and for the clear button, which sends an empty string through
        // this same path.
        MagazineList(
            query = searchQuery,
            magazineSortType = currentMagazineSortType,
            magazines = allMagazines,
            listState = listState,
            onQueryChanged = { queryString ->
                onUpdateMagazineQuery(queryString)
                searchQuery = queryString
            },
            onSortTypeChanged = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked
        )
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun TopBar(
    onCloseClicked: () -> Unit
) {
    // No horizontal padding, so the close button sits at the screen edge and only the title gets
    // inner padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        FlipVectorIconButton(
            imageVector = Icons.Filled.Close,
            onClick = { onCloseClicked() },
            tint = colorResource(UiR.color.text_primary)
        )
        // weight(1f) gives the title all width left after the close button, so long translations
        // wrap or clip inside the row instead of pushing the button off screen.
        Text(
            text = stringResource(R.string.action_sheet_flip_item_into_magazine).uppercase(),
            modifier = Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 12.dp),
            color = colorResource(UiR.color.text_primary),
            style = FlipTextStyles.Title.screen
        )
    }
}

@Composable
private fun SearchBar(
    modifier: Modifier = Modifier,
    query: String,
    listState: LazyListState,
    onQueryChanged: (String) -> Unit,
    onCloseToolbarClicked: () -> Unit
) {
    // Used by both the hardware Enter handler and the IME search action to drop focus, which hides
    // the soft keyboard without changing the query.
    val focusManager = LocalFocusManager.current
    // Scope tied to this composable, needed because scrollToItem is a suspend function and cannot
    // be called directly from a click handler.
    val coroutineScope = rememberCoroutineScope()
    TextField(
        value = query,
        onValueChange = onQueryChanged,
        modifier = modifier
            .wrapContentHeight()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                // Enter dismisses the keyboard
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    focusManager.clearFocus()
                    true
                } else {
                    false
                }
            },
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = {
            Text(
                text = stringResource(R.string.recent_searches),
                style = FlipTextStyles.Body.detail,
                color = colorResource(UiR.color.text_tertiary)
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = "",
                tint = colorResource(UiR.color.text_secondary)
            )
        },
        trailingIcon = {
            AnimatedVisibility(visible = query.isNotEmpty()) {
                // Clearing resets the query through the caller and then scrolls to index 0; with
                // results showing, that index is the single item holding all magazine rows, so the
                // view returns to the top of the list.
                IconButton(
                    onClick = {
                        onCloseToolbarClicked()
                        coroutineScope.launch { listState.scrollToItem(0) }
                    }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.cd_clear_search_text),
                        tint = colorResource(UiR.color.text_tertiary)
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = {
                focusManager.clearFocus()
            }
        ),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(UiR.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(UiR.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            placeholderColor = colorResource(UiR.color.text_tertiary)
        )
    )
}

@Composable
private fun AddCaptionButton(
    mentionsString: MentionsString,
    userName: String,
    avatarImageUrl: String?,
    onClick: () -> Unit,
    onClearCaptionClicked: () -> Unit
) {
    // An empty caption shows the placeholder text instead
    val caption = if (mentionsString.plainText.isEmpty()) {
        MentionsString(stringResource(R.string.flip_compose_caption_placeholder_with_image_text))
    } else {
        mentionsString
    }
    // One shape object reused for border, clip and Surface so the outline, the ripple bounds and
    // the background all follow the same 40dp rounding.
    val shape = RoundedCornerShape(40.dp)
    // Modifier order matters: the border is drawn first, then clip bounds what follows, and
    // clickable comes last so its ripple stays inside the rounded shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 12.dp)
            .border(
                width = 2.dp,
                color = colorResource(UiR.color.border_stroke),
                shape = shape
            )
            .clip(shape)
            .clickable { onClick() },
        shape = shape,
        color = colorResource(UiR.color.surface_primary),
        elevation = 0.dp,
        content = {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                AvatarImage(
                    size = 40.dp,
                    userName = userName,
                    imageUrl = avatarImageUrl
                )
                Spacer(modifier = Modifier.size(8.dp))
                // Takes the remaining row width and is limited to one line so a long caption
                // cannot grow the button; onTextClicked routes taps on the text to the same
                // onClick as the surface, and mention taps do nothing here.
                MentionsText(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .weight(1f),
                    mentionsString = caption,
                    onMentionClicked = { },
                    style = FlipTextStyles.Body.caption,
                    maxLines = 1,
                    onTextClicked = { onClick() }
                )
                Spacer(modifier = Modifier.size(8.dp))
                // Visibility is keyed on the original mentionsString, not caption, so the Clear
                // button never appears while the placeholder is showing.
                AnimatedVisibility(visible = mentionsString.plainText.isNotEmpty()) {
                    TextButton(
                        onClick = onClearCaptionClicked,
                        modifier = Modifier.align(Alignment.CenterVertically)
                    ) {
                        Text(
                            text = stringResource(R.string.clear_caption),
                            color = colorResource(UiR.color.text_primary)
                        )
                    }
                }
            }
        }
    )
}

/**
 * Draws a spacer sized by divider above the uppercased label; the caller supplies both modifiers,
 * and in a Column the two stack vertically.
 */
@Composable
private fun MagazineHeader(
    modifier: Modifier = Modifier,
    divider: Modifier = Modifier,
    text: String
) {
    Spacer(modifier = divider)
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = colorResource(UiR.color.text_tertiary),
        style = FlipTextStyles.Label.sectionHeader
    )
}

/**
 * The whole row is clickable and hands this magazine back to the caller; layout is thumbnail, then
 * a weighted text column with title, last-updated line and visibility line.
 */
@Composable
private fun MagazineItem(magazine: Magazine, onMagazineSelected: (Magazine) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onMagazineSelected(magazine) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        MagazineThumbnail(
            url = magazine.coverUrl,
            description = magazine.title
        )

        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = magazine.title.uppercase(),
                style = FlipTextStyles.Title.item,
                color = colorResource(UiR.color.text_primary)
            )

            val lastUpdated = run {
                // Falls back to magazine.date when published is zero or negative; for example
                // published = 0 uses date, while any positive published value is used as is.
                val published = magazine.published.takeIf { it > 0 } ?: magazine.date
                // forceDate = false leaves the choice between a relative and a date-style label to
                // abbreviatedTimeText; the result is then inserted into the last_updated_format
                // string.
                val lastUpdatedDateString = abbreviatedTimeText(
                    toTimeMillis(published),
                    LocalContext.current,
                    forceDate = false
                )
                stringResource(id = R.string.last_updated_format, lastUpdatedDateString)
            }

            Text(
                text = lastUpdated,
                style = FlipTextStyles.Body.detail,
                color = colorResource(UiR.color.text_primary)
            )

            // Private magazines get a small lock icon before their label; public ones show only
            // the text, so the two cases differ slightly in row height.
            if (magazine.isPrivate) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(UiR.color.text_tertiary)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(id = R.string.magazine_private),
                        style = FlipTextStyles.Body.detail,
                        color = colorResource(UiR.color.text_tertiary)
                    )
                }
            } else {
                Text(
                    text = stringResource(id = R.string.magazine_public),
                    style = FlipTextStyles.Body.detail,
                    color = colorResource(UiR.color.text_tertiary)
                )
            }
        }
    }
}


@Composable
private fun MagazineThumbnail(url: String?, description: String) {
    // A null or empty url both fall through to the placeholder box, so FlipImage is only ever
    // given a non-empty url.
    if (!url.isNullOrEmpty()) {
        // Fixed 56 by 69 size with Crop scaling, so covers of any aspect ratio fill the same frame
        // as the placeholder and rows stay aligned.
        FlipImage(
            url = url,
            contentDescription = description,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(size = cornerRadius)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    } else {
        // Placeholder with the same 56 by 69 size as a real cover, a thin border and a background
        // in the reverse surface color.
        Box(
            contentAlignment = Alignment.Companion.Center,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    border = BorderStroke(2.dp, colorResource(R.color.translucent_black_12)),
                    shape = RoundedCornerShape(size = cornerRadius)
                )
                .background(
                    color = colorResource(UiR.color.surface_primary_reverse),
                    shape = RoundedCornerShape(size = cornerRadius)
                )
                .clip(RoundedCornerShape(size = cornerRadius))
        ) {
            // The logo is pinned to the bottom-start corner with 10dp inset rather than centered,
            // even though the Box aligns content to the center by default.
            Icon(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                painter = painterResource(id = R.drawable.ic_flip_logo_small),
                contentDescription = "",
                tint = Color.White
            )
        }
    }
}

/**
 * Shown only when the query is empty; hasMagazines selects between two icon styles, while the text
 * column is the same in both.
 */
@Composable
private fun NewMagazineItem(hasMagazines: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onClick() },
        verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        // With no magazines the row uses a taller 56 by 96 white card with a border; once
        // magazines exist it uses a bare icon sized 56 by 69 to line up with the MagazineThumbnail
        // column beneath.
        if (!hasMagazines) {
            Box(
                contentAlignment = Alignment.Companion.Center,
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        border = BorderStroke(2.dp, colorResource(R.color.translucent_black_12)),
                        shape = RoundedCornerShape(size = cornerRadius)
                    )
                    .background(
                        color = colorResource(R.color.white),
                        shape = RoundedCornerShape(size = cornerRadius)
                    )
                    .clip(RoundedCornerShape(size = cornerRadius))
            ) {
                Icon(
                    painter = painterResource(R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier.padding(14.dp),
                    tint = colorResource(R.color.gray_medium)
                )
            }
        } else {
            Icon(
                painter = painterResource(R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(UiR.color.text_primary)
            )
        }
        // Same weighted, 15dp padded column as MagazineItem so the new-magazine title lines up
        // with the magazine titles.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(weight = 1.0f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = stringResource(R.string.create_magazine_title).uppercase(),
                style = FlipTextStyles.Title.item,
                color = colorResource(UiR.color.text_primary)
            )
            Text(
                text = stringResource(R.string.create_new_magazine),
                style = FlipTextStyles.Body.detail,
                color = colorResource(UiR.color.text_primary)
            )
        }
    }
}

/**
 * Declared on ColumnScope so it can use weight(1f) in the parent Column and take all height left
 * under the top bar and caption button.
 */
@Composable
private fun ColumnScope.MagazineList(
    query: String,
    magazineSortType: MagazineSortType,
    magazines: List<Magazine>,
    listState: LazyListState,
    onQueryChanged: (String) -> Unit,
    onSortTypeChanged: (MagazineSortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit
) {
    // Derived from the query each recomposition; it decides both whether the new-magazine row
    // appears and whether an empty result means no search match.
    val isQueryEmpty = query.isEmpty()
    // Open state of the sort menu, kept here because the icon toggles it and both dismissal and
    // choosing an option close it.
    var isDropdownExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
    ) {
        // The header joins the section title and the current sort label through the
        // string_colon_string format, so it changes whenever magazineSortType changes.
        MagazineHeader(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .align(Alignment.Start),
            divider = Modifier.height(16.dp),
            text = String.format(
                stringResource(R.string.string_colon_string),
                stringResource(R.string.content_guide_magazine_list_my_magazines_section_title),
                getMagazineSortTypeDisplayText(magazineSortType)
            ).uppercase()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Typing and clearing both go through onQueryChanged; clearing is just the empty
            // string, so the caller's query and the screen's local text are reset together.
            SearchBar(
                modifier = Modifier.weight(1f),
                query = query,
                listState = listState,
                onQueryChanged = { value ->
                    onQueryChanged(value)
                },
                onCloseToolbarClicked = {
                    onQueryChanged("")
                }
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The 24dp Box anchors the DropdownMenu to the sort icon so the menu opens next to it.
            Box(modifier = Modifier.size(24.dp)) {
                FlipIconButton(
                    iconRes = R.drawable.ic_sort,
                    onClick = { isDropdownExpanded = !isDropdownExpanded },
                    tint = colorResource(UiR.color.text_primary)
                )
                DropdownMenu(expanded = isDropdownExpanded, onDismissRequest = { isDropdownExpanded = false }) {
                    // Lists every MagazineSortType entry in declaration order and bolds the one
                    // currently active.
                    for (option in MagazineSortType.entries) {
                        // Selecting an option reports it to the caller and closes the menu; the
                        // bold marker moves only when the caller passes back a new
                        // magazineSortType.
                        DropdownMenuItem(
                            onClick = {
                                onSortTypeChanged(option)
                                isDropdownExpanded = false
                            }
                        ) {
                            Text(
                                text = getMagazineSortTypeDisplayText(option),
                                fontWeight = if (option == magazineSortType) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
        // Fills the height left under the search row; its scroll position lives in the shared
        // listState.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.Top
        ) {
            // The no-results message appears only for a non-empty query with no magazines; an
            // empty list with an empty query instead shows the large new-magazine card.
            if (!isQueryEmpty && magazines.isEmpty()) {
                item(key = "empty_search") {
                    Text(
                        text = stringResource(id = R.string.empty_recent_searches_blurb),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        color = colorResource(UiR.color.text_tertiary)
                    )
                }
            }

            // All magazine rows sit in one lazy item, so they are composed together as one block,
            // and index 0 is this block unless the no-results message comes first.
            item(key = "all_magazines_list") {
                Column {
                    // The create option is hidden during a search, so a non-empty query lists only
                    // the magazines that were passed in.
                    if (isQueryEmpty) {
                        NewMagazineItem(
                            hasMagazines = magazines.isNotEmpty(),
                            onClick = onNewMagazineClicked
                        )
                    }
                    magazines.forEach { magazine ->
                        MagazineItem(
                            magazine = magazine,
                            onMagazineSelected = onMagazineSelected
                        )
                    }
                }
            }
        }
    }
}

/**
 * Because when is used as an expression over the enum, adding a MagazineSortType constant stops
 * compilation until a label is added here, which keeps the dropdown loop and the header from ever
 * lacking text.
 */
@Composable
private fun getMagazineSortTypeDisplayText(
    magazineSortType: MagazineSortType
): String {
    return when (magazineSortType) {
        MagazineSortType.MY_ORDER -> stringResource(R.string.sort_toc_tiles_by_my_order)
        MagazineSortType.MOST_RECENT -> stringResource(R.string.recent_searches)
        MagazineSortType.A_TO_Z -> stringResource(R.string.sort_option_alphabetical_a_to_z)
        MagazineSortType.Z_TO_A -> stringResource(R.string.sort_option_alphabetical_z_to_a)
    }
}
