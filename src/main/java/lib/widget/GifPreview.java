/*
 * Shows an animated GIF file in a view, and create picks the implementation by platform level. On
 * API 29 and later, ImagePreview decodes the file with ImageDecoder into an ImageView and starts
 * the animation. Earlier levels use WebPreview, which builds a small HTML page around an img tag.
 * PreviewWebViewClient then serves that page from memory and the GIF from disk by intercepting
 * every request the WebView makes. loadGif fills the view returned by getView, and clear detaches
 * it.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import log.Log2;
import util.ResourceUtils;

public abstract class GifPreview
{
  protected final Context context;

  public GifPreview(Context context)
  {
    this.context = context;
  }

  public static GifPreview create(Context context)
  {
    if (android.os.Build.VERSION.SDK_INT >= 29) return new ImagePreview(context);
    return new WebPreview(context);
  }

  public abstract void clear();

  public abstract View getView(float zoom);

  public abstract void loadGif(String path, int width, int height);

  public abstract boolean isZoomable();

  private static class ImagePreview extends GifPreview
  {
    private final ImageView imageView;

    public ImagePreview(Context context)
    {
      super(context);
      imageView = ViewUtils.createRadioButton(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public boolean isZoomable()
    {
      return true;
    }

    @Override
    public void clear()
    {
      ViewUtils.removeFromParent(this.imageView);
      this.imageView.setImageDrawable(null);
    }

    @Override
    public View getView(float zoom)
    {
      // The zoom argument is ignored here; scaling comes from FIT_CENTER.
      return imageView;
    }

    @Override
    public void loadGif(String path, int width, int height)
    {
      // On any failure the exception is logged and the view keeps whatever drawable it had before.
      try
      {
        Drawable source = ImageDecoder.decodeDrawable(
            ImageDecoder.createSource(new File(path)));
        imageView.setImageDrawable(source);
        // Only animated results are started; a still image decoded from the file is shown as is.
        if (source instanceof android.graphics.drawable.AnimatedImageDrawable)
          ((android.graphics.drawable.AnimatedImageDrawable) source).start();
      } catch (Exception e)
      {
        Log2.logException(e);
      }
    }
  }

  private static class WebPreview extends GifPreview
  {
    private final WebView webView;
    private final PreviewWebViewClient webViewClient;
    private final TextView fallbackText;

    public WebPreview(Context context)
    {
      super(context);
      webView = ViewUtils.createWebView(context);
      // ViewUtils.createWebView can return null; a centered text view with a string resource is
      // then shown instead, and getView, clear and loadGif all check for this case.
      if (webView != null)
      {
        webViewClient = new PreviewWebViewClient();
        webView.setWebViewClient(webViewClient);
        fallbackText = null;
      } else
      {
        webViewClient = null;
        fallbackText = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        fallbackText.setText(ResourceUtils.getString(context, 41));
      }
    }

    @Override
    public boolean isZoomable()
    {
      return true;
    }

    @Override
    public void clear()
    {
      if (webView == null)
      {
        if (fallbackText != null) ViewUtils.removeFromParent(fallbackText);
        return;
      }

      ViewUtils.removeFromParent(webView);
      // The WebView is destroyed after being detached, while the fallback text is only detached.
      ViewUtils.destroyWebView(webView);
    }

    @Override
    public View getView(float zoom)
    {
      if (webView == null) return fallbackText;

      ViewUtils.restrictWebSettings(webView);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setUseWideViewPort(true);
      webView.setBackgroundColor(Color.TRANSPARENT);
      // setInitialScale takes a percentage; zoom 1.5 at density 2 gives 3, which is passed as 300.
      zoom *= ResourceUtils.getDensity(context);
      webView.setInitialScale((int) (zoom * 100));
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      return webView;
    }

    @Override
    public void loadGif(String path, int width, int height)
    {
      if (webView == null) return;

      // The same timestamp query goes on both the page URL and the image src, so each load asks
      // for new URLs. The client matches on the path alone, so the query does not change which
      // content is served.
      String ts = "?t=" + System.currentTimeMillis();
      String os = "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"color-scheme\" content=\"light dark\"><title>GIF</title><style>body { margin: 0px; padding: 0px; }</style></head><body>";
      String gifName = "0.gif";
      os += "<img src=\"" + gifName + ts + "\" width=\"" + width + "\" height=\"" + height + "\" alt=\"gif\">";
      os += "</body></html>";
      // Registering replaces the previous page and GIF, so only the latest load can be served.
      String url = webViewClient.registerPreview("preview.html", os.getBytes(StandardCharsets.UTF_8), gifName, path) + ts;
      webView.loadUrl(url);
    }
  }

  private static class PreviewWebViewClient extends WebViewClient
  {
    /**
     * These four fields describe the one page and GIF that can be served, written by
     * registerPreview and read by shouldInterceptRequest.
     */
    private byte[] htmlBytes;
    private String htmlName;
    private String gifName;
    private String gifPath;

    private WebResourceResponse withNoStoreCache(WebResourceResponse response)
    {
      HashMap headers = new HashMap();
      // no-store tells the WebView not to cache either response, on top of the changing query
      // string.
      headers.put("Cache-Control", "no-store");
      response.setResponseHeaders(headers);
      return response;
    }

    /**
     * Both methods are synchronized because WebView calls shouldInterceptRequest on a background
     * thread, apart from the thread that registers the preview.
     */
    synchronized public String registerPreview(String fileName, byte[] htmlBytes,
                                               String gifName, String gifPath)
    {
      this.htmlName = fileName;
      this.htmlBytes = htmlBytes;
      this.gifName = gifName;
      this.gifPath = gifPath;
      return "https://www.preview.example/app/tmp/" + this.htmlName;
    }

    @Override
    synchronized public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request)
    {
      Uri uri = request.getUrl();
      String scheme = uri.getScheme();
      String host = uri.getHost();
      // Anything outside the fixed host and path gets an empty response instead of null, since
      // null would let the WebView load the request normally.
      if (!"https".equalsIgnoreCase(scheme) || !"www.preview.example".equalsIgnoreCase(host))
      {
        return new WebResourceResponse(null, null, null);
      }

      String path = uri.getPath();
      if (path == null || !path.startsWith("/app/tmp/"))
      {
        return new WebResourceResponse(null, null, null);
      }

      String fileName = path.substring("/app/tmp/".length());
      if (fileName.equals(htmlName) && htmlBytes != null)
      {
        try
        {
          ByteArrayInputStream stream = new ByteArrayInputStream(htmlBytes);
          WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", stream);
          return withNoStoreCache(response);
        } catch (Exception e)
        {
          Log2.logException(e);
          return new WebResourceResponse(null, null, null);
        }
      }

      if (fileName.equals(gifName) && gifPath != null)
      {
        try
        {
          // A missing or unreadable file is logged and falls through to the empty response.
          FileInputStream stream = new FileInputStream(gifPath);
          WebResourceResponse response = new WebResourceResponse("image/gif", null, stream);
          return withNoStoreCache(response);
        } catch (IOException e)
        {
          Log2.logException(e);
        }
      }

      return new WebResourceResponse(null, null, null);
    }
  }
}
