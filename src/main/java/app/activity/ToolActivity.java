/*
 * Shows a scrollable grid of ten tiles above an ad banner, and tapping a tile starts the activity
 * for that tile's position. Tiles are created with positions 0 to 9. The click listener passes a
 * tile's Integer tag to launchTool, which maps it to an activity class. refreshToolGrid runs again
 * on every screen metric change: it refreshes the tiles when the screen size class changes and
 * redistributes the grid for orientation each time. The banner is paused, resumed and destroyed
 * along with the activity lifecycle.
 */
package app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ads.AdBannerView;
import lib.widget.ViewGrid;
import res.DrawableIds;

import java.util.ArrayList;
import java.util.List;

public class ToolActivity extends BaseActivity
{
	private ViewGrid toolGrid;
	private AdBannerView contentView;
	/**
	 * Screen size class the tiles were last refreshed for. With -1, the first refreshToolGrid call
	 * refreshes the tiles unless the size class itself is -1.
	 */
	private int lastThemeKey=-1;

	private View buildToolGrid(){
		View.OnClickListener clickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Views without an Integer tag are ignored.
				if (tag instanceof Integer) {
					launchTool((Integer)tag);
				}
			}};
		List<View> views=new ArrayList<>();
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_crop_puzzle, util.ResourceUtils.getString(this, 272),0,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_zip, util.ResourceUtils.getString(this, 274),1,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_pdf, util.ResourceUtils.getString(this,280),2,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_gif, util.ResourceUtils.getString(this,292),3,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_gif_frame, util.ResourceUtils.getString(this,296),4,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_compare, util.ResourceUtils.getString(this,298),5,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_web_capture, util.ResourceUtils.getString(this,299),6,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_video_capture, util.ResourceUtils.getString(this,302),7,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_pdf_capture, util.ResourceUtils.getString(this,305),8,clickListener));
		views.add(ActionTile.createTile(ToolActivity.this,DrawableIds.ic_tool_svg_rasterizer, util.ResourceUtils.getString(this,306),9,clickListener));
		toolGrid = new ViewGrid(ToolActivity.this, views, 4, 4);
		// With fillViewport, the scroll view lets the grid fill the available space when it fits
		// and scroll when it does not.
		ScrollView sv=new ScrollView(ToolActivity.this);
		sv.setFillViewport(true);
		sv.addView(toolGrid);
		return sv;
	}

	private void launchTool(int pos) {
		Intent intent=null;
		if(pos==0){
			intent = new Intent(ToolActivity.this, ToolCropPuzzleActivity.class);
		}else if(pos==1){
			intent = new Intent(ToolActivity.this, ToolZipActivity.class);
		}else if(pos==2){
			intent = new Intent(ToolActivity.this, ToolPdfActivity.class);
		}else if(pos==3){
			intent = new Intent(ToolActivity.this, ToolGifActivity.class);
		}else if(pos==4){
			intent = new Intent(ToolActivity.this, ToolGifFrameActivity.class);
		}else if(pos==5){
			intent = new Intent(ToolActivity.this, ToolCompareActivity.class);
		}else if(pos==6){
			intent = new Intent(ToolActivity.this, ToolWebCaptureActivity.class);
		}else if(pos==7){
			intent = new Intent(ToolActivity.this, ToolVideoCaptureActivity.class);
		}else if(pos==8){
			intent = new Intent(ToolActivity.this, ToolPdfCaptureActivity.class);
		}else if(pos==9){
			intent = new Intent(ToolActivity.this, ToolSvgRasterizerActivity.class);
		}
		// Positions outside 0..9 leave intent null, so nothing is started.
		if(intent!=null){
			// Every started tool receives a boolean extra marking it as launched from this screen.
			intent.putExtra("FROM_TOOL_ACTIVITY",true);
			startActivity(intent);
		}
	}

	private void refreshToolGrid() {
		int k=app.media.DeviceInfo.getScreenSizeClass(ToolActivity.this);
		if (lastThemeKey != k) {
			lastThemeKey = k;
			for (View v : toolGrid.getViews()) {
				if (v instanceof ActionTile) ((ActionTile)v).refresh();
			}
		}
		// Distribution follows orientation and runs on every call, even when the size class is
		// unchanged.
		toolGrid.distribute(isLandscape());
	}

	@Override
	public boolean isSupportedRequest(int id) {
		return ActivityHelper.isSupportedRequest(ToolActivity.this, id);
	}

	@Override
	public List getRequiredPermissions() {
		return ActivityHelper.getRequiredPermissions(ToolActivity.this);
	}

	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		refreshToolGrid();
	}

	@Override
	protected boolean isNavigationEnabled() {
		return false;
	}

	@Override
	public View getContentView() {
		return contentView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup cv= getContentLayout();
		getAppBar().bindTitle(util.ResourceUtils.getString(ToolActivity.this, 218));
		// The grid gets height 0 with weight 1 so it takes the space left after the banner, which
		// is sized to its content.
		cv.addView(buildToolGrid(), new LinearLayout.LayoutParams(-1, 0, 1));
		cv.addView(contentView = new AdBannerView(this), new LinearLayout.LayoutParams(-1, -2));
		attachBanner(contentView);
		// The first refresh must come after buildToolGrid, because refreshToolGrid uses toolGrid
		// directly.
		refreshToolGrid();
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed, and in onPause paused, before the superclass call, while
		// onResume resumes it after the superclass call.
		contentView.destroyBanner();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		contentView.pauseBanner();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		contentView.resumeBanner();
	}
}
