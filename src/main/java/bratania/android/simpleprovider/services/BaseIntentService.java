/*
 * Holds a partial wake lock for the service's whole lifetime, when enabled. onCreate asks
 * shouldUseWakeLock, which reads a meta-data flag that defaults to true, and checks the WAKE_LOCK
 * permission before acquiring. onDestroy releases the lock if it is held and then sets the
 * destroyed flag, which subclasses read through isDestroyed.
 */
package bratania.android.simpleprovider.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.simpleprovider.Sp;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Permissions;

@Permissions(names = { android.Manifest.permission.WAKE_LOCK }, required = false, description = "Used for the service's entire lifetime")
public abstract class BaseIntentService extends IntentService
{

  private static final String CLASSNAME = BaseIntentService.class.getName();

  public static final String METADATA_SHOULD_USE_WAKE_LOCK = "shouldUseWakeLock";

  /**
   * Reads {@link #METADATA_SHOULD_USE_WAKE_LOCK} from the service's meta-data, defaults to {@code true}.
   */
  protected boolean shouldUseWakeLock()
  {
    // Starts as true, so a service with no meta-data, or a failed lookup, still asks for a wake
    // lock.
    boolean result = true;
    try
    {
      final ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(this, this.getClass()),
                                                                         PackageManager.GET_META_DATA);
      // metaData is null when the service declares no meta-data entries, and then the default
      // stays.
      if (serviceInfo.metaData != null)
        result = serviceInfo.metaData.getBoolean(METADATA_SHOULD_USE_WAKE_LOCK, true);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
    }
    return result;
  }// shouldUseWakeLock()

  private PowerManager.WakeLock wakeLock;

  private volatile boolean destroyed = false;

  public BaseIntentService(@NonNull String name)
  {
    super(name);
  }// <init>()

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#onCreate()");

    // Reset on each creation; it is volatile so that a read from the intent-handling worker thread
    // sees the main thread's write.
    destroyed = false;
    // The lock is only requested when the permission is granted, so a missing permission just
    // skips it.
    if (shouldUseWakeLock()
        && checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
    {
      wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                                      CLASSNAME);
      wakeLock.acquire();
    }
  }// onCreate()

  @Override
  public void onDestroy()
  {
    if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#onDestroy()");

    try
    {
      // wakeLock stays null when no lock was requested, and isHeld keeps an unheld lock from being
      // released.
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
    catch (Throwable t)
    {
      Log.e("SP::EAFFE9CF::31.9.1", t.getMessage(), t);
    }

    destroyed = true;
    super.onDestroy();
  }// onDestroy()

  /**
   * See {@link #onDestroy()}.
   */
  protected boolean isDestroyed()
  {
    return destroyed;
  }// isDestroyed()

}
