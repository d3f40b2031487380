/*
 * Sets up the process at start: crash-reporting kits, the referral library's automatic instance, a
 * static handle to the application, and shared media settings. It then picks the first screen
 * layout by whether the first-run key exists in the preferences. firstRunConfirmation writes that
 * key and switches the choice to the main layout, which getCurrentViewId then returns.
 */
package net.rallalor.dashcam;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import net.rallalor.appscopemedia.MediaSettings;
import net.rallalor.util.Props;

public class DashcamApplication extends MultiDexApplication
{
    private static DashcamApplication instance;

    private static final String TAG = "Application";

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, given to the media ring buffer.
     */
    private static final int VIDEO_BUFFER_SIZE_BYTES = 100*1024*1024;

    public static DashcamApplication getInstance()
    {
        return instance;
    }


    private int currentViewId;
    void firstRunConfirmation()
    {
        // Writing the key makes every later start skip the first-launch layout, since onCreate
        // checks only whether the key exists.
        Props.getPreferences(this).edit().putBoolean(Props.FIRSTRUN, true).apply();
        currentViewId = R.layout.main_view;
    }

    int getCurrentViewId()
    {
        return currentViewId;
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric fabric = new Fabric.Builder(this)
                .kits(new Crashlytics(), new Answers())
                .build();
        Fabric.with(fabric);

        Branch.getAutoInstance(this);

        // Set after the libraries start, so getInstance returns null to any code that runs before
        // this line.
        instance = this;

        MediaSettings.getInstance().ringBufferSizeBytes = VIDEO_BUFFER_SIZE_BYTES;
        MediaSettings.getInstance().keepDeviceAwake = true;
        MediaSettings.getInstance().keepScreenOnCharging = true;


        // Only the presence of the key counts, not its stored value, so even false counts as
        // confirmed.
        if (!Props.getPreferences(this).contains(Props.FIRSTRUN))
        {
            currentViewId = R.layout.first_launch_view;
        }
        else
        {
            currentViewId = R.layout.main_view;
        }
    }

}
