/*
 * Runs the calibration screen: a list of high-gain, low-gain and auto entries that swaps a
 * calibration or verification fragment into one placeholder and switches the shared
 * CalibrationManager between calibration and verification mode. Both fragments share that manager,
 * so the selected list entry, the manager's gain mode and the visible fragment are kept in step by
 * showCalibrate and showVerification. Auto calibration runs on its own thread, sleeping between
 * steps and posting every UI or fragment action to the UI thread with runOnUiThread. It runs the
 * high-gain sequence first and the low-gain sequence only after a high-gain attempt passes
 * verification.
 */
package com.dalvavia.flircamera.view;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.manager.CalibrationManager;
import com.dalvavia.flircamera.manager.ConfigurationManager;
import com.dalvavia.flircamera.model.ListItem;
import com.dalvavia.flircamera.model.SettingHeader;
import com.dalvavia.flircamera.model.SettingItem;

import java.util.ArrayList;

public class Calibration {

    /**
     * Pause in milliseconds between two sampling steps in auto calibration, such as after a
     * low-temperature sample before the high-temperature one.
     */
    private static final int timeSwitchingTempRefs = 10000;
    /**
     * Wait in milliseconds at the start of each auto-calibration attempt, before the first FFC,
     * for the temperature to become stable.
     */
    private static final int minDelayBetweenFfc = 60000;
    private static final int delayFfcToSample = 10000;
    /**
     * Number of tries per gain; a gain whose verification never passes within this many attempts
     * makes the whole run fail.
     */
    private static final int autoCalibrationAttempts = 3;
    /**
     * Flash lengths in milliseconds; the final flash is longer on failure than on success, and
     * sampling steps alternate the GoRight and GoLeft lengths.
     */
    private static final int flashTimeSuccess = 3500;
    private static final int flashTimeFailure = 4500;
    private static final int flashTimeGoRight = 2500;
    private static final int flashTimeGoLeft = 1500;
    private final MainActivity activity;
    private final CalibrationManager calibrationManager;
    private final View left;
    private final View right;
    private final SettingsList adapter;
    private ListView list;
    /**
     * Both fragments are created once and reused on every switch, so their state and listener
     * registration outlive fragment replacement.
     */
    private VerificationFragment verificationFragment;

    private CalibrationFragment calibrationFragment;
    /**
     * Set while the auto thread runs; it blocks list clicks and new auto runs, and clearing it
     * ends the attempt loops.
     */
    private boolean autoCalibrationActive = false;
    /**
     * Written by the worker thread just before the result runnable is posted, which then reads it
     * on the UI thread.
     */
    private boolean autoCalibrationDoneOk = false;
    private Thread autoCalibrationThread = null;

    public Calibration(final MainActivity activity, CalibrationManager calibrationManager, ConfigurationManager configurationManager) {
        this.activity = activity;
        this.calibrationManager = calibrationManager;

        this.left = activity.findViewById(R.id.settings_left);
        this.right = activity.findViewById(R.id.settings_right);

        verificationFragment = new VerificationFragment();
        verificationFragment.setCalibrationManager(calibrationManager);
        verificationFragment.setConfigurationManager(configurationManager);

        calibrationFragment = new CalibrationFragment();
        calibrationFragment.setCalibrationManager(calibrationManager);

        ArrayList<ListItem> data = new ArrayList<>();
        data.add(new SettingHeader("HIGH GAIN"));
        data.add(new SettingItem(Items.HIGH_GAIN_CALIBRATE.ordinal(), "CALIBRATE"));
        data.add(new SettingItem(Items.HIGH_GAIN_VERIFY.ordinal(), "VERIFY"));
        data.add(new SettingHeader("LOW GAIN"));
        data.add(new SettingItem(Items.LOW_GAIN_CALIBRATE.ordinal(), "CALIBRATE"));
        data.add(new SettingItem(Items.LOW_GAIN_VERIFY.ordinal(), "VERIFY"));
        data.add(new SettingHeader("AUTO"));
        data.add(new SettingItem(Items.AUTO_CALIBRATE.ordinal(), "AUTO CALIBRATE"));

        adapter = new SettingsList(activity.getBaseContext(), data);
        // Ids are enum ordinals, so the preselected entry is HIGH_GAIN_CALIBRATE and matches the
        // fragment shown just below.
        adapter.selectedId = Items.HIGH_GAIN_CALIBRATE.ordinal();

        // Commits the high-gain calibration fragment at construction so the placeholder already
        // holds content matching the preselected entry.
        showCalibrate(FlirNative.GainRef.HIGH_GAIN);

        this.list = this.activity.findViewById(R.id.calibration_list);
        this.list.setAdapter(adapter);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A -1 id means the position has no entry id, and the click is ignored.
                int entryId = adapter.getIdByPosition(position);

                if (entryId == -1) {
                    return;
                }

                // Clicks are ignored during auto calibration so that they cannot change the
                // fragment or gain while the worker thread is driving them.
                if (autoCalibrationActive) {
                    return;
                }

                ListItem data = adapter.getItemById(entryId);

                if (data == null) {
                    return;
                }

                if (data instanceof SettingHeader) {
                    return;
                }

                // Clicking the entry that is already selected does nothing, so the manager's mode
                // is not reset.
                if (adapter.selectedId == entryId) {
                    return;
                }

                adapter.selectedId = entryId;

                // Reset background for all elements on screen...
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View item = parent.getChildAt(i);
                    item.setBackgroundResource(R.color.background);
                }

                // ... and set active for the selected element, counted from the first row on
                // screen
                parent.getChildAt(position - parent.getFirstVisiblePosition()).setBackgroundResource(R.color.tab_focused);

                // Only after the highlight is updated does this change the fragment and manager
                // mode; selecting AUTO_CALIBRATE here starts the worker thread.
                setActiveById(entryId);
            }
        });
    }

    /**
     * Ordinals double as list entry ids and as adapter.selectedId, so reordering constants changes
     * ids; ENABLE_CALIBRATION (ordinal 0) is not added to the list.
     */
    enum Items {
        ENABLE_CALIBRATION,
        LOW_GAIN_CALIBRATE,
        LOW_GAIN_VERIFY,
        HIGH_GAIN_CALIBRATE,
        HIGH_GAIN_VERIFY,
        AUTO_CALIBRATE,
    }

    /**
     * Maps an entry id to its action, then refreshes both fragments; renderUI returns early for a
     * fragment whose view is not created yet. An id matching no constant changes nothing before
     * the refresh.
     */
    private void setActiveById(int id) {

        if (id == Items.LOW_GAIN_CALIBRATE.ordinal()) {
            showCalibrate(FlirNative.GainRef.LOW_GAIN);
        } else if (id == Items.LOW_GAIN_VERIFY.ordinal()) {
            showVerification(FlirNative.GainRef.LOW_GAIN);
        } else if (id == Items.HIGH_GAIN_CALIBRATE.ordinal()) {
            showCalibrate(FlirNative.GainRef.HIGH_GAIN);
        } else if (id == Items.HIGH_GAIN_VERIFY.ordinal()) {
            showVerification(FlirNative.GainRef.HIGH_GAIN);
        } else if (id == Items.AUTO_CALIBRATE.ordinal()) {
            autoCalibrate();
        }

        calibrationFragment.renderUI();
        verificationFragment.renderUI();
    }

    /**
     * A fragment already in the placeholder, or on its way there, stays: the support library's
     * replace of a fragment with itself leaves the placeholder empty.
     *
     * Puts the manager into calibration mode before the fragment swap;
     * calibrationFragment.setGainMode also sets the manager's gain, so manager and fragment agree
     * on the gain.
     */
    private void showCalibrate(FlirNative.GainRef gainState) {
        calibrationManager.enableCalibrationMode();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        calibrationFragment.setGainMode(gainState);
        activity.getSupportFragmentManager().executePendingTransactions();
        if (!calibrationFragment.isAdded()) transaction.replace(R.id.settings_placeholder, calibrationFragment);
        transaction.commit();
    }

    /**
     * Leaves calibration mode and sets the gain on the manager directly, because the verification
     * fragment keeps no gain of its own here.
     */
    private void showVerification(FlirNative.GainRef gainState) {

        calibrationManager.disableCalibrationMode();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        calibrationManager.setGainMode(gainState);
        activity.getSupportFragmentManager().executePendingTransactions();
        if (!verificationFragment.isAdded()) transaction.replace(R.id.settings_placeholder, verificationFragment);
        transaction.commit();
    }

    /**
     * Reapplies the stored selection so the placeholder and manager mode match the highlighted
     * entry, then slides both side panels back to x = 0 and marks the manager active.
     */
    public void show() {
        setActiveById(adapter.selectedId);
        this.left.animate().translationX(0);
        this.right.animate().translationX(0);
        this.list.setVisibility(View.VISIBLE);
        calibrationManager.setActive();
    }

    /**
     * Only hides the list; it does not stop a running auto calibration or move the side panels.
     */
    public void gone() {
        this.list.setVisibility(View.GONE);
    }

    /**
     * Clears the flag first so that both attempt loops and the final success test fail, then wakes
     * the thread from its sleep; the catch blocks break out of the current loop.
     */
    public void interrupt() {
        autoCalibrationActive = false;
        if (autoCalibrationThread != null) {
            autoCalibrationThread.interrupt();
        }
    }

    /**
     * A second call while a run is active returns at once, so only one worker thread exists at a
     * time. The manual buttons in both fragments are locked for the whole run.
     */
    private void autoCalibrate() {

        if (autoCalibrationActive) {
            return;
        }

        autoCalibrationActive = true;
        autoCalibrationDoneOk = false;

        calibrationFragment.buttonsEnabled(false);
        verificationFragment.buttonsEnabled(false);

        // One attempt waits 60000 + 10000 + 10000 + 10000 + 30000 + 10000 + 10000 + 10000 ms,
        // which is 150 s, so three failed high-gain attempts take 7.5 minutes.
        autoCalibrationThread = new Thread(new Runnable() {
            public void run() {

                // High gain
                /////////////
                int i;
                // i survives the loop: a break on success leaves it below autoCalibrationAttempts,
                // while three failures leave it at 3, which the low-gain loop and the result test
                // both check.
                for (i = 0; i < autoCalibrationAttempts && autoCalibrationActive; i++) {

                    // 1. Start high-gain calibration
                    calibrationManager.restartCalibration(FlirNative.GainRef.HIGH_GAIN);

                    // Short flash to indicate that we're starting
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoLeft);
                        }
                    });

                    // Switch to the calibration fragment
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.selectedId = Items.HIGH_GAIN_CALIBRATE.ordinal();
                            showCalibrate(FlirNative.GainRef.HIGH_GAIN);
                        }
                    });

                    // 2. Wait until there is a stable temperature
                    try {
                        Thread.sleep(minDelayBetweenFfc);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 3. Perform an FFC
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calibrationFragment.onCalibratePerformFfc();
                        }
                    });

                    // 4. Wait a bit for the temperature to settle
                    try {
                        Thread.sleep(delayFfcToSample);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 5. Do low temperature sampling
                    activity.runOnUiThread(new Runnable() {
                        // Low-temperature reference is marked and captured in one UI-thread step,
                        // so the capture always uses the just-set step.
                        public void run() {
                            calibrationFragment.onCalibrateSetLowTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoRight);
                        }
                    });

                    // Gives time to change the temperature reference before the high-temperature
                    // sample.
                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 6. Do high temperature sampling
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calibrationFragment.onCalibrateSetHighTemp();
                            calibrationManager.capture();

                            // 7. Do calibration
                            calibrationFragment.onCalibrateExe();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoLeft);
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 8. Switch to verification fragment
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.selectedId = Items.HIGH_GAIN_VERIFY.ordinal();
                            showVerification(FlirNative.GainRef.HIGH_GAIN);
                        }
                    });

                    // The longest wait after switching to verification before the verification
                    // FFC, 30 s.
                    int delayBeforeVerification = 30000;

                    try {
                        Thread.sleep(delayBeforeVerification);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 9. Perform FFC before verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationPerformFfc();
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 10. Do low temp verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationReadLowTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoRight);
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 11. Do high temp verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationReadHighTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoLeft);
                        }
                    });

                    // Gives the last posted capture time to complete before the result flags are
                    // read below.
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // Read from the worker thread; both verification readings for HIGH_GAIN must
                    // be ok to end the attempts, otherwise the next attempt restarts calibration.
                    if (calibrationManager.isReadLowTempOk(FlirNative.GainRef.HIGH_GAIN) &&
                            calibrationManager.isReadHighTempOk(FlirNative.GainRef.HIGH_GAIN)) {
                        break;
                    }
                }

                // Low gain
                /////////////
                int j;
                // The extra i test skips low gain entirely when every high-gain attempt failed,
                // leaving j at 0; the result test still fails because i equals 3.
                for (j = 0; j < autoCalibrationAttempts && autoCalibrationActive && i < autoCalibrationAttempts; j++) {

                    // 1. Start low-gain calibration
                    calibrationManager.restartCalibration(FlirNative.GainRef.LOW_GAIN);

                    // Switch to the calibration fragment
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.selectedId = Items.LOW_GAIN_CALIBRATE.ordinal();
                            showCalibrate(FlirNative.GainRef.LOW_GAIN);
                        }
                    });

                    // 2. Wait until there is a stable temperature
                    try {
                        Thread.sleep(minDelayBetweenFfc);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 3. Perform an FFC
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calibrationFragment.onCalibratePerformFfc();
                        }
                    });

                    // 4. Wait a bit for the temperature to settle
                    try {
                        Thread.sleep(delayFfcToSample);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 5. Do low temperature sampling
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calibrationFragment.onCalibrateSetLowTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoRight);
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 6. Do high temperature sampling
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            calibrationFragment.onCalibrateSetHighTemp();
                            calibrationManager.capture();

                            // 7. Do calibration
                            calibrationFragment.onCalibrateExe();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoLeft);
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 8. Switch to verification fragment
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.selectedId = Items.LOW_GAIN_VERIFY.ordinal();
                            showVerification(FlirNative.GainRef.LOW_GAIN);
                        }
                    });

                    int delayBeforeVerification = 30000;

                    try {
                        Thread.sleep(delayBeforeVerification);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 9. Perform FFC before verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationPerformFfc();
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 10. Do low temp verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationReadLowTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoRight);
                        }
                    });

                    try {
                        Thread.sleep(timeSwitchingTempRefs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // 11. Do high temp verification
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            verificationFragment.onVerificationReadHighTemp();
                            calibrationManager.capture();
                        }
                    });

                    // Flash to indicate successful sample
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Platform.flash(flashTimeGoLeft);
                        }
                    });

                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }

                    // Same pass test as for high gain, but against the LOW_GAIN readings; a break
                    // keeps j below autoCalibrationAttempts.
                    if (calibrationManager.isReadLowTempOk(FlirNative.GainRef.LOW_GAIN) &&
                            calibrationManager.isReadHighTempOk(FlirNative.GainRef.LOW_GAIN)) {
                        break;
                    }
                }

                // Example: high gain passes on the second attempt (i = 1) and low gain on the
                // first (j = 0), both below 3 and still active, so the run counts as ok. Low gain
                // failing all three tries gives j = 3 and a failure; an interrupt clears
                // autoCalibrationActive and also gives a failure.
                autoCalibrationDoneOk = i < autoCalibrationAttempts && j < autoCalibrationAttempts && autoCalibrationActive;

                // Signal result and update the ui
                /////////////////////////////////
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        int color = autoCalibrationDoneOk ? R.color.green : R.color.red;
                        int time = autoCalibrationDoneOk ? flashTimeSuccess : flashTimeFailure;
                        Platform.flash(time);

                        // Colors the AUTO row green or red, then focuses the row of the entry the
                        // worker selected last, which is LOW_GAIN_VERIFY after a full run. Child
                        // views count from the first row on screen, and a row scrolled off screen
                        // has none.
                        View autoRow = list.getChildAt(adapter.getPositionById(Items.AUTO_CALIBRATE.ordinal()) - list.getFirstVisiblePosition());
                        if (autoRow != null) autoRow.setBackgroundResource(color);
                        View selectedRow = list.getChildAt(adapter.getPositionById(adapter.selectedId) - list.getFirstVisiblePosition());
                        if (selectedRow != null) selectedRow.setBackgroundResource(R.color.tab_focused);
                    }
                });

                // Buttons are unlocked whatever the outcome, from the worker thread, possibly
                // before the posted result runnable has run.
                calibrationFragment.buttonsEnabled(true);
                verificationFragment.buttonsEnabled(true);

                // Cleared last, so list clicks and new auto runs stay blocked until the whole
                // sequence including the result posting is done.
                autoCalibrationActive = false;
            }
        });

        autoCalibrationThread.start();
    }
}
