/*
 * Exposes the generated ids of the views that code looks up in inflated layouts, one static int
 * per id. The fields are listed alphabetically and read from the generated R class once, when this
 * class is first initialised. Most Java names are camelCase forms of the resource names.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * View ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class ViewIds {
    /**
     * The only field written in constant style; it still holds an id from the same generated id
     * table as the others.
     */
    public static int FITTED_TEXT_TAG = R.id.fitted_text_tag;
    public static int bottom = R.id.bottom;
    public static int checkBox = R.id.check_box;
    public static int checkable = R.id.checkable;
    public static int checkableItem = R.id.checkable_item;
    public static int cropBottomInput = R.id.crop_bottom_input;
    public static int cropHeightInput = R.id.crop_height_input;
    public static int cropLeftInput = R.id.crop_left_input;
    public static int cropRightInput = R.id.crop_right_input;
    public static int cropTopInput = R.id.crop_top_input;
    public static int cropWidthInput = R.id.crop_width_input;
    /**
     * The Java names put a capital X and Y where the resource names read crop_xinput and
     * crop_yinput.
     */
    public static int cropXInput = R.id.crop_xinput;
    public static int cropYInput = R.id.crop_yinput;
    public static int fileName = R.id.file_name;
    public static int firstInput = R.id.first_input;
    public static int firstInputLayout = R.id.first_input_layout;
    public static int firstSlider = R.id.first_slider;
    public static int firstSliderLabel = R.id.first_slider_label;
    public static int left = R.id.left;
    public static int mainContainer = R.id.main_container;
    public static int offsetModeRadio = R.id.offset_mode_radio;
    public static int panel = R.id.panel;
    public static int radioGroup = R.id.radio_group;
    public static int ratioHeightInput = R.id.ratio_height_input;
    public static int ratioModeRadio = R.id.ratio_mode_radio;
    public static int ratioWidthInput = R.id.ratio_width_input;
    public static int right = R.id.right;
    public static int rotate180 = R.id.rotate180;
    public static int rotateExif = R.id.rotate_exif;
    public static int rotateLeft = R.id.rotate_left;
    public static int rotateRight = R.id.rotate_right;
    public static int samplingAsk = R.id.sampling_ask;
    public static int samplingBestQuality = R.id.sampling_best_quality;
    public static int samplingBestResolution = R.id.sampling_best_resolution;
    public static int secondInput = R.id.second_input;
    public static int secondInputLayout = R.id.second_input_layout;
    public static int secondSlider = R.id.second_slider;
    public static int secondSliderLabel = R.id.second_slider_label;
    public static int sizeModeRadio = R.id.size_mode_radio;
    /**
     * Keeps the snake_case of its resource name, unlike the fields around it.
     */
    public static int task_list = R.id.task_list;
    public static int top = R.id.top;
}
