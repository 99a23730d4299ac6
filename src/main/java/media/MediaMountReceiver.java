/*
 * Reacts to media mount or unmount and USB attach or detach broadcasts. It reloads the
 * LocationsManager's stored locations and then announces the affected location as added or
 * removed. The location is built from the intent's data path, or left null when the intent has no
 * data. Any other action reaches the switch but matches no case, so nothing happens.
 */
package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.brinetro.eds.android.helpers.locations.ExternalStorageLocation;

import com.brinetro.eds.locations.LocationsManager;

//Проверяем получение нового Intent
public class MediaMountReceiver extends BroadcastReceiver {

  public final LocationsManager listener;

  public MediaMountReceiver(LocationsManager listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Without a manager, every broadcast is ignored and nothing is scheduled.
    if(listener == null)
      return;
    ExternalStorageLocation v = null;
    String path = intent.getData() == null ? null : intent.getData().getPath();
    if(path != null) {
      v = new ExternalStorageLocation(context, "ext storage", path, null);
    }
    // A final copy is needed so the anonymous Runnable can capture the location.
    final ExternalStorageLocation vol = v;

    // Every reload runs 3 seconds later, posted to the main thread, which is not held meanwhile.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        switch (intent.getAction()) {
          case Intent.ACTION_MEDIA_MOUNTED:
          case UsbManager.ACTION_USB_DEVICE_ATTACHED:
            listener.loadStoredLocations();
            // vol may be null when the intent carried no data, and it is passed on as is.
            LocationsManager.notifyLocationAdded(context, vol);
            break;
          case Intent.ACTION_MEDIA_UNMOUNTED:
          case Intent.ACTION_MEDIA_REMOVED:
          case UsbManager.ACTION_USB_DEVICE_DETACHED:
            listener.loadStoredLocations();
            LocationsManager.notifyLocationRemoved(context, vol);
            break;
        }
      }
    }, 3000);
  }
}
