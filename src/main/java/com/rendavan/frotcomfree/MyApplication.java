/*
 * Sets up the app's shared singletons when the process starts, opens an optional append-mode log
 * file in the public Documents folder, and starts the background services. Configuration is
 * initialized first, then Device, User and Server. The log file writer is handed to Device, which
 * holds it for the rest of the process. Flush, close and restart of that writer are public so
 * other screens can reopen the file after its name setting changes, and a memory-trim callback
 * flushes it.
 */
package com.rendavan.frotcomfree;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.rendavan.frotcomfree.services.ConnectionService;
import com.rendavan.frotcomfree.services.TrackingService;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 *
 * APPLICATION CLASS same been extended for the purpose of, for everything takes advatage of
 * base context, like to get shared preferences, etc, etc
 *
 */

public class MyApplication extends Application {

    private LogHelper log;

    @Override
    public void onCreate() {
        super.onCreate();

        //starts configuration
        Configuration.initSingleton(this);

        //initiates log
        log = new LogHelper(this.getClass()); //  constructor has to be configured before.
        log.debug("onCreate");

        //starts Devices control
        Device.initSingleton(this);

        //starts User control
        User.initSingleton(this);

        //starts Server control
        Server.initSingleton(this);

        //starts alternative file .log
        startAlternativeLog();

        //starts services
        startService( new Intent(this, ConnectionService.class));

        // ConnectionService always starts; TrackingService starts only when the Device singleton,
        // initialized above, reports tracking on.
        if (Device.getInstance().isTracking())
            startService( new Intent( this, TrackingService.class));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        //writes in the log file
        log.debug("onTrimMemory: "+level);

        // Pushing buffered text to the file here keeps the lines written so far if the process is
        // reclaimed after memory trimming.
        flushAlternativeLog();
    }

    public void startAlternativeLog()
    {
        // Returns before touching storage, so on platforms older than Honeycomb no writer is set
        // on Device here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            log.warn("Log file isn't supported, it's available since platform Honeycomb.");
            return;
        }
        //enables application log in SD.
        if (Configuration.getInstance().LOG_FILE_NAME != null && Configuration.getInstance().LOG_FILE_NAME.length() > 3 &&  // check if it's necessary to create the file
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))                // and is a writable external storage
        {
            // Reached only with a file name longer than three characters and mounted external
            // storage; otherwise only the disabled message is logged.
            try
            {
                File folder = new File(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOCUMENTS), "");
                if (!folder.exists())
                    folder.mkdir();

                File logFile = new File(Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOCUMENTS), Configuration.getInstance().LOG_FILE_NAME);

                // The size limit counts units of 1000 bytes: with LOG_FILE_MAXSIZE_KBYTES of 500,
                // a file over 500000 bytes is deleted and started fresh, and a smaller one is
                // appended to.
                if (logFile.exists()
                        && logFile.length() > Configuration.getInstance().LOG_FILE_MAXSIZE_KBYTES * 1000)
                    logFile.delete();

                if (!logFile.exists())
                    logFile.createNewFile();

                // Append mode keeps earlier content across restarts; the writer stays open until
                // closeAlternativeLog closes it.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile,true));

                Device.getInstance().setAlternativeLogOutput(writer);
                log.debug("Started LogFile: " + logFile.getAbsolutePath());
            }
            catch (Exception e)
            {
                // Any exception while creating or opening the file is logged, and startup goes on
                // without a file log.
                log.error("Error enabling alternative log. %s",e.getMessage());
            }
        }
        else
            log.info("LogFile disabled.");
    }

    public void flushAlternativeLog()
    {
        try {
            OutputStreamWriter writer = Device.getInstance().getAlternativeLogOutput();

            if (writer == null) return;

            writer.flush();
            log.debug("LogFile flushed.");
        } catch (IOException e) {
            log.error("Error flushing alternative log. %s",e.getMessage());
        }
    }

    /**
     * Leaves the closed writer registered on Device; callers reopen with startAlternativeLog
     * afterwards, as the advanced settings screen does when the log file name changes.
     */
    public void closeAlternativeLog()
    {
        try {
            OutputStreamWriter writer = Device.getInstance().getAlternativeLogOutput();

            if (writer == null) return;

            writer.close();
            log.debug("LogFile closed.");
        } catch (IOException e) {
            log.error("Error closing alternative log. %s",e.getMessage());
        }
    }
}
