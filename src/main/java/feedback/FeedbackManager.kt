package feedback

/**
 * The magazine-info screen's access to the magazine's people and their comments (binding 25, one
 * per process, built with no dependencies). It is handed to MagazineInfoViewModel, whose calls
 * decide its members.
 */
class FeedbackManager
