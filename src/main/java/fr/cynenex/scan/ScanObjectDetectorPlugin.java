package fr.cynenex.scan;

import fr.cynenex.scanmycar.core.ScanMyCarManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin "ScanObjectDetector" of the page. Actions: "start" [webViewWidth, webViewHeight]
 * shows the camera in the ScanMyCarCameraView and keeps the callback, which then receives each
 * frame's detected objects; "stop" removes the camera; "flashOn" and "flashOff"; "getLabels".
 */
public class ScanObjectDetectorPlugin extends CordovaPlugin {

    private CameraXFragment cameraXFragment;
    private CallbackContext scanCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            start(args.getInt(0), args.getInt(1), callbackContext);
            return true;
        }
        if (!action.equals("stop") && !action.equals("flashOn") && !action.equals("flashOff") && !action.equals("getLabels")) {
            return false;
        }
        if (cameraXFragment == null) {
            callbackContext.error("The scan is not started");
            return true;
        }
        switch (action) {
            case "stop":
                CameraXFragment fragment = cameraXFragment;
                cameraXFragment = null;
                cordova.getActivity().runOnUiThread(() -> {
                    cordova.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    callbackContext.success();
                });
                break;
            case "flashOn":
                cameraXFragment.turnOnFlashLight();
                callbackContext.success();
                break;
            case "flashOff":
                cameraXFragment.turnOffFlashLight();
                callbackContext.success();
                break;
            default:
                callbackContext.success(new JSONArray(cameraXFragment.getLabels()));
                break;
        }
        return true;
    }

    /**
     * The detector is made before the fragment is shown: when it cannot be made, the callback gets
     * the error and the screen is left as it was.
     */
    private void start(int widthWebView, int heightWebView, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            CameraXFragment fragment = new CameraXFragment();
            try {
                fragment.createDetector();
            } catch (Exception | UnsatisfiedLinkError e) {
                callbackContext.error("Scan detector unavailable: " + e.getMessage());
                return;
            }
            fragment.setWidthWebView(widthWebView);
            fragment.setHeightWebView(heightWebView);
            fragment.setScanObjectDetector(this);
            scanCallbackContext = callbackContext;
            cameraXFragment = fragment;
            cordova.getActivity().getSupportFragmentManager().beginTransaction()
                    .add(ScanMyCarManager.getInstance().getScanMyCarCameraView().getId(), fragment)
                    .commit();
        });
    }

    /**
     * Sends one frame's objects to the start callback, which stays open for the next frames.
     */
    public void onFoundObjects(JSONObject objects) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, objects);
        result.setKeepCallback(true);
        scanCallbackContext.sendPluginResult(result);
    }
}
