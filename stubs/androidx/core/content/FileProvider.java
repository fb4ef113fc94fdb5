/*
 * Stand-in for androidx.core's FileProvider, which the registries here do not serve. It shares the
 * files under the cache folders that its meta-data android.support.FILE_PROVIDER_PATHS lists
 * (cache-path) as content://<authority>/<name>/<file>, and opens such a URI back to its file.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
  public static Uri getUriForFile(Context context, String authority, File file) {
    String path = canonical(file);
    for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
      String base = canonical(root.getValue());
      if (path.startsWith(base + "/"))
        return new Uri.Builder().scheme("content").authority(authority).path(root.getKey() + path.substring(base.length())).build();
    }
    throw new IllegalArgumentException("No configured root holds " + path);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String name = uri.getPathSegments().get(0);
    File root = roots(getContext(), uri.getAuthority()).get(name);
    File file = new File(root, uri.getPath().substring(name.length() + 2));
    if (root == null || !canonical(file).startsWith(canonical(root) + "/")) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  private static Map<String, File> roots(Context context, String authority) {
    PackageManager manager = context.getPackageManager();
    Map<String, File> roots = new HashMap<>();
    try (XmlResourceParser xml = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
      .loadXmlMetaData(manager, "android.support.FILE_PROVIDER_PATHS")) {
      while (xml.next() != XmlResourceParser.END_DOCUMENT) {
        // Only cache-path entries are read here, unlike androidx FileProvider, which also accepts
        // files-path, external-path and similar roots.
        if (xml.getEventType() == XmlResourceParser.START_TAG && "cache-path".equals(xml.getName()))
          roots.put(xml.getAttributeValue(null, "name"), new File(context.getCacheDir(), xml.getAttributeValue(null, "path")));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("No paths for " + authority, e);
    }
    return roots;
  }

  private static String canonical(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override public boolean onCreate() { return true; }
  /**
   * This stub returns null, whereas FileProvider returns a cursor with display name and size.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  /**
   * This stub returns null, whereas FileProvider derives the MIME type from the file extension.
   */
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  /**
   * This stub throws, whereas FileProvider deletes the file.
   */
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
