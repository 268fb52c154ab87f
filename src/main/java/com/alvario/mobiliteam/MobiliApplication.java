/*
 * Starts ACRA crash reporting as the application process starts, sending reports to the address in
 * the annotation unless the mobiliteam.reportUri system property names another.
 */
package com.alvario.mobiliteam;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	        formKey = "",
	        formUri = "https://203.0.113.10:8892/sendmail.php"
	)

public class MobiliApplication extends Application {
	@Override
	public void onCreate() {
	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	    // A run off the device (tests, the stand-in server) names its own report address
	    if (System.getProperty("mobiliteam.reportUri") != null)
	        ACRA.getConfig().setFormUri(System.getProperty("mobiliteam.reportUri"));
	    super.onCreate();
	}
}
