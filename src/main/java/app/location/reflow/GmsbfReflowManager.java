/*
 * Decides when GNSS measurement and status data may be recorded, and writes it as text records to
 * the Gmsbf reflow stream through ReflowManager. updateRecordState sets allowRecord to 4 only when
 * the current adcode matches a configured prefix and the device is outdoors or the indoor type is
 * 10; otherwise it sets 0. The GNSS callbacks write only while allowRecord is positive on API
 * level 26 or later. Status records also need a location stored earlier by setLocation, and the
 * callbacks and writeLog do nothing while the module is not running.
 */
package app.location.reflow;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import common.EmptyChecks;
import common.GnssFormatter;
import common.LocationLog;
import common.ReflowModule;
import common.RemoteConfig;

public class GmsbfReflowManager extends ReflowModule {
    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * instance visible to threads that skip the lock.
     */
    public static volatile GmsbfReflowManager instance;

    /**
     * Starts at 0, so nothing is recorded before the first updateRecordState that stores a
     * positive value.
     */
    public volatile int allowRecord = 0;

    /**
     * Last non-empty adcode seen, and whether it matched the configured prefixes; checkAdcode
     * keeps the two in step.
     */
    public String lastAdcode = null;
    public boolean adcodeMatched = false;

    public boolean outdoor;
    public volatile Location lastLocation;

    public static GmsbfReflowManager getInstance() {
        if(instance == null) {
            synchronized(GmsbfReflowManager.class) {
                if(instance == null) {
                    instance = new GmsbfReflowManager();
                }
            }
        }

        return instance;
    }

    @Override
    public ReflowConfig getConfig() {
        return new GmsbfReflowConfig();
    }

    public final void setAllowRecord(int allowRecord) {
        this.allowRecord = allowRecord;
        if(LocationLog.isEnabled()) {
            LocationLog.debug("Gmsbf", "mAllowRecord: " + allowRecord);
        }
    }

    /** Returns whether the adcode starts with one of the remotely configured, comma-separated prefixes. */
    public final boolean isAdcodeUploadable(String adcode) {
        String uploadable = RemoteConfig.getInstance().getString("enable_gnss_upload_adcode");
        // A missing or empty setting disables upload for every adcode. Example: setting 11,44 with
        // adcode 440305 returns true. An empty entry between commas, as in 11,,44, matches any
        // adcode, because every string starts with the empty string.
        if(uploadable != null && !uploadable.isEmpty()) {
            if(adcode == null) {
                return false;
            } else {
                String[] splits = uploadable.split(",");
                for(String split: splits) {
                    if(adcode.startsWith(split)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the adcode is non-empty and differs from the stored one, which it
     * then stores; a null or empty adcode leaves the stored value untouched.
     */
    public final boolean updateAdcode(String adcode) {
        if(TextUtils.isEmpty(adcode)) {
            return false;
        }
        if(this.lastAdcode == null) {
            this.lastAdcode = adcode;
            return true;
        } else if(this.lastAdcode.equals(adcode)) {
            return false;
        } else {
            this.lastAdcode = adcode;
            return true;
        }
    }

    /**
     * The prefix check runs only when the adcode changes, so a change to the remote setting takes
     * effect at the next adcode change; a repeated or empty adcode returns the previous result.
     */
    public final boolean checkAdcode(String adcode) {
        if(this.updateAdcode(adcode)) {
            adcodeMatched = this.isAdcodeUploadable(adcode);
        }
        return adcodeMatched;
    }

    // recording is allowed only while the stored value is positive
    public final void setRecordState(boolean outOrEnough, int value) {
        // Example: (true, 4) stores 4, (false, 4) stores -4, and (false, 0) stores 0.
        this.setAllowRecord(!outOrEnough?-value:value);
    }

    public void updateRecordState(int indoorLocationType, String adcode) {
        try {
            if(!isRunning()) {
                return;
            }

            if(this.checkAdcode(adcode)) {
                if(LocationLog.isEnabled()) {
                    LocationLog.debug("Gmsbf", "isout: " + this.outdoor + ", indoorLocationTye: " + indoorLocationType);
                }

                // Storing 4 needs both the adcode match and one of these conditions; every other
                // path falls through to store 0.
                if(this.outdoor || indoorLocationType == 10) {
                    this.setRecordState(true, 4);
                    return;
                }
            }

            this.setRecordState(false, 0);
        } catch (Exception e) {
            if(LocationLog.isEnabled()) {
                LocationLog.error(this.getTag(), "", e);
            }
        }
    }

    public void onGnssMeasurements(GnssMeasurementsEvent event) {
        try {
            if(!isRunning()) {
                return;
            }
            if(this.allowRecord > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String content = GnssFormatter.formatMeasurements(event);
                if(LocationLog.isEnabled()) {
                    LocationLog.debug(this.getTag(), "meas len: " + content.length());
                }
                writeLog(content, false);
            }
        } catch (Exception e) {
            if(LocationLog.isEnabled()) {
                LocationLog.error(this.getTag(), "", e);
            }
        }
    }

    public void setLocation(Location location) {
        if(!isRunning()) {
            return;
        }
        this.lastLocation = location;
    }

    /**
     * The argument is cast to GnssStatus only after the API level check; a failed cast, like any
     * other exception, is logged and swallowed.
     */
    public void onGnssStatus(Object gnssStatus) {
        try {
            if(!isRunning()) {
                return;
            }
            Location loc = this.lastLocation;

            // Without a location from setLocation, no status record is written; setLocation
            // ignores locations that arrive while the module is not running.
            if(loc != null && this.allowRecord > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String content = GnssFormatter.formatStatus(loc, (GnssStatus)gnssStatus);
                if(LocationLog.isEnabled()) {
                    LocationLog.debug(this.getTag(), "GnssStatus len: " + content.length());
                }

                writeLog(content, false);
            }
        } catch (Exception e) {
            if(LocationLog.isEnabled()) {
                LocationLog.error(this.getTag(), "", e);
            }
        }
    }

    public void writeLog(String content, boolean force) {
        try {
            if(!isRunning()) {
                return;
            }

            if(EmptyChecks.isEmpty(content)) {
                return;
            } else {
                // Example: content a\nb becomes a&#b with the GmsbfReflowConfig delimiter, then
                // a&#b,<current millis> once the timestamp is appended.
                if(content.contains("\n")) {
                    content = content.replaceAll("\n", config().getDelimiter());
                }

                String data = content + "," + System.currentTimeMillis();
                // ReflowManager drops the record if no worker is registered under the config name;
                // with force set, that same name gets an upload with the BUFFER trigger and no
                // delay.
                ReflowManager.getInstance().writeData(config().getName(), data);
                if(force) {
                    ReflowManager.getInstance().forceUpload(config().getName(), Reflow.UploadTrigger.BUFFER, 0L);
                }
            }
        } catch (Exception e) {
            if(LocationLog.isEnabled()) {
                LocationLog.error(this.getTag(), "", e);
            }
        }
    }

    public void setOutdoor(boolean outdoor) {
        this.outdoor = outdoor;
    }
}
