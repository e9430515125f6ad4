package flipboard.service;

/**
 * Moves one section from index from to index to inside a user-session state change.
 */
class MoveSectionCallback implements UserSession.StateChange {
    final MoveSectionTask task;

    MoveSectionCallback(MoveSectionTask task) {
        this.task = task;
    }

    @Override
    public boolean run() {
        MoveSectionTask task = this.task;
        // Gives up, returning false, when from is not an existing index or to is past the end. to
        // must be below size because the list is one shorter after the removal.
        if (!(task.from >= task.userSession.sections.size() || this.task.to >= this.task.userSession.sections.size())) {
            UserSession userSession = this.task.userSession;
            // Removing first shifts later indices down, so with sections [A,B,C], from=0 and to=2
            // the result is [B,C,A].
            Section remove = userSession.sections.remove(this.task.from);
            UserSession userSession2 = this.task.userSession;
            userSession2.sections.add(this.task.to, remove);
            UserSession userSession3 = this.task.userSession;
            // Returns true only after the reordered list has been passed to moveSections.
            userSession3.moveSections(userSession3.sections, true);
            return true;
        }
        return false;
    }
}
