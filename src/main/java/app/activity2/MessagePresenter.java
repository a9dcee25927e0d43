/*
 * Abstract presenter bound to one BaseActivity, with operations to show errors, plain messages and
 * info notes and to dismiss them; subclasses decide how each is displayed.
 */
package app.activity2;

import lib.exception.LException;

public abstract class MessagePresenter {

    protected final BaseActivity activity;

    public MessagePresenter(BaseActivity activity) {
        this.activity = activity;
    }

    public abstract void dismiss();

    public abstract void showError(CharSequence summary, LException exception, boolean dismissOnTap);

    public abstract void showMessage(CharSequence text);

    public abstract void showInfo(CharSequence text);

}
