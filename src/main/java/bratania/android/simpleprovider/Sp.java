package bratania.android.simpleprovider;

/**
 * Constants of the SimpleProvider library.
 */
public final class Sp
{

  /**
   * Turns on debug logging.
   */
  public static final boolean DEBUG = false;

  /**
   * Log tag.
   */
  public static final String TAG = "SP::EAFFE9CF::31.9.1";

  /**
   * Prefix of the provider's query parameters (see {@link SimpleContract}).
   */
  public static final String UUID = "8f0c7dd3-8671-464d-982e-fa8d93658938";

  /**
   * Constants holder, so instantiation is blocked.
   */
  private Sp()
  {}

}
