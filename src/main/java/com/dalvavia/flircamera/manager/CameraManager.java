/*
 * Routes capture and preview requests to a CameraHandler. It also routes them to a FlirHandler
 * when the IR module was reported installed at construction. Both handlers report through one
 * shared CameraHandlerEventListener, which forwards availability to the activity, passes finished
 * images to the FileSaveWorker and clears the per-type in-progress flags that canCapture() checks.
 * capture() acts only when canCapture() allows it, and then starts the handler for the configured
 * application state. A Flir capture also needs a frame set through setFlirData(), and that frame
 * is cleared after every Flir result.
 */
package com.dalvavia.flircamera.manager;

import android.graphics.SurfaceTexture;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.CameraEventListener;
import com.dalvavia.flircamera.CameraHandler;
import com.dalvavia.flircamera.CameraHandlerEventListener;
import com.dalvavia.flircamera.FileSaveWorker;
import com.dalvavia.flircamera.FlirHandler;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.view.MainActivity;

import java.nio.ByteBuffer;

/**
 * Handles and manages both the {@code Camera} and the {@code Flir} camera.
 * Will perform the appropriate actions if a capture is requested.
 * <p>
 * If {@link FlirHandler} is not available (e.g. Flir module
 * is not installed) this manager will work as expected and only take
 * care of the standard {@code Camera} integration.
 */
public class CameraManager {
	public enum CameraState {Ready, Busy}
	
	
	private final ConfigurationManager configurationManager;
	private final FileSaveWorker fileWorker;
	private       CameraEventListener cameraEventListener;
	private       CameraHandler       cameraHandler;
	private       FlirHandler         flirHandler;
	private CameraState cameraState;
	/**
	 * Set by capture() and cleared only by the callbacks below, so a capture that never reports
	 * back keeps canCapture() false.
	 */
	private       boolean             cameraCaptureInProgress;
	private       boolean             flirCaptureInProgress;
	/**
	 * Field initializers run before the constructor body, so this listener is non-null when it is
	 * handed to the handlers there.
	 */
	private final CameraHandlerEventListener cameraHandlerEventListener = new CameraHandlerEventListener() {
		@Override
		public void onReady(CameraType cameraType) {
			cameraEventListener.onAvailable(cameraType);
		}
		
		@Override
		public void onFailed(CameraType cameraType) {
			cameraEventListener.onNotAvailable(cameraType);
		}
		
		@Override
		public void onCaptureComplete(CameraType cameraType, byte[] data, Exif exif) {
			// Saving is queued before the flag is cleared, so canCapture() stays false until the
			// image has been handed off.
			captureComplete(cameraType, data, exif);
			switch (cameraType) {
				case Camera:
					cameraCaptureInProgress = false;
					break;
				case Flir:
					flirCaptureInProgress = false;
					break;
			}
		}
		
		@Override
		public void onCaptureFailed(CameraType cameraType) {
			captureFailed(cameraType);
			switch (cameraType) {
				case Camera:
					cameraCaptureInProgress = false;
					break;
				case Flir:
					flirCaptureInProgress = false;
					break;
			}
		}
	};
	
	public CameraManager(
			FileSaveWorker fileWorker,
			ConfigurationManager configurationManager,
			MainActivity cameraEventListener) {
		this.fileWorker           = fileWorker;
		this.configurationManager = configurationManager;
		this.cameraEventListener  = cameraEventListener;
		setCameraState(CameraState.Ready);
		
		this.cameraHandler = new CameraHandler(cameraHandlerEventListener, cameraEventListener);
		// flirHandler stays null unless the module is reported installed here. Later changes to
		// that flag never create it, which is why handleFlir() checks both.
		if (this.configurationManager.isIrModuleInstalled()) {
			this.flirHandler = new FlirHandler(cameraHandlerEventListener, cameraEventListener);
		}
	}
	
	private void captureComplete(CameraType cameraType, byte[] data, Exif exif) {
		fileWorker.saveImage(data, exif, cameraType, cameraEventListener);
		
		// With its data cleared, the next Flir capture() is skipped until setFlirData() supplies a
		// new frame.
		if (cameraType == CameraType.Flir) {
			setFlirData(null, null);
		}
	}
	
	private void captureFailed(CameraType cameraType) {
		CameraApplication.error("Capture failed!");
		
		if (cameraType == CameraType.Flir) {
			setFlirData(null, null);
		}
		if (cameraType == CameraType.Camera) {
			stopPreview();
			startPreview();
		}
	}
	
	public void setCameraState(CameraState cameraState) {
		this.cameraState = cameraState;
	}
	
	public CameraState getCameraState() {
		return cameraState;
	}
	
	public boolean handleFlir() {
		return flirHandler != null && configurationManager.isIrModuleInstalled();
	}
	
	public void capture() {
		if (!canCapture()) {
			return;
		}
		
		if (configurationManager.getFlashEnabled()) {
			Platform.flash(1000);
		}
		
		//Handle Camera
		if (configurationManager.getConfiguration().applicationState == CameraApplication.ApplicationState.Camera) {
			cameraCaptureInProgress = true;
			cameraHandler.capture();
		}
		
		//Handle Flir
		if (configurationManager.getConfiguration().applicationState == CameraApplication.ApplicationState.Flir) {
			// Without a frame this request does nothing and sets no flag.
			if (handleFlir() && flirHandler.data != null) {
				flirCaptureInProgress = true;
				flirHandler.capture();
			}
		}
	}
	
	/**
	 * The camera flag counts only in the Camera state, but the Flir flag blocks capturing in every
	 * state whenever handleFlir() is true.
	 */
	public synchronized boolean canCapture() {
		//Check if Camera is busy and available
		if (configurationManager.getConfiguration().applicationState == CameraApplication.ApplicationState.Camera) {
			if (cameraCaptureInProgress) {
				return false;
			}
		}
		//Check if Flir is busy and available
		if (handleFlir()) {
			if (flirCaptureInProgress) {
				return false;
			}
		}
		//Capture is possible if the save queue has room
		return !fileWorker.isQueueFull();
	}
	
	public void startPreview() {
		cameraHandler.startPreview();
	}
	
	public void stopPreview() {
		cameraHandler.stopPreview();
	}
	
	/**
	 * Camera and Flir will be opened asynchronously, so that it is possible to
	 * perform other tasks at the same time.
	 */
	public void openHandlersAsync() {
		// Neither thread is joined, so this method returns before open() finishes, and callers
		// cannot assume the handlers are open yet.
		new Thread(new Runnable() {
			@Override
			public void run() {
				cameraHandler.open();
			}
		}).start();
		
		if (handleFlir()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					//noinspection ConstantConditions
					flirHandler.open();
				}
			}).start();
		}
	}
	
	public void setPreviewTexture(SurfaceTexture previewTexture) {
		cameraHandler.setPreviewTexture(previewTexture);
	}
	
	public void setParameters(int width, int height) {
		cameraHandler.setParameters(width, height);
	}
	
	private void release() {
		cameraHandler.release();
	}
	
	public void close() {
		// The preview is stopped and its texture detached before the camera is released.
		stopPreview();
		setPreviewTexture(null);
		release();
		
		if (handleFlir()) {
			//noinspection ConstantConditions
			flirHandler.close();
		}
	}
	
	/**
	 * A null buffer clears both fields and ignores flirInfo. Otherwise the buffer's whole backing
	 * array is stored regardless of its position or limit, so a buffer without an accessible array
	 * throws. In that case flirInfo must also be non-null for clone(). Nothing is kept while
	 * flirHandler is null.
	 */
	public void setFlirData(ByteBuffer data, FlirInfo flirInfo) {
		if (data == null) {
			if (flirHandler != null) {
				flirHandler.data     = null;
				flirHandler.flirInfo = null;
			}
			return;
		}
		
		if (flirHandler != null) {
			flirHandler.data     = data.array();
			flirHandler.flirInfo = (FlirInfo) flirInfo.clone();
		}
	}
	
}
