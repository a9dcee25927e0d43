/*
 * Shows a GPS coordinate as selectable DMS text next to a map button that opens the coordinate
 * through GpsNavigator. The constructor builds a horizontal row that holds the text and the
 * button. setGpsInfo fills or empties both, and it can be called again to replace the coordinate.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.color.metadata.GpsCoordinate;
import app.intent.GpsNavigator;
import res.DrawableIds;
import util.ResourceUtils;

public class GpsInfoView extends LinearLayout
{

  private final TextView titleView;
  private final ImageButton mapButton;

  public GpsInfoView(Context context)
  {
    super(context);

    this.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    titleView = ViewUtils.createStartAlignedTextView(context);
    titleView.setTextIsSelectable(true);
    // The text has weight 1 and the button none, so any extra width in the row goes to the text.
    row.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    mapButton = ViewUtils.createSpinner(context);
    mapButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.map));
    ViewUtils.setTooltipText(mapButton, ResourceUtils.getString(context, 381));

    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    buttonParams.setMarginStart(ResourceUtils.dpToPx(context, 8));
    row.addView(mapButton, buttonParams);
  }

  public void setGpsInfo(final GpsCoordinate coordinate)
  {
    if (coordinate != null)
    {
      titleView.setText(coordinate.toDmsString());
      // Invalid coordinates are still shown, but struck through, and the map button stays usable
      // for them.
      ViewUtils.setStrikeThrough(titleView, !coordinate.isValid());
      // Each call replaces the listener, so a click always maps the most recently set coordinate.
      mapButton.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          GpsNavigator.showOnMap(getContext(), coordinate.getLatitude(), coordinate.getLongitude());
        }
      });
      mapButton.setVisibility(VISIBLE);
    } else
    {
      titleView.setText("");
      ViewUtils.setStrikeThrough(titleView, false);
      mapButton.setOnClickListener(null);
      // GONE removes the button from layout, so it takes no space while there is nothing to show.
      mapButton.setVisibility(GONE);
    }
  }
}
