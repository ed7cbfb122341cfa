/*
 * A GL surface view that is also its own renderer and draws either the live camera preview or the
 * FLIR thermal image, depending on the configuration's application state. onSurfaceChanged wraps
 * the camera preview texture in a SurfaceTexture and asks the camera manager to open its handlers,
 * and onCameraReady then binds that texture and starts the preview. Each camera frame triggers
 * onFrameAvailable, which also pulls a FLIR image from native code when enabled and requests a
 * render; onDrawFrame then picks the camera or FLIR path. Frames are drawn only on request, the
 * Handler carries requests from other threads onto its own thread, and shared state is guarded by
 * this object's monitor.
 */
package com.dalvavia.flircamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.CameraDataEventListener;
import com.dalvavia.flircamera.FlirHandler;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.manager.PaletteManager;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Configuration;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.model.PaletteType;
import com.dalvavia.flircamera.view.gl.CameraPreview;
import com.dalvavia.flircamera.view.gl.FlirPreview;
import com.dalvavia.flircamera.view.gl.PaletteTexture;
import com.dalvavia.flircamera.view.gl.texample2.GLText;

import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Message codes handled by the handler below; RENDER_CAMERA also turns on camera drawing
     * before it requests a render.
     */
    public static final int REQUEST_RENDER = 0;
    public static final int RENDER_CAMERA = 1;
    public static final int SET_UNIT = 2;
    public static final int SET_PALETTE = 3;

    /**
     * Destination for FlirNative.getImage, sized 80 * 60 * 4 chars; handleFlir also falls back to
     * 80x60 when no FlirInfo has arrived yet.
     */
    private final char[] mFlirImageData = new char[80 * 60 * 4];
    private final FlirPreview mFlirPreview = new FlirPreview();
	private final CameraPreview mCameraPreview = new CameraPreview();
    /**
     * Created in onSurfaceChanged over the camera preview's texture. It is null before that and
     * after destroy, and while it is null onDrawFrame draws nothing.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Projection times view, recomputed at the start of every draw.
     */
    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
	/**
	 * Set only by the RENDER_CAMERA message, which onCameraReady sends; renderFlir is set by
	 * onFlirReady and cleared by destroy.
	 */
	private boolean renderCamera;
	private boolean renderFlir;
	private Configuration currentConfiguration;
    private int mWidth;
    private int mHeight;
    /**
     * Set by callers and consumed by whichever draw path runs next, which resets it so one request
     * produces one capture.
     */
    private boolean captureRequested = false;
	FlirInfo mFlirInfo;
    /**
     * Ensures the FLIR data-available callback fires only once per instance.
     */
    private boolean hasNotifiedUIAboutFlirReady;
    private CameraDataEventListener cameraDataEventListener;
    /**
     * Must be assigned before the surface changes, because onSurfaceChanged, the handler and the
     * capture runnables dereference it.
     */
    public CameraApplication cameraApplication;
    /**
     * One GL texture per palette type, filled on the GL thread in onSurfaceCreated and looked up
     * by the configuration's selected palette.
     */
    private HashMap<PaletteType, PaletteTexture> paletteTextures = new HashMap<PaletteType, PaletteTexture>(PaletteManager.getPalettes().size());
    private Context mContext;

	public MainGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
		init();
	}
	public MainGLSurfaceView(Context context) {
		super(context);
        mContext = context;
		init();
	}

    /**
     * Called from onSurfaceCreated, where mWidth and mHeight still hold the last surface size, or
     * zero the first time; both draw paths set the viewport again on every frame.
     */
    private void setCameraViewports() {
        if (getCurrentConfiguration().applicationState == CameraApplication.ApplicationState.Camera) {
            mCameraPreview.setViewport(mWidth, mHeight, false);
        } else {
            mFlirPreview.setViewport(mWidth, mHeight, false);
        }
    }

    /**
     * Defers the palette switch to the handler, which reads selectedPalette at handling time, so
     * the configuration must be updated before this call.
     */
    public synchronized void paletteOnClick() {
    	handler.sendEmptyMessage(SET_PALETTE);
    }

    public synchronized void setUnit() {
    	handler.sendEmptyMessage(SET_UNIT);
    }

    public void setCameraDataEventListener(CameraDataEventListener cameraDataEventListener) {
    	this.cameraDataEventListener = cameraDataEventListener;
    }

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the view; messages sent from the GL or camera threads are handled there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_RENDER:
				requestRender();
				break;
			case RENDER_CAMERA:
				renderCamera = true;
				requestRender();
				break;
			case SET_PALETTE:
                // onSurfaceCreated sends this message itself after filling the map; a message
                // handled before that finds an empty map and passes null.
                mFlirPreview.setPaletteTexture(paletteTextures.get(getCurrentConfiguration().selectedPalette));
				break;
			case SET_UNIT:
				mFlirPreview.setUnit(cameraApplication.configurationManager.getSelectedUnit());
				break;
			}
		}
	};

	/**
	 * Both previews get the context first. The GL version must be set before setRenderer, and the
	 * render mode after it. WHEN_DIRTY means frames are drawn only on requestRender.
	 */
	private void init() {
		mFlirPreview.init(mContext);
		mCameraPreview.init(mContext);
		setEGLContextClientVersion(3);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Stops FLIR drawing and detaches and releases the SurfaceTexture so no further frame
	 * callbacks arrive; after this, onDrawFrame returns early.
	 */
	public synchronized void destroy() {
        CameraApplication.debug("MainGLSurfaceView::destroy");
		renderFlir = false;
		if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// // Renderer
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void onSurfaceCreated(GL10 unused, EGLConfig config) {
        CameraApplication.debug("MainGLSurfaceView::onSurfaceCreated");
	    // Turning off density scaling keeps each palette bitmap at its source pixel size when it
	    // is turned into a texture.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inScaled = false;
        for (Palette palette : PaletteManager.getPalettes()) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), palette.getTextureResourceId(), options);
            PaletteTexture paletteTexture = new PaletteTexture();
            paletteTexture.init(bitmap);
            paletteTextures.put(palette.getType(), paletteTexture);
            // The bitmap is recycled as soon as init returns, so PaletteTexture.init must be
            // finished with its pixels by then.
            bitmap.recycle();
        }
        // Re-applies the selected palette now that the textures exist.
        paletteOnClick();

		// The font and the preview GL objects are created here because the GL context exists only
		// from this callback on.
		GLText glText = new GLText(mContext.getAssets());
		glText.load("fonts/Roboto-Regular.ttf", 18, 0, 0);
		mFlirPreview.initGL(glText);
		mCameraPreview.initGL();
        setCameraViewports();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// // Surface Handling
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void onSurfaceChanged(GL10 unused, int width, int height) {
		mWidth = width;
		mHeight = height;
		// For example, 1280x720 gives a ratio of about 1.78, so the frustum spans x from -1.78 to
		// 1.78 and y from -1 to 1, with near 1 and far 2.
		final float ratio = (float) width / height;
		Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1f, 1f, 1f, 2f);
        CameraApplication.debug("MainGLSurfaceView::onSurfaceChanged Width = " + width + ", Height = " + height);
        // The old texture is detached and released before it is replaced, so the camera no longer
        // feeds a stale texture after a resize.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();

            mSurfaceTexture = null;
        }
		mSurfaceTexture = new SurfaceTexture(mCameraPreview.getTextureId());
		mSurfaceTexture.setOnFrameAvailableListener(this);
        // This callback runs on the GL thread, so opening the camera handlers is posted to the
        // view's thread; readiness then comes back through onCameraReady.
        post(new Runnable() {
            @Override
            public void run() {
                cameraApplication.cameraManager.openHandlersAsync();
            }
        });
	}

    /**
     * Needs onSurfaceChanged to have run so the texture and size exist. The order is: bind the
     * texture, configure for the surface size, start the preview, enable camera drawing through
     * the handler, then notify the listener, which must already be set.
     */
    public void onCameraReady() {
        cameraApplication.cameraManager.setPreviewTexture(mSurfaceTexture);
        cameraApplication.cameraManager.setParameters(mWidth, mHeight);
        cameraApplication.cameraManager.startPreview();
        handler.sendEmptyMessage(RENDER_CAMERA);
        cameraDataEventListener.onCameraDataAvailable(CameraType.Camera);
    }

    public void onFlirReady() {
        renderFlir = true;
        handler.sendEmptyMessage(REQUEST_RENDER);
    }

	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (getCurrentConfiguration().irModuleInstalled && isRenderFlir()) {
			mFlirInfo = FlirNative.getImage(mFlirImageData);
			if (hasNotifiedUIAboutFlirReady == false) {
				hasNotifiedUIAboutFlirReady = true;
				// The listener call is posted to the view's thread, and
				// hasNotifiedUIAboutFlirReady limits it to the first FLIR frame.
				post(new Runnable() {
					@Override
					public void run() {
						cameraDataEventListener.onCameraDataAvailable(CameraType.Flir);
					}
				});
			}
		}
		// A render is requested for every camera frame, in either mode, so that onDrawFrame runs
		// and latches the frame.
		requestRender();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// // Draw Frame
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void onDrawFrame(GL10 unused) {
		if (mSurfaceTexture == null) return;
		GLES20.glClearColor(0f, 0f, 0f, 0f); // transparent
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -1, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
		// Latches the newest camera frame on every draw, even in FLIR mode, so camera frames keep
		// being consumed.
		mSurfaceTexture.updateTexImage();

		if (getCurrentConfiguration().applicationState == CameraApplication.ApplicationState.Camera && isRenderCamera()) {
			handleCamera();
		} else if (mFlirImageData != null && getCurrentConfiguration().applicationState == CameraApplication.ApplicationState.Flir && isRenderFlir()) {
			handleFlir();
		}
	}

    private void handleFlir() {
        // The posted capture runnable receives this clone rather than the shared field, because it
        // runs after the lock is released while onFrameAvailable may replace mFlirInfo.
        FlirInfo clone = mFlirInfo == null ? null : (FlirInfo) mFlirInfo.clone();
        // Falls back to 80x60 until the first FlirInfo arrives.
        int x = 80;
        int y = 60;
        if (mFlirInfo != null) {
            x = clone.mPixelsX;
            y = clone.mPixelsY;
        }
        mFlirPreview.updateTexture(mFlirImageData, x, y);
        mFlirPreview.setViewport(mWidth, mHeight, false);
        mFlirPreview.renderGL(mMVPMatrix,
                getCurrentConfiguration().crossHairEnabled,
                getCurrentConfiguration().metadataEnabled,
                clone);

        if (isCaptureRequested()) {
            setCaptureRequested(false);
            // Renders the FLIR view again offscreen at 1024x768, with the same overlays, for the
            // saved capture.
            final ByteBuffer byteBuffer = mFlirPreview.getRGBAData(FlirHandler.Width, FlirHandler.Height,
                    getCurrentConfiguration().crossHairEnabled,
                    getCurrentConfiguration().metadataEnabled, mFlirInfo);
            if (byteBuffer != null) {
                // The pixels are copied into a new array-backed buffer before posting, since the
                // runnable runs later on the view's thread and setFlirData takes its array.
                final ByteBuffer copy = ByteBuffer.allocate(byteBuffer.capacity());
                copy.put(byteBuffer);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The FLIR data is handed over before capture is called, so that capture
                        // can use it.
                        cameraApplication.cameraManager.setFlirData(copy, clone);
                        cameraApplication.cameraManager.capture();
                    }
                });
            }
        }
    }

	/**
	 * In camera mode a capture needs no GL readback; the camera manager captures on the view's
	 * thread.
	 */
	private void handleCamera() {
        mCameraPreview.setViewport(mWidth, mHeight, false);
        mCameraPreview.renderGL();

        if (isCaptureRequested()) {
            setCaptureRequested(false);
            capturePhotoOnUIThread();
        }
	}

	private void capturePhotoOnUIThread() {
		post(new Runnable() {
			@Override
			public void run() {
				cameraApplication.cameraManager.capture();
			}
		});
	}

    /**
     * These accessors are synchronized, so a flag written on one thread is seen by the GL thread.
     */
    public synchronized void setCaptureRequested(boolean captureRequested) {
        this.captureRequested = captureRequested;
    }

    public synchronized boolean isCaptureRequested() {
        return captureRequested;
    }

    public synchronized boolean isRenderFlir() {
        return renderFlir;
    }

    public synchronized boolean isRenderCamera() {
        return renderCamera;
    }

    /**
     * Requests a redraw so that a change of mode or overlay shows without waiting for the next
     * camera frame.
     */
    public synchronized void setCurrentConfiguration(Configuration configuration) {
        this.currentConfiguration = configuration;
        handler.sendEmptyMessage(REQUEST_RENDER);
    }

    public synchronized Configuration getCurrentConfiguration() {
        return currentConfiguration;
    }
}
