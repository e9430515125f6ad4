/*
 * Runnable that saves the positions of the given sections by running a SectionPositionUpdate
 * inside a database transaction on the sections table.
 */
package flipboard.service;

import java.util.List;

class UpdateSectionPositionsTask implements Runnable {
    final UserSession userSession;
    final List sections;

    UpdateSectionPositionsTask(UserSession userSession, List list) {
        this.userSession = userSession;
        this.sections = list;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.userSession.db.runInTransaction("sections", true, new SectionPositionUpdate(this));
    }
}
