package cn.thinkingdata.meta;

import android.content.Context;

import cn.thinkingdata.installReferrer.model.ReferrerInfo;
import cn.thinkingdata.installReferrer.platform.PlatformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does the core's part under Robolectric with the Meta app and row that the system
 * properties give, and prints what MetaPlatform returns and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaReferrerExample {

  /**
   * Install the provider only when an authority is given; without one, no Meta app is present for
   * the read. Non-numeric actualTimestamp or isCt properties throw NumberFormatException.
   */
  @Test
  public void run() {
    ShadowLog.stream = System.out;
    Context context = RuntimeEnvironment.getApplication();
    String authority = System.getProperty("authority", "");
    String fbAppId = System.getProperty("fbAppId", "");
    if (!authority.isEmpty()) {
      StubMetaAppProvider.install(context, authority, fbAppId, System.getProperty("referrer", ""),
          Long.parseLong(System.getProperty("actualTimestamp", "0")),
          Integer.parseInt(System.getProperty("isCt", "0")));
    }

    PlatformManager platform = MetaPlatform.getInstance();
    // pKey has no default, so it is passed as null when the property is unset.
    ReferrerInfo info = platform.getReferrerInfo(context, fbAppId, System.getProperty("pKey"));
    System.out.println(info == null ? "No Meta install referrer"
        : info.getBaseReferrer().toJsonString());
  }
}
