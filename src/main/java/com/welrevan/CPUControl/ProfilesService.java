/*
 * Switches cpu0's frequency limits and governor between user-defined profiles as the device's
 * state changes. Three broadcast receivers handle battery level and temperature, screen on or off,
 * and power connected or disconnected, and a call-state listener handles calls. Each one sets or
 * clears an active flag in the default preferences, gated by its check_ setting, and then runs
 * applyProfile. applyProfile reads all five flags and priorities back and picks the active profile
 * or profiles with the highest priority, or the default profile. Each chosen profile writes its
 * three values through its own root shell, and all profile writes run on the one HandlerThread
 * created in onCreate.
 */
package com.welrevan.CPUControl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.DataOutputStream;
import java.io.IOException;

public class ProfilesService extends Service {

    private SharedPreferences prefs;
    /**
     * A single looper thread, so applyProfile and its root shells run one at a time, in the order
     * the events arrive.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private PhoneStateListener phoneStateListener;

    /**
     * Battery profile keys: frequencies and governor are read as strings and written to sysfs as
     * stored, while the level threshold and priority are read as ints.
     */
    private final String batteryMaxFreqKey = "battery_max_freq";
    private final String batteryMinFreqKey = "battery_min_freq";
    private final String batteryGovKey = "battery_gov";
    private final String batteryLevelKey = "battery_level";
    private final String batteryPriorityKey = "battery_priority";

    /**
     * Call profile keys: governor, minimum and maximum are strings and the priority is an int.
     */
    private final String callGovKey = "call_gov";
    private final String callPriorityKey = "call_priority";
    private final String callMaxKey = "call_max";
    private final String callMinKey = "call_min";

    /**
     * Screen-off profile keys, used only while the screen flag is set.
     */
    private final String screenOffMaxKey = "screenoff_max";
    private final String screenOffMinKey = "screenoff_min";
    private final String screenOffGovKey = "screenoff_gov";
    private final String screenOffPriorityKey = "screenoff_priority";

    /**
     * Charging profile keys, used only while the charging flag is set.
     */
    private final String chargingGovKey = "charging_gov";
    private final String chargingPriorityKey = "charging_priority";
    private final String chargingMaxKey = "charging_max";
    private final String chargingMinKey = "charging_min";

    /**
     * temp_level is compared with the battery temperature in whole degrees Celsius.
     */
    private final String tempMaxFreqKey = "temp_max_freq";
    private final String tempMinFreqKey = "temp_min_freq";
    private final String tempGovKey = "temp_gov";
    private final String tempLevelKey = "temp_level";
    private final String tempPriorityKey = "temp_priority";

    /**
     * Default profile keys. This profile has no flag or priority of its own and is applied when
     * the highest active priority is 0.
     */
    private final String profilesGovKey = "profiles_gov";
    private final String profilesMinFreqKey = "profiles_min_freq";
    private final String profilesMaxFreqKey = "profiles_max_freq";

    /**
     * Active flags written by the receivers and the call listener and read by applyProfile. They
     * live in preferences rather than fields, so they keep their last value across service
     * restarts.
     */
    private final String screenActiveKey = "screen_active";
    private final String batteryActiveKey = "battery_active";
    private final String chargingActiveKey = "charging_active";
    private final String tempActiveKey = "temp_active";
    private final String callActiveKey = "call_active";

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also runs once right after
     * registration with the current battery state.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            boolean battery = prefs.getBoolean("check_battery", false);
            boolean temp = prefs.getBoolean("check_temp", false);

            // With the default threshold of 0, batteryLevel < 0 never holds, so the battery flag
            // stays false. The temp flag is set by any temperature above 0 °C.
            int level = prefs.getInt(batteryLevelKey, 0);
            int levelTemp = prefs.getInt(tempLevelKey, 0);

            int batteryLevel = intent.getIntExtra("level", 0);
            // The temperature extra is in tenths of a degree Celsius, and integer division
            // truncates. For example, 415 becomes 41, which sets the temp flag when temp_level is
            // 40.
            int batteryTemp = intent.getIntExtra("temperature", 0) / 10;

            // A disabled check always clears its flag, so turning a check off takes effect on the
            // next battery broadcast.
            if (battery) {
                // The raw level extra is compared without reading the scale extra. For example,
                // level 14 against a stored 15 sets the flag, and level 15 clears it.
                if (batteryLevel < level) {
                    prefs.edit().putBoolean(batteryActiveKey, true).commit();
                } else if (batteryLevel >= level) {
                    prefs.edit().putBoolean(batteryActiveKey, false).commit();
                }
            } else {
                prefs.edit().putBoolean(batteryActiveKey, false).commit();
            }

            if (temp) {
                if (batteryTemp > levelTemp) {
                    prefs.edit().putBoolean(tempActiveKey, true).commit();
                } else if (batteryTemp <= levelTemp) {
                    prefs.edit().putBoolean(tempActiveKey, false).commit();
                }
            } else {
                prefs.edit().putBoolean(tempActiveKey, false).commit();
            }

            // Runs on every battery broadcast even when neither flag changed, so the chosen
            // profile is rewritten each time.
            applyProfile();
        }
    };

    /**
     * Screen off sets the screen flag and screen on clears it, so the screen-off profile covers
     * the whole time the display is off.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            boolean screenoff = prefs.getBoolean("check_screen", false);

            if (screenoff) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    prefs.edit().putBoolean(screenActiveKey, true).commit();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    prefs.edit().putBoolean(screenActiveKey, false).commit();
                }
            } else {
                prefs.edit().putBoolean(screenActiveKey, false).commit();
            }

            applyProfile();
        }
    };

    /**
     * Only plug and unplug transitions change this flag, so it reflects the last transition seen
     * while registered, not the power state when the service starts.
     */
    private BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            boolean charging = prefs.getBoolean("check_charging", false);

            if (charging) {
                if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    prefs.edit().putBoolean(chargingActiveKey, true).commit();
                } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    prefs.edit().putBoolean(chargingActiveKey, false).commit();
                }
            } else {
                prefs.edit().putBoolean(chargingActiveKey, false).commit();
            }

            applyProfile();
        }
    };

    public ProfilesService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Flags are written with commit, which writes to disk before returning.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The receivers run on this thread, so their root shells do not block the main thread.
        handlerThread = new HandlerThread("ProfilesService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter, null, handler);
        IntentFilter chargingFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        chargingFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(chargingReceiver, chargingFilter, null, handler);
        // Created on the main thread, so its callbacks arrive on the main looper rather than on
        // handlerThread.
        phoneStateListener = new CallStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); // listen for call state changes

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers and the listener are removed before the thread quits, so nothing new is
        // delivered to a stopped looper. quit drops any Runnable that is still pending.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(chargingReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        handlerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only while started.
        return null;
    }

    /**
     * Ringing and off-hook both count as a call, so the call profile covers an incoming call from
     * the first ring until the line is idle again.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            boolean call = prefs.getBoolean("check_call", false);

            if (call) {
                if (state == TelephonyManager.CALL_STATE_RINGING
                        || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    prefs.edit().putBoolean(callActiveKey, true).commit();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    prefs.edit().putBoolean(callActiveKey, false).commit();
                }
            } else {
                prefs.edit().putBoolean(callActiveKey, false).commit();
            }

            // On the receivers' thread, so the root shells neither block the main thread nor
            // write at the same time as a receiver's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyProfile();
                }
            });
        }
    }

    /**
     * Each profile's priority counts only while its flag is set, and inactive slots stay 0. Only
     * active profiles are then compared against the highest value.
     */
    private void applyProfile() {

        // Flags and priorities are reread on every call, so a priority changed elsewhere takes
        // effect on the next event.
        boolean battery = prefs.getBoolean(batteryActiveKey, false);
        boolean charging = prefs.getBoolean(chargingActiveKey, false);
        boolean screen = prefs.getBoolean(screenActiveKey, false);
        boolean temp = prefs.getBoolean(tempActiveKey, false);
        boolean call = prefs.getBoolean(callActiveKey, false);

        int batteryPriority = prefs.getInt(batteryPriorityKey, 0);
        int chargingPriority = prefs.getInt(chargingPriorityKey, 0);
        int screenOffPriority = prefs.getInt(screenOffPriorityKey, 0);
        int tempPriority = prefs.getInt(tempPriorityKey, 0);
        int callPriority = prefs.getInt(callPriorityKey, 0);

        // Slots follow the fixed order battery, charging, screen off, temperature, call, and only
        // their maximum is used.
        int[] priorities = new int[5];

        if (battery) {
            priorities[0] = batteryPriority;
        } else {
            priorities[0] = 0;
        }
        if (charging) {
            priorities[1] = chargingPriority;
        } else {
            priorities[1] = 0;
        }
        if (screen) {
            priorities[2] = screenOffPriority;
        } else {
            priorities[2] = 0;
        }
        if (temp) {
            priorities[3] = tempPriority;
        } else {
            priorities[3] = 0;
        }
        if (call) {
            priorities[4] = callPriority;
        } else {
            priorities[4] = 0;
        }

        // Scanning every slot gives the maximum, which is at least 0. For example, active battery
        // 2 and call 5 with charging inactive at 9 gives [2, 0, 0, 0, 5] and highest 5, so only
        // the call profile is written.
        int highest = priorities[0];
        for (int i = 0; i < priorities.length; i++) {
            if (highest < priorities[i]) {
                highest = priorities[i];
            }
        }

        // These checks are independent, so every active profile whose priority equals the highest
        // is applied in this order. The last one written wins, e.g. equal battery and call
        // priorities end on the call profile.
        if (battery && highest == batteryPriority) {
            applyBatteryProfile();
        }
        if (charging && highest == chargingPriority) {
            applyChargingProfile();
        }
        if (screen && highest == screenOffPriority) {
            applyScreenOffProfile();
        }
        if (temp && highest == tempPriority) {
            applyTempProfile();
        }
        if (call && highest == callPriority) {
            applyCallProfile();
        }
        // With nothing active, highest is 0. An active profile stored with priority 0 is also
        // applied just before the default profile.
        if (highest == 0){
            // An active profile with a negative priority never equals highest, because highest is
            // at least 0. Such a profile is skipped, and the default applies when nothing is above
            // 0.
            applyDefaultProfile();
        }
    }

    /**
     * Writes maximum, then minimum, then governor. An unset key defaults to "", so echo writes an
     * empty line to that file.
     */
    private void applyBatteryProfile() {

        String maxFreq = prefs.getString(batteryMaxFreqKey, "");
        String minFreq = prefs.getString(batteryMinFreqKey, "");
        String gov = prefs.getString(batteryGovKey, "");

        // process stays null when exec throws, which the finally check covers. Otherwise destroy
        // ends the shell after waitFor returns or after a failed write.
        Process process = null;
        try {
            // Each profile runs one su shell and blocks on waitFor. Receivers run on the service's
            // own thread, so a slow root prompt stalls only that thread.
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + maxFreq + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("echo \"" + minFreq + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + gov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            // exit ends the su shell after the writes, so waitFor returns instead of waiting on an
            // open shell.
            outputStream.writeBytes("exit\n");
            // flush sends any buffered commands to the shell before waitFor blocks for its exit.
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the finally block still destroys the shell.
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Uses the same single-shell pattern as applyBatteryProfile but writes governor first, then
     * minimum, then maximum.
     */
    private void applyCallProfile() {
        String callGov = prefs.getString(callGovKey, "");
        String callMin = prefs.getString(callMinKey, "");
        String callMax = prefs.getString(callMaxKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + callGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            outputStream.writeBytes("echo \"" + callMin + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + callMax + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Writes in the same order as applyBatteryProfile (maximum, minimum, governor), from the
     * screenoff_ keys.
     */
    private void applyScreenOffProfile() {
        String maxFreq = prefs.getString(screenOffMaxKey, "");
        String minFreq = prefs.getString(screenOffMinKey, "");
        String gov = prefs.getString(screenOffGovKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + maxFreq + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("echo \"" + minFreq + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + gov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Writes governor, minimum and maximum from the charging_ keys. When several profiles tie in
     * applyProfile, each opens its own shell and the later write replaces the earlier one.
     */
    private void applyChargingProfile() {
        String chargingGov = prefs.getString(chargingGovKey, "");
        String chargingMin = prefs.getString(chargingMinKey, "");
        String chargingMax = prefs.getString(chargingMaxKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + chargingGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            outputStream.writeBytes("echo \"" + chargingMin + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + chargingMax + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Writes governor, minimum and maximum from the temp_ keys.
     */
    private void applyTempProfile() {
        String tempProfilesGov = prefs.getString(tempGovKey, "");
        String tempProfilesMin = prefs.getString(tempMinFreqKey, "");
        String tempProfilesMax = prefs.getString(tempMaxFreqKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + tempProfilesGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            outputStream.writeBytes("echo \"" + tempProfilesMin + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + tempProfilesMax + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Writes the profiles_ keys. applyProfile runs this whenever the highest active priority is 0,
     * including when no flag is set.
     */
    private void applyDefaultProfile() {
        String profilesGov = prefs.getString(profilesGovKey, "");
        String profilesMin = prefs.getString(profilesMinFreqKey, "");
        String profilesMax = prefs.getString(profilesMaxFreqKey, "");

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
            outputStream.writeBytes("echo \"" + profilesGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
            outputStream.writeBytes("echo \"" + profilesMin + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
            outputStream.writeBytes("echo \"" + profilesMax + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
            outputStream.writeBytes("exit\n");
            outputStream.flush();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
    }
}
