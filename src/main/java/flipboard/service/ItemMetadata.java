/*
 * Holds an item's metadata map, loaded lazily from the database row its owner identifies, using
 * the owner's label as the table name and its index as the row id. Reads go through getMetadata,
 * which calls loadMetadata on first use, and setMetadata decodes stored JSON bytes.
 */
package flipboard.service;

import androidx.collection.ArrayMap;

import app.math.CommonUtils;
import app.math.StringFormatter;

import flipboard.json.Json;
import flipboard.util.FlipLog;

import java.util.Map;

public class ItemMetadata {
    static final FlipLog LOG = FlipboardManager.getInstance().getLog();
    Map<String, Object> metadata;
    LabeledValue owner;

    public ItemMetadata(LabeledValue labeledValue) {
        this.owner = labeledValue;
    }

    private Map<String, Object> getMetadata() {
        if (this.metadata == null) {
            loadMetadata();
        }
        return this.metadata;
    }

    private void loadMetadata() {
        FlipboardManager.getInstance().queryTable(this.owner.getLabel(), new DatabaseHandler() {
            @Override
            public void loadRow() {
                try {
                    runRawQuery(StringFormatter.format("select metadata from %s where id=?", this.tableName), String.valueOf(ItemMetadata.this.owner.getIndex()));
                    if (this.cursor.moveToNext()) {
                        ItemMetadata.this.setMetadata(getBlob("metaData"));
                    }
                } catch (Exception e) {
                    ItemMetadata.LOG.warn("Unexpected exception: %s loading %s.%d.metadata", e, this.tableName, ItemMetadata.this.owner.getIndex());
                }
                // A failure, a missing row or a null blob each leave an empty map, so reads after
                // loading never see null.
                if (ItemMetadata.this.metadata == null) {
                    ItemMetadata.this.metadata = new ArrayMap<>();
                }
            }
        });
    }

    public Map<String, Object> getMetadataValue(String metadataKey) {
        return CommonUtils.getMap(getMetadata(), metadataKey);
    }

    public void setMetadata(byte[] bytes) {
        if (bytes != null) {
            // Decodes JSON bytes into a map; null bytes give an empty map rather than null.
            this.metadata = Json.fromBytesAs(bytes, Map.class);
        } else {
            this.metadata = new ArrayMap<>();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing loads the metadata of both objects when needed.
        return (obj instanceof ItemMetadata) && getMetadata().equals(((ItemMetadata) obj).getMetadata());
    }

    @Override
    public String toString() {
        // Reports the current state without starting a database load.
        if (this.metadata == null) {
            return "<not loaded>";
        }
        return Json.toJson(this.metadata);
    }
}
