package app.activity;

import android.content.Context;

import java.util.ArrayList;

import log.Log2;
import util.ResourceUtils;

/**
 * The operations the batch screen offers: each is a task class (an ImageEffect subclass of this
 * package made with (Context, name, title)) under the name its history and chains are kept by,
 * with the title string shown for it. A task class that is not part of the program is left out.
 */
public class BatchTaskInfo {
    private static final BatchTaskInfo[] TASKS = {
            new BatchTaskInfo("Resize", "ResizeAction", 706, true),
            new BatchTaskInfo("Crop", "CropEffect", 697, true),
            new BatchTaskInfo("Rotate", "RotateEffect", 704, true),
            new BatchTaskInfo("Fit", "FitImageOperation", 713, true),
            new BatchTaskInfo("Margin", "MarginEffect", 118, true),
            new BatchTaskInfo("Filter", "ColorValuesFilter", 499, true),
            new BatchTaskInfo("Object", "ObjectItem", 616, true),
            new BatchTaskInfo("Convert", "BitmapSaveTask", 98, true),
            new BatchTaskInfo("Rename", "RenameAction", 255, false),
            new BatchTaskInfo("MultiTask", "MultiTaskInfo", 256, false),
    };

    public final String name;
    private final String className;
    public final int titleId;
    /** Whether the task can be one step of a chain (MultiTaskInfo). */
    public final boolean chainable;

    private BatchTaskInfo(String name, String className, int titleId, boolean chainable) {
        this.name = name;
        this.className = className;
        this.titleId = titleId;
        this.chainable = chainable;
    }

    public String getTitle(Context context) {
        return ResourceUtils.getString(context, titleId);
    }

    /**
     * A new task, or null when its class is not part of the program.
     */
    public ImageEffect createTask(Context context) {
        try {
            Class<?> type = Class.forName("app.activity." + className);
            return (ImageEffect) type.getConstructor(Context.class, String.class, String.class)
                    .newInstance(context, name, getTitle(context));
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log2.warn("BatchTaskInfo", "task not available: " + className + ": " + e);
            return null;
        }
    }

    /**
     * The task of that name, or null for an unknown name.
     */
    public static ImageEffect createTaskByName(Context context, String name) {
        for (BatchTaskInfo info : TASKS) {
            if (info.name.equals(name)) {
                return info.createTask(context);
            }
        }
        return null;
    }

    /**
     * The tasks that can be made, all of them or only those that can be steps of a chain.
     */
    public static ArrayList<BatchTaskInfo> getTasks(Context context, boolean chainableOnly) {
        ArrayList<BatchTaskInfo> list = new ArrayList<>();
        for (BatchTaskInfo info : TASKS) {
            if (chainableOnly && !info.chainable) {
                continue;
            }
            try {
                Class.forName("app.activity." + info.className);
                list.add(info);
            } catch (ClassNotFoundException e) {
                Log2.warn("BatchTaskInfo", "task not available: " + info.className);
            }
        }
        return list;
    }
}
