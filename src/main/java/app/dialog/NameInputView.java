/*
 * Single-line text field with a hint and an inline error slot for entering a name. The error is
 * cleared automatically as soon as the user types non-empty text.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import lib.widget.ViewUtils;
import util.ResourceUtils;

public class NameInputView extends LinearLayout implements TextWatcher {
    private final TextInputLayout nameInput;

    public NameInputView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setMinimumWidth(ResourceUtils.getViewDimensionPixelSize(context, 240));
        nameInput = ViewUtils.createTextInputLayout(context);
        nameInput.setHint(ResourceUtils.getViewString(context, 688));
        nameInput.setErrorEnabled(true);
        addView(nameInput);
        final EditText edittext = Objects.requireNonNull(nameInput.getEditText());
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setSingleLine(true);
        ViewUtils.setImeAction(edittext, EditorInfo.IME_ACTION_DONE);
        edittext.addTextChangedListener(this);
    }

    /**
     * Returns the text with leading and trailing whitespace removed, so input of only spaces
     * yields an empty string.
     */
    public String getResultName() {
        return nameInput.getEditText().getText().toString().trim();
    }

    public void setError(String message) {
        nameInput.setError(message);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Clears a shown error only while text is non-empty; erasing the field leaves any existing
     * error in place.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            if (nameInput.getError() != null) setError(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
