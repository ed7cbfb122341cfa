/*
 * Single callback telling a listener which camera, standard or thermal, has new data.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.CameraType;

public interface CameraDataEventListener {

    /**
     * Called when data from one of the cameras is available
     */
    void onCameraDataAvailable(CameraType cameraType);
}
