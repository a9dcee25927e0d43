package app.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * Helper class for accessing features in {@link InputContentInfo}.
 */
public final class InputContentWrapper {
  /**
   * Interface definition that wraps the actual implementation of {@link InputContentInfo}.
   */
  private interface InputContentInfoDelegate {
    /**
     * Every wrapper method forwards to this delegate. Its only implementation holds a platform
     * InputContentInfo.
     */
    Uri getLinkUri();

    Uri getContentUri();

    void requestPermission();

    Object unwrap();

    ClipDescription getDescription();
  }

  /**
   * A sub class for providing an {@link InputContentInfo}-compatible interface.
   */
  private static final class InputContentInfoImpl implements InputContentInfoDelegate {
    final InputContentInfo info;

    /**
     * A non-null object that is not an InputContentInfo fails this cast with ClassCastException,
     * so wrap throws rather than returning null.
     */
    InputContentInfoImpl(Object inputContentInfo) {
      info = (InputContentInfo) inputContentInfo;
    }

    @Override
    public Uri getLinkUri() {
      return info.getLinkUri();
    }

    @Override
    public Uri getContentUri() {
      return info.getContentUri();
    }

    @Override
    public void requestPermission() {
      info.requestPermission();
    }

    @Override
    public Object unwrap() {
      // Returns the very instance that was handed to wrap.
      return info;
    }

    @Override
    public ClipDescription getDescription() {
      return info.getDescription();
    }
  }

  /**
   * The underlying implementation of the {@link InputContentInfo}-compatible interface.
   */
  private final InputContentInfoDelegate delegate;

  /**
   * Constructor that takes a concrete implementation of {@link InputContentInfoDelegate}
   */
  private InputContentWrapper(InputContentInfoDelegate info) {
    delegate = info;
  }

  /**
   * Wrap an instance of {@link InputContentInfo}.
   *
   * @param inputContentInfo either a concrete instance of {@link InputContentInfo} or
   *     {@code null}.
   * @return an {@link InputContentWrapper} wrapping {@link InputContentInfo}-compatible interface.
   *             This method returns {@code null} if and only if the given
   *             {@code inputContentInfo} is also {@code null}.
   */
  public static InputContentWrapper wrap(Object inputContentInfo) {
    // Null maps to null and anything else is wrapped, so a null result is possible only for a null
    // argument.
    return inputContentInfo == null ? null
            : new InputContentWrapper(new InputContentInfoImpl(inputContentInfo));
  }

  /**
   * Return content URI associated with this object.
   */
  public Uri getContentUri() {
    return delegate.getContentUri();
  }

  /**
   * Return {@link ClipDescription} object that includes MIME type and label of the content.
   */
  public ClipDescription getDescription() {
    return delegate.getDescription();
  }

  /**
   * Return http or https URI associated with this object.
   */
  public Uri getLinkUri() {
    return delegate.getLinkUri();
  }

  /**
   * Request temporary permission to read the content identified by
   * {@link #getContentUri()}.
   */
  public void requestPermission() {
    delegate.requestPermission();
  }

  /**
   * Return the underlying {@code android.view.inputmethod.InputContentInfo}.
   */
  public Object unwrap() {
    return delegate.unwrap();
  }
}
