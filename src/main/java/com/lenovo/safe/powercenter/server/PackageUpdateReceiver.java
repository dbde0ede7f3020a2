/*
 * Restarts all of this app's services when a package-replaced broadcast targets a component in
 * this app's own package.
 */
package com.lenovo.safe.powercenter.server;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PackageUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			 
			// A broadcast without an explicit component is ignored.
			ComponentName cn = intent.getComponent();	
			if(cn != null)
			{
				String s1 = cn.getPackageName() ;
				String s2 = context.getPackageName() ;
				if(s2 != null && s2.equals(s1))
				{			
					ServiceLauncher.startAllServices(context);
				}
			}
		}
	}
}
