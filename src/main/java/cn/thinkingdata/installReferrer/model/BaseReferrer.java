package cn.thinkingdata.installReferrer.model;

/**
 * An install referrer read from one platform.
 */
public abstract class BaseReferrer {

  /**
   * Protected and settable, so the text can be replaced after construction.
   */
  protected String referrer;

  public BaseReferrer(String referrer) {
    this.referrer = referrer;
  }

  public String getReferrer() {
    return referrer;
  }

  public void setReferrer(String referrer) {
    this.referrer = referrer;
  }

  /**
   * Returns the referrer with the platform's own fields as a JSON object string.
   */
  public abstract String toJsonString();
}
