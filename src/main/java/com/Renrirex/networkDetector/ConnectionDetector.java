/*
 * Reports whether the device has an active, connected Wi-Fi or mobile network, using the system
 * connectivity service of the context given at construction.
 */
package com.Renrirex.networkDetector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
     
    private Context _context;
 
    public ConnectionDetector(Context context){
        this._context = context;
    }
 
    public boolean isConnectingToInternet(){
         try
	   {
	        ConnectivityManager cm = (ConnectivityManager)

	        _context.getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo ni = cm.getActiveNetworkInfo();

	        // When no network is active, ni is null and reading its type throws; the catch prints
	        // it and the result is false.
	        int netType = ni.getType();

	        if (ni != null && ni.isConnected() && (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE))

	        return true;


	    }catch(Exception e)
	    {  e.printStackTrace(); }

		        return false;
	}
}
