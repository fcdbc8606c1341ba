/*
 * Reads an install referrer from the first of three content providers that the package manager
 * resolves, querying a URI that ends in the given app id, and wraps the first row in a
 * MetaReferrer inside a ReferrerInfo. getReferrerInfo with a key calls getReferrer and returns
 * null for results with no value or a zero timestamp. When the referrer JSON holds
 * install_referrer.utm_content.source, it decrypts that object's data and nonce with the key and
 * puts the result in place of the referrer string. A static flag shared by all callers stops
 * further provider queries once a non-empty referrer has been read.
 */
package cn.thinkingdata.meta;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.thinkingdata.installReferrer.model.BaseReferrer;
import cn.thinkingdata.installReferrer.model.ReferrerInfo;
import cn.thinkingdata.installReferrer.platform.PlatformManager;
import cn.thinkingdata.installReferrer.utils.HasValueUtils;
import cn.thinkingdata.installReferrer.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MetaPlatform implements PlatformManager {

  public final static String TAG = "ThinkingdataInstallReferrer_" + MetaPlatform.class.getSimpleName();

  private final static String FACEBOOK_REFERRER_PROVIDER_AUTHORITY =
      "com.facebook.katana.provider.InstallReferrerProvider";
  private final static String INSTAGRAM_REFERRER_PROVIDER_AUTHORITY =
      "com.instagram.contentprovider.InstallReferrerProvider";
  private final static String FBLITE_REFERRER_PROVIDER_AUTHORITY =
      "com.facebook.lite.provider.InstallReferrerProvider";

  private final static String COLUMN_INSTALL_REFERRER = "install_referrer";
  private final static String COLUMN_ACTUAL_TIMESTAMP = "actual_timestamp";
  private final static String COLUMN_IS_CT = "is_ct";

  /**
   * Starts true and is cleared only after a non-empty referrer is read, so every later getReferrer
   * call in the process returns an error without querying.
   */
  private final static AtomicBoolean shouldTryToRead = new AtomicBoolean(true);

  /**
   * A volatile static field to keep track of the instance.
   */
  private volatile static MetaPlatform instance = null;

  private MetaPlatform() {
  }

  /**
   * The volatile field together with the second check inside the lock means only one instance is
   * ever built, even when threads race on first use.
   */
  public static MetaPlatform getInstance() {
    // Double-check locking
    // First check on instance
    if (instance == null) {
      // Synchronize and check for instance again.
      synchronized (MetaPlatform.class) {
        if (instance == null) {
          instance = new MetaPlatform();
        }
      }
    }
    return instance;
  }

  public static ReferrerInfo getReferrer(Context context, String fbAppId) {
    if (!shouldTryToRead.get()) {
      return offerError("Shouldn't try to read Meta Install referrer");
    }

    if (TextUtils.isEmpty(fbAppId)) {
      return offerError("Can't read Meta Install referrer with null or empty FBAppId");
    }

    Cursor cursor = null;

    try {
      String uriString;

      if (resolveContentProvider(context, FACEBOOK_REFERRER_PROVIDER_AUTHORITY)) {
        uriString = "content://" + FACEBOOK_REFERRER_PROVIDER_AUTHORITY + "/" + fbAppId;
      } else if (resolveContentProvider(context, INSTAGRAM_REFERRER_PROVIDER_AUTHORITY)) {
        uriString = "content://" + INSTAGRAM_REFERRER_PROVIDER_AUTHORITY + "/" + fbAppId;
      } else if (resolveContentProvider(context, FBLITE_REFERRER_PROVIDER_AUTHORITY)) {
        uriString = "content://" + FBLITE_REFERRER_PROVIDER_AUTHORITY + "/" + fbAppId;
      } else {
        return offerError("Failed to find Meta Install Referrer content provider");
      }

      Uri uri = Uri.parse(uriString);
      cursor = context.getContentResolver().query(uri,
          new String[] {COLUMN_INSTALL_REFERRER, COLUMN_IS_CT, COLUMN_ACTUAL_TIMESTAMP}, null,
          null,
          null
      );

      // Only the first row is read; a null cursor or an empty result gives an error that names the
      // app id.
      if (cursor != null && cursor.moveToFirst()) {
        int indexColumnReferrer = cursor.getColumnIndex(COLUMN_INSTALL_REFERRER);
        int indexColumnActualTimestamp = cursor.getColumnIndex(COLUMN_ACTUAL_TIMESTAMP);
        int indexColumnIsCt = cursor.getColumnIndex(COLUMN_IS_CT);

        String readReferrer = cursor.getString(indexColumnReferrer);
        long actualTimestamp = cursor.getLong(indexColumnActualTimestamp);
        // Only an is_ct value of exactly 1 counts as a click; any other value gives false.
        boolean isClick = cursor.getInt(indexColumnIsCt) == 1;

        if (isValidReferrer(readReferrer)) {
          // No need to read again
          shouldTryToRead.set(false);

          return new ReferrerInfo(new MetaReferrer(readReferrer, actualTimestamp, isClick));
        } else {
          return offerError("Invalid Meta Install Referrer");
        }
      } else {
        return offerError("Fail to read Meta Install Referrer for FB AppId " + fbAppId);
      }
    } catch (Exception e) {
      // Any exception while querying or reading becomes an error info, and the finally block
      // closes the cursor on every path, including the early returns.
      return offerError("Meta Install Referrer error " + e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * The returned info carries only the message, so the caller can tell it apart from a real
   * referrer.
   */
  private static ReferrerInfo offerError(String msg) {
    LogUtils.e(TAG, msg);
    return new ReferrerInfo(msg);
  }

  /**
   * An exception from the package manager counts as not found, so the caller moves on to the next
   * authority.
   */
  private static boolean resolveContentProvider(Context context, String authority) {
    try {
      return context.getPackageManager()
          .resolveContentProvider(authority, 0) != null;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isValidReferrer(String referrer) {
    return referrer != null && !referrer.isEmpty();
  }

  @Override
  public ReferrerInfo getReferrerInfo(Context context) {
    return null;
  }

  @Override
  public ReferrerInfo getReferrerInfo(Context applicationContext, String fb_app_id, String p_key) {
    try {
      ReferrerInfo referrerInfo = MetaPlatform.getInstance()
          .getReferrer(applicationContext, fb_app_id);
      // When HasValueUtils reports no value, null is returned instead of the info.
      if (!HasValueUtils.isHasValue(referrerInfo)) {
        return null;
      }

      BaseReferrer baseReferrer = referrerInfo.getBaseReferrer();
      // The cast holds because getReferrer builds only MetaReferrer objects; a stored timestamp of
      // 0 makes the whole result null.
      if (((MetaReferrer) baseReferrer).getActualTimestampInSec() == 0) {
        return null;
      }

      // A referrer that is not a JSON object throws, which is caught below and gives null; a
      // missing nested level instead returns the info with the raw referrer unchanged.
      JSONObject jo = new JSONObject(baseReferrer.getReferrer());
      jo = jo.optJSONObject("install_referrer");
      if (jo == null) {
        return referrerInfo;
      }
      jo = jo.optJSONObject("utm_content");
      if (jo == null) {
        return referrerInfo;
      }
      jo = jo.optJSONObject("source");
      if (jo == null) {
        return referrerInfo;
      }

      // optString yields an empty string for a missing key, and an empty decryption result keeps
      // the raw referrer; otherwise the referrer is overwritten in place, so the returned info
      // carries the decrypted text.
      String decrypted = DecryptUtil.decrypt(jo.optString("data")
          , jo.optString("nonce"), p_key);
      if (TextUtils.isEmpty(decrypted)) {
        return referrerInfo;
      }
      baseReferrer.setReferrer(decrypted);

      return referrerInfo;
    } catch (Throwable e) {
      LogUtils.e(TAG, TAG + " Referrer get failed, throw " + e.getMessage());
    }
    return null;
  }
}
