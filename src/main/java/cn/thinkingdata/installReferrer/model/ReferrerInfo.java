package cn.thinkingdata.installReferrer.model;

/**
 * The result of a platform's read: either a referrer or an error message.
 */
public class ReferrerInfo {

  /**
   * Each constructor sets exactly one of these two fields; the other stays null.
   */
  private BaseReferrer baseReferrer;
  private String errorMsg;

  public ReferrerInfo(BaseReferrer baseReferrer) {
    this.baseReferrer = baseReferrer;
  }

  public ReferrerInfo(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public BaseReferrer getBaseReferrer() {
    return baseReferrer;
  }

  public String getErrorMsg() {
    return errorMsg;
  }
}
