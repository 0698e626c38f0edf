package com.galriro.hover.control.support;

import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.compatibleView.CameraCompensationPresenter;
import com.galriro.hover.view.HoverActivityHost;

/**
 * Factory which creates the presenter matching the current mode
 */
public class ModeFactory {

    /**
     * Creates all mode handlers and returns the one matching the given mode;
     * unknown modes get the default message handler
     */
    public static BaseHoverPresenter create(PreviewPresenter presenter, HoverActivityHost host, int cmd) {
        // Every call builds all four presenters, though only one is returned; the VideoMode and
        // PhotoMode constructors each run init with the given presenter and host.
        BaseHoverPresenter hoverPresenter = new VideoMode(presenter, host), tmp = new DroneMessageHandler(presenter, host);
        PhotoMode photoMode = new PhotoMode(presenter, host);
        CameraCompensationPresenter compensationPresenter = new CameraCompensationPresenter(presenter, host);
        switch (cmd) {
            case 1:
            case 2:
                hoverPresenter = tmp;
                break;
            // Commands 3 to 6 and 129 keep the VideoMode instance assigned above.
            case 3:
            case 4:
            case 5:
            case 6:
            case 129:
                break;
            case 7:
                hoverPresenter = photoMode;
                break;
            case -1:
                hoverPresenter = compensationPresenter;
                break;
            // Any unlisted command, including 0, gets the same message handler as commands 1 and
            // 2.
            default:
                hoverPresenter = tmp;
                break;
        }
        return hoverPresenter;
    }
}
