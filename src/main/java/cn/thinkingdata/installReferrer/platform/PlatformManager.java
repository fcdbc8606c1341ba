package cn.thinkingdata.installReferrer.platform;

import android.content.Context;

import cn.thinkingdata.installReferrer.model.ReferrerInfo;

/**
 * The core's way into an install referrer platform plug-in.
 */
public interface PlatformManager {

  ReferrerInfo getReferrerInfo(Context context);

  /**
   * In the Meta tests, appId is the Facebook app id and pKey is the hex AES key.
   */
  ReferrerInfo getReferrerInfo(Context context, String appId, String pKey);
}
