/*
 * Moves the section at index from to index to inside a user-session state change, leaving the list
 * edit and its saving to MoveSectionCallback.
 */
package flipboard.service;

class MoveSectionTask implements Runnable {
    final UserSession userSession;
    final int from;
    final int to;

    MoveSectionTask(UserSession userSession, int from, int to) {
        this.userSession = userSession;
        this.from = from;
        this.to = to;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.userSession.runStateChange(new MoveSectionCallback(this));
    }
}
