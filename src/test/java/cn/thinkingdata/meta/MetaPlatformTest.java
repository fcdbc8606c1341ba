/*
 * Tests MetaPlatform under Robolectric against in-memory Meta app providers, both through its
 * static getReferrer and through getReferrerInfo as the core calls it with a key. A read clears
 * the static shouldTryToRead flag, so allowRead sets it again before each test and between reads
 * within one test.
 */
package cn.thinkingdata.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.thinkingdata.installReferrer.platform.PlatformManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaPlatformTest {

  /**
   * Provider authorities of two Meta apps; the tests use both to show either is read.
   */
  private static final String FACEBOOK = "com.facebook.katana.provider.InstallReferrerProvider";
  private static final String INSTAGRAM = "com.instagram.contentprovider.InstallReferrerProvider";
  /**
   * Hex key passed as pKey, with which the core decrypts ENCRYPTED's data and nonce.
   */
  private static final String KEY =
      "82414fafaf0b66e62f702ec948c758398a592874c8cbfe88fdfb628d95967947";
  /**
   * A JSON referrer carrying encrypted campaign data under install_referrer.utm_content.source,
   * the shape the core path decrypts.
   */
  private static final String ENCRYPTED = "{\"install_referrer\":{\"utm_content\":{\"source\":{"
      + "\"data\":\"9be22ba8797f4e7c260d90de9b7f76d9bc1b210f9e28195e663015c8a58355df\","
      + "\"nonce\":\"41bd07c8e4f2f9f7b8c694a5\"}}}}";

  private final Context context = RuntimeEnvironment.getApplication();
  private final PlatformManager platform = MetaPlatform.getInstance();

  @Before
  public void allowRead() throws Exception {
    // The flag is a private static AtomicBoolean, so it is reset through reflection.
    Field field = MetaPlatform.class.getDeclaredField("shouldTryToRead");
    field.setAccessible(true);
    ((AtomicBoolean) field.get(null)).set(true);
  }

  @Test
  public void readsReferrer() {
    StubMetaAppProvider.install(context, INSTAGRAM, "42", "utm_source=x", 1700000000L, 1);
    // The static read gives a MetaReferrer even for a plain, non-JSON referrer.
    MetaReferrer referrer = (MetaReferrer) MetaPlatform.getReferrer(context, "42").getBaseReferrer();
    assertEquals("utm_source=x", referrer.getReferrer());
    assertEquals(1700000000L, referrer.getActualTimestampInSec());
  }

  @Test
  public void coreGetsDecryptedReferrer() {
    StubMetaAppProvider.install(context, FACEBOOK, "42", ENCRYPTED, 1700000000L, 0);
    assertEquals("{\"ad_id\":\"6045\"}",
        platform.getReferrerInfo(context, "42", KEY).getBaseReferrer().getReferrer());
  }

  @Test
  public void referrerAsJsonClickOnlyForIsCtOne() throws Exception {
    StubMetaAppProvider.install(context, FACEBOOK, "1", "a", 5L, 1);
    // Both rows go under one authority; reading "1" afterwards relies on the first row surviving
    // the second install.
    StubMetaAppProvider.install(context, FACEBOOK, "2", "b", 6L, 2);
    JSONObject json = new JSONObject(
        MetaPlatform.getReferrer(context, "1").getBaseReferrer().toJsonString());
    assertEquals("a", json.getString("referrer"));
    assertEquals(5L, json.getLong("actualTimestampInSec"));
    assertEquals(true, json.getBoolean("isClick"));
    // Without this reset the second read would be refused.
    allowRead();
    json = new JSONObject(MetaPlatform.getReferrer(context, "2").getBaseReferrer().toJsonString());
    assertEquals(false, json.getBoolean("isClick"));
  }

  @Test
  public void readErrors() {
    // An empty app id or one with no installed provider yields an error message here, while the
    // core path yields null.
    assertNotNull(MetaPlatform.getReferrer(context, "").getErrorMsg());
    assertNotNull(MetaPlatform.getReferrer(context, "1").getErrorMsg());
    assertNull(platform.getReferrerInfo(context, "1", KEY));
    StubMetaAppProvider.install(context, INSTAGRAM, "1", "a", 5L, 1);
    StubMetaAppProvider.install(context, FACEBOOK, "2", "", 5L, 1);
    assertNotNull(MetaPlatform.getReferrer(context, "1").getErrorMsg());
    assertNotNull(MetaPlatform.getReferrer(context, "2").getErrorMsg());
  }

  @Test
  public void coreNullForZeroTimestampOrNonJson() throws Exception {
    // The core path is stricter than getReferrer: a zero timestamp, or a referrer that is not
    // JSON, gives null.
    StubMetaAppProvider.install(context, FACEBOOK, "1", ENCRYPTED, 0L, 1);
    StubMetaAppProvider.install(context, FACEBOOK, "2", "utm_source=x", 5L, 1);
    assertNull(platform.getReferrerInfo(context, "1", KEY));
    allowRead();
    assertNull(platform.getReferrerInfo(context, "2", KEY));
  }

  @Test
  public void coreKeepsRawReferrerForWrongKeyOrNoSource() throws Exception {
    String noSource = "{\"install_referrer\":{\"utm_content\":{}}}";
    StubMetaAppProvider.install(context, FACEBOOK, "1", ENCRYPTED, 5L, 1);
    StubMetaAppProvider.install(context, FACEBOOK, "2", noSource, 5L, 1);
    // Replacing each '0' in the key makes decryption fail, and the core then keeps the undecrypted
    // referrer.
    assertEquals(ENCRYPTED, platform.getReferrerInfo(context, "1", KEY.replace('0', '1'))
        .getBaseReferrer().getReferrer());
    allowRead();
    assertEquals(noSource, platform.getReferrerInfo(context, "2", KEY).getBaseReferrer().getReferrer());
  }

  @Test
  public void secondReadIsRefused() {
    StubMetaAppProvider.install(context, FACEBOOK, "1", "a", 5L, 1);
    MetaPlatform.getReferrer(context, "1");
    // With no reset after the first read, the second is refused with this exact message.
    assertEquals("Shouldn't try to read Meta Install referrer",
        MetaPlatform.getReferrer(context, "1").getErrorMsg());
  }
}
