package media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.brinetro.eds.android.helpers.locations.ExternalStorageLocation;

import mount.LocationRepository;

//Проверяем получение нового Intent
public class MediaMountReceiver extends BroadcastReceiver {

  public final LocationRepository listener;

  public MediaMountReceiver(LocationRepository listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    LocationRepository l = listener;
    // A null listener returns before the wait and any reload.
    if(l == null)
      return;
    ExternalStorageLocation vol = null;
    String path = intent.getData() == null ? null : intent.getData().getPath();
    // Without a data string vol stays null, and the notify calls receive null.
    if(path != null) {
      vol = new ExternalStorageLocation(context, "ext storage", path, null);
    }

    try {
      // Every reload waits 3 seconds; an interrupt is only printed and the reload still runs.
      Thread.sleep(3000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Actions other than those listed are ignored after the wait.
    switch (intent.getAction()) {
      case Intent.ACTION_MEDIA_MOUNTED:
      case UsbManager.ACTION_USB_DEVICE_ATTACHED:
        l.reloadLocations();
        LocationRepository.notifyLocationAdded(context, vol);
        break;
      case Intent.ACTION_MEDIA_UNMOUNTED:
      case Intent.ACTION_MEDIA_REMOVED:
      case UsbManager.ACTION_USB_DEVICE_DETACHED:
        l.reloadLocations();
        LocationRepository.notifyLocationRemoved(context, vol);
        break;
    }
  }
}
