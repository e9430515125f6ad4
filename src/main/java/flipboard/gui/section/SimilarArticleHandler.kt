/*
 * Two further names for SimilarArticleInserter; both resolve to the same class.
 */
package flipboard.gui.section

/** The similar-story inserter, under the names the package page and the action handler use. */
typealias SimilarArticleHandler = SimilarArticleInserter

typealias SimilarStoriesInserter = SimilarArticleInserter
