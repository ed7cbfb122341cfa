/*
 * Runs a full-screen capture screen that switches between a visible-light camera and an IR (Flir)
 * camera, rendered through one GL view. Both cameras report in through callbacks: onAvailable and
 * onNotAvailable adjust the IR controls, and onCameraDataAvailable sets per-camera readiness
 * flags. Each of these reruns configureUIElements, so the back button and the settings and
 * calibration tabs follow readiness and the current application state. Settings pages are
 * fragments swapped into a single placeholder and seeded from the configuration manager just
 * before commit. Numeric fields are edited in popups that report back through onValueChanged,
 * keyed by configuration key.
 */
package com.dalvavia.flircamera.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.CameraApplication.ApplicationState;
import com.dalvavia.flircamera.CameraDataEventListener;
import com.dalvavia.flircamera.CameraEventListener;
import com.dalvavia.flircamera.ConfigurationChangedListener;
import com.dalvavia.flircamera.NumPadEventListener;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.manager.ConfigurationManager;
import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.NumPadConfiguration;
import com.dalvavia.flircamera.model.TemperatureUnit;
import com.dalvavia.flircamera.model.TemperatureUnit.Units;

import java.io.File;

/**
 * The camera and popup layers call back into this activity through the four listener interfaces;
 * the data-available and image-saved callbacks post their work to the UI thread before touching
 * flags or views.
 */
public class MainActivity extends FragmentActivity implements CameraDataEventListener, CameraEventListener,
		ConfigurationChangedListener, NumPadEventListener {

	public static final int FLASH_DURATION = 500;
	public static final float FLASH_OPACITY = 0.75f;

	private final static String LOG_TAG = "M";
	private MainGLSurfaceView mCameraRenderer;
	private PaletteFragment paletteFragment;
	private CrossHairFragment crossHairFragment;
	private UnitFragment unitFragment;
	private MetadataFragment metadataFragment;
	private ParametersFragment parametersFragment;
	private ScalingFragment scalingFragment;
	private CameraApplication cameraApplication;
	private String latestPhotoPath;
	private boolean isDevelopment;
	/**
	 * Set by onKeyDown and cleared by onKeyUp for the power key only; it has no other effect in
	 * this class.
	 */
	private boolean powerKeyIsDown;
	/**
	 * Latches an F12 press so that its matching release does not take a second photo (see
	 * dispatchKeyEvent).
	 */
	private boolean enterKeyIsDown;
	/**
	 * The two readiness flags start false, become true when the first frame data for that camera
	 * arrives, and are never reset here; they gate capture and the settings UI.
	 */
	private boolean isCameraReady;
	private boolean isFlirReady;
	/**
	 * True from a normal capture request until onImageSaved; while it is set, exitActivity refuses
	 * to leave.
	 */
	private boolean captureRequested;
	/**
	 * Guards configureUIElements, which can run from early callbacks before the view references
	 * exist.
	 */
	private boolean uiElementsInitialized;
	private ImageView previewImageView;
	private Uri cameraPreviewUri;
	private View settingsOverlay;
	private View settingsButton;
	private View settingsContainer;
	private View calibrationButton;
	private View calibrationContainer;
	private Settings settings;
	private Calibration calibration;
	private View cameraSelectContainer;
	private ImageButton tabCameraModeButton;
	private ImageButton tabIrModeButton;
	private FrameLayout flashView;
	private Animation flashAnimation;
    private View backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "M = " + getResources().getDisplayMetrics());
		Platform.setVersionNumber(getBaseContext());
		setFlags();
		setContentView(R.layout.activity_main);

		mCameraRenderer = findViewById(R.id.renderer_view);
		mCameraRenderer.setCameraDataEventListener(this);
		cameraApplication = new CameraApplication(this);
		mCameraRenderer.cameraApplication = cameraApplication;
		mCameraRenderer.setUnit();
		// Ends up true only when the IR module is installed and the launching intent asked to
		// start in IR; it picks the initial state below.
		boolean startWithIr = false;
		Intent intent = getIntent();
		if (intent != null) {
			isDevelopment = intent.getBooleanExtra("isDevelopment", false);
			if (cameraApplication.configurationManager.isIrModuleInstalled()) {
				startWithIr = intent.getBooleanExtra("com.dalvavia.EXTRA_START_WITH_IR", false);
			}
		}
		settingsOverlay = findViewById(R.id.settings_overlay);
		// Must run before setApplicationState, which restyles the tab buttons, and before the
		// settings and calibration views below are touched.
		InitializeUIElements();
		setApplicationState(startWithIr ? ApplicationState.Flir : ApplicationState.Camera);
		updateFlashToggleButton();
		// The settings and calibration tabs start hidden and disabled; configureUIElements reveals
		// them only once Flir data has arrived and the state is Flir.
		settingsContainer.setVisibility(View.INVISIBLE);
		settingsButton.setEnabled(false);
		calibrationContainer.setVisibility(View.INVISIBLE);
		calibrationContainer.setEnabled(false);

        toggleIrUI();
		configureUIElements();

		// Preview images left over from earlier sessions under files/images are erased on every
		// create.
		File destination = new File(getFilesDir(), "images");
		cameraApplication.getStorageManager().erasePreviousPreviewImages(destination);
	}

    /**
     * Acts only when the module is absent, and never re-enables anything, so once the IR tab and
     * camera selector are hidden they stay hidden for this activity.
     */
    private void toggleIrUI() {
        if (!cameraApplication.configurationManager.isIrModuleInstalled()) {
            tabIrModeButton.setEnabled(false);
            tabIrModeButton.setImageResource(R.drawable.ir_icon_disabled);
            settingsButton.setVisibility(View.INVISIBLE);
            cameraSelectContainer.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * requestWindowFeature must be called before setContentView, which is why onCreate calls this
	 * first.
	 */
	private void setFlags() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * The fragments are created once here and reused every time their settings page is shown.
	 */
	private void InitializeUIElements() {
		paletteFragment = new PaletteFragment();
		crossHairFragment = new CrossHairFragment();
		unitFragment = new UnitFragment();
		metadataFragment = new MetadataFragment();
		parametersFragment = new ParametersFragment();
		scalingFragment = new ScalingFragment();
		settings = new Settings(this);

        backButton = findViewById(R.id.backButton);
		settingsButton = findViewById(R.id.tabSettingsButton);
		calibrationButton = findViewById(R.id.tabCalibrationButton);
		settingsContainer = findViewById(R.id.tabSettingsContainer);
		calibrationContainer = findViewById(R.id.tabCalibrationContainer);
		previewImageView = findViewById(R.id.previewImage);
		cameraSelectContainer = findViewById(R.id.CameraSelectContainer);
		tabCameraModeButton = findViewById(R.id.tabCameraModeButton);
		tabIrModeButton = findViewById(R.id.tabIrModeButton);
		flashView = findViewById(R.id.flashView);
		flashAnimation = FadeOutAnimation.attachToView(flashView);

		tabCameraModeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v != null && event != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setBackgroundResourceAndRetainPadding(
								tabCameraModeButton, R.drawable.tab_bar_button_left_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						switchToCameraMode(v);
					}
				}
				// Returning false lets the button's own touch and click handling run after the
				// pressed look or mode switch.
				return false;
			}
		});

		tabIrModeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v != null && event != null) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setBackgroundResourceAndRetainPadding(tabIrModeButton, R.drawable.tab_bar_button_right_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						switchToIrMode(v);
					}
				}
				return false;
			}
		});

		uiElementsInitialized = true;
	}

	@SuppressLint("NewApi")
	private static void setBackgroundResourceAndRetainPadding(View v, int resId) {
		int paddingBottom = v.getPaddingBottom();
		int paddingTop = v.getPaddingTop();
		int paddingRight = v.getPaddingRight();
		int paddingLeft = v.getPaddingLeft();
		v.setBackgroundResource(resId);
		v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event == null) {
			return super.dispatchKeyEvent(null);
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_F12
				&& event.getAction() == KeyEvent.ACTION_DOWN && !enterKeyIsDown) {
			enterKeyIsDown = true;
			onTakePhoto(null);
			return false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_F12
				&& event.getAction() == KeyEvent.ACTION_UP && !enterKeyIsDown) {
			onTakePhoto(null);
			return false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_F12
				&& event.getAction() == KeyEvent.ACTION_UP && enterKeyIsDown) {
			enterKeyIsDown = false;
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The back button is enabled only when every installed camera is ready. Nothing past it
	 * changes unless the IR module is installed and Flir data has arrived. The isEnabled checks
	 * make each slide happen once per state change: Camera slides the tabs down 100 pixels and
	 * disables them, Flir shows them and slides them back to 0. Calibration follows only in
	 * development mode.
	 */
	private void configureUIElements() {
		if (!uiElementsInitialized) {
			return;
		}
        backButton.setEnabled(isAllConfigurationReady());
		ApplicationState state = cameraApplication.configurationManager.getApplicationState();
		if (settingsButton == null) {
			return;
		}
		boolean irInstalled = cameraApplication.configurationManager.isIrModuleInstalled();
		if (!irInstalled || !isFlirReady) {
			return;
		}
		if (state == ApplicationState.Camera) {
            if (settingsButton.isEnabled()) {
                settingsButton.setEnabled(false);
                settingsContainer.animate().translationY(100);
                if (irInstalled && isDevelopment) {
                    calibrationButton.setEnabled(false);
                    calibrationContainer.animate().translationY(100);
                }
            }
		} else if (state == ApplicationState.Flir) {
			if (!settingsButton.isEnabled()) {
				settingsContainer.setVisibility(View.VISIBLE);
				settingsButton.setEnabled(true);
				settingsContainer.animate().translationY(0);
				if (irInstalled && isDevelopment) {
					calibrationContainer.setVisibility(View.VISIBLE);
					calibrationButton.setEnabled(true);
					calibrationContainer.animate().translationY(0);
				}
			}
		}
	}

	/**
	 * Returns the readiness of the camera that matches the current state, and false for any other
	 * state.
	 */
	private boolean isCurrentConfigurationReady() {
		if (cameraApplication.configurationManager.getApplicationState() == ApplicationState.Camera) {
			return isCameraReady;
		} else if (cameraApplication.configurationManager.getApplicationState() == ApplicationState.Flir) {
			return isFlirReady;
		}
		return false;
	}

	/**
	 * Example: with no IR module and the camera ready this is true; with the module installed, the
	 * camera ready and Flir not yet ready it is false.
	 */
	private boolean isAllConfigurationReady() {
		boolean IrSupported = cameraApplication.configurationManager.isIrModuleInstalled();
		return isCameraReady && (isFlirReady || !IrSupported);
	}

	/**
	 * Does nothing until the current camera is ready and the camera manager allows capture. While
	 * calibration is active, the shot goes to the calibration manager and the screen flashes only
	 * if that capture succeeds. Otherwise the flash starts at once and the renderer is told to
	 * capture; captureRequested stays set until onImageSaved.
	 */
	public void onTakePhoto(View view) {
		if (!isCurrentConfigurationReady()) {
			return;
		}
		if (cameraApplication.cameraManager.canCapture()) {
			if (cameraApplication.calibrationManager.isActive()) {
				if (cameraApplication.calibrationManager.capture()) {
					flashScreen();
				}
			} else {
				flashScreen();
				captureRequested = true;
				mCameraRenderer.setCaptureRequested(true);
			}
		}
	}

	/**
	 * Flips the flash setting in the configuration manager, then redraws the icon from the stored
	 * value.
	 */
	public void flashToggleButtonOnClick(View view) {
		cameraApplication.configurationManager.setFlashEnabled(!cameraApplication.configurationManager.getFlashEnabled());
		updateFlashToggleButton();
	}

	private void updateFlashToggleButton() {
		ImageButton b = findViewById(R.id.flashToggleButton);
		b.setImageResource(cameraApplication.configurationManager
				.getFlashEnabled() ? R.drawable.flash_on_icon
				: R.drawable.flash_off_icon);
	}

	/**
	 * The clicked view's id selects the palette; CameraApplication maps the id to a palette type
	 * before the renderer is told.
	 */
	public void paletteOnClick(View view) {
		cameraApplication.setActivePaletteTypeById(view.getId());
		mCameraRenderer.paletteOnClick();
	}

    public void showSettingsPanel(View view) {
        settingsOverlay.setVisibility(View.VISIBLE);
        if (calibration != null) {
            calibration.gone();
        }
        settings.show();
    }

    /**
     * Besides interrupting calibration, this deactivates the calibration manager, so later shutter
     * presses take normal photos again.
     */
    public void hideSettingsPanel(View view) {
        if (calibration != null) {
            calibration.interrupt();
        }
        cameraApplication.calibrationManager.setInactive();
        settingsOverlay.setVisibility(View.INVISIBLE);
        settings.hide();
    }

	/**
	 * The calibration panel is built lazily, only in development mode with the IR module
	 * installed, and the same instance is reused afterwards.
	 */
	public void showCalibrationPanel(View view) {
		settingsOverlay.setVisibility(View.VISIBLE);
		settings.gone();
		if (calibration == null) {
			if (!isDevelopment || !cameraApplication.configurationManager.isIrModuleInstalled()) {
				return;
			}
			calibration = new Calibration(this, cameraApplication.calibrationManager, cameraApplication.configurationManager);
		}
		calibration.show();
	}

	/**
	 * clearAnimation comes first so a quick second shot restarts the fade from the beginning.
	 */
	private void flashScreen() {
		flashView.setVisibility(View.VISIBLE);
		flashView.clearAnimation();
		flashView.startAnimation(flashAnimation);
	}

	@Override
	public void onCameraDataAvailable(final CameraType cameraType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (cameraType) {
					case Camera:
						isCameraReady = true;
						break;
					case Flir:
						isFlirReady = true;
						break;
					default:
						break;
				}
				configureUIElements();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onImageSaved(final String path, final String previewPath, final CameraType cameraType) {
		CameraApplication.debug("onImageSaved. New image saved to: " + path);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				latestPhotoPath = path;
				cameraPreviewUri = Uri.parse(previewPath);
				captureRequested = false;
				updatePreviewImage();
			}
		});
	}

	private void updatePreviewImage() {
		findViewById(R.id.previewImageContainer).setVisibility(View.VISIBLE);
		previewImageView.setImageURI(null); // force to reload
		previewImageView.setImageURI(cameraPreviewUri);
	}

    @Override
    public void onNotAvailable(CameraType camera) {
	    if (camera == CameraType.Flir) {
            cameraApplication.configurationManager.setIrModuleInstalled(false);
            setApplicationState(ApplicationState.Camera);
            toggleIrUI();
	    }
        configureUIElements();
    }

	@Override
	public void onAvailable(CameraType camera) {
		if (camera == CameraType.Camera) {
			mCameraRenderer.onCameraReady();
		}
		if (camera == CameraType.Flir) {
			cameraApplication.initFlir();
			mCameraRenderer.onFlirReady();
			cameraSelectContainer.setVisibility(View.VISIBLE);
		}
        configureUIElements();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_POWER && powerKeyIsDown) {
			powerKeyIsDown = false;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_POWER && !powerKeyIsDown) {
			powerKeyIsDown = true;

		}
		return false;
	}


	/**
	 * Refused while a capture is pending, so the broadcast cannot miss the picture still being
	 * saved. The broadcast carries the latest full-size path as a Uri under "latest", and is sent
	 * only if a photo was saved in this session.
	 */
	public void exitActivity(View view) {
		if (captureRequested) {
			return;
		}
		cameraApplication.exit();
		if (latestPhotoPath != null) {
			Intent intent = new Intent("com.dalvavia.PHOTO");
			intent.putExtra("latest", Uri.parse(latestPhotoPath));
			sendBroadcast(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cameraApplication.cameraManager.close();
		mCameraRenderer.destroy();
	}

	public void popupImage(View view) {
		new ImagePopup(this, cameraPreviewUri).show();
	}

	/**
	 * Only Camera mode checks the current state; the IR tab is disabled while in Flir, which keeps
	 * repeated IR presses from reaching it.
	 */
	public void switchToCameraMode(View view) {
		if (cameraApplication.configurationManager.getApplicationState() != ApplicationState.Camera) {
			setApplicationState(ApplicationState.Camera);
		}
	}

	public void switchToIrMode(View view) {
		setApplicationState(ApplicationState.Flir);
	}

	/**
	 * The tab for the chosen state gets the focused background and is disabled so it cannot be
	 * pressed again, while the other tab is enabled. The state is stored and then the UI is
	 * reconfigured to match it.
	 */
	public void setApplicationState(ApplicationState state) {
		if (state == ApplicationState.Camera) {

			setBackgroundResourceAndRetainPadding(tabCameraModeButton, R.drawable.tab_bar_button_left_focused);
			setBackgroundResourceAndRetainPadding(tabIrModeButton, R.drawable.tab_bar_button_right);
			tabCameraModeButton.setEnabled(false);
			tabIrModeButton.setEnabled(true);

		} else if (state == ApplicationState.Flir) {
			setBackgroundResourceAndRetainPadding(tabIrModeButton, R.drawable.tab_bar_button_right_focused);
			setBackgroundResourceAndRetainPadding(tabCameraModeButton, R.drawable.tab_bar_button_left);
			tabIrModeButton.setEnabled(false);
			tabCameraModeButton.setEnabled(true);
		}
		cameraApplication.configurationManager.setApplicationState(state);
		configureUIElements();
	}

	/**
	 * Each show method copies the current values into its fragment and then replaces whatever page
	 * is in the shared placeholder. A page already in it stays: the support library's replace
	 * would remove the page and leave the placeholder empty.
	 */
	public void showPalette() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		paletteFragment.selectedPaletteType = cameraApplication.configurationManager.getSelectedPalette();
		if (!paletteFragment.isAdded()) transaction.replace(R.id.settings_placeholder, paletteFragment);
		transaction.commit();
	}

	public void showHideCrossHair() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		crossHairFragment.crossHairEnabled = cameraApplication.configurationManager.getCrossHairEnabled();
		if (!crossHairFragment.isAdded()) transaction.replace(R.id.settings_placeholder, crossHairFragment);
		transaction.commit();
	}

	public void showUnits() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		unitFragment.unit = cameraApplication.configurationManager.getSelectedUnit();
		if (!unitFragment.isAdded()) transaction.replace(R.id.settings_placeholder, unitFragment);
		transaction.commit();
	}

	public void showHideMetadata() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		metadataFragment.metadataEnabled = cameraApplication.configurationManager.getMetadataEnabled();
		if (!metadataFragment.isAdded()) transaction.replace(R.id.settings_placeholder, metadataFragment);
		transaction.commit();
	}

	public void showParameters() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		parametersFragment.emissivity = cameraApplication.configurationManager.getEmissivity();
		TemperatureUnit.Units u = cameraApplication.configurationManager.getSelectedUnit();
		parametersFragment.unit = u;
		parametersFragment.backgroundTemperature = cameraApplication.configurationManager.getBackgroundTemperature(u);
		if (!parametersFragment.isAdded()) transaction.replace(R.id.settings_placeholder, parametersFragment);
		transaction.commit();
	}

	/**
	 * Emissivity is edited with two decimals up to 1, so a stored 0.95 opens as 0.95.
	 */
	public void openNumPadEmissivity(View view) {
	    float sourceValue = cameraApplication.configurationManager.getEmissivity();
	    NumPadConfiguration configuration = new NumPadConfiguration.Builder()
                .sourceValue(sourceValue)
                .decimals(2)
                .max(1f)
                .description(getString(R.string.emissivity_description))
                .key(ConfigurationManager.ConfigurationKeys.EMISSIVITY)
                .listener(this)
                .build();
		new NumericPopup(this, configuration).show();
	}

	public void openNumPadBackgroundTemperature(View view) {
	    // The value is read and labelled in the selected unit; the popup allows one decimal
	    // between -999 and 999 and shows a minus key.
	    float sourceValue = cameraApplication.configurationManager.getBackgroundTemperature(cameraApplication.configurationManager.getSelectedUnit());
        NumPadConfiguration configuration = new NumPadConfiguration.Builder()
                .sourceValue(sourceValue)
                .decimals(1)
                .min(-999)
                .max(999f)
                .showNegative(true)
                .description(String.format("%s (%s)", getString(R.string.background_temperature), TemperatureUnit.getAsString(cameraApplication.configurationManager.getSelectedUnit())))
                .key(ConfigurationManager.ConfigurationKeys.BACKGROUND_TEMP)
                .listener(this)
                .build();
		new NumericPopup(this, configuration).show();
	}

	public void showScaling() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Units u = cameraApplication.configurationManager.getSelectedUnit();
		scalingFragment.unit = u;
		scalingFragment.manualScalingEnabled = cameraApplication.configurationManager.getManualScalingEnabled();
		scalingFragment.manualScalingMinTemperature = cameraApplication.configurationManager.getManualScalingMinTemperature(u);
		scalingFragment.manualScalingMaxTemperature = cameraApplication.configurationManager.getManualScalingMaxTemperature(u);
		if (!scalingFragment.isAdded()) transaction.replace(R.id.settings_placeholder, scalingFragment);
		transaction.commit();
	}

	public void openNumPadManualScalingMaxTemperature(View view) {
	    // Both scaling limits are edited in the selected unit, with one decimal, between 0 and 999
	    // and without a minus key.
	    float sourceValue = cameraApplication.configurationManager.getManualScalingMaxTemperature(cameraApplication.configurationManager.getSelectedUnit());
	    NumPadConfiguration configuration = new NumPadConfiguration.Builder()
                .sourceValue(sourceValue)
                .decimals(1)
                .min(0)
                .max(999f)
                .showNegative(false)
                .description(String.format("%s (%s)", getString(R.string.manual_scaling_max_temperature), TemperatureUnit.getAsString(cameraApplication.configurationManager.getSelectedUnit())))
                .key(ConfigurationManager.ConfigurationKeys.MANUAL_SCALING_MAX_TEMP)
                .listener(this)
                .build();
		new NumericPopup(this, configuration).show();
	}

	public void openNumPadManualScalingMinTemperature(View view) {
	    float sourceValue = cameraApplication.configurationManager.getManualScalingMinTemperature(cameraApplication.configurationManager.getSelectedUnit());
        NumPadConfiguration configuration = new NumPadConfiguration.Builder()
                .sourceValue(sourceValue)
                .decimals(1)
                .min(0)
                .max(999f)
                .showNegative(false)
                .description(String.format("%s (%s)", getString(R.string.manual_scaling_min_temperature), TemperatureUnit.getAsString(cameraApplication.configurationManager.getSelectedUnit())))
                .key(ConfigurationManager.ConfigurationKeys.MANUAL_SCALING_MIN_TEMP)
                .listener(this)
                .build();
		new NumericPopup(this, configuration).show();
	}

	public void toggleCrossHair(View view) {
		// View.findViewById also matches the view itself, so this works when the clicked view is
		// the checkbox or a parent of it.
		CheckBox checkbox = view.findViewById(R.id.enableCrossHair);

		cameraApplication.configurationManager.setCrossHairEnabled(checkbox.isChecked());
	}

	public void toggleMetadata(View view) {
		CheckBox checkbox = view.findViewById(R.id.enableMetadata);

		cameraApplication.configurationManager.setMetadataEnabled(checkbox.isChecked());
	}

	public void toggleManualScaling(View view) {
		CheckBox checkbox = view.findViewById(R.id.enableManualScaling);

		cameraApplication.configurationManager.setManualScalingEnabled(checkbox.isChecked());
	}

	@Override
	public void onConfigurationChanged(com.dalvavia.flircamera.model.Configuration configuration) {
		mCameraRenderer.setCurrentConfiguration(configuration);
		configureUIElements();
	}

	@Override
	public void onValueChanged(ConfigurationManager.ConfigurationKeys key, float value) {
		switch (key) {
			case EMISSIVITY: {
				EditText emissivity = findViewById(R.id.emissivity_value);
				cameraApplication.configurationManager.setEmissivity(value);
				emissivity.setText(Float.toString(cameraApplication.configurationManager.getEmissivity()));
			} break;
			case BACKGROUND_TEMP: {
				EditText backgroundTemperature = findViewById(R.id.background_temperature_value);
				cameraApplication.configurationManager.setBackgroundTemperature(value, cameraApplication
						.configurationManager.getSelectedUnit());
				backgroundTemperature.setText(Float.toString(cameraApplication.configurationManager
						.getBackgroundTemperature(cameraApplication.configurationManager.getSelectedUnit())));
			} break;
			case MANUAL_SCALING_MIN_TEMP: {
				EditText manualScalingMinTemperature = findViewById(R.id.manual_scaling_min_temperature_value);
				cameraApplication.configurationManager.setManualScalingMinTemperature(value, cameraApplication
						.configurationManager.getSelectedUnit());
				manualScalingMinTemperature.setText(Float.toString(cameraApplication.configurationManager
						.getManualScalingMinTemperature(cameraApplication.configurationManager.getSelectedUnit())));
			} break;
			case MANUAL_SCALING_MAX_TEMP: {
				EditText manualScalingMaxTemperature = findViewById(R.id.manual_scaling_max_temperature_value);
				cameraApplication.configurationManager.setManualScalingMaxTemperature(value, cameraApplication
						.configurationManager.getSelectedUnit());
				manualScalingMaxTemperature.setText(Float.toString(cameraApplication.configurationManager
						.getManualScalingMaxTemperature(cameraApplication.configurationManager.getSelectedUnit())));
			} break;
		}
	}

	/**
	 * Taps on the overlay are ignored while a calibration sample is armed, so it cannot be
	 * dismissed by tapping outside it before the shutter takes it.
	 */
	public void settingsOverlayOnClick(View view) {
	    if (cameraApplication.calibrationManager.isAcquiring()) {
	        return;
        }
		hideSettingsPanel(view);
	}

	/**
	 * The two checkboxes act as a radio pair: any view other than the Fahrenheit box selects
	 * Celsius. The renderer is then told to refresh its unit.
	 */
	public void setUnit(View view) {
		CheckBox fahrenheit = findViewById(R.id.setFahrenheit);
		CheckBox celsius = findViewById(R.id.setCelsius);
		if (view == fahrenheit) {
			celsius.setChecked(false);
			fahrenheit.setChecked(true);
			cameraApplication.configurationManager.setSelectedUnit(Units.Fahrenheit);
		} else {
			fahrenheit.setChecked(false);
			celsius.setChecked(true);
			cameraApplication.configurationManager.setSelectedUnit(Units.Celsius);
		}
		mCameraRenderer.setUnit();
	}
}
