package ie.galletro.arklowcumobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova's activity, with the plugins of res/xml/config.xml, on the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: Cordova's onCreate loads config.xml, which sets launchUrl.
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
