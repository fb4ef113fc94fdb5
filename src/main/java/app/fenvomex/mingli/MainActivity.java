/*
 * Hosts a web app in a WebView whose pages are read from the bundled assets under a fixed local
 * origin, and refuses navigation anywhere else. The page's file inputs start either a camera
 * capture into a cache file or a document picker. The request stores its callback in pending until
 * onActivityResult answers it. A JavaScript bridge gives the page the system language, a way to
 * delete the captured photo, and a way to save PNG images to the shared gallery. The cached photo
 * is deleted at startup, on request, after a failed pick and on destroy.
 */
package app.fenvomex.mingli;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public final class MainActivity extends Activity {
  private static final String ORIGIN = BuildConfig.WEB_ORIGIN;
  /**
   * At most one of USB and STORE is true, and with the current BUILD_TYPE neither is.
   */
  private static final boolean USB = "usb".equals(BuildConfig.BUILD_TYPE);
  private static final boolean STORE = "store".equals(BuildConfig.BUILD_TYPE);
  private static final int PICK = 7;
  private WebView view;
  /**
   * The chooser callback that is still waiting. Each callback is answered exactly once, either
   * with the picked URI or with null.
   */
  private ValueCallback<Uri[]> pending;
  private File photo;
  /**
   * The camera output URI for the current request, or null when the document picker was started
   * instead.
   */
  private Uri capture;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    photo = new File(getCacheDir(), "capture/palm.jpg");
    //noinspection ResultOfMethodCallIgnored
    photo.delete();
    view = new WebView(this);
    view.setBackgroundColor(0xff101123);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff101123);
    root.addView(view);
    setContentView(root);
    // On API 30 and later, padding the root by the system bars, cutout and keyboard keeps the page
    // clear of them, and returning CONSUMED stops the insets from reaching the WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsets.CONSUMED;
    });
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    view.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
        // Returning true cancels the navigation, so only the local root page itself can load in
        // the frame.
        return !local(request.getUrl()) || !"/".equals(request.getUrl().getPath());
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        String path = uri.getPath();
        // Only local URLs are served. Their path may contain only letters, digits, underscore,
        // dot, slash and hyphen, and must not contain "..", which keeps asset lookups inside the
        // assets folder.
        if (!local(uri) || path == null || path.contains("..") || !path.matches("/[a-zA-Z0-9_./-]*"))
          return empty();
        if (path.matches("/api/(config|chat|chat/recover|report|pair|reward/start|reward/test|reward/cancel)")) {
          // Returning null leaves these API calls to the WebView's default loading. They are
          // passed on only in usb or store builds and never for a top-level page load, and store
          // builds also block reward/test.
          if ((!USB && !STORE) || request.isForMainFrame() || (STORE && path.equals("/api/reward/test"))) return empty();
          return null;
        }
        if (path.equals("/")) path = "/index.html";
        // Takes the text after the last dot: "/css/app.css" gives "css". A path without a dot,
        // such as "/fonts", gives the whole path, which falls through to octet-stream.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        String type;
        switch (extension) {
          case "html": type = "text/html"; break;
          case "js": type = "text/javascript"; break;
          case "css": type = "text/css"; break;
          case "svg": type = "image/svg+xml"; break;
          case "png": type = "image/png"; break;
          case "woff2": type = "font/woff2"; break;
          case "webmanifest": type = "application/manifest+json"; break;
          case "wasm": type = "application/wasm"; break;
          default: type = "application/octet-stream";
        }
        try {
          // Strips the leading slash, so "/index.html" opens the asset "index.html". A missing
          // asset becomes the empty JSON reply.
          return new WebResourceResponse(type, null, getAssets().open(path.substring(1)));
        } catch (IOException ignored) {
          return empty();
        }
      }
    });
    view.addJavascriptInterface(new LocalFiles(), "FenvomexAndroid");
    view.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Answers the previous callback with null before replacing it, so the earlier request does
        // not stay waiting.
        if (pending != null) pending.onReceiveValue(null);
        pending = callback;
        capture = null;
        Intent select = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
          if (params.isCaptureEnabled()) {
            photo.getParentFile().mkdirs();
            // The photo lives in cache/capture and is shared through the FileProvider authority
            // packageName + ".files". The camera gets permission to write the photo to this URI.
            capture = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capture)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(camera, PICK);
          } else startActivityForResult(select, PICK);
        } catch (ActivityNotFoundException ignored) {
          // If no camera app exists, the document picker is tried instead. If that also fails, the
          // request is answered with null at once.
          capture = null;
          try {
            startActivityForResult(select, PICK);
          } catch (ActivityNotFoundException nested) {
            pending.onReceiveValue(null); pending = null;
          }
        }
        return true;
      }
    });
    RewardBridge.install(this, view);
    view.loadUrl(ORIGIN + "/");
  }
  private boolean local(Uri uri) { return ORIGIN.equals(uri.getScheme() + "://" + uri.getEncodedAuthority()); }
  private WebResourceResponse empty() {
    return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream("{}".getBytes()));
  }

  public final class LocalFiles {
    @android.webkit.JavascriptInterface public String language() {
      // Reads the first locale of the device configuration rather than any per-app setting.
      return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    @android.webkit.JavascriptInterface public void release() {
      //noinspection ResultOfMethodCallIgnored
      photo.delete();
    }

    @android.webkit.JavascriptInterface public void save(String data) {
      final String prefix = "data:image/png;base64,";
      // Accepts only PNG data URLs of at most 6,000,000 characters.
      if (data == null || !data.startsWith(prefix) || data.length() > 6_000_000) return;
      ContentResolver resolver = getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, "Yorivela-" + System.currentTimeMillis() + ".png");
      values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
      // IS_PENDING set to 1 hides the new gallery entry until its bytes are written. It is cleared
      // once the write succeeds.
      values.put(MediaStore.Images.Media.IS_PENDING, 1);
      Uri target = null;
      try {
        byte[] bytes = Base64.decode(data.substring(prefix.length()), Base64.DEFAULT);
        target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException();
        try (OutputStream out = resolver.openOutputStream(target)) { out.write(bytes); }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(target, values, null, null);
        toast("✓ Yorivela PNG");
      } catch (Exception ignored) {
        // Removes the half-written entry so that no empty image remains in the gallery.
        if (target != null) resolver.delete(target, null, null);
        toast("PNG ×");
      }
    }
  }

  /**
   * Bridge methods run off the UI thread, so the toast is posted to the UI thread.
   */
  private void toast(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show()); }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != PICK || pending == null) return;
    // For a camera request, the photo URI is used whatever the returned intent holds. Otherwise
    // the picked document's URI is taken from the intent.
    Uri image = capture == null && data != null ? data.getData() : capture;
    // Only a successful result with a content URI is passed to the page.
    boolean ok = result == RESULT_OK && image != null && "content".equals(image.getScheme());
    pending.onReceiveValue(ok ? new Uri[]{image} : null);
    if (!ok) //noinspection ResultOfMethodCallIgnored
      photo.delete();
    pending = null;
    capture = null;
  }

  @Override @SuppressWarnings("deprecation") public void onBackPressed() {
    if (view.canGoBack()) view.goBack(); else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    //noinspection ResultOfMethodCallIgnored
    photo.delete();
    view.destroy();
    super.onDestroy();
  }
}
