/*
 * Lists the stages of tuning a custom feed, from loading its board to saving the chosen filters.
 */
package customfeed

/**
 * Where the tuning of a custom feed from one of its items stands: loading the board, the board
 * failed to load, the filters are shown, or saving them is running, done or failed.
 */
enum class TuneUiState {
    DataLoading,
    DataError,
    DataResults,
    UpdateFeedLoading,
    UpdateFeedComplete,
    UpdateFeedError,
}
