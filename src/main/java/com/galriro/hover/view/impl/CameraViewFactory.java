/*
 * Picks the view for a capture mode: -1 gives CameraCompensationView, 7 gives CameraControlPanel,
 * 3 to 6 and 129 keep SpinOrbitPanel, and 1, 2 and any other value give CameraCaptureView.
 */
package com.galriro.hover.view.impl;

import com.galriro.hover.compatibleView.CameraCompensationView;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.HoverMainView;

/**
 * 控制相机视图工厂类 (针对不同的模式构建)
 */

public class CameraViewFactory   {

    /**
     * Each call builds all four candidates with the same presenter and returns only the one the
     * switch selects.
     */
    public static HoverMainView createCameraView(HoverController presenter, HoverActivityHost activityHost, int captureMode) {
        CameraCaptureView capture = new CameraCaptureView(presenter);
        HoverMainView view = new SpinOrbitPanel(presenter);
        CameraControlPanel alternateView = new CameraControlPanel(presenter);
        CameraCompensationView sensorView = new CameraCompensationView(presenter);

        switch (captureMode) {
            case -1:
                view = sensorView;
                break;
            case 1:
            case 2:
                view = capture;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 129:
                break;
            case 7:
                view = alternateView;
                break;
            default:
                view = capture;
                break;

        }
        return view;
    }
}
