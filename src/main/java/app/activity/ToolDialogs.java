/*
 * Builds the ICC save options dialog: a button showing the current ICC profile, which opens a
 * profile list, and a checkbox. Each control is shown only when the IccOptions source asks for it.
 * The chosen profile is held in a one-element array shared by both dialogs and the button text. It
 * is written back to the options only when the confirming button is pressed.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.color.metadata.IccProfile;
import app.dialog.AppLinks2;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.DrawableIds;

public abstract class ToolDialogs
{
	public static void showOptionsDialog(Context context,final IccOptions options){
		LinearLayout main=new LinearLayout(context);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout iccRow=new LinearLayout(context);
		iccRow.setOrientation(LinearLayout.HORIZONTAL);
		iccRow.setPadding(0,0,0,util.ResourceUtils.dpToPx(context, 8));
		main.addView(iccRow,new LinearLayout.LayoutParams(-1,-2));

		// One-element holder so the listeners can change the pending profile; it stores type
		// values from IccProfile.allTypes, and setIccProfileIndex receives them unchanged.
		final int[] selection=new int[]{options.getIccProfileIndex()};

		final Button iccButton=ViewUtils.createAppCompatWidget(context);
		iccButton.setSingleLine(true);
		iccButton.setVisibility(options.isIccOptionVisible() ? View.VISIBLE :View.GONE);
		iccButton.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
					showIccProfileDialog(context, iccButton, selection);
				}});
		iccRow.addView(iccButton,new LinearLayout.LayoutParams(-2, -2, 1));
		setIccButtonText(iccButton, selection);
		final CheckBox checkBox=ViewUtils.createCenteredWidget(context);
		checkBox.setText(util.ResourceUtils.getString(context, 470));
		checkBox.setChecked(options.isIccChecked());
		checkBox.setVisibility(options.isCheckboxVisible() ? View.VISIBLE :View.GONE);
		main.addView(checkBox,new LinearLayout.LayoutParams(-1, -2));

		OptionDialogBuilder mDialog=new OptionDialogBuilder(context);
		mDialog.setTitle(util.ResourceUtils.getString(context,469));
		mDialog.setButtonText(1, util.ResourceUtils.getString(context, 51));
		mDialog.setButtonText(0, util.ResourceUtils.getString(context, 53));
		mDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder dialog, int which) {
					dialog.dismissDialog();
					// Any button closes the dialog, but only button 0 commits, and only values
					// whose controls are visible are written back.
					if(which==0){
						if (options.isIccOptionVisible()) {
							options.setIccProfileIndex(selection[0]);
						}
						if(options.isCheckboxVisible()){
							options.setIccChecked(checkBox.isChecked());
						}
					}
				}
			});
		mDialog.setCustomView(main);
		mDialog.show();
	}

	private static void showIccProfileDialog(Context context, final Button iccButton, final int[] selection){
		OptionDialogBuilder dialog=new OptionDialogBuilder(context);
		dialog.setButtonText(1, util.ResourceUtils.getString(context, 51));
		final int[] types=IccProfile.allTypes();
		String[] items=new String[types.length];
		int selected=0;
		for (int i=0;i < types.length;i++) {
			items[i] = IccProfile.describe(types[i], true);
			// If no type equals the current selection, the first entry stays preselected.
			if (types[i] == selection[0]) selected = i;
		}
		dialog.setItemsArray(items, selected);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
				@Override
				public void onItemSelected(OptionDialogBuilder od, int pos) {
					od.dismissDialog();
					// Picking a profile updates only the pending selection and the button text;
					// the options change only if the outer dialog is then confirmed.
					selection[0] = types[pos];
					setIccButtonText(iccButton, selection);
				}
			});
		dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder od, int pos) {
					od.dismissDialog();
				}
			});
		{
			ActionRow actionRow=new ActionRow(context);
			actionRow.addTextButton(util.ResourceUtils.getString(context, 95), DrawableIds.ic_help, new View.OnClickListener() {
					public void onClick(View view) {
						AppLinks2.openFaq(context, "save-option-icc-profile");
					}
				});
			dialog.setContentViewWithDivider(actionRow, true);
		}
		dialog.show();
	}

	private static void setIccButtonText(Button btn, int[] selection) {
		btn.setText(util.ResourceUtils.getString(btn.getContext(), 95) + " : " + IccProfile.describe(selection[0], false));
	}

	/**
	 * Source and sink of the dialog's state; the two visibility flags decide which controls are
	 * shown and which setters showOptionsDialog calls.
	 */
	public interface IccOptions
	{
		public boolean isIccChecked();

		public void setIccChecked(boolean flag);

		public boolean isIccOptionVisible();

		public void setIccProfileIndex(int index);

		public int getIccProfileIndex();

		public boolean isCheckboxVisible();
	}

}
