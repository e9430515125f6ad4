/*
 * Database handler that writes each section's current position into the pos column of the row
 * matching its local id, logging each row it updates.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.Iterator;

class SectionPositionUpdate extends DatabaseHandler {
    final UpdateSectionPositionsTask task;

    SectionPositionUpdate(UpdateSectionPositionsTask task) {
        this.task = task;
    }

    @Override
    public void loadRow() {
        Iterator iterator = this.task.sections.iterator();
        while (iterator.hasNext()) {
            Section section = (Section) iterator.next();
            String[] whereArgs = new String[]{String.valueOf(section.getLocalId())};
            ContentValues values = new ContentValues();
            values.put("pos", Integer.valueOf(section.getPosition()));
            // A section is logged only when updateRows reports success; otherwise it is passed
            // over silently.
            if (updateRows(values, "id = ?", whereArgs)) {
                UserSession.LOG.info("set db section pos: %s: %d ", section.getDisplayTitle(), Integer.valueOf(section.getPosition()));
            }
        }
    }
}
