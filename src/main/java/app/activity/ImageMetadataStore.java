/*
 * Keeps, per image key, the visible EXIF tag values and document info of an editing session in one
 * preset record named "HISTORY" in AppDatabase. The record is loaded once in the constructor and
 * reused by both methods, and restoring applies it only for the activity id that saved it.
 */
package app.activity;

import app.activity2.BaseActivity;
import app.storage.KeyValueCodec;
import app.database.AppDatabase;
import app.color.metadata.DocumentInfo;
import metadata.TagTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageMetadataStore {

    private final String imageKey;

    private final AppDatabase.PresetRecord record;

    public ImageMetadataStore(String imageKey) {
        this.imageKey = imageKey;
        List<AppDatabase.PresetRecord> records = AppDatabase.getInstance().getPresets(imageKey);
        // Only the first stored record is used; with none, an empty record is created and inserted
        // on the first save.
        record = 0 < records.size() ? records.get(0) : new AppDatabase.PresetRecord();
    }

    public void applyStoredMetadata(BaseActivity activity, TagTable tagSet, DocumentInfo info) {
        // A record saved under another persistent id is ignored.
        if (!activity.getPersistentId().equals(record.getString("Id", null))) {
            return;
        }
        String exifData = record.getString("Exif", null);
        if (!(exifData == null || exifData.isEmpty())) {
            Map<String, String> values = KeyValueCodec.decode(exifData);
            for (TagTable.TagEntry tag : (List<TagTable.TagEntry>) tagSet.getEntries()) {
                String value = values.get(tag.getName());
                if (value != null) {
                    tag.setDisplayValue(value);
                    tag.setHidden(false);
                } else {
                    tag.setDisplayValue("");
                    tag.setHidden(true);
                }
            }
        }
        String pdfData = record.getString("Pdf", null);
        if (!(pdfData == null || pdfData.isEmpty())) {
            info.restoreState(pdfData);
        }
    }

    public void saveMetadata(BaseActivity activity, TagTable tagSet, DocumentInfo info) {
        // Snapshot taken before the updates so an unchanged record is not rewritten.
        String previousData = record.getData();
        record.putString("Id", activity.getPersistentId());
        Map<String, String> map = new HashMap<>();
        for (TagTable.TagEntry tag : (List<TagTable.TagEntry>) tagSet.getEntries()) {
            if (!tag.isHidden()) {
                map.put(tag.getName(), tag.getValue());
            }
        }
        record.putString("Exif", KeyValueCodec.encode(map));
        record.putString("Pdf", info.saveState());
        // A record not yet named "HISTORY" is inserted; an existing one is updated only when its
        // data changed.
        if (record.name == null || !record.name.equals("HISTORY")) {
            record.name = "HISTORY";
            AppDatabase.getInstance().insertPreset(imageKey, record);
        } else if (!previousData.equals(record.getData())) {
            AppDatabase.getInstance().updatePreset(record);
        }
    }
}
