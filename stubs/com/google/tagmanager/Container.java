// Stand-in for com.google.tagmanager.Container of the legacy Google Tag Manager SDK (v3), which is
// not served by any public repository: an opened container, known by its id, until it is closed.
package com.google.tagmanager;

public class Container {

    private final TagManager tagManager;
    private final String containerId;

    Container(TagManager tagManager, String containerId) {
        this.tagManager = tagManager;
        this.containerId = containerId;
    }

    public void close() {
        tagManager.closeContainer(containerId);
    }

    public interface Callback {

        void containerRefreshBegin(Container container, RefreshType refreshType);

        void containerRefreshSuccess(Container container, RefreshType refreshType);

        void containerRefreshFailure(Container container, RefreshType refreshType, RefreshFailure refreshFailure);
    }

    public enum RefreshType {
        SAVED
    }

    /**
     * No failure is ever reported: the stand-in opens containers without any network request.
     */
    public enum RefreshFailure {
    }
}
