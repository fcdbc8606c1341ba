/*
 * Holds a referrer string kept by the base class, plus the time the provider reports and a click
 * flag, and writes all three into a JSON object for output.
 */
package cn.thinkingdata.meta;

import cn.thinkingdata.installReferrer.model.BaseReferrer;
import cn.thinkingdata.installReferrer.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaReferrer extends BaseReferrer {

  private final long actualTimestampInSec;
  private final boolean isClick;

  public MetaReferrer(String referrer, long actualTimestampInSec, boolean isClick) {
    super(referrer);
    this.actualTimestampInSec = actualTimestampInSec;
    this.isClick = isClick;
  }

  @Override
  public String toJsonString() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("referrer", super.referrer);
      jsonObject.put("actualTimestampInSec", actualTimestampInSec);
      jsonObject.put("isClick", isClick);
    } catch (JSONException e) {
      // On a put failure the error is logged and the fields added before it are still returned.
      LogUtils.e("MetaReferrer", " toJson error: " + e.getMessage());
    }
    return jsonObject.toString();
  }

  public long getActualTimestampInSec() {
    return actualTimestampInSec;
  }
}
