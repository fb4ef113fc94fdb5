/*
 * Robolectric tests drive MainActivity through the same hooks the WebView would call: the
 * WebViewClient serves and filters requests, the WebChromeClient handles file choosing, and the
 * JavaScript bridge handles saving, language and cleanup. Each test starts from a fresh setup() in
 * start(), which first writes a cached photo so later assertions can show when the activity
 * deletes it. File-chooser tests record what the page would receive through the answers list.
 * Gallery saves are checked against the shadow content resolver's recorded inserts, updates,
 * deletions and streams.
 */
package app.fenvomex.mingli;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private FrameLayout root;
  private ShadowWebView web;
  private MainActivity.LocalFiles bridge;
  private File photo;
  /**
   * Each value handed to callback is appended here, including null, so a null entry means the page
   * was answered with no files.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  private final ValueCallback<Uri[]> callback = answers::add;

  @Before public void start() throws IOException {
    // The photo is written before setup() so that startLoadsTheLocalRootAndDeletesTheOldPhoto can
    // show that startup removes a leftover capture.
    photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture/palm.jpg");
    writePhoto();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // This relies on the activity's layout: the content view's first child is the padded root
    // FrameLayout, and that root's first child is the WebView.
    root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = shadowOf((WebView) root.getChildAt(0));
    // The bridge is looked up by the name the activity registers it under, so the tests call the
    // same object the page would.
    bridge = (MainActivity.LocalFiles) web.getJavascriptInterface("FenvomexAndroid");
  }

  private void writePhoto() throws IOException {
    photo.getParentFile().mkdirs();
    Files.write(photo.toPath(), new byte[]{1, 2, 3});
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * A null WebView is passed, so the client's interception must work from the request URL alone.
   */
  private WebResourceResponse serve(String url) { return web.getWebViewClient().shouldInterceptRequest(null, request(url)); }

  private static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * The capture flag steers the activity toward the camera when it is true and toward the document
   * picker when it is false, as the tests below show.
   */
  private void choose(ValueCallback<Uri[]> callback, boolean capture) {
    web.getWebChromeClient().onShowFileChooser(null, callback, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
  }

  /**
   * This gives null when no activity was started for a result, which the no-camera test relies on.
   */
  private IntentForResult started() { return shadowOf(activity).getNextStartedActivityForResult(); }

  @Test public void startLoadsTheLocalRootAndDeletesTheOldPhoto() {
    assertEquals(BuildConfig.WEB_ORIGIN + "/", web.getLastLoadedUrl());
    assertFalse(photo.exists());
  }

  @Test public void servesBundledAssetsAndAnswersEverythingElseWithEmptyJson() throws IOException {
    WebResourceResponse page = serve(BuildConfig.WEB_ORIGIN + "/");
    assertEquals("text/html", page.getMimeType());
    assertTrue(body(page).contains("Save PNG"));
    // A path-traversal URL, an encoded space, an unknown script and an API path all fall back to
    // the same empty JSON answer rather than an error.
    for (String url : new String[]{"/missing.js", "/a/../index.html", "/index%20.html", "/api/chat"}) {
      WebResourceResponse empty = serve(BuildConfig.WEB_ORIGIN + url);
      assertEquals(url, "application/json", empty.getMimeType());
      assertEquals(url, "{}", body(empty));
    }
    // A different origin is also answered with "{}", so no request leaves the app.
    assertEquals("{}", body(serve("https://example.com/index.html")));
  }

  @Test public void onlyTheLocalRootMayLoad() {
    WebViewClient client = web.getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(null, request(BuildConfig.WEB_ORIGIN + "/")));
    // Only the exact root URL may navigate. index.html is served as an asset, but navigating to it
    // is still blocked.
    assertTrue(client.shouldOverrideUrlLoading(null, request(BuildConfig.WEB_ORIGIN + "/index.html")));
    assertTrue(client.shouldOverrideUrlLoading(null, request("https://example.com/")));
  }

  @Test public void cameraCaptureSharesThePhotoAndCancelDeletesIt() throws IOException {
    choose(callback, true);
    IntentForResult camera = started();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals(BuildConfig.APPLICATION_ID + ".files", uri.getAuthority());
    // The photo is written again after the intent starts, imitating the camera filling the output
    // file.
    writePhoto();
    // Reading through the content URI shows that the provider maps it back to the cached photo.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) { assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes()); }
    // The result has no data Intent, yet the page still receives the output URI that was passed to
    // the camera.
    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{uri}, answers.get(0));

    choose(callback, true);
    // A cancelled capture answers null and removes the photo file.
    shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(1));
    assertFalse(photo.exists());
  }

  @Test public void withoutCameraThePickerIsStartedAndWithoutPickerTheAnswerIsNull() {
    // With checkActivities(true), Robolectric starts only intents that a registered activity
    // resolves, so at first neither the camera nor the picker can open.
    shadowOf(activity.getApplication()).checkActivities(true);
    choose(callback, true);
    // Nothing was started, and the request was answered at once with null.
    assertNull(started());
    assertNull(answers.get(0));
    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    // Registering a handler for exactly this picker intent lets the capture request fall back to
    // the picker.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(picker, new ResolveInfo());
    choose(callback, true);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().intent.getAction());
    // Still one answer, because the picker request is now waiting for its result.
    assertEquals(1, answers.size());
  }

  @Test public void pickedContentUrisReachThePageAndOthersGiveNull() {
    Uri picked = Uri.parse("content://media/external/images/media/4");
    choose(callback, false);
    IntentForResult picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{picked}, answers.get(0));

    choose(callback, false);
    shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    assertNull(answers.get(1));
  }

  @Test public void aNewRequestAnswersTheWaitingOneWithNull() {
    List<Uri[]> first = new ArrayList<>();
    choose(first::add, false);
    // Opening a second chooser answers the first, still-waiting callback with null. The new
    // callback stays unanswered.
    choose(callback, false);
    assertEquals(1, first.size());
    assertNull(first.get(0));
    assertTrue(answers.isEmpty());
  }

  /**
   * The "de" qualifier sets the system locale, which the bridge reports as its language.
   */
  @Test @Config(qualifiers = "de") public void languageIsTheSystemsFirstLocale() {
    assertEquals("de", bridge.language());
  }

  @Test public void releaseDeletesThePhoto() throws IOException {
    writePhoto();
    bridge.release();
    assertFalse(photo.exists());
  }

  @Test public void savesPngDataUrlsToTheGallery() {
    byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    // The test expects the resolver's first insert to return this row URI, so the registered
    // stream receives the written bytes.
    Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    resolver.registerOutputStream(entry, written);

    // A JPEG data URL is rejected before any MediaStore insert.
    bridge.save("data:image/jpeg;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
    assertTrue(resolver.getInsertStatements().isEmpty());
    bridge.save("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
    assertEquals(1, resolver.getInsertStatements().size());
    // The entry is inserted as pending and only switched to IS_PENDING 0 by the later update,
    // after the bytes are written.
    assertEquals(1, (int) resolver.getInsertStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertArrayEquals(png, written.toByteArray());
    ContentValues done = resolver.getUpdateStatements().get(0).getContentValues();
    assertEquals(0, (int) done.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertEquals("✓ Yorivela PNG", ShadowToast.getTextOfLatestToast());
  }

  @Test public void aFailedWriteDeletesTheEntry() {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    // This stream fails on every write, forcing the save into its error path.
    resolver.registerOutputStream(entry, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException(); }
    });
    // The payload is short but valid base64, so the save reaches the failing stream.
    bridge.save("data:image/png;base64,AAAA");
    // The failed write removes only the inserted entry.
    assertEquals(List.of(entry), resolver.getDeletedUris());
    assertEquals("PNG ×", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backGoesBackInTheWebViewElseFinishes() {
    web.setCanGoBack(true);
    activity.onBackPressed();
    // While the WebView has history, back calls goBack once and leaves the activity running.
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    web.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void destroyDeletesThePhotoAndTheWebView() throws IOException {
    writePhoto();
    // The full lifecycle runs down to onDestroy, which must remove the photo and destroy the
    // WebView.
    controller.pause().stop().destroy();
    assertFalse(photo.exists());
    assertTrue(web.wasDestroyCalled());
  }

  @Test public void insetsPadTheRoot() {
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
      .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 9)).build());
    // Left, top and right come from the system bars (1, 2, 3). The bottom is 9 from the keyboard
    // inset rather than the bars' 4.
    assertEquals(List.of(1, 2, 3, 9), List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
  }
}
