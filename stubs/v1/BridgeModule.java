package v1;

/** Stand-in for the host app's base class of its plug-ins. */
public class BridgeModule {
}
