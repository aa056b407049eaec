package com.ixvimex.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

/**
 * Delivers a location from the "com.ixvimex.location" extra; intents without it are dropped. The
 * registered flag is only what callers set.
 */
public abstract class GPSServiceReceiver extends BroadcastReceiver {
  public abstract void onLocationReceive(Location loc);
  private boolean registered = false;

  @Override
  public void onReceive(Context context, Intent intent) {
	  Location newLoc = (Location)intent.getParcelableExtra("com.ixvimex.location");
	  if(newLoc != null)
    	onLocationReceive(newLoc);
  }
  
  
  public boolean isRegistered(){
	  return registered;
  }
  public void setRegistered(boolean on){
	  registered = on;
  }

}
