/*
 * Orderings a board can use: by age or personalized.
 */
package app.board

enum class BoardRanking2 {
    age, personalized
}
