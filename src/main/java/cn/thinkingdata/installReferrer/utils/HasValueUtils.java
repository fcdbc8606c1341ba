package cn.thinkingdata.installReferrer.utils;

import cn.thinkingdata.installReferrer.model.ReferrerInfo;

public class HasValueUtils {

  /**
   * True when the info is not null and holds a referrer.
   */
  public static boolean isHasValue(ReferrerInfo referrerInfo) {
    // An info that carries only an error message counts as having no value.
    return referrerInfo != null && referrerInfo.getBaseReferrer() != null;
  }
}
