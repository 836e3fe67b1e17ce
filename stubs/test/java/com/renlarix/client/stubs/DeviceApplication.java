package com.renlarix.client.stubs;

import android.app.Application;

import java.security.Security;

/**
 * Stand-in for the device's process start: installs the AndroidKeyStore stand-in, as the platform
 * installs its keystore provider in every app process.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }
}
