/*
 * Abstract base for presenters that work between a HoverController, a HoverActivityHost view and a
 * drone link. attach stores all three, and subclasses read them from the protected fields.
 * Subclasses must supply start, packet and payload handling, applying camera settings, and
 * release. The other hooks are empty defaults that a subclass overrides only when it needs them.
 */
package com.galriro.hover.control;

import com.galriro.hover.PayloadParser;
import com.galriro.hover.control.support.PreviewPresenter;
import com.galriro.hover.view.HoverActivityHost;

public abstract class BaseHoverPresenter {

    protected HoverController controller;
    protected HoverActivityHost hoverView;
    /**
     * This is the core.camera HoverController, a different type from the HoverController interface
     * in this package, so it is written with its full name.
     */
    protected com.galriro.core.camera.HoverController droneLink;

    /**
     * Call this before any subclass method uses the fields. The drone link is read from the
     * controller once, here, so a later change on the controller is not seen until attach runs
     * again. Because a PreviewPresenter is stored in a HoverController field, PreviewPresenter
     * must implement that interface.
     */
    protected void attach(PreviewPresenter controller, HoverActivityHost hoverView) {
        this.controller = controller;
        this.hoverView = hoverView;
        this.droneLink = controller.getDroneLink();
    }

    public abstract void start();

    public abstract void handlePayload(PayloadParser payloadParser, boolean following);

    public abstract boolean handlePacket(byte[] bytes);

    public abstract void applyCameraSettings();

    public abstract void release();

    public void showRecordTime(String message) {
    }

    public void onFlashModeChanged() {
    }

    public void refreshRecordingUi() {
    }

    public void onFollowStarted() {
    }

    public void startTracking(int trackMode) {
    }

    public void onPause() {
    }

    public void onDisconnect() {
    }

    public void onResume() {
    }
}
