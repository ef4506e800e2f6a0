/*
 * Hosts an embedded Cordova web view inside a FrameLayout. Every constructor runs init, which
 * registers the view with ScanMyCarManager and reads config.xml for preferences, the launch url
 * and plugin entries. init then builds the Cordova interface and web view, adds the web view as a
 * full-size child, initializes the plugins and loads the launch url. Back navigation, pause,
 * resume and destroy arrive later through ScanMyCarManager and do nothing while appView is null.
 */
package fr.cynenex.scanmycar.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;

public class ScanMyCarWebView extends FrameLayout {

    private CordovaWebView appView;
    private CordovaPreferences preferences;
    private CordovaInterfaceImpl cordovaInterface;
    private ArrayList<PluginEntry> pluginEntries;
    private AppCompatActivity activity;
    private String launchUrl;

    public ScanMyCarWebView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ScanMyCarWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScanMyCarWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ScanMyCarWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (AppCompatActivity) context;
        // Registers first, so ScanMyCarManager holds this view even if a later step throws.
        ScanMyCarManager.getInstance().setScanMyCarWebView(this);
        // Load config
        loadConfig();

        // Falls back to ERROR when config.xml sets no loglevel preference.
        String logLevel = preferences.getString("loglevel", "ERROR");
        LOG.setLogLevel(logLevel);

        // Order matters: the interface and web view need the preferences loaded above, and
        // createViews needs appView.
        cordovaInterface = makeCordovaInterface();
        appView = makeWebView();
        createViews();

        // Skips Cordova init if the view is already initialized, so plugins are set up only once
        // per web view.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        // Runs after init, once the plugin manager exists.
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        appView.loadUrl(launchUrl);

    }

    /**
     * Load config.
     */
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this.getContext());
        preferences = parser.getPreferences();
        // The hosting activity's intent extras are attached to the preferences alongside the
        // config.xml values.
        preferences.setPreferencesBundle(activity.getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // Gives Cordova's static Config holder this parser, so code that reads Config sees the
        // same settings.
        Config.parser = parser;
    }

    /**
     * Construct the default web view object.
     */
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine());
    }

    protected CordovaWebViewEngine makeWebViewEngine() {
        return CordovaWebViewImpl.createEngine(this.getContext(), preferences);
    }

    protected void createViews() {
        // A generated id avoids clashing with ids in the surrounding layout.
        appView.getView().setId(ViewGroup.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.addView(appView.getView());

        // A non-numeric BackgroundColor throws NumberFormatException, which is printed and leaves
        // the default background.
        if (preferences.contains("BackgroundColor")) {
            try {
                int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
                appView.getView().setBackgroundColor(backgroundColor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        appView.getView().requestFocusFromTouch();
    }

    protected CordovaInterfaceImpl makeCordovaInterface() {
        // onMessage returns null for every id, so plugin messages get no handling from this
        // interface.
        return new CordovaInterfaceImpl(this.activity) {
            @Override
            public Object onMessage(String id, Object data) {
                return null;
            }
        };
    }

    public CordovaInterfaceImpl getCordovaInterface() {
        return cordovaInterface;
    }

    /**
     * Goes back in the web view history; returns true when no web view exists.
     */
    public boolean backHistory() {
        return this.appView != null ? this.appView.backHistory() : true;
    }

    public void backHistoryJs() {
        if (this.appView != null) {
            this.appView.backHistoryJs();
        }
    }

    public void onPause() {
        if (this.appView != null) {
            // Passes keepRunning as true to Cordova's pause handling.
            this.appView.handlePause(true);
        }
    }

    /**
     * Resumes the web view.
     */
    public void onResume() {
        if (this.appView != null) {
            this.appView.handleResume(true);
        }
    }

    /**
     * Unregisters the services and destroys the web view engine.
     */
    public void destroy() {
        if (this.appView != null) {
            // Services are unregistered first, while the engine is still alive to be destroyed
            // next.
            appView.getEngine().getCordovaWebView().unregisterServices();
            this.appView.getEngine().destroy();
        }
    }


}
