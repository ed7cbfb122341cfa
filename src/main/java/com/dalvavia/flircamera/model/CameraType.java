/*
 * The two image sources, which choose the file name prefix and the save path in StorageManager.
 */
package com.dalvavia.flircamera.model;

public enum CameraType {
	Camera,
	Flir
}
