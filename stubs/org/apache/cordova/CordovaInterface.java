// Stand-in for org.apache.cordova.CordovaInterface: what a plugin gets of its host.
package org.apache.cordova;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    AppCompatActivity getActivity();

    ExecutorService getThreadPool();

    Object onMessage(String id, Object data);
}
