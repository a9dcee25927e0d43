/*
 * Holds one of ten alignment choices as an index into alignTable, where rows 0 to 8 combine a
 * horizontal and a vertical align of -1, 0 or 1, and row 9 means no alignment. The index is set by
 * parseFrom, setFromAlign, copyFrom or a pick in the dialog from showPicker. It is saved by
 * toPrefString and read by computeOffset to place an item inside a width by height area. When
 * allowCenter is false, parseFrom and setFromAlign swap row 9 for defaultIndex, and the picker
 * leaves row 9 out.
 */
package shape;

import android.content.Context;
import android.graphics.PointF;
import android.widget.TextView;

import java.util.ArrayList;

import lib.widget.OptionDialogBuilder;
import log.Log2;
import util.ResourceUtils;

public final class Alignment {
    // each row: horizontal label id, vertical label id, horizontal align, vertical align; the last row means no alignment
    private static final int[][] alignTable = {new int[]{109, 112, -1, -1}, new int[]{110, 112, 0, -1}, new int[]{111, 112, 1, -1}, new int[]{109, 113, -1, 0}, new int[]{110, 113, 0, 0}, new int[]{111, 113, 1, 0}, new int[]{109, 114, -1, 1}, new int[]{110, 114, 0, 1}, new int[]{111, 114, 1, 1}, new int[]{0, 0, 0, 0}};
    private boolean allowCenter;
    /**
     * Starts at 9, no alignment; the constructor moves it to 4, the row with both aligns 0, when
     * allowCenter is false.
     */
    private int index = 9;
    /**
     * Stands in for index 9 in parseFrom and setFromAlign when allowCenter is false.
     */
    private int defaultIndex = 4;

    public interface AlignListener {
    }

    public Alignment(boolean allowCenter) {
        this.allowCenter = allowCenter;
        if (!this.allowCenter) {
            this.index = 4;
        }
    }

    public static String getLabel(Context context, int position) {
        // Positions outside 0 to 9 give an empty label, so callers can pass any int.
        if (position < 0 || position > 9) {
            return "";
        }
        // Only row 9 has a zero label id, and it gets a single string instead of the "horizontal -
        // vertical" pair.
        if (alignTable[position][0] == 0) {
            return ResourceUtils.getString(context, 116);
        }
        return ResourceUtils.getString(context, alignTable[position][0]) + " - " + ResourceUtils.getString(context, alignTable[position][1]);
    }

    public PointF computeOffset(int width, int height, float x, float y, float itemWidth, float itemHeight) {
        float offsetX = x;
        float offsetY = y;
        // Index 9 leaves x and y as given; otherwise they are replaced entirely. For example,
        // width 100 and itemWidth 40 give offsetX 0, 30 or 60 for align -1, 0 or 1.
        if (this.index != 9) {
            int horizontalAlign = getHorizontalAlign();
            int verticalAlign = getVerticalAlign();
            if (horizontalAlign < 0) {
                offsetX = 0.0f;
            } else if (horizontalAlign > 0) {
                offsetX = width - itemWidth;
            } else {
                offsetX = (width - itemWidth) / 2.0f;
            }
            if (verticalAlign < 0) {
                offsetY = 0.0f;
            } else if (verticalAlign > 0) {
                offsetY = height - itemHeight;
            } else {
                offsetY = (height - itemHeight) / 2.0f;
            }
        }
        return new PointF(offsetX, offsetY);
    }

    public void copyFrom(Alignment alignment) {
        this.index = alignment.index;
        this.defaultIndex = alignment.defaultIndex;
        this.allowCenter = alignment.allowCenter;
    }

    public int getHorizontalAlign() {
        // For index 9 this reads 0 from the last row, so the value alone does not tell no
        // alignment from center; computeOffset checks the index first.
        return alignTable[this.index][2];
    }

    public int getVerticalAlign() {
        return alignTable[this.index][3];
    }

    public String getCurrentLabel(Context context) {
        return getLabel(context, this.index);
    }

    public void parseFrom(String value) {
        // Starts at 3, which the legacy branch keeps when the horizontal part is 0 and the
        // vertical part is neither 3 nor 5.
        int newIndex = 3;
        // Current format, as written by toPrefString, is "v2:" then the index; a number outside 0
        // to 9, or one that fails to parse, becomes 9.
        if (value.startsWith("v2:")) {
            try {
                newIndex = Integer.parseInt(value.substring(3));
                if (newIndex < 0 || newIndex > 9) {
                    newIndex = 9;
                }
            } catch (Exception e) {
                Log2.logException(e);
                newIndex = 9;
            }
        } else {
            // legacy format: "horizontal,vertical"
            try {
                String[] parts = value.split(",");
                // Legacy pairs map as traced: "2,5" gives 8, "2,4" gives 5, "1,3" gives 1, "1,4"
                // gives 9 and "0,5" gives 6; fewer than two parts or a parse failure give 9.
                if (parts.length >= 2) {
                    int legacyHorizontal = Integer.parseInt(parts[0]);
                    int legacyVertical = Integer.parseInt(parts[1]);
                    if (legacyHorizontal == 0) {
                        if (legacyVertical == 3) {
                            newIndex = 0;
                        } else if (legacyVertical == 5) {
                            newIndex = 6;
                        }
                    } else if (legacyHorizontal == 2) {
                        newIndex = legacyVertical == 3 ? 2 : legacyVertical == 5 ? 8 : 5;
                    } else if (legacyVertical == 3) {
                        newIndex = 1;
                    } else if (legacyVertical == 5) {
                        newIndex = 7;
                    } else {
                        newIndex = 9;
                    }
                } else {
                    newIndex = 9;
                }
            } catch (Exception e2) {
                newIndex = 9;
            }
        }
        this.index = newIndex;
        // Applied after both formats, so a stored no-alignment value falls back to defaultIndex
        // for an instance that forbids it.
        if (!this.allowCenter && this.index == 9) {
            this.index = this.defaultIndex;
        }
    }

    public String toPrefString() {
        return "v2:" + this.index;
    }

    public void setFromAlign(int horizontal, int vertical) {
        // Only the sign of each argument matters; 5 and -7 become 1 and -1.
        if (horizontal < 0) {
            horizontal = -1;
        } else if (horizontal > 0) {
            horizontal = 1;
        }
        if (vertical < 0) {
            vertical = -1;
        } else if (vertical > 0) {
            vertical = 1;
        }
        this.index = 9;
        // After clamping, every pair matches one of rows 0 to 8 and the first match wins, so (0,
        // 0) selects row 4, not row 9.
        for (int i = 0; i < alignTable.length; i++) {
            if (alignTable[i][2] == horizontal && alignTable[i][3] == vertical) {
                this.index = i;
                break;
            }
        }
        if (!this.allowCenter && this.index == 9) {
            this.index = this.defaultIndex;
        }
    }

    public void showPicker(Context context, String title, TextView textView) {
        OptionDialogBuilder optionDialogBuilder = new OptionDialogBuilder(context);
        optionDialogBuilder.setTitle(title);
        optionDialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
        ArrayList arrayList = new ArrayList();
        // Position 9 is listed only when allowCenter is true, so list positions equal table
        // indices.
        int lastIndex = this.allowCenter ? 9 : 8;
        int next = 0;
        while (true) {
            int position = next;
            if (position <= lastIndex) {
                arrayList.add(new OptionDialogBuilder.ListItem(getLabel(context, position)));
                next = position + 1;
            } else {
                optionDialogBuilder.setItems(arrayList, this.index);
                optionDialogBuilder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
                    @Override
                    public void onItemSelected(OptionDialogBuilder dialog, int selected) {
                        dialog.dismissDialog();
                        // The list position is written straight into index, and the label in
                        // textView is refreshed; the click listener below only dismisses the
                        // dialog.
                        Alignment.this.index = selected;
                        textView.setText(Alignment.this.getCurrentLabel(context));
                    }
                });
                optionDialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onClick(OptionDialogBuilder dialog, int which) {
                        dialog.dismissDialog();
                    }
                });
                optionDialogBuilder.show();
                return;
            }
        }
    }
}
