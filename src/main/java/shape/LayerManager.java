/*
 * Keeps the ordered list of layer objects on a canvas and carries out the edits on them: adding,
 * duplicating, grouping, deleting, selecting by touch, drawing, edge snapping, and reading and
 * writing the layers text. Objects sit in one list that is drawn from index 0 upward, and the
 * private SelectionGroup works on the selected entries of that same list to move, resize, align
 * and frame a multi-selection. Editing methods end with pushSnapshot, which records each object's
 * state under a version number cycling through 11 slots; stepHistory, restoreSnapshot and
 * restoreSnapshotVersion walk that history back and forth. Loading parses the text into
 * loadedObjects, and commitPendingObjects later moves them into the list, scaled to the current
 * canvas; writing produces the same format, inside a zip archive together with the resources
 * handled by LayerStore.
 */
package shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.file.StreamUtil;
import stream.StreamOpener;
import lib.exception.LErrnoException;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import lib.exception.LOutOfMemoryException;

public class LayerManager extends EdgeSnapper
{

   /**
    * Paint order of the layers: index 0 is drawn first, so higher indices appear on top. The same
    * list instance is handed to the SelectionGroup, so both always see the same contents.
    */
   private final ArrayList objects = new ArrayList<>();
   /**
    * Acts on whichever entries of objects are selected; its cached bounds must be marked dirty
    * after any change to selection, order or geometry, which the editing methods do through
    * markGroupDirty.
    */
   private final SelectionGroup selectionGroup;
   private ImageFilter linkListener;
   private int canvasWidth;
   private int canvasHeight;
   private LayerListener changeListener;
   private ShapeSettings store;
   private SelectableItem.LabelListener objectListener;
   /**
    * The object written with the _editing=1 marker when serializing with flag 4, and restored from
    * loadedSelection on commit.
    */
   private SelectableItem selectedObject = null;
   private String defaultText = "";
   private String options = "";
   /**
    * Canvas size read from the header of the last loaded text; commitPendingObjects compares it
    * with the current canvas to scale the loaded objects.
    */
   private int savedWidth;
   private int savedHeight;
   private final LayerStore layerStore;
   /**
    * Number of saved states kept; the setters clamp it to the range 1 to 10.
    */
   private int thumbnailCount;
   private final PickerAdapter handler;
   /**
    * Cleared by the option token NoSimultaneousSelectMove, which switches touchDown to its second
    * hit-testing branch.
    */
   private boolean allowSimultaneousMove = true;
   /**
    * 0 when no touch is active, 1 while a single object handles the touch, 2 while the
    * SelectionGroup handles it; touchMove and touchUp dispatch on it.
    */
   private int touchMode = 0;
   private SelectableItem touchedObject = null;
   /**
    * Slot under which the next pushSnapshot stores each object's state; it wraps from 10 back to
    * 0.
    */
   private int snapshotVersion = 0;
   private DatePlaceholders fontProvider;
   /**
    * Snapshots from oldest to newest; the last entry describes the current state, so undo needs at
    * least two entries.
    */
   private final ArrayList undoStack = new ArrayList<>(11);
   private final ArrayList redoStack = new ArrayList<>(11);
   /**
    * Scratch list used only inside restoreSnapshot to find objects that dropped out of the
    * restored list.
    */
   private final ArrayList removedObjects = new ArrayList<>();
   /**
    * Load mode of the pending load: 0 from a Uri, 1 from a file path, 2 from a saved state; reset
    * to 0 once commitPendingObjects has run.
    */
   private int pendingMode = 0;
   /**
    * Objects parsed by loadLayers that wait for commitPendingObjects to add them to the canvas;
    * guarded by this object's lock.
    */
   private final ArrayList loadedObjects = new ArrayList<>();
   /**
    * The object marked as being edited in the loaded text, only looked for in mode 1.
    */
   private SelectableItem loadedSelection = null;
   /**
    * Both rectangles are reused by the snap collectors to avoid allocation, so those collectors
    * share them and must not run concurrently.
    */
   private final RectF movingBounds = new RectF();
   private final RectF otherBounds = new RectF();

   /**
    * Stores the state of an object that leaves the list under the current version slot, so
    * snapshots that still hold it can bring it back.
    */
   private void snapshotRemoved(SelectableItem item) {
      if(item != null) {
         item.saveSnapshot(this.snapshotVersion);
      }
   }

   /**
    * Keeps three saved states by default; the picker adapter and the selection group are both
    * bound to this manager and to its objects list.
    */
   public LayerManager(Context context) {
      super(context);
      this.thumbnailCount = 3;
      this.handler = new PickerAdapter(this);
      this.selectionGroup = new SelectionGroup(context, this.objects);
      this.layerStore = LayerStore.getInstance();
   }

   /**
    * Configures the item, inserts it at index or appends it when index is negative, then either
    * places it inside rect or, when offset is true, shifts it from its current place so a copy
    * does not cover its source.
    */
   private void insertObject(int index, SelectableItem item, boolean offset, Rect rect) {
      this.configureObject(item);
      if(index < 0) {
         this.objects.add(item);
      } else {
         this.objects.add(index, item);
      }

      if(offset) {
         // The shift is 5 percent of the rect side but at least 10; for a 400 by 150 rect the item
         // moves by 20 and 10.
         item.moveBy(Math.max(rect.width() * 5 / 100, 10), Math.max(rect.height() * 5 / 100, 10));
      } else {
         item.onLayout(rect.left, rect.top, rect.right, rect.bottom);
      }
   }

   /**
    * Builds one object from a section name and its settings, restores its resources and
    * properties, and returns null for an unknown section name. When editingOut is given and still
    * empty, the first object whose settings carry _editing=1 is stored there.
    */
   private SelectableItem createObject(Context context, int mode, String type, SettingsStore settings, String source, SelectableItem[] editingOut) throws LException {
      LegacyShapeConverter.convertState(type, settings);
      boolean isText;
      SelectableItem item;
      if("text".equals(type)) {
         item = new TextGraphicObject(context);
         // Needs setFontProvider to have been called first; with a null provider a text section
         // throws here.
         TextGraphicObject.putTextMap(settings, this.fontProvider.getValues());
         isText = true;
      } else {
         if("bitmap".equals(type)) {
            item = new GraphicBitmapObject(context);
         } else if("shape".equals(type)) {
            GraphicShapeFactory factory = GraphicShapeFactory.getInstance(context);
            item = factory.createShape(context, settings.getString("shapeType", ""), this.store, true);
         } else if("emoji".equals(type)) {
            item = new GraphicEmojiObject(context);
         } else if("mask".equals(type)) {
            item = new MaskShapeObject(context);
         } else if("group".equals(type)) {
            item = new VideoItem(context);
         } else {
            // Unknown sections yield null, which loadLayers skips without failing the load.
            item = null;
         }

         isText = false;
      }

      if(item != null) {
         // Resources are restored before the item is configured and before its properties are read
         // back, so restoreFrom can use them.
         this.layerStore.restoreResources(context, mode, item, settings, source);
         this.configureObject(item);
         item.restoreFrom(settings);
         if(isText) {
            item.onDragEnd();
         }

         // Only the first marked object is kept; later objects with the same marker are ignored.
         if(editingOut != null && editingOut[0] == null && settings.getInt("_editing", 0) == 1) {
            editingOut[0] = item;
         }
      }

      return item;
   }

   /**
    * Calls clearProperties on every item and then empties the list; used to release partly loaded
    * objects before an exception leaves loadLayers.
    */
   private void releaseAll(ArrayList items) {
      Iterator iterator = items.iterator();

      while(iterator.hasNext()) {
         ((SelectableItem)iterator.next()).clearProperties();
      }

      items.clear();
   }

   /**
    * Parses layers text: lines before the first [type] header hold version, width and height; each
    * following header starts one object whose key=value lines follow it. Objects are linked into
    * groups by objectId and groupId, then stored in loadedObjects for commitPendingObjects, and
    * the method returns how many top-level objects were loaded.
    */
   private int loadLayers(Context context, String text, String source, int mode, boolean noSelect) throws LException {
      // Clears any earlier pending result first so a failed load leaves nothing to commit.
      synchronized(this) {
         this.pendingMode = mode;
         this.savedWidth = 0;
         this.savedHeight = 0;
         this.loadedObjects.clear();
         this.loadedSelection = null;
      }

      boolean trackEditing;
      // Only a load from a file path (mode 1) looks for the object marked as being edited.
      if(mode == 1) {
         trackEditing = true;
      } else {
         trackEditing = false;
      }

      ArrayList result = new ArrayList<>();
      SelectableItem[] editing = new SelectableItem[1];
      editing[0] = null;
      // split drops trailing empty strings, so text made only of newlines gives zero lines and is
      // rejected below; an empty string still gives one empty line.
      String[] lines = text.split("\n");
      int lineCount = lines.length;
      if(lineCount <= 0) {
         throw new LException("Invalid layer file");
      }

      ArrayList created = new ArrayList();
      ArrayList topLevel = new ArrayList();
      ArrayList objectIds = new ArrayList();
      ArrayList groupIds = new ArrayList();
      SettingsStore settings = new SettingsStore();
      int width = 0;
      int height = 0;
      int valueCount = 0;
      String section = null;

      for(int i = 0; i < lineCount; ++i) {
         String line = lines[i].trim();
         if(!line.isEmpty()) {
            // A header line ends the previous block: the header block when no section was seen
            // yet, otherwise the pending object section.
            if(line.startsWith("[")) {
               // Lines before the first section hold the file header.
               if(section == null) {
                  // Only versions up to 1 are read; a higher one releases what was created so far
                  // and fails the load.
                  int version = settings.getInt("version", 0);
                  log.Log2.debug(this, "version: " + version);
                  if(version > 1) {
                     this.releaseAll(created);
                     log.Log2.error(this, "Unsupported version: " + version);
                     throw new LException("Unsupported version: " + version);
                  }

                  width = settings.getInt("width", 0);
                  height = settings.getInt("height", 0);
               } else if(valueCount > 0) {
                  int objectId = settings.getInt("objectId", 0);
                  int groupId = settings.getInt("groupId", 0);
                  // The ids are taken out so that only the object's own properties reach
                  // createObject; they are kept aside in parallel lists with the same index as
                  // created.
                  settings.remove("objectId");
                  settings.remove("groupId");
                  SelectableItem[] editingOut;
                  if(trackEditing) {
                     editingOut = editing;
                  } else {
                     editingOut = null;
                  }

                  SelectableItem item;
                  try {
                     item = this.createObject(context, mode, section, settings, source, editingOut);
                  } catch (LException e) {
                     this.releaseAll(created);
                     throw e;
                  }

                  if(item != null) {
                     created.add(item);
                     topLevel.add(item);
                     objectIds.add(objectId);
                     groupIds.add(groupId);
                  }

                  settings.clear();
                  valueCount = 0;
               }

               // The name is the text between [ and the first ]; for [text] it is text. Without a
               // closing bracket, or with ] right after [, the rest of the line is used as it is.
               section = line.substring(1);
               int end = section.indexOf(']');
               if(end > 0) {
                  section = section.substring(0, end);
               }
            } else if(settings.addLine(line)) {
               ++valueCount;
            }
         }
      }

      // The last block has no following header, so it is finished here in the same way; a text
      // without any header is read as header values only and loads nothing.
      if(section == null) {
         int version = settings.getInt("version", 0);
         log.Log2.debug(this, "version: " + version);
         if(version > 1) {
            this.releaseAll(created);
            log.Log2.error(this, "Unsupported version: " + version);
            throw new LException("Unsupported version: " + version);
         }

         width = settings.getInt("width", 0);
         height = settings.getInt("height", 0);
      } else if(valueCount > 0) {
         int objectId = settings.getInt("objectId", 0);
         int groupId = settings.getInt("groupId", 0);
         settings.remove("objectId");
         settings.remove("groupId");
         SelectableItem[] editingOut;
         if(trackEditing) {
            editingOut = editing;
         } else {
            editingOut = null;
         }

         SelectableItem item;
         try {
            item = this.createObject(context, mode, section, settings, source, editingOut);
         } catch (LException e) {
            this.releaseAll(created);
            throw e;
         }

         if(item != null) {
            created.add(item);
            topLevel.add(item);
            objectIds.add(Integer.valueOf(objectId));
            groupIds.add(Integer.valueOf(groupId));
         }

         settings.clear();
      }

      // Groups are assembled after all objects exist, because children are written after their
      // group and refer to it by its objectId.
      int size = created.size();

      // Move the members of each group into it.
      for(int i = 0; i < size; ++i) {
         SelectableItem item = (SelectableItem)created.get(i);
         if(item instanceof VideoItem) {
            int groupObjectId = ((Integer)objectIds.get(i)).intValue();
            // A group with objectId 0 takes no children.
            if(groupObjectId > 0) {
               ArrayList children = new ArrayList();

               // Only later entries are searched, since writeObject writes each group before its
               // children; each child found is removed from the top-level list.
               for(int j = i + 1; j < size; ++j) {
                  if(((Integer)groupIds.get(j)).intValue() == groupObjectId) {
                     children.add((SelectableItem)created.get(j));
                     topLevel.set(j, null);
                  }
               }

               ((VideoItem)item).setChildren(children, false);
            }
         }
      }

      // Entries still carrying a groupId here are children whose group was not found; they are
      // released instead of being added at top level.
      for(int i = 0; i < size; ++i) {
         SelectableItem item = (SelectableItem)topLevel.get(i);
         if(item != null) {
            if(((Integer)groupIds.get(i)).intValue() > 0) {
               item.clearProperties();
            } else {
               result.add(item);
               // With noSelect false each loaded top-level object is selected, so the commit shows
               // them as one selection.
               if(!noSelect) {
                  item.setSelected(true);
               }
            }
         }
      }

      created.clear();
      topLevel.clear();
      objectIds.clear();
      groupIds.clear();

      // The results are published under the lock that commitPendingObjects also holds, so it sees
      // either the old empty state or the complete list.
      synchronized(this) {
         this.pendingMode = mode;
         this.savedWidth = width;
         this.savedHeight = height;
         this.loadedObjects.clear();
         this.loadedObjects.addAll(result);
         result.clear();
         this.loadedSelection = editing[0];
      }

      return this.loadedObjects.size();
   }

   /**
    * Reads the whole file into a string and hands it to loadLayers with no resource source; any
    * read failure or out-of-memory error is wrapped into an LException and the stream is closed in
    * every case.
    */
   private int loadLayersFromFile(Context context, String path, int mode, boolean noSelect) throws LException {
      InputStream input = null;
      String text;
      try {
         input = StreamOpener.openFile(path);
         text = StreamUtil.readStreamToString(input);
      } catch (Exception | OutOfMemoryError e) {
         throw LException.wrap(e);
      } finally {
         if(input != null) {
            StreamUtil.closeQuietly(input);
         }

      }

      int count = 0;
      // A null string loads nothing and the method returns 0.
      if(text != null) {
         count = this.loadLayers(context, text, (String)null, mode, noSelect);
      }

      return count;
   }

   /**
    * Writes the header with the current canvas size followed by one section per top-level object,
    * or only the selected ones, and returns how many top-level objects were written; group
    * children are written but not counted.
    */
   private synchronized int writeLayers(Context context, LayerStore.Session session, boolean selectedOnly, StringBuilder builder, long flags) {
      int count = 0;
      // Always version 1, the highest version loadLayers accepts.
      builder.append("version=").append(1).append("\nwidth=").append(this.canvasWidth).append("\nheight=").append(this.canvasHeight).append('\n');
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         // Iteration covers only top-level entries; writeObject recurses into groups itself.
         if((!selectedOnly || item.isSelected()) && this.writeObject(context, session, item, 0, builder, flags)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Writes one section for the item, and for a group also its children with groupId set to the
    * group's new objectId. Returns false and writes nothing for any other type, such as
    * BitmapObject; countObjects counts the same set of types.
    */
   private boolean writeObject(Context context, LayerStore.Session session, SelectableItem item, int groupId, StringBuilder builder, long flags) {
      String type;
      if(item instanceof TextGraphicObject) {
         type = "text";
      } else if(item instanceof GraphicBitmapObject) {
         type = "bitmap";
      } else if(item instanceof ShapeObject) {
         type = "shape";
      } else if(item instanceof GraphicEmojiObject) {
         type = "emoji";
      } else if(item instanceof MaskShapeObject) {
         type = "mask";
      } else {
         if(!(item instanceof VideoItem)) {
            return false;
         }

         type = "group";
      }

      // Ids come from the session, so they are unique only within one write; a load rebuilds the
      // links from them and does not keep them.
      int objectId = session.nextId();
      builder.append('\n');
      builder.append('[').append(type).append(']');
      builder.append('\n');
      builder.append("objectId=").append(objectId);
      builder.append('\n');
      if(groupId > 0) {
         builder.append("groupId=").append(groupId);
         builder.append('\n');
      }

      // Flag 4 marks the object that is being edited.
      if((flags & 4L) != 0L && item == this.selectedObject) {
         builder.append("_editing=1\n");
      }

      // The item's snapshot supplies the property lines, and LayerStore adds what it needs for the
      // item's resources according to flags before they are appended.
      SettingsStore settings = item.createSnapshot();
      this.layerStore.saveResources(context, session, item, settings, flags);
      settings.appendTo(builder);
      builder.append('\n');
      // Children follow their group in the text, which is the order loadLayers relies on when it
      // searches only later entries.
      if(item instanceof VideoItem) {
         Iterator iterator = ((VideoItem)item).getChildren(false).iterator();

         while(iterator.hasNext()) {
            SelectableItem child = (SelectableItem)iterator.next();
            this.writeObject(context, session, child, objectId, builder, flags);
         }
      }

      return true;
   }

   /**
    * Empties history and version counter, releases every object, and clears the stored states in
    * LayerStore plus the bitmap and shadow caches; listeners are told through notifyChanged.
    */
   public void clearAll() {
      this.snapshotVersion = 0;
      this.undoStack.clear();
      this.redoStack.clear();
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         item.clearProperties();
      }

      this.objects.clear();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
      this.layerStore.clear();
      BitmapCache.getInstance().clearCache();
      ShadowRenderer.getInstance().release();
   }

   /**
    * Records the current list and each object's state under snapshotVersion, then advances the
    * version. The snapshot holds the object references themselves, so restoring means putting them
    * back in the list and calling loadSnapshot with the stored version.
    */
   public void pushSnapshot() {
      // Trimming to 10 before adding keeps at most 11 snapshots, the same count as the version
      // slots cycled through by the counter.
      while(this.undoStack.size() > 10) {
         this.undoStack.remove(0);
      }

      LayerManager.LayerSnapshot snapshot = new LayerManager.LayerSnapshot();
      snapshot.version = this.snapshotVersion;
      snapshot.width = this.canvasWidth;
      snapshot.height = this.canvasHeight;
      snapshot.objects = new ArrayList(this.objects.size());
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         item.saveSnapshot(this.snapshotVersion);
         snapshot.objects.add(item);
      }

      this.undoStack.add(snapshot);
      // A new edit makes the redone states unreachable, so redo is emptied.
      this.redoStack.clear();
      // After version 10 the counter goes back to 0; with 11 entries at most, the slot reused is
      // the one of the snapshot just trimmed.
      this.snapshotVersion = (this.snapshotVersion + 1) % 11;
      if(this.changeListener != null) {
         this.changeListener.onHistoryChanged(this.getSnapshotIndex(true), this.getSnapshotIndex(false));
      }

   }

   /**
    * Loads each object held by the snapshot back to the state stored under the snapshot's version;
    * restoreSnapshot restores the list itself, so both are applied for a full restore.
    */
   public void restoreSnapshotVersion(Object state) {
      if(state instanceof LayerManager.LayerSnapshot) {
         LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)state;
         Iterator iterator = snapshot.objects.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            item.loadSnapshot(snapshot.version);
         }
      }

   }

   public void undoIfChanged(SelectableItem item) {
      if(item != null) {
         if(this.undoStack.size() >= 1) {
            ArrayList stack = this.undoStack;
            LayerManager.LayerSnapshot last = (LayerManager.LayerSnapshot)stack.get(stack.size() - 1);
            // This does nothing when the undo stack is empty. Otherwise it pushes a snapshot when
            // the item reports that it differs from the latest snapshot's version.
            if(item.differsFromStateAt(last.version)) {
               this.pushSnapshot();
            }
         }
      }
   }

   /**
    * Serializes all objects, with the editing marker, and hands the text, the referenced files and
    * the object count to LayerStore as a saved state; failures are only logged.
    */
   public void saveToFile(Context context, String name) {
      try {
         HashSet files = new HashSet();
         int[] count = new int[1];
         count[0] = 0;
         byte[] data = this.serializeLayers(context, files, count);
         this.layerStore.saveState(context, this.thumbnailCount, data, files, name, count[0]);
      } catch (LException e) {
         log.Log2.logException(e);
      }

   }

   /**
    * Places the item inside rect, makes it the only selection and records a history step.
    */
   public void addObject(SelectableItem item, Rect rect) {
      this.insertObject(-1, item, false, rect);
      this.selectOnly(item, false);
      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
   }

   /**
    * Writes a zip archive containing layers.ini and the resource files of the written objects, and
    * returns the number of top-level objects written. Every failure, including out-of-memory, is
    * rethrown as an LException.
    */
   public int writeArchive(Context context, boolean selectedOnly, OutputStream output, long flags, ArrayList files) throws LException {
      long startTime = System.currentTimeMillis();
      Date date = new Date();
      archive.ZipWriter writer;
      try {
         writer = new archive.ZipWriter(output);
      } catch (Exception | OutOfMemoryError e) {
         throw LException.wrap(e);
      }

      boolean closed = false;
      try {
         writer.start("Created by Photo Editor (Jane Roe) 11.3; PPL.Version=" + 1, "UTF-8");
         LayerStore.Session session = this.layerStore.newSession();
         StringBuilder builder = new StringBuilder();
         int count = this.writeLayers(context, session, selectedOnly, builder, flags);
         byte[] data = builder.toString().getBytes(StandardCharsets.UTF_8);
         writer.addStream(new ByteArrayInputStream(data), "layers.ini", date, -1);
         // Resources are written after layers.ini, from the same session that assigned them while
         // the text was built.
         this.layerStore.writeResources(context, session, date, writer, files);
         writer.finish();
         writer.close();
         closed = true;
         log.Log2.debug(this, "elapsed time=" + (System.currentTimeMillis() - startTime) + "ms");
         return count;
      } catch (Exception | OutOfMemoryError e) {
         throw LException.wrap(e);
      } finally {
         // The writer is only closed here when the normal path did not close it.
         if(!closed) {
            StreamUtil.closeQuietly(writer);
         }

      }
   }

   /**
    * Clears the selection, adds every item inside rect and selects all of them, then records one
    * history step for the whole batch; an empty list does nothing.
    */
   public void addObjects(ArrayList items, Rect rect) {
      if(items.size() > 0) {
         this.selectOnly((SelectableItem)null, false);
         Iterator iterator = items.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            this.insertObject(-1, item, false, rect);
            item.setSelected(true);
         }

         this.pushSnapshot();
         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
      }
   }

   /**
    * Deselects every object; notify decides whether the list view is refreshed.
    */
   public void unselectAll(boolean notify) {
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         item.setSelected(false);
      }

      this.selectionGroup.markGroupDirty();
      if(notify) {
         this.notifyChanged();
      }

   }

   /**
    * Keeps objects centred by moving them by half the size change; going from 1000 to 1200 wide
    * moves each by 100, and the integer division rounds an odd change toward zero.
    */
   public void resizeCanvas(int width, int height) {
      int dx = (width - this.canvasWidth) / 2;
      int dy = (height - this.canvasHeight) / 2;
      this.canvasWidth = width;
      this.canvasHeight = height;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         item.setOrigin(this.canvasWidth, this.canvasHeight);
         item.moveBy((float)dx, (float)dy);
      }

      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifySizeChanged();
   }

   public void setObjectListener(SelectableItem.LabelListener listener) {
      this.objectListener = listener;
   }

   /**
    * Shrinks the item only when it is larger than rect, by the smaller of the two ratios, then
    * centres it in rect; an 800 by 400 item in a 400 by 400 rect gets scale min(0.5, 1) = 0.5.
    */
   public void fitObjectToRect(SelectableItem item, Rect rect) {
      float itemWidth = item.getAbsWidth();
      float itemHeight = item.getAbsHeight();
      float rectWidth = (float)rect.width();
      float rectHeight = (float)rect.height();
      if(itemWidth > rectWidth || itemHeight > rectHeight) {
         float scale = Math.min(rectWidth / itemWidth, rectHeight / itemHeight);
         item.scaleBounds(scale);
      }

      item.moveBy((float)rect.centerX() - item.getCenterX(), (float)rect.centerY() - item.getCenterY());
   }

   /**
    * Appends a locked bitmap object covering the whole canvas. It is configured like
    * configureObject except that no label listener is set.
    */
   public void addBitmapObject(Context context, Bitmap bitmap) {
      BitmapObject item = new BitmapObject(context);
      item.setBitmap(bitmap);
      item.setLocked(true);
      item.setController(this);
      item.setBoundsListener(null);
      item.setStyleSpec(this.linkListener);
      item.parseHandles(this.defaultText);
      item.setTag(this.options);
      item.setOrigin(this.canvasWidth, this.canvasHeight);
      item.setBoundsRounded(0.0F, 0.0F, (float)this.canvasWidth, (float)this.canvasHeight);
      this.objects.add(item);
      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
   }

   /**
    * Records history only when the selection group reports that some member moved.
    */
   public void alignSelected(int mode) {
      if(this.selectionGroup.alignGroupMembers(mode)) {
         this.pushSnapshot();
      }

   }

   /**
    * Null is stored as an empty string, and the text is passed to every object and to the
    * selection group.
    */
   public void setDefaultText(String text) {
      String value;
      if(text == null) {
         value = "";
      } else {
         value = text;
      }

      this.defaultText = value;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         item.parseHandles(this.defaultText);
      }

      this.selectionGroup.parseHandles(this.defaultText);
   }

   /**
    * True only when the selection is one unbroken run of at least two neighbouring objects in list
    * order with no BitmapObject in it; for A, B*, C*, D it is true, for A*, B, C* it is false.
    */
   public boolean canGroupSelected() {
      int size = this.objects.size();

      int first;
      for(first = 0; first < size; ++first) {
         if(((SelectableItem)this.objects.get(first)).isSelected()) {
            break;
         }
      }

      if(first >= size) {
         return false;
      } else {
         int last;
         // Scans down from the end to the last selected entry, stopping at first.
         for(last = size - 1; last > first && !((SelectableItem)this.objects.get(last)).isSelected(); --last) {
            ;
         }

         if(first == last) {
            return false;
         } else {
            for(int i = first + 1; i < last; ++i) {
               if(!((SelectableItem)this.objects.get(i)).isSelected()) {
                  return false;
               }
            }

            // The run from first to last is all selected at this point, so checking its entries
            // covers every selected object.
            for(int i = first; i <= last; ++i) {
               if(this.objects.get(i) instanceof BitmapObject) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * Listeners hear about the change only when a different object is set.
    */
   public void setSelectedObject(SelectableItem item) {
      if(item != this.selectedObject) {
         this.selectedObject = item;
         if(this.changeListener != null) {
            this.changeListener.onSelectionChanged();
         }
      }

   }

   /**
    * True when at least one selected entry is a group.
    */
   public boolean hasSelectedGroup() {
      int count = 0;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isSelected() && item instanceof VideoItem) {
            ++count;
         }
      }

      return count >= 1;
   }

   public void setLinkListener(ImageFilter listener) {
      this.linkListener = listener;
   }

   /**
    * Clamps count to the range 1 to 10, so 0 becomes 1 and 25 becomes 10, and keeps it as the new
    * state count before asking LayerStore for the thumbnails.
    */
   public ArrayList loadThumbnails(Context context, int count) {
      this.thumbnailCount = Math.max(Math.min(count, 10), 1);
      return this.layerStore.getThumbnails(context, this.thumbnailCount, 10);
   }

   public void setStore(ShapeSettings settings) {
      this.store = settings;
   }

   public void collectResources(Context context, HashSet files) {
      this.layerStore.collectResources(context, files);
   }

   public void setChangeListener(LayerManager.LayerListener listener) {
      this.changeListener = listener;
   }

   /**
    * A null copy is reported as out of memory; otherwise the copy is shifted from the original,
    * made the only selection and recorded in history.
    */
   public SelectableItem duplicateObject(Context context, SelectableItem item, Rect rect) throws LOutOfMemoryException {
      SelectableItem copy = item.createCopy(context);
      if(copy == null) {
         throw new LOutOfMemoryException();
      } else {
         this.insertObject(-1, copy, true, rect);
         this.selectOnly(copy, false);
         this.pushSnapshot();
         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
         return copy;
      }
   }

   public void setThumbnailCount(int count) {
      this.thumbnailCount = Math.max(Math.min(count, 10), 1);
   }

   /**
    * Copies every selected object first and adds them only when all copies succeeded, so a failure
    * leaves the list unchanged.
    */
   public void duplicateSelected(Context context, Rect rect) throws LOutOfMemoryException {
      ArrayList copies = new ArrayList();
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isSelected()) {
            SelectableItem copy = item.createCopy(context);
            // The copies already made are released before the error is thrown.
            if(copy == null) {
               Iterator copyIterator = copies.iterator();

               while(copyIterator.hasNext()) {
                  ((SelectableItem)copyIterator.next()).clearProperties();
               }

               copies.clear();
               throw new LOutOfMemoryException();
            }

            copies.add(copy);
         }
      }

      if(copies.size() > 0) {
         // The originals are deselected only after all copies exist.
         iterator = this.objects.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            if(item.isSelected()) {
               item.setSelected(false);
            }
         }

         iterator = copies.iterator();

         while(iterator.hasNext()) {
            SelectableItem copy = (SelectableItem)iterator.next();
            this.insertObject(-1, copy, true, rect);
         }

         copies.clear();
         this.pushSnapshot();
         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
      }
   }

   /**
    * Only stores the size; objects are neither moved nor told, unlike resizeCanvas.
    */
   public void setCanvasSize(int width, int height) {
      this.canvasWidth = width;
      this.canvasHeight = height;
   }

   /**
    * Replaces the list with the snapshot's objects and releases objects that are neither in the
    * restored list nor children of a restored group. When the snapshot's canvas size differs,
    * objects get the new origin and listeners are told about the resize.
    */
   public synchronized void restoreSnapshot(Object state) {
      if(state instanceof LayerManager.LayerSnapshot) {
         LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)state;
         // Every current object is first treated as removed; those found again in the snapshot are
         // taken off that list below.
         this.removedObjects.addAll(this.objects);
         this.objects.clear();
         Iterator iterator = snapshot.objects.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            this.objects.add(item);
            this.removedObjects.remove(item);
         }

         // Children of restored groups are still in use even though they are not top-level
         // entries, so they must not be released.
         ArrayList groupChildren = new ArrayList();
         Iterator objectIterator = this.objects.iterator();

         SelectableItem item;
         while(objectIterator.hasNext()) {
            item = (SelectableItem)objectIterator.next();
            if(item instanceof VideoItem) {
               groupChildren.addAll(((VideoItem)item).getChildren(false));
            }
         }

         Iterator removedIterator = this.removedObjects.iterator();

         while(removedIterator.hasNext()) {
            item = (SelectableItem)removedIterator.next();
            if(!groupChildren.contains(item)) {
               if(item instanceof VideoItem) {
                  ArrayList children = ((VideoItem)item).getChildren(false);
                  // A removed group whose first child is a top-level entry again is kept intact;
                  // any other removed group is released.
                  if(children.size() <= 0 || !this.objects.contains(children.get(0))) {
                     item.clearProperties();
                  }
               } else {
                  item.clearProperties();
               }
            }
         }

         this.removedObjects.clear();
         // The list changed completely, so the group bounds, the list view and the size listeners
         // are all refreshed.
         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
         this.notifySizeChanged();
         if(this.changeListener != null) {
            this.changeListener.onHistoryChanged(this.getSnapshotIndex(true), this.getSnapshotIndex(false));
            if(snapshot.width != this.canvasWidth || snapshot.height != this.canvasHeight) {
               this.canvasWidth = snapshot.width;
               this.canvasHeight = snapshot.height;
               Iterator sizeIterator = this.objects.iterator();

               while(sizeIterator.hasNext()) {
                  ((SelectableItem)sizeIterator.next()).setOrigin(this.canvasWidth, this.canvasHeight);
               }

               this.changeListener.onCanvasResized(this.canvasWidth, this.canvasHeight);
               this.notifySizeChanged();
            }
         }
      }

   }

   /**
    * Binds the item to this manager and applies the current listeners, default text, options and
    * canvas size; every insertion path calls it before the item goes into the list.
    */
   public void configureObject(SelectableItem item) {
      item.setLabelListener(this.objectListener);
      item.setController(this);
      item.setBoundsListener(null);
      item.setStyleSpec(this.linkListener);
      item.parseHandles(this.defaultText);
      item.setTag(this.options);
      item.setOrigin(this.canvasWidth, this.canvasHeight);
   }

   /**
    * Exports the saved state at index, using the current state count.
    */
   public void exportThumbnail(Context context, int index) throws LErrnoException {
      this.layerStore.exportState(context, this.thumbnailCount, index);
   }

   /**
    * Scrolls to the item and notifies a selection change only when setName reports that the name
    * changed.
    */
   public void applyTextEdit(SelectableItem item, String text) {
      if(item != null) {
         boolean changed = item.setName(text);
         if(changed) {
            this.scrollToObject(item);
            this.notifySelectionChanged();
         }
      }

   }

   /**
    * Walks from the end so removing an entry does not shift the entries still to visit; each
    * removed object is released and its state stored before one history step is recorded.
    */
   public void deleteSelected() {
      for(int i = this.objects.size() - 1; i >= 0; --i) {
         SelectableItem item = (SelectableItem)this.objects.get(i);
         if(item.isSelected()) {
            this.objects.remove(i);
            item.clearProperties();
            this.snapshotRemoved(item);
         }
      }

      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
   }

   /**
    * The raw value goes to every object as its tag; the comma-separated tokens are then checked,
    * and any token equal to NoSimultaneousSelectMove turns off simultaneous move.
    */
   public void setOptions(String value) {
      this.options = value;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         ((SelectableItem)iterator.next()).setTag(this.options);
      }

      // Reset on each call, so an option string without the token turns the mode back on.
      this.allowSimultaneousMove = true;
      if(value != null) {
         String[] parts = value.split(",");

         for(int i = 0; i < parts.length; ++i) {
            if(parts[i].equals("NoSimultaneousSelectMove")) {
               this.allowSimultaneousMove = false;
            }
         }
      }

   }

   /**
    * Draws every visible object except excluded in list order, each inside its own canvas save and
    * restore.
    */
   public void drawOthers(Canvas canvas, SelectableItem excluded, boolean prepare) {
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item != excluded && item.isVisible()) {
            canvas.save();
            // When prepare is set, onLoad runs in a finally block so it follows onPrepare even if
            // drawing throws.
            if(prepare) {
               item.onPrepare(1.0F);

               try {
                  item.draw(canvas, true, false);
               } finally {
                  item.onLoad();
               }
            } else {
               item.draw(canvas, true, false);
            }

            canvas.restore();
         }
      }

   }

   /**
    * Deselects all objects except target and selects target; null clears the selection.
    */
   public void selectOnly(SelectableItem target, boolean notify) {
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item != target && item.isSelected()) {
            item.setSelected(false);
         }
      }

      if(target != null) {
         target.setSelected(true);
      }

      this.selectionGroup.markGroupDirty();
      if(notify) {
         this.notifyChanged();
      }

   }

   /**
    * Draws each visible object with the canvas scaled, clipped to clip and moved to its origin,
    * then draws the selection frame on top: the group frame for several selected objects, the
    * single object's frame for one.
    */
   public void drawAll(Canvas canvas, boolean flag, boolean highlight, SelectableItem current, float scale, RectF clip) {
      Iterator iterator = this.objects.iterator();
      SelectableItem selected = null;
      int selectedCount = 0;

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isSelected()) {
            ++selectedCount;
            selected = item;
         }

         if(item.isVisible()) {
            canvas.save();
            // Each object gets a fresh transform; the save and restore around it keep one object's
            // transform from reaching the next.
            canvas.scale(scale, scale, 0.0F, 0.0F);
            canvas.clipRect(clip);
            canvas.translate(clip.left, clip.top);
            boolean drawFlag;
            // On API 30 or later, flippable objects always get the draw flag true; others get the
            // flag passed in.
            if(PaintCompat.isApi30OrLater && item.isFlippable()) {
               drawFlag = true;
            } else {
               drawFlag = flag;
            }

            boolean itemHighlight;
            // When highlight is set every object except current is drawn highlighted.
            if(item == current || !highlight) {
               itemHighlight = false;
            } else {
               itemHighlight = true;
            }

            item.draw(canvas, drawFlag, itemHighlight);
            canvas.restore();
         }
      }

      // Frame positions are given in scaled coordinates, so the clip origin is multiplied by
      // scale.
      if(selectedCount > 1) {
         this.selectionGroup.drawGroupFrame(canvas, scale, clip.left * scale, clip.top * scale);
      } else if(selectedCount == 1) {
         boolean inactive;
         if(!selected.isLocked() && selected.isVisible()) {
            inactive = false;
         } else {
            inactive = true;
         }

         selected.drawItem(canvas, scale, clip.left * scale, clip.top * scale, inactive);
      }

      // The inherited draw runs last with the unscaled clip origin, so its output lies above the
      // objects and frames.
      this.draw(canvas, scale, clip.left, clip.top);
   }

   public void setFontProvider(DatePlaceholders provider) {
      this.fontProvider = provider;
   }

   /**
    * Moves the objects from the last load into the list, replacing the selection with them,
    * records a history step and returns whether anything was added. The listener is told the load
    * mode and result even when nothing was pending.
    */
   public synchronized boolean commitPendingObjects() {
      boolean committed = false;
      if(this.loadedObjects.size() > 0) {
         // Scaling applies to loads from a file or saved state, and only when both stored and
         // current sizes are positive.
         if(this.pendingMode != 0 && this.savedWidth > 0 & this.savedHeight > 0 & this.canvasWidth > 0 & this.canvasHeight > 0) {
            log.Log2.debug(this, "MaxSize: " + this.savedWidth + "x" + this.savedHeight + " -> " + this.canvasWidth + "x" + this.canvasHeight);
            if(this.savedWidth != this.canvasWidth || this.savedHeight != this.canvasHeight) {
               // The smaller ratio keeps the objects within the canvas; 1000 by 500 loaded into a
               // 500 by 500 canvas gives min(0.5, 1.0) = 0.5.
               float scale = Math.min((float)this.canvasWidth / (float)this.savedWidth, (float)this.canvasHeight / (float)this.savedHeight);
               log.Log2.debug(this, "Adjust size of loaded objects: scale=" + scale);
               Iterator iterator = this.loadedObjects.iterator();

               while(iterator.hasNext()) {
                  SelectableItem item = (SelectableItem)iterator.next();
                  item.scaleBounds(scale);
               }
            }
         }

         // Existing objects are deselected so that the loaded ones, selected during parsing unless
         // noSelect was set, form the selection.
         this.selectOnly((SelectableItem)null, false);
         this.objects.addAll(this.loadedObjects);
         this.loadedObjects.clear();
         // The marked object from a file load becomes the selected object; when no object was
         // marked, this sets it to null.
         this.selectedObject = this.loadedSelection;
         this.pushSnapshot();
         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
         committed = true;
      }

      // A failure inside the listener is only logged, so the mode is still reset below.
      if(this.changeListener != null) {
         try {
            this.changeListener.onObjectsLoaded(this.pendingMode, committed);
         } catch (Exception e) {
            log.Log2.logException(e);
         }
      }

      this.pendingMode = 0;
      return committed;
   }

   public int getObjectCount() {
      return this.objects.size();
   }

   public String getDefaultText() {
      return this.defaultText;
   }

   /**
    * Flips one object's selection; null does nothing.
    */
   public void toggleSelection(SelectableItem item, boolean notify) {
      if(item != null) {
         item.setSelected(item.isSelected() ^ true);
         this.selectionGroup.markGroupDirty();
         if(notify) {
            this.notifyChanged();
         }
      }

   }

   public SelectableItem getSelectedObject() {
      return this.selectedObject;
   }

   /**
    * Walks from the end and puts each selected group's children at the group's position, selected;
    * inserting from the last child backwards at the same index keeps the children in their stored
    * order.
    */
   public void ungroupSelected() {
      for(int i = this.objects.size() - 1; i >= 0; --i) {
         SelectableItem item = (SelectableItem)this.objects.get(i);
         if(item.isSelected() && item instanceof VideoItem) {
            ArrayList children = ((VideoItem)item).getChildren(true);
            this.objects.remove(i);
            this.snapshotRemoved(item);

            for(int j = children.size() - 1; j >= 0; --j) {
               SelectableItem child = (SelectableItem)children.get(j);
               child.setSelected(true);
               this.objects.add(i, child);
            }
         }
      }

      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
   }

   public PickerAdapter getHandler() {
      return this.handler;
   }

   public int getThumbnailCount() {
      return this.thumbnailCount;
   }

   /**
    * Builds the layers text for all objects with the editing marker, reports the top-level count
    * through countOut when it is given, adds the session's files to files and releases the
    * session. Returns null when no object was written.
    */
   public byte[] serializeLayers(Context context, HashSet files, int[] countOut) throws LException {
      try {
         LayerStore.Session session = this.layerStore.newSession();
         StringBuilder builder = new StringBuilder();
         int count = this.writeLayers(context, session, false, builder, 4L);
         byte[] data;
         if(count > 0) {
            data = builder.toString().getBytes(StandardCharsets.UTF_8);
         } else {
            data = null;
         }

         if(countOut != null) {
            countOut[0] = count;
         }

         // Files are collected even when the text is null, so an empty write still reports the
         // files of the session.
         session.collectFiles(files);
         this.layerStore.releaseSession(session);
         return data;
      } catch (Exception | OutOfMemoryError e) {
         throw LException.wrap(e);
      }
   }

   public ArrayList getSavedStates(Context context) {
      return this.layerStore.getStates(context, this.thumbnailCount);
   }

   /**
    * Returns the live list, not a copy; changes made through it bypass selection bounds, history
    * and notifications.
    */
   public ArrayList getObjects() {
      return this.objects;
   }

   /**
    * Maps a null options value to an empty string.
    */
   public String getOptions() {
      String value;
      if(this.options == null) {
         value = "";
      } else {
         value = this.options;
      }

      return value;
   }

   /**
    * Counts the objects of the same types that writeObject writes, optionally only the selected
    * ones; other types, such as BitmapObject, are left out.
    */
   public int countObjects(boolean selectedOnly) {
      int count = 0;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(!selectedOnly || item.isSelected()) {
            if(item instanceof TextGraphicObject ||
               item instanceof GraphicBitmapObject ||
               item instanceof ShapeObject ||
               item instanceof GraphicEmojiObject ||
               item instanceof MaskShapeObject ||
               item instanceof VideoItem) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Returns the selected object when exactly one is selected, otherwise null.
    */
   public SelectableItem getSingleSelected() {
      SelectableItem result = null;
      Iterator iterator = this.objects.iterator();
      int count = 0;

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isSelected()) {
            ++count;
            result = item;
         }
      }

      if(count > 1) {
         result = null;
      }

      return result;
   }

   public int countSelected() {
      int count = 0;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         if(((SelectableItem)iterator.next()).isSelected()) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the highest selected index, which is the topmost selected object, or -1 when nothing
    * is selected.
    */
   public int lastSelectedIndex() {
      for(int i = this.objects.size() - 1; i >= 0; --i) {
         if(((SelectableItem)this.objects.get(i)).isSelected()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * For undo, the number of steps back, one less than the stack size because its top is the
    * current state, and 0 for an empty stack; for redo, the size of the redo stack.
    */
   public int getSnapshotIndex(boolean undo) {
      int index;
      if(undo) {
         index = Math.max(this.undoStack.size() - 1, 0);
      } else {
         index = this.redoStack.size();
      }

      return index;
   }

   /**
    * Offers snaps between the moving bounds and the canvas rectangle and every other visible
    * object.
    */
   @Override
   protected void collectSnaps(SelectableItem moving, float threshold) {
      // A multi-selection is compared with visible unselected objects only, since its own members
      // move with it.
      if(moving instanceof SelectionGroup) {
         moving.getRotatedBounds(this.movingBounds);
         this.otherBounds.set(0.0F, 0.0F, (float)this.canvasWidth, (float)this.canvasHeight);
         this.offerRectSnaps(this.movingBounds, this.otherBounds, threshold);
         Iterator iterator = this.objects.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            if(item.isVisible() && !item.isSelected()) {
               item.getRotatedBounds(this.otherBounds);
               this.offerRectSnaps(this.movingBounds, this.otherBounds, threshold);
            }
         }

         return;
      }

      moving.getRotatedBounds(this.movingBounds);
      this.otherBounds.set(0.0F, 0.0F, (float)this.canvasWidth, (float)this.canvasHeight);
      this.offerRectSnaps(this.movingBounds, this.otherBounds, threshold);
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isVisible() && item != moving) {
            item.getRotatedBounds(this.otherBounds);
            this.offerRectSnaps(this.movingBounds, this.otherBounds, threshold);
         }
      }
   }

   /**
    * Takes the selected objects out of the list, keeping their bottom-to-top order, and puts them
    * into a new group at the position of the lowest selected one. With a single selected object it
    * is put back selected and nothing else happens.
    */
   public void groupSelected(Context context, Rect rect) {
      ArrayList members = new ArrayList();
      int index = 0;

      for(int i = this.objects.size() - 1; i >= 0; --i) {
         SelectableItem item = (SelectableItem)this.objects.get(i);
         if(item.isSelected()) {
            this.objects.remove(i);
            item.setSelected(false);
            members.add(item);
            index = i;
         }
      }

      // Removal ran from the end, so members were collected top first; reversing restores list
      // order.
      Collections.reverse(members);
      // Fewer than two members form no group; with none at all the method just returns.
      if(members.size() <= 1) {
         if(members.size() == 1) {
            SelectableItem only = (SelectableItem)members.get(0);
            only.setSelected(true);
            this.objects.add(index, only);
         }
         return;
      }

      VideoItem group = new VideoItem(context);
      group.setChildren(members, true);
      // index is the lowest position a member had, so the group takes the place of its bottom
      // member.
      this.insertObject(index, group, false, rect);
      this.selectOnly(group, false);
      this.pushSnapshot();
      this.selectionGroup.markGroupDirty();
      this.notifyChanged();
   }

   /**
    * Offers snaps between the dragged edges given as left, top, right and bottom and the canvas
    * and each other visible object.
    */
   @Override
   protected void collectDragSnaps(SelectableItem moving, float left, float top, float right, float bottom, float threshold) {
      this.otherBounds.set(0.0F, 0.0F, (float)this.canvasWidth, (float)this.canvasHeight);
      this.offerSegmentSnaps(left, top, right, bottom, this.otherBounds, threshold);
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isVisible() && item != moving) {
            item.getRotatedBounds(this.otherBounds);
            this.offerSegmentSnaps(left, top, right, bottom, this.otherBounds, threshold);
         }
      }
   }

   /**
    * Reports false when LayerStore fails, after logging the error.
    */
   public boolean hasSavedStates(Context context) {
      try {
         return this.layerStore.hasStates(context, this.thumbnailCount);
      } catch (LException e) {
         log.Log2.logException(e);
         return false;
      }
   }

   /**
    * Offers snaps between the resized point and the canvas and each other visible object, for the
    * axes selected by horizontal and vertical.
    */
   @Override
   protected void collectResizeSnaps(SelectableItem moving, float x, float y, boolean horizontal, boolean vertical, float threshold) {
      this.otherBounds.set(0.0F, 0.0F, (float)this.canvasWidth, (float)this.canvasHeight);
      this.offerAxisSnaps(x, y, horizontal, vertical, this.otherBounds, threshold);
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isVisible() && item != moving) {
            item.getRotatedBounds(this.otherBounds);
            this.offerAxisSnaps(x, y, horizontal, vertical, this.otherBounds, threshold);
         }
      }
   }

   /**
    * False only when the first object is a visible BitmapObject that reports needsLayer false and
    * is the only object; an empty list is valid.
    */
   public boolean isLayerStateValid() {
      int size = this.objects.size();
      if(size <= 0) {
         return true;
      }

      SelectableItem first = (SelectableItem)this.objects.get(0);
      if(!(first instanceof BitmapObject)) {
         return true;
      }

      BitmapObject background = (BitmapObject)first;
      if(background.isVisible() && !background.needsLayer()) {
         return size > 1;
      }

      return true;
   }

   /**
    * Reports whether a step is possible and would change something: the target snapshot must hold
    * at least one object whose state differs from the one stored under that snapshot's version.
    */
   public boolean canStepHistory(boolean undo) {
      if(undo) {
         if(this.undoStack.size() <= 1) {
            return false;
         }

         ArrayList stack = this.undoStack;
         LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)stack.get(stack.size() - 2);
         Iterator iterator = snapshot.objects.iterator();

         while(iterator.hasNext()) {
            if(((SelectableItem)iterator.next()).hasChangedSince(snapshot.version)) {
               return true;
            }
         }

         return false;
      }

      // The redo target is the first entry, which stepHistory takes next.
      if(this.redoStack.size() <= 0) {
         return false;
      }

      LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)this.redoStack.get(0);
      Iterator iterator = snapshot.objects.iterator();

      while(iterator.hasNext()) {
         if(((SelectableItem)iterator.next()).hasChangedSince(snapshot.version)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Reads the layers text from a zip archive at uri and loads it in mode 0. When reading fails
    * before any entry was seen, the file is read again as the old plain format, which starts with
    * a fixed header and a version digit.
    */
   public int loadFromUri(Context context, Uri uri) throws LException {
      if(uri == null) {
         throw new LFileFormatException("PPL", null);
      }

      InputStream input = null;
      ZipInputStream zipInput = null;
      long entryCount = 0L;
      String text = null;
      try {
         input = StreamOpener.openInputStream(context, uri);
         zipInput = new ZipInputStream(input);

         while(true) {
            ZipEntry entry = zipInput.getNextEntry();
            if(entry == null) {
               break;
            }

            ++entryCount;
            // Reading stops at layers.ini; other entries are skipped, and their files are opened
            // later by LayerStore from the same uri.
            if("layers.ini".equals(entry.getName())) {
               text = StreamUtil.readStreamToString(zipInput);
               break;
            }

            zipInput.closeEntry();
         }
      } catch (LException e) {
         log.Log2.logException(e);
         e.addDetail("uri", uri.toString());
         throw e;
      } catch (Exception | OutOfMemoryError e) {
         log.Log2.logException(e);
         // Without any zip entry the file may still be in the old format.
         if(entryCount > 0L) {
            LException wrapped = LException.wrap(e);
            wrapped.addDetail("uri", uri.toString());
            throw wrapped;
         }
      } finally {
         if(zipInput != null) {
            StreamUtil.closeQuietly(zipInput);
         }

         if(input != null) {
            StreamUtil.closeQuietly(input);
         }

      }

      // The archive is opened in LayerStore before parsing, so resources can be restored from it
      // while objects are created.
      if(text != null) {
         this.layerStore.openArchive(context, uri, null, "layers.ini");
         return this.loadLayers(context, text, uri.toString(), 0, false);
      }

      // An archive with entries but without layers.ini is not a layer file.
      if(entryCount > 0L) {
         throw new LFileFormatException("PPL", uri.toString());
      }

      // Header of the old layer file format, followed by a version digit.
      byte[] header = {80, 104, 111, 116, 111, 69, 100, 105, 116, 111, 114, 58, 76, 97, 121, 101, 114, 58};
      InputStream legacyInput = null;
      String legacyText;
      try {
         legacyInput = StreamOpener.openInputStream(context, uri);
         // 18 header bytes plus one version digit; a shorter read is treated as a wrong format.
         byte[] buffer = new byte[19];
         if(legacyInput.read(buffer) != 19) {
            throw new LFileFormatException("PPL", uri.toString());
         }

         for(int i = 0; i < 18; ++i) {
            if(buffer[i] != header[i]) {
               throw new LFileFormatException("PPL", uri.toString());
            }
         }

         // Subtracting 48 turns the ASCII digit into its value; it is only logged.
         log.Log2.debug(this, "Old layers file: version: " + (buffer[18] - 48));
         legacyText = StreamUtil.readStreamToString(legacyInput);
      } catch (Exception | OutOfMemoryError e) {
         throw LException.wrap(e);
      } finally {
         if(legacyInput != null) {
            StreamUtil.closeQuietly(legacyInput);
         }

      }

      // The rest of the stream after the header is the layers text.
      return legacyText != null ? this.loadLayers(context, legacyText, null, 0, false) : 0;
   }

   /**
    * Loads in mode 1, so the object marked as being edited is restored and the objects are scaled
    * to the canvas on commit.
    */
   public int loadFromFile(Context context, String path, boolean noSelect) throws LException {
      return this.loadLayersFromFile(context, path, 1, noSelect);
   }

   /**
    * Loads the saved state at index in mode 2, which scales the objects on commit but does not
    * restore an edited object.
    */
   public int loadSavedState(Context context, int index) throws LException {
      return this.loadLayersFromFile(context, this.layerStore.getStatePath(context, this.thumbnailCount, index), 2, false);
   }

   /**
    * Only refreshes the list view; selection bounds and history are not touched.
    */
   public void notifyChanged() {
      this.handler.refreshList();
   }

   /** An object was edited through a dialog: the history records it and the list shows it. */
   public void notifyObjectEdited(SelectableItem item) {
      this.undoIfChanged(item);
      this.scrollToObject(item);
      this.notifyChanged();
   }

   public int getSelectedCount() {
      return this.countSelected();
   }

   public int getObjectCount(boolean selectedOnly) {
      return this.countObjects(selectedOnly);
   }

   /**
    * Same check as canGroupSelected.
    */
   public boolean canExtractSelected() {
      return this.canGroupSelected();
   }

   /**
    * Same check as hasSelectedGroup.
    */
   public boolean canDeleteAllObjects() {
      return this.hasSelectedGroup();
   }

   // The saved states under the names of the backup list (LayersBackup).

   public ArrayList getBackups(Context context) throws LException {
      return this.getSavedStates(context);
   }

   public boolean hasBackups(Context context) {
      return this.hasSavedStates(context);
   }

   public int getMaxBackups() {
      return this.getThumbnailCount();
   }

   public void setMaxBackups(int max) {
      this.setThumbnailCount(max);
   }

   public void deleteBackup(Context context, int id) throws LException {
      this.layerStore.deleteState(context, id);
   }

   /**
    * Sets the new count, clamped to 1 to 10, and lets LayerStore remove states beyond it.
    */
   public ArrayList trimBackups(Context context, int max) throws LException {
      this.setThumbnailCount(max);
      return this.layerStore.trimStates(context, this.thumbnailCount);
   }

   /**
    * The list view shows the top layer first, so position is counted from the end; for objects A,
    * B, C the target A is at position 2. Nothing happens when the target is not in the list.
    */
   public void scrollToObject(SelectableItem target) {
      int last = this.objects.size() - 1;

      for(int i = 0; i <= last; ++i) {
         if(this.objects.get(i) == target) {
            this.handler.scrollToItem(last - i);
            return;
         }
      }
   }

   public void notifySizeChanged() {
      if(this.changeListener != null) {
         this.changeListener.onSizeChanged();
      }
   }

   public void notifySelectionChanged() {
      if(this.changeListener != null) {
         this.changeListener.onSelectionChanged();
      }
   }

   public void notifyStart() {
      if(this.changeListener != null) {
         this.changeListener.onStart();
      }
   }

   public void notifyEnd() {
      if(this.changeListener != null) {
         this.changeListener.onEnd();
      }
   }

   /**
    * Forwards the cancel to the object that took the current touch, if any.
    */
   public void cancelTouch() {
      SelectableItem item = this.touchedObject;
      if(item != null) {
         item.onTouchCancel();
      }
   }

   /**
    * Starts a touch and returns whether the selection or view needs an update. With several
    * objects selected the group gets the touch, or the selection is cleared. Otherwise the touched
    * object is chosen and touchMode set to 1 when it is to handle the move.
    */
   public boolean touchDown(float scale, float x, float y, float viewX, float viewY) {
      this.touchMode = 0;
      SelectableItem hit = null;
      this.touchedObject = null;
      int selectedCount = 0;
      SelectableItem selected = null;
      Iterator iterator = this.objects.iterator();

      while(iterator.hasNext()) {
         SelectableItem item = (SelectableItem)iterator.next();
         if(item.isSelected()) {
            ++selectedCount;
            selected = item;
         }
      }

      // A touch outside the group's frame and handles clears the whole selection.
      if(selectedCount > 1) {
         if(this.selectionGroup.beginGroupTouch(scale, x, y, viewX, viewY)) {
            this.touchMode = 2;
            return false;
         }

         this.selectOnly(null, true);
         return true;
      }

      // In this mode the selected object is tested first, then every visible unlocked object from
      // the top down, and the first hit takes the touch.
      if(this.allowSimultaneousMove) {
         if(selected != null && !selected.isLocked() && selected.hitTest(scale, x, y, viewX, viewY, 1)) {
            this.touchMode = 1;
            this.touchedObject = selected;
            return true;
         }

         for(int i = this.objects.size() - 1; i >= 0; --i) {
            SelectableItem item = (SelectableItem)this.objects.get(i);
            if(item.isVisible() && !item.isLocked() && item.hitTest(scale, x, y, viewX, viewY, 2)) {
               this.touchMode = 1;
               this.touchedObject = item;
               hit = item;
               break;
            }
         }

         // A different hit, or a touch on empty space, moves the selection to the hit; the method
         // then returns true.
         if(hit != selected) {
            if(selected != null) {
               selected.setSelected(false);
            }

            if(hit != null) {
               hit.setSelected(true);
            }

            this.selectionGroup.markGroupDirty();
            this.notifyChanged();
            return true;
         }

         return false;
      }

      // Records whether the selected object lies above the first object, from the top, that
      // contains the point; the selected object itself is never taken as that hit.
      boolean selectedNotReached = true;

      for(int i = this.objects.size() - 1; i >= 0; --i) {
         SelectableItem item = (SelectableItem)this.objects.get(i);
         if(item.isVisible() && !item.isLocked()) {
            if(item == selected) {
               selectedNotReached = false;
            } else if(item.containsPoint(scale, x, y)) {
               hit = item;
               break;
            }
         }
      }

      // The selected object is tested with flags 3 when it lies above the hit or no other object
      // was hit, and with 1 when another object above it contains the point.
      if(selected != null && !selected.isLocked() && selected.hitTest(scale, x, y, viewX, viewY, (selectedNotReached ? 0 : 2) | 1)) {
         this.touchMode = 1;
         this.touchedObject = selected;
         return true;
      }

      if(hit != selected) {
         if(selected != null) {
            selected.setSelected(false);
         }

         if(hit != null) {
            hit.setSelected(true);
         }

         this.selectionGroup.markGroupDirty();
         this.notifyChanged();
         return true;
      }

      return false;
   }

   /**
    * Forwards the move to the touched object in mode 1 and to the group in mode 2; returns false
    * when no touch is active.
    */
   public boolean touchMove(float scale, float x, float y) {
      int mode = this.touchMode;
      if(mode == 1) {
         SelectableItem item = this.touchedObject;
         return item != null && item.onTouchMove(scale, x, y);
      }

      if(mode == 2) {
         return this.selectionGroup.handleGroupTouch(scale, x, y, this);
      }

      return false;
   }

   /**
    * Ends the touch: a single object records a history step if its state changed, and the group
    * records one when finishResize reports a change. Returns false when no touch was active.
    */
   public boolean touchUp(float scale, float x, float y, boolean canceled) {
      this.clearLines();
      int mode = this.touchMode;
      if(mode == 1) {
         this.touchMode = 0;
         SelectableItem item = this.touchedObject;
         if(item != null) {
            boolean handled = item.onTouchUp(scale, x, y);
            this.undoIfChanged(this.touchedObject);
            return handled;
         }
      } else if(mode == 2) {
         this.touchMode = 0;
         if(this.selectionGroup.finishResize()) {
            this.pushSnapshot();
         }

         return true;
      }

      return false;
   }

   /**
    * Moves one step between the stacks and returns the snapshot to restore, or null when no step
    * is possible; the version counter continues after the returned snapshot's version.
    */
   public synchronized Object stepHistory(boolean undo) {
      if(undo) {
         if(this.undoStack.size() <= 1) {
            return null;
         }

         int size = this.undoStack.size();
         // The current state moves to the front of redo and the entry below it becomes current;
         // undo thus needs at least two entries.
         this.redoStack.add(0, (LayerManager.LayerSnapshot)this.undoStack.remove(size - 1));
         LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)this.undoStack.get(size - 2);
         // The next snapshot reuses the slot after the restored one; with 3 restored the next push
         // writes slot 4.
         this.snapshotVersion = (snapshot.version + 1) % 11;
         return snapshot;
      }

      if(this.redoStack.size() <= 0) {
         return null;
      }

      LayerManager.LayerSnapshot snapshot = (LayerManager.LayerSnapshot)this.redoStack.remove(0);
      this.undoStack.add(snapshot);
      this.snapshotVersion = (snapshot.version + 1) % 11;
      return snapshot;
   }

   /**
    * Puts replacement at the position of original, carrying its selection over, and releases
    * original; returns false when original is not in the list. With record set, a history step is
    * added.
    */
   public boolean replaceObject(SelectableItem original, SelectableItem replacement, boolean record) {
      int index = this.objects.indexOf(original);
      if(index < 0) {
         return false;
      }

      this.configureObject(replacement);
      // A shape that was never laid out gets the whole canvas as its layout rect before it is
      // marked initialized.
      if(replacement instanceof ShapeObject && !((ShapeObject)replacement).isInitialized()) {
         replacement.onLayout(0, 0, this.canvasWidth, this.canvasHeight);
         ((ShapeObject)replacement).setInitialized(true);
      }
      this.objects.set(index, replacement);
      if(original != null && original.isSelected()) {
         replacement.setSelected(true);
      } else {
         replacement.setSelected(false);
      }

      if(original != null) {
         original.clearProperties();
      }

      // The released original's state is stored first so the snapshots that still hold it can
      // bring it back.
      if(record) {
         this.snapshotRemoved(original);
         this.pushSnapshot();
      }

      this.selectionGroup.markGroupDirty();
      this.scrollToObject(replacement);
      return true;
   }

   /**
    * One history entry: the canvas size, the object list at that time, and the version slot under
    * which each of those objects stored its state.
    */
   private static class LayerSnapshot {

      public int height;
      public ArrayList objects;
      public int version;
      public int width;


   }

   /**
    * Treats the selected objects of the shared list as one item for framing, dragging, resizing,
    * aligning and snapping. Bounds are recomputed lazily when marked dirty; a touch starts with
    * beginGroupTouch, continues with handleGroupTouch and ends with finishResize.
    */
   private static class SelectionGroup extends SelectableItem {

      /**
       * The manager's objects list; only its selected entries are acted on.
       */
      private final ArrayList members;
      /**
       * True when the last bounds computation found more than one selected object; framing and
       * aligning do nothing otherwise.
       */
      private boolean multiSelected = false;
      private boolean boundsDirty = false;
      private float touchStartX;
      private float touchStartY;
      /**
       * Total drag offset since the touch started; appliedOffsetX and appliedOffsetY hold the part
       * already passed on to the members.
       */
      private float offsetX;
      private float offsetY;
      private float appliedOffsetX;
      private float appliedOffsetY;
      private final RectF itemBounds;
      private final RectF tempBounds;
      private final RectF groupBounds = new RectF();
      /**
       * Group bounds at the last recomputation; the resize uses its width and height to decide
       * which axes may change.
       */
      private final RectF startBounds = new RectF();
      private final Path framePath = new Path();
      // Low byte: resize handle bits; 1024: the whole group is dragged.
      private int activeHandle = 0;
      /**
       * Distance from the touch start to each group edge, so a dragged edge keeps its distance to
       * the finger.
       */
      private final RectF handleOffsets = new RectF();
      /**
       * Group bounds when the touch started; resizing starts from them and finishResize compares
       * with them.
       */
      private final RectF originalBounds = new RectF();
      private final RectF resizeBounds = new RectF();


      public SelectionGroup(Context context, ArrayList members) {
         super(context);
         this.itemBounds = new RectF();
         this.tempBounds = new RectF();
         this.members = members;
      }

      /**
       * When dirty, sets groupBounds to the union of the rotated bounds of all selected members,
       * or to an empty rectangle at 0,0 when none is selected, and updates multiSelected.
       */
      private void updateGroupBounds() {
         if(this.boundsDirty) {
            this.boundsDirty = false;
            this.groupBounds.set(0.0F, 0.0F, 0.0F, 0.0F);
            int count = 0;
            Iterator iterator = this.members.iterator();

            while(iterator.hasNext()) {
               SelectableItem item = (SelectableItem)iterator.next();
               if(item.isSelected()) {
                  item.getRotatedBounds(this.itemBounds);
                  if(count == 0) {
                     this.groupBounds.set(this.itemBounds);
                  } else {
                     if(this.itemBounds.left < this.groupBounds.left) {
                        this.groupBounds.left = this.itemBounds.left;
                     }

                     if(this.itemBounds.top < this.groupBounds.top) {
                        this.groupBounds.top = this.itemBounds.top;
                     }

                     if(this.itemBounds.right > this.groupBounds.right) {
                        this.groupBounds.right = this.itemBounds.right;
                     }

                     if(this.itemBounds.bottom > this.groupBounds.bottom) {
                        this.groupBounds.bottom = this.itemBounds.bottom;
                     }
                  }

                  ++count;
               }
            }

            this.startBounds.set(this.groupBounds);
            boolean multiple;
            if(count > 1) {
               multiple = true;
            } else {
               multiple = false;
            }

            this.multiSelected = multiple;
         }

      }

      /**
       * Turns a touch position into new group bounds for the active resize handle and returns
       * false when no handle is active. Members are not touched here; finishResize scales them at
       * the end.
       */
      private boolean applyResizeHandle(float x, float y) {
         int handle = this.activeHandle & 255;
         int direction = 0;
         if(handle == 0) {
            return false;
         }

         float width = this.startBounds.width();
         float height = this.startBounds.height();
         this.resizeBounds.set(this.originalBounds);
         if(width > 0.0F) {
            // From the handle positions in drawGroupFrame, 25 is the left side (1, 8 and 16), 70
            // the right side (2, 4 and 64), 35 the top side (1, 2 and 32) and 140 the bottom side
            // (4, 8 and 128); an edge is clamped so it cannot pass the opposite one.
            if((this.activeHandle & 25) != 0) {
               this.resizeBounds.left = Math.min(x + this.handleOffsets.left, this.resizeBounds.right);
            } else if((this.activeHandle & 70) != 0) {
               this.resizeBounds.right = Math.max(x + this.handleOffsets.right, this.resizeBounds.left);
            }
         }

         if(height > 0.0F) {
            if((this.activeHandle & 35) != 0) {
               this.resizeBounds.top = Math.min(y + this.handleOffsets.top, this.resizeBounds.bottom);
            } else if((this.activeHandle & 140) != 0) {
               this.resizeBounds.bottom = Math.max(y + this.handleOffsets.bottom, this.resizeBounds.top);
            }
         }

         // fitAspect gets -1 for the middle handles on the left and right (16 and 64 make 80), 1
         // for those on top and bottom (32 and 128 make 160) and 0 for corners.
         if(width > 0.0F && height > 0.0F) {
            if((this.activeHandle & 80) != 0) {
               direction = -1;
            } else if((this.activeHandle & 160) != 0) {
               direction = 1;
            }

            fitAspect(this.originalBounds, this.resizeBounds, direction, width, height);
         }

         // After fitting, the edge opposite the dragged one is moved back to its original
         // position; dragging the left edge keeps the right edge where it was.
         if((this.activeHandle & 25) != 0) {
            this.resizeBounds.offset(this.originalBounds.right - this.resizeBounds.right, 0.0F);
         } else if((this.activeHandle & 70) != 0) {
            this.resizeBounds.offset(this.originalBounds.left - this.resizeBounds.left, 0.0F);
         }

         if((this.activeHandle & 35) != 0) {
            this.resizeBounds.offset(0.0F, this.originalBounds.bottom - this.resizeBounds.bottom);
         } else if((this.activeHandle & 140) != 0) {
            this.resizeBounds.offset(0.0F, this.originalBounds.top - this.resizeBounds.top);
         }

         // Only a real change replaces groupBounds.
         if(this.resizeBounds.left != this.groupBounds.left || this.resizeBounds.top != this.groupBounds.top || this.resizeBounds.right != this.groupBounds.right || this.resizeBounds.bottom != this.groupBounds.bottom) {
            this.groupBounds.set(this.resizeBounds);
         }

         return true;
      }

      /**
       * Moves each selected member by the part of the offset not yet applied; when offsetX goes
       * from 10 to 25 the members move by 10 and then by 15. The group bounds follow the original
       * bounds by the total offset.
       */
      private void moveGroupMembers() {
         if(this.members != null) {
            float dx = this.offsetX - this.appliedOffsetX;
            float dy = this.offsetY - this.appliedOffsetY;
            this.appliedOffsetX = this.offsetX;
            this.appliedOffsetY = this.offsetY;
            Iterator iterator = this.members.iterator();

            while(iterator.hasNext()) {
               SelectableItem item = (SelectableItem)iterator.next();
               if(item.isSelected()) {
                  item.moveBy(dx, dy);
               }
            }

            // Group bounds are derived from the start bounds and the total offset rather than
            // moved step by step.
            this.groupBounds.set(this.originalBounds.left + this.offsetX, this.originalBounds.top + this.offsetY, this.originalBounds.right + this.offsetX, this.originalBounds.bottom + this.offsetY);
         }

      }

      /**
       * Snapping treats the group as one rectangle, the one computed last.
       */
      @Override
      public void getRotatedBounds(RectF bounds) {
         bounds.set(this.groupBounds);
      }

      /**
       * The copy shares the same members list.
       */
      @Override
      public SelectableItem createCopy(Context context) {
         return new LayerManager.SelectionGroup(context, this.members);
      }

      /**
       * A shift from outside, such as a snap, is added to the total offset and passed on to the
       * selected members at once.
       */
      @Override
      public void moveBy(float dx, float dy) {
         if(dx != 0.0F || dy != 0.0F) {
            this.offsetX += dx;
            this.offsetY += dy;
            this.moveGroupMembers();
         }

      }

      // Alignment codes are the letters L, C, R, T, M and B.
      public boolean alignGroupMembers(int mode) {
         // Uses the group bounds from the last recomputation, which do not change during the loop
         // even though members move.
         if(!this.multiSelected) {
            return false;
         }

         boolean moved = false;
         RectF bounds = new RectF();
         Iterator iterator = this.members.iterator();

         while(iterator.hasNext()) {
            SelectableItem item = (SelectableItem)iterator.next();
            if(item.isSelected()) {
               item.getRotatedBounds(bounds);
               float dx = 0.0F;
               float dy = 0.0F;
               // With mode 76, a group left edge of 40 and a member left edge of 70, the member
               // moves by -30.
               if(mode == 76) {
                  dx = this.groupBounds.left - bounds.left;
               } else if(mode == 67) {
                  dx = this.groupBounds.centerX() - bounds.centerX();
               } else if(mode == 82) {
                  dx = this.groupBounds.right - bounds.right;
               } else if(mode == 84) {
                  dy = this.groupBounds.top - bounds.top;
               } else if(mode == 77) {
                  dy = this.groupBounds.centerY() - bounds.centerY();
               } else if(mode == 66) {
                  dy = this.groupBounds.bottom - bounds.bottom;
               }

               if(dx != 0.0F || dy != 0.0F) {
                  item.moveBy(dx, dy);
                  moved = true;
               }
            }
         }

         // Members moved, so the union must be recomputed before it is used again.
         if(moved) {
            this.boundsDirty = true;
         }

         return moved;
      }

      /**
       * Draws the frame and resize handles of a multi-selection in view coordinates, by scale plus
       * the given offsets; nothing is drawn for zero or one selected member.
       */
      public void drawGroupFrame(Canvas canvas, float scale, float dx, float dy) {
         this.updateGroupBounds();
         if(this.multiSelected) {
            float left = this.groupBounds.left * scale + dx;
            float top = dy + this.groupBounds.top * scale;
            float right = dx + this.groupBounds.right * scale;
            float bottom = this.groupBounds.bottom * scale + dy;
            this.framePath.reset();
            this.framePath.addRect(left, top, right, bottom, Path.Direction.CW);
            this.drawOutline(canvas, this.framePath);
            // Bits 1, 2, 4 and 8 are the corners from top-left clockwise; 16, 32, 64 and 128 are
            // the middles of the left, top, right and bottom sides.
            int handles = this.getActiveHandles();
            if((handles & 1) != 0) {
               this.drawResizeHandle(canvas, left, top);
            }

            if((handles & 2) != 0) {
               this.drawResizeHandle(canvas, right, top);
            }

            if((handles & 4) != 0) {
               this.drawResizeHandle(canvas, right, bottom);
            }

            if((handles & 8) != 0) {
               this.drawResizeHandle(canvas, left, bottom);
            }

            if((handles & 16) != 0) {
               this.drawResizeHandle(canvas, left, (top + bottom) / 2.0F);
            }

            if((handles & 32) != 0) {
               this.drawResizeHandle(canvas, (left + right) / 2.0F, top);
            }

            if((handles & 64) != 0) {
               this.drawResizeHandle(canvas, right, (top + bottom) / 2.0F);
            }

            if((handles & 128) != 0) {
               this.drawResizeHandle(canvas, (left + right) / 2.0F, bottom);
            }

            // With no touch active each member's own frame is drawn as inactive; during a resize
            // the group size is shown; during a drag neither is drawn.
            if(this.activeHandle == 0) {
               Iterator iterator = this.members.iterator();

               while(iterator.hasNext()) {
                  SelectableItem item = (SelectableItem)iterator.next();
                  if(item.isSelected()) {
                     item.drawItem(canvas, scale, dx, dy, true);
                  }
               }
            } else if(this.activeHandle != 1024) {
               this.drawSizeLabel(canvas, this.groupBounds.width(), this.groupBounds.height(), true);
            }
         }

      }

      /**
       * Ends a touch and returns whether the group changed. For a resize the members are scaled by
       * the ratio along the longer original side and moved so they keep their relative place in
       * the group.
       */
      public boolean finishResize() {
         boolean changed;
         int handle = this.activeHandle;
         if((handle & 255) != 0) {
            this.activeHandle = 0;
            if(this.originalBounds.left != this.groupBounds.left || this.originalBounds.top != this.groupBounds.top || this.originalBounds.right != this.groupBounds.right || this.originalBounds.bottom != this.groupBounds.bottom) {
               float newSize;
               float oldSize;
               // An original 200 by 100 frame resized to 300 wide gives a ratio of 1.5.
               if(this.originalBounds.width() > this.originalBounds.height()) {
                  newSize = this.groupBounds.width();
                  oldSize = this.originalBounds.width();
               } else {
                  newSize = this.groupBounds.height();
                  oldSize = this.originalBounds.height();
               }

               float ratio = newSize / oldSize;
               Iterator iterator = this.members.iterator();

               while(iterator.hasNext()) {
                  SelectableItem item = (SelectableItem)iterator.next();
                  if(item.isSelected()) {
                     item.getRotatedBounds(this.itemBounds);
                     item.scaleBounds(ratio);
                     item.getRotatedBounds(this.tempBounds);
                     // A member whose left edge was 50 from the original left lands 75 from the
                     // new left at ratio 1.5; the move corrects for wherever scaleBounds left it.
                     float newLeft = this.groupBounds.left + (this.itemBounds.left - this.originalBounds.left) * ratio;
                     float newTop = this.groupBounds.top + (this.itemBounds.top - this.originalBounds.top) * ratio;
                     item.moveBy(newLeft - this.tempBounds.left, newTop - this.tempBounds.top);
                  }
               }

               changed = true;
            } else {
               changed = false;
            }
         } else if(handle == 1024) {
            this.activeHandle = 0;
            changed = this.originalBounds.left != this.groupBounds.left || this.originalBounds.top != this.groupBounds.top || this.originalBounds.right != this.groupBounds.right || this.originalBounds.bottom != this.groupBounds.bottom;
         } else {
            changed = false;
         }

         return changed;
      }

      /**
       * Applies the touch to the active resize handle or, in drag mode, moves the members to
       * follow the finger and offers snaps; returns false when the touch started outside the
       * group.
       */
      public boolean handleGroupTouch(float scale, float x, float y, EdgeSnapper snapper) {
         boolean handled = true;
         if(this.applyResizeHandle(x, y)) {
            handled = true;
         } else if(this.activeHandle == 1024) {
            float newOffsetX = x - this.touchStartX;
            float newOffsetY = y - this.touchStartY;
            if(newOffsetX != this.offsetX || newOffsetY != this.offsetY) {
               this.offsetX = newOffsetX;
               this.offsetY = newOffsetY;
               this.moveGroupMembers();
               // snapPoint gets the group itself, so any snap shift goes through its moveBy.
               if(snapper.isEnabled()) {
                  snapper.snapPoint(this, scale, (PointF)null);
               }
            }
         } else {
            handled = false;
         }

         return handled;
      }

      /**
       * Only flags the bounds; they are recomputed at the next drawGroupFrame or beginGroupTouch.
       */
      public void markGroupDirty() {
         this.boundsDirty = true;
      }

      /**
       * Starts a group touch: resets the offsets, recomputes bounds, records them as the original,
       * then picks a resize handle near the point or drag mode inside the frame. Returns false
       * when the point is on neither, which makes touchDown clear the selection.
       */
      public boolean beginGroupTouch(float scale, float x, float y, float viewX, float viewY) {
         this.touchStartX = x;
         this.touchStartY = y;
         this.offsetX = 0.0F;
         this.offsetY = 0.0F;
         this.appliedOffsetX = 0.0F;
         this.appliedOffsetY = 0.0F;
         this.activeHandle = 0;
         this.updateGroupBounds();
         this.originalBounds.set(this.groupBounds);
         // A frame narrower or lower than a handle diameter is widened around its centre for hit
         // testing, so a tiny group can still be dragged.
         float radius = this.getScaledHandleRadius(scale);
         this.tempBounds.set(this.groupBounds);
         float diameter = 2.0F * radius;
         if(this.groupBounds.width() < diameter) {
            float centerX = this.tempBounds.centerX();
            this.tempBounds.left = centerX - radius;
            this.tempBounds.right = centerX + radius;
         }

         if(this.groupBounds.height() < diameter) {
            float centerY = this.tempBounds.centerY();
            this.tempBounds.top = centerY - radius;
            this.tempBounds.bottom = centerY + radius;
         }

         // The offsets let the dragged edge follow the finger without jumping to it; a left edge
         // at 100 touched at 102 gives -2.
         this.handleOffsets.set(this.groupBounds.left - x, this.groupBounds.top - y, this.groupBounds.right - x, this.groupBounds.bottom - y);
         this.activeHandle = this.computeHandle(this.handleOffsets, this.groupBounds.centerX() - x, this.groupBounds.centerY() - y, radius);
         if(this.activeHandle != 0) {
            return true;
         }

         // The widened rectangle is used only for the drag test; handle detection uses the real
         // bounds.
         if(this.tempBounds.contains(x, y)) {
            this.activeHandle = 1024;
            return true;
         }

         return false;
      }
   }

   /**
    * Receives notifications from the manager.
    */
   public interface LayerListener {
      void onStart();
      void onCanvasResized(int width, int height);
      void onSizeChanged();
      void onSelectionChanged();
      void onObjectsLoaded(int mode, boolean loaded);
      /**
       * Receives getSnapshotIndex for undo and for redo: the steps available back and forward.
       */
      void onHistoryChanged(int undoCount, int redoCount);
      void onEnd();
   }

}
