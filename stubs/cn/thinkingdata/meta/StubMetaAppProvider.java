/*
 * Imitates a Meta app's install referrer provider in memory: install registers the package and
 * authority with Robolectric, then stores one row under the URI's last path segment, which query
 * returns for the asked columns.
 */
package cn.thinkingdata.meta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Shadows;

/**
 * Stand-in for the install referrer provider of the Facebook, Instagram and Facebook Lite apps, which
 * are other programs: one row per app id, in memory.
 */
public class StubMetaAppProvider extends ContentProvider {

  private final Map<String, ContentValues> rows = new HashMap<>();

  /**
   * Installs a Meta app with this provider authority, holding the row for fbAppId.
   */
  public static void install(Context context, String authority, String fbAppId, String referrer,
      long actualTimestamp, int isCt) {
    ProviderInfo providerInfo = new ProviderInfo();
    providerInfo.authority = authority;
    providerInfo.name = StubMetaAppProvider.class.getName();
    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = authority;
    packageInfo.providers = new ProviderInfo[] {providerInfo};
    Shadows.shadowOf(context.getPackageManager()).installPackage(packageInfo);

    ContentValues values = new ContentValues();
    values.put("install_referrer", referrer);
    values.put("actual_timestamp", actualTimestamp);
    values.put("is_ct", isCt);
    context.getContentResolver().insert(Uri.parse("content://" + authority + "/" + fbAppId), values);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    rows.put(uri.getLastPathSegment(), new ContentValues(values));
    return uri;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    ContentValues row = rows.get(uri.getLastPathSegment());
    if (row != null) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
