// Stand-in for the Pendo SDK (not served by Maven Central): the phases setup reports.
package sdk.pendo.io;

public interface PendoPhasesCallbackInterface {
    void onInitStarted();
    void onInitComplete();
    void onInitFailed();
}
