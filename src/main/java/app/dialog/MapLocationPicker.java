/*
 * Shows a dialog with a web page map, starting from a given coordinate or the remembered one, and
 * returns the point the user confirms. showPicker picks the start position, builds a PickerState
 * holding latitude, longitude and zoom, and builds the layout. The page talks back over a
 * WebMessage channel; each message is parsed by PickerState.handleWebMessage, which updates the
 * state and posts handler messages that refresh the coordinate label or show a script error. On
 * the confirm button the listener gets the coordinate and the position and zoom are stored for
 * next time. Dismissing the dialog always destroys the channel and web view.
 */
package app.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ads.AdUtils;
import app.color.metadata.GpsCoordinate;
import app.database.AppDatabase;
import app.storage.StringSwapper;
import app.storage.WeakHandler;
import clipboard.ClipboardHelper;
import services.GraphicConfig;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import app.intent.GpsNavigator;
import res.DrawableIds;
import util.ResourceUtils;

public abstract class MapLocationPicker {
    public interface PositionListener {
        void onPositionPicked(GpsCoordinate gpsCoordinate);
    }

    /**
     * The start position comes from the first of these that applies: a valid given coordinate, the
     * stored last position, a legacy history entry, or the fixed default; the zoom always comes
     * from storage.
     */
    public static void showPicker(Context context, GpsCoordinate coordinate, final PositionListener listener) {
        double latitude;
        double longitude;
        // Zoom falls back to 10 when nothing is stored yet.
        int zoom = AppDatabase.getInstance().getInt("Map.Viewer.LastZoom", 10);
        if (coordinate != null && coordinate.isValid()) {
            latitude = coordinate.getLatitude();
            longitude = coordinate.getLongitude();
        } else {
            String position = AppDatabase.getInstance().getString("Map.Viewer.LastPosition", null);
            latitude = 37.422074d;
            longitude = -122.08467d;
            // An unparseable stored position keeps the default and does not trigger the history
            // migration.
            if (position != null) {
                GpsCoordinate parsed = GpsCoordinate.parse(position);
                if (parsed != null) {
                    latitude = parsed.getLatitude();
                    longitude = parsed.getLongitude();
                }
            } else {
                // Migrate the last location from the old history entry
                List<AppDatabase.HistoryEntry> entries = AppDatabase.getInstance().getHistory("View.Map.Location");
                if (entries.size() > 0) {
                    GpsCoordinate parsed = GpsCoordinate.parse(entries.get(0).data);
                    if (parsed != null) {
                        latitude = parsed.getLatitude();
                        longitude = parsed.getLongitude();
                        AppDatabase.getInstance().putString("Map.Viewer.LastPosition", parsed.toDecimalString());
                    }
                    // History is cleared whenever it had entries, even if the first one failed to
                    // parse, so the migration runs at most once and a bad entry leaves the default
                    // in place.
                    AppDatabase.getInstance().clearHistory("View.Map.Location");
                }
            }
        }
        // The constructor posts a label refresh before any label exists; the label is attached
        // later in createPickerLayout, and the refresh only shows text if the label is set when
        // the message is handled.
        final PickerState state = new PickerState(latitude, longitude, zoom);
        final WebChannel channel = new WebChannel();
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setLinkified(true);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // The dialog is dismissed for every choice; only button 0 goes on to report a
                // position.
                builder.dismissDialog();
                if (which == 0) {
                    GpsCoordinate picked = new GpsCoordinate(state.getLatitude(), state.getLongitude());
                    // An invalid coordinate is dropped silently: the listener is not called and
                    // nothing is stored.
                    if (picked.isValid()) {
                        listener.onPositionPicked(picked);
                        // Storing position and zoom here means the next picker opened without a
                        // coordinate starts where this one ended.
                        AppDatabase.getInstance().putString("Map.Viewer.LastPosition", picked.toDecimalString());
                        AppDatabase.getInstance().putInt("Map.Viewer.LastZoom", state.getZoom());
                    }
                }
            }
        });
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder builder) {
                // Closes the message ports and destroys the web view, so the page can no longer
                // send messages once the dialog is gone.
                channel.destroy();
            }
        });
        dialog.setCustomView(createPickerLayout(dialog, state, channel));
        dialog.setMaxSize(90, 90);
        dialog.show();
    }

    /**
     * Current picker position and zoom, updated by page messages. Work on the label goes through
     * the WeakHandler: what 0 rewrites the coordinate text and what 100 shows a script error.
     */
    private static class PickerState implements WeakHandler.MessageListener {
        private TextView label = null;
        private final WeakHandler handler = new WeakHandler(this);
        private boolean errorReported = false;
        private double latitude;
        private double longitude;
        private int zoom;

        public PickerState(double lat, double lng, int z) {
            this.latitude = lat;
            this.longitude = lng;
            this.zoom = z;
            this.handler.sendMessage(this.handler.obtainMessage(0));
        }

        @Override
        public void onMessage(WeakHandler handler, Message message) {
            // Messages from any other handler are ignored.
            if (handler == this.handler) {
                switch (message.what) {
                    case 0:
                        TextView textView = this.label;
                        if (textView != null) {
                            textView.setText(GpsCoordinate.roundTo7(this.latitude) + ", " + GpsCoordinate.roundTo7(this.longitude));
                            return;
                        }
                        return;
                    case 100:
                        TextView textView2 = this.label;
                        if (textView2 != null) {
                            Context context = textView2.getContext();
                            // The error dialog appears only when the "maps_show_script_error"
                            // config flag is true; otherwise reportError has already logged the
                            // text and nothing more happens.
                            if (GraphicConfig.getBoolean("maps_show_script_error")) {
                                LException exception = new LException();
                                exception.setTag("map-script-error");
                                ErrorReporter.showErrorTextWithException(context, (String) message.obj, exception, true);
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }

        // Only the first script error is shown to the user
        public void reportError(String message) {
            Log2.info(MapLocationPicker.class, message);
            // errorReported is never reset, so after the first error later ones are only logged.
            if (!this.errorReported) {
                this.errorReported = true;
                this.handler.sendMessage(this.handler.obtainMessage(100, message));
            }
        }

        public double getLatitude() {
            return this.latitude;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public int getZoom() {
            return this.zoom;
        }

        public void logInfo(String message) {
            Log2.error(MapLocationPicker.class, message);
        }

        /**
         * Every position change posts a label refresh, so the bottom text follows the map.
         */
        public void setPosition(double lat, double lng) {
            this.latitude = lat;
            this.longitude = lng;
            this.handler.sendMessage(this.handler.obtainMessage(0));
        }

        // Messages from the page: "geo:<lat>,<lng>", "info:...", "error:...", "zoom:<level>"
        public void handleWebMessage(String message) {
            if (message != null) {
                if (message.startsWith("geo:")) {
                    String raw = message.substring(4);
                    // For "geo:1.5,2.5" the items are "1.5" and "2.5", and the position becomes
                    // 1.5, 2.5. Fields after the second are ignored, and fewer than two fields
                    // leave the position unchanged.
                    String[] items = raw.split(",");
                    if (items.length >= 2) {
                        try {
                            double latitude = Double.parseDouble(items[0]);
                            double longitude = Double.parseDouble(items[1]);
                            setPosition(latitude, longitude);
                            return;
                        } catch (Exception e) {
                            Log2.exception(e);
                            return;
                        }
                    }
                    return;
                } else if (message.startsWith("info:")) {
                    logInfo(message.substring(5));
                    return;
                } else {
                    if (message.startsWith("error:")) {
                        reportError(message.substring(6));
                        return;
                    } else if (message.startsWith("zoom:")) {
                        String rawZoom = message.substring(5);
                        try {
                            int newZoom = Integer.parseInt(rawZoom);
                            // Negative levels clamp to 0, so "zoom:-3" stores 0. A non-integer
                            // zoom is ignored without logging, and messages with any other prefix
                            // are dropped.
                            this.zoom = Math.max(newZoom, 0);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    return;
                }
            }
        }

        public void setLabel(TextView textView) {
            this.label = textView;
        }
    }

    /**
     * Builds a vertical layout. The top is a frame holding an error text and, when one can be
     * created, the web view. Below it is a bar with the coordinate label, which copies the
     * coordinates on click, and a navigation button. The page is loaded only when a web view
     * exists.
     */
    private static LinearLayout createPickerLayout(OptionDialogBuilder dialog, PickerState state, WebChannel channel) {
        Context context = dialog.getWrapperContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        ViewGroup container = new FrameLayout(context);
        // Fills the width, and weight 1 lets the map frame take all height left over by the bottom
        // bar.
        layout.addView(container, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        TextView errorText = ViewUtils.createTextViewWithGravity(context, 17);
        int padding = ResourceUtils.dpToPx(context, 16);
        errorText.setPadding(padding, padding, padding, padding);
        // The error text stays hidden until the web view cannot be created or the main page fails
        // to load.
        errorText.setVisibility(8);
        container.addView(errorText);
        WebView webView = ViewUtils.createWebView(context);
        // With no web view, the error message is shown instead and no page is loaded.
        if (webView != null) {
            container.addView(webView);
        } else {
            errorText.setText(ResourceUtils.getString(context, 41));
            errorText.setVisibility(0);
        }
        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(0);
        bottomBar.setGravity(16);
        layout.addView(bottomBar);
        dialog.setAnchorView(bottomBar);
        TextView coordinateText = ViewUtils.createTextViewWithGravity(context, 17);
        coordinateText.setSingleLine(true);
        coordinateText.setMinimumHeight(ViewUtils.getMinHeight(context));
        coordinateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the raw "lat,lng" values, not the rounded text shown in the label.
                ClipboardHelper.copyText(context, "Copied coordinates", state.getLatitude() + "," + state.getLongitude());
            }
        });
        // Zero width with weight 1 lets the label take the space left over by the fixed-size
        // navigation button.
        bottomBar.addView(coordinateText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        androidx.appcompat.widget.AppCompatImageButton navigateButton = ViewUtils.createSpinner(context);
        navigateButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_navigation));
        navigateButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        ViewUtils.setTooltipText(navigateButton, ResourceUtils.getString(context, 476));
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GpsNavigator.navigateTo(context, state.getLatitude(), state.getLongitude());
            }
        });
        bottomBar.addView(navigateButton, new LinearLayout.LayoutParams(-2, -1));
        // From here on, refresh messages from PickerState reach this label.
        state.setLabel(coordinateText);
        // Without a web view, channel.webView stays null and destroy only has ports to close.
        if (webView == null) {
            return layout;
        }
        channel.webView = webView;
        // Init message posted to the page once it has loaded
        StringBuilder params = new StringBuilder();
        params.append("init:");
        params.append("v=");
        params.append(2125020300);
        params.append("&sv=");
        params.append(Build.VERSION.SDK_INT);
        params.append("&a=");
        params.append(AppLinks.getStoreName(context));
        params.append("&t=");
        params.append(ResourceUtils.getTheme(context));
        params.append("&ad=");
        params.append(AdUtils.isAdsEnabled(context) ? '1' : '0');
        params.append("&lat=");
        params.append(state.getLatitude());
        params.append("&lng=");
        params.append(state.getLongitude());
        params.append("&z=");
        params.append(state.getZoom());
        params.append("&k=");
        StringSwapper.appendSwapped(params, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", 4);
        params.append("&l=");
        params.append(ResourceUtils.getLanguage(context));
        Locale locale = ResourceUtils.getLocale(context);
        // The region parameter is added only when a locale exists and its country code is
        // non-empty.
        if (locale != null) {
            String country = locale.getCountry();
            if (country != null && !country.isEmpty()) {
                params.append("&r=");
                params.append(country);
            }
        }
        final String pickerInitData = params.toString();
        Uri uri = Uri.parse("https://www.photo-app.example/photoeditor/map-location-picker");
        // Only the page's scheme and authority are used as the target origin, so postWebMessage
        // delivers the init message only to a page from that origin.
        final Uri pickerBaseUri = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).build();
        ViewUtils.restrictWebSettings(webView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Multiple-window support makes the WebView call onCreateWindow for new-window requests
        // instead of handling them in the same view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean z, boolean z2, Message message) {
                String hitTestImageUrl = ViewUtils.getHitTestImageUrl(view, z2);
                if (hitTestImageUrl != null) {
                    AppLinks2.openUrl(view.getContext(), hitTestImageUrl);
                    return false;
                }
                return false;
            }
        });
        final WebMessagePort.WebMessageCallback messageCallback = new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // A null data string is ignored by handleWebMessage.
                state.handleWebMessage(message.getData());
            }
        };
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String str) {
                // Runs after each finished page load; postMessage closes the previous ports first,
                // so only the latest channel stays open.
                channel.postMessage(messageCallback, pickerInitData, pickerBaseUri);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures hide the map (4 is INVISIBLE) and show the error
                // description; failed subresources are ignored.
                if (request.isForMainFrame()) {
                    Log2.error(context, "onReceivedError: error=" + error.getDescription());
                    webView.setVisibility(4);
                    errorText.setText(error.getDescription());
                    errorText.setVisibility(0);
                }
            }
        });
        webView.loadUrl("https://www.photo-app.example/photoeditor/map-location-picker");
        return layout;
    }

    /**
     * Owns the web view and its current pair of message ports, so both can be released together
     * when the dialog closes.
     */
    private static class WebChannel {
        public WebView webView;
        public WebMessagePort[] ports;

        WebChannel() {
        }

        /**
         * Closes every port even if one close throws, logging the failure, then sets ports to
         * null.
         */
        private void closePorts() {
            if (this.ports != null) {
                int i = 0;
                while (true) {
                    WebMessagePort[] webMessagePortArr = this.ports;
                    if (i >= webMessagePortArr.length) {
                        this.ports = null;
                        return;
                    }
                    try {
                        webMessagePortArr[i].close();
                    } catch (Exception e) {
                        Log2.exception(e);
                    }
                    i++;
                }
            }
        }

        // Opens a new channel: port 0 receives page messages, port 1 is handed to the page
        public void postMessage(WebMessagePort.WebMessageCallback callback, String data, Uri targetOrigin) {
            // The old pair is closed before a new channel is made, so a reload never leaves two
            // pairs open.
            closePorts();
            try {
                this.ports = this.webView.createWebMessageChannel();
                this.ports[0].setWebMessageCallback(callback);
                WebMessage message = new WebMessage(data, new WebMessagePort[]{this.ports[1]});
                this.webView.postWebMessage(message, targetOrigin);
            } catch (Exception e) {
                Log2.exception(e);
            }
        }

        /**
         * After the first call, ports and webView are null, so another call does nothing.
         */
        public void destroy() {
            closePorts();
            if (this.webView != null) {
                ViewUtils.removeFromParent(this.webView);
                ViewUtils.destroyWebView(this.webView);
                this.webView = null;
            }
        }
    }
}
