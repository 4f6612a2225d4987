package com.renlevo.dragy;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the bridge loads the plugins: a recreated activity's intent was taken already.
        DragySharePlugin.restored = savedInstanceState != null;
        registerPlugin(DragySharePlugin.class);
        registerPlugin(DragyWidgetPlugin.class);
        registerPlugin(PhotoSyncPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
