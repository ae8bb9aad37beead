package v1;

import android.app.Application;

/** Stand-in for the host app's Application. */
public class MainApplication extends Application {
}
