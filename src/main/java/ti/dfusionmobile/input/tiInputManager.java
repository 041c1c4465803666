/*
 * Tracks which input devices are acquired and turns Android location fixes into events for the
 * tiInterface SDK, while accelerometer, compass, gyroscope and motion work is handed to
 * tiSensorManager. The constructor takes the location service and builds the listeners. register()
 * hands this object to tiInterface and stores the view. GPS acquisition posts its listener setup
 * to that view, so register() must run before acquireGps(true) or acquireAllDevices(). The GPS
 * flag and the update interval are shared with the inner listeners: the posted runnable checks the
 * flag, and each incoming fix is filtered by the interval before it is forwarded.
 */
package ti.dfusionmobile.input;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import ti.dfusionmobile.tiInterface;

public class tiInputManager
{
    private static final String LOGTAG = tiInputManager.class.getName();

    private tiSensorManager m_SensorManager;
    private Context m_Context;
    private LocationManager m_LocationManager;
    private tiLocationListener m_LocationListener;
    private tiGpsStatusListener m_GpsStatusListener;
    private boolean m_bTouchScreenEnabled;
    private boolean m_bGpsEnabled = false;
    private View m_View;
    /**
     * Read by tiLocationListener on every fix and compared directly with a difference of
     * Location.getTime() values, so it acts in milliseconds; 0 turns the filter off.
     */
    private float m_fGpsUpdateInterval;

    public tiInputManager(Context ctx)
    {
        m_Context = ctx;
        m_GpsStatusListener = new tiGpsStatusListener();
        m_LocationManager = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);
        m_LocationListener = new tiLocationListener();
        m_SensorManager = new tiSensorManager(m_Context);
        // With -1 the filter still runs, but a fix passes unless its time is more than 1 ms
        // earlier than the last accepted one, so in practice every fix gets through.
        m_fGpsUpdateInterval = -1.0f;
    }

    public void register(View view)
    {
        // The string names this class in slash form, which is how the SDK is given this class.
        tiInterface.getInstance().SDK_instanceRegisterInputManager(this, "ti/dfusionmobile/input/tiInputManager");
        m_View = view;
    }

    public void setUpdateIntervalSensors(float fInterval)
    {
        m_SensorManager.setUpdateIntervalSensors(fInterval);
    }

    /**
     * Only stored; it takes effect at the next fix and does not change the 500 ms / 1 m rate
     * passed to requestLocationUpdates.
     */
    public void setUpdateIntervalGps(float fInterval)
    {
        m_fGpsUpdateInterval = fInterval;
    }

    /**
     * GPS is acquired first and needs m_View, so register() must have been called.
     */
    public void acquireAllDevices()
    {
        acquireGps(true);
        acquireTouchScreen(true);
        acquireAccelerometer(true);
        acquireCompass(true);
        acquireGyroscope(true);
        acquireMotion(true);
    }

    public void unacquireAllDevices()
    {
        acquireGps(false);
        acquireTouchScreen(false);
        acquireAccelerometer(false);
        acquireCompass(false);
        acquireGyroscope(false);
        acquireMotion(false);
    }

    /**
     * Returns true only when the flag actually flips; nothing else is registered or released here.
     */
    public boolean acquireTouchScreen(boolean bSet)
    {
        boolean bChanged = true;
        if (bSet == m_bTouchScreenEnabled)
        {
            bChanged = false;
        }
        else
        {
            m_bTouchScreenEnabled = bSet;
        }
        return bChanged;
    }

    /**
     * Returns true when the GPS state changes. On enable it logs every provider, picks one with an
     * empty Criteria, sends the last known fix at once if the SDK is ready, then registers
     * listeners on the view's thread.
     */
    public boolean acquireGps(boolean bSet)
    {
        boolean bChanged = true;
        if (bSet && !m_bGpsEnabled)
        {
            // query all providers
            List<String> providers = m_LocationManager.getAllProviders();
            for (String provider : providers)
            {
                Log.i(LOGTAG, "Location provider: " + provider);
            }
            // get the best provider among them all
            Criteria criteria = new Criteria();
            // Passing false lets providers that are currently disabled be chosen as well.
            String bestProvider = m_LocationManager.getBestProvider(criteria, false);
            Log.i(LOGTAG, "BEST Provider:" + bestProvider);

            // try from the last known location
            Location location = m_LocationManager.getLastKnownLocation(bestProvider);
            if (location != null)
            {
                Log.e(LOGTAG, "GPS got : latitude:" + location.getLatitude() + " longitude:" + location.getLongitude());

                // Argument order is time, latitude, longitude, altitude, accuracy, speed, bearing,
                // accuracy; the doubles are narrowed to float, the same as in
                // updateWithNewLocation.
                if (tiInterface.isReady())
                    tiInterface.getInstance().SDK_instanceInputLocationAddEvent(location.getTime(), (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                            location.getAccuracy(), location.getSpeed(), location.getBearing(), location.getAccuracy());
            }
            // The anonymous Runnable can only capture a final local.
            final String fbestProvider = bestProvider;

            // Registering the status listener and requesting updates run later on the view's
            // thread, so register() must have set m_View before GPS is acquired. m_bGpsEnabled
            // is set at once, so a release made before this runnable runs cancels it.
            m_bGpsEnabled = true;
            m_View.post(new Runnable()
            {
                public void run()
                {
                    if (!m_bGpsEnabled)
                        return;
                    m_LocationManager.addGpsStatusListener(m_GpsStatusListener);
                    // Now let's request updates on it
                    try
                    {
                        // On failure the status listener is removed and the flag cleared, so a
                        // later acquireGps(true) tries again; the caller has already received
                        // true.
                        m_LocationManager.requestLocationUpdates(fbestProvider, 500, 1.0f, m_LocationListener);
                    }
                    catch (Exception e)
                    {
                        Log.e(LOGTAG, "requestLocationUpdates: exception: " + e);
                        m_LocationManager.removeGpsStatusListener(m_GpsStatusListener);
                        m_bGpsEnabled = false;
                    }
                }
            });
        }
        else if (!bSet && m_bGpsEnabled)
        {
            // Runs at once, even if the posted runnable has not run yet; that runnable then sees
            // the cleared flag and returns without registering.
            m_LocationManager.removeGpsStatusListener(m_GpsStatusListener);
            m_LocationManager.removeUpdates(m_LocationListener);
            m_bGpsEnabled = false;
        }
        else
        {
            // Enabling while enabled or disabling while disabled changes nothing.
            bChanged = false;
        }
        return bChanged;
    }

    public boolean acquireAccelerometer(boolean bAcquire)
    {
        return m_SensorManager.acquireAccelerometer(bAcquire);
    }

    public boolean acquireCompass(boolean bAcquire)
    {
        return m_SensorManager.acquireCompass(bAcquire);
    }

    public boolean acquireGyroscope(boolean bAcquire)
    {
        return m_SensorManager.acquireGyroscope(bAcquire);
    }

    public boolean acquireMotion(boolean bAcquire)
    {
        return m_SensorManager.acquireMotion(bAcquire);
    }

    public boolean isNativeKeyboard()
    {
        final Configuration config = m_Context.getResources().getConfiguration();
        // KEYBOARD_UNDEFINED also counts as having a keyboard here, since only KEYBOARD_NOKEYS
        // gives false.
        return (config.keyboard != Configuration.KEYBOARD_NOKEYS);
    }
    
    public boolean isNativeTouchScreen()
    {
        return true;
    }
    
    public boolean isNativeMouse()
    {
        return false;
    }

    public boolean isNativeGps()
    {
        // Any provider counts, whether or not it is enabled or is GPS.
        return !m_LocationManager.getAllProviders().isEmpty();
    }

    public boolean isNativeCompass()
    {
        return m_SensorManager.isNativeCompass();
    }
    
    public boolean isNativeAccelerometer()
    {
        return m_SensorManager.isNativeAccelerometer();
    }
    
    public boolean isNativeGyroscope()
    {
        return m_SensorManager.isNativeGyroscope();
    }
    
    public boolean isNativeMotion()
    {
        return m_SensorManager.isNativeMotion();
    }
    
    public boolean isAcquiredTouchScreen()
    {
        return m_bTouchScreenEnabled;
    }
    
    // private inner class
    private class tiGpsStatusListener implements GpsStatus.Listener
    {
        /**
         * Only logs; no status event reaches the SDK.
         */
        public void onGpsStatusChanged(int event)
        {
            switch (event)
            {
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.v(LOGTAG, "Location - onGpsStatusChange Event GPS Started!");
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // SATELLITE-STATUS UPDATER: only the first satellite is logged
                    GpsStatus status = m_LocationManager.getGpsStatus(null);
                    Iterator<GpsSatellite> iter = status.getSatellites().iterator();
                    while (iter.hasNext())
                    {
                        GpsSatellite gpsSat = iter.next();
                        Log.v(LOGTAG, "Location - onGpsStatusChange: Satellites:" + gpsSat.getSnr());
                        // Leaves the loop after the first satellite.
                        break;
                    }
            }
        }
    }
    
    // private inner class
    private class tiLocationListener implements LocationListener
    {
        /**
         * Time in milliseconds of the last fix accepted by the filter; starting at 0 lets the
         * first fix through whenever the interval is smaller than that fix's timestamp.
         */
        private double m_dGpsUpdateTime = 0;
        private double m_dLongitude;
        private double m_dLatitude;
        /**
         * These last-fix fields are only used in the log line.
         */
        private String m_sProvider;

        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        /**
         * The message says Gps whatever the provider is.
         */
        public void onProviderEnabled(String provider)
        {
            Toast.makeText(m_Context, "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onProviderDisabled(String provider)
        {
            // The listeners stay registered, so acquireGps(false) still removes them.
            Toast.makeText(m_Context, "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        /**
         * Example with interval 1000: last accepted at 10,000 ms, a fix at 10,800 gives 800 and is
         * dropped; one at 11,200 gives 1,200, passes and becomes the new reference. With interval
         * 0 the reference time is never updated.
         */
        public void onLocationChanged(Location location)
        {
            double dGpsTime = location.getTime(); // in milli seconds

            if (m_fGpsUpdateInterval != 0.0f) {
                final double dDeltaTime = dGpsTime - m_dGpsUpdateTime;
                if (dDeltaTime <= m_fGpsUpdateInterval)
                    return;
                m_dGpsUpdateTime = dGpsTime;
            }
            updateWithNewLocation(location);
        }

        private void updateWithNewLocation(Location location)
        {
            m_dLongitude = location.getLongitude();
            m_dLatitude = location.getLatitude();
            m_sProvider = location.getProvider();

            Log.d(LOGTAG, "sensorChanged [GPS] longitude=" + m_dLongitude + " latitude=" + m_dLatitude + " from provider:" + m_sProvider);

            // If the SDK is not ready the fix is dropped, not queued.
            if (tiInterface.isReady())
                tiInterface.getInstance().SDK_instanceInputLocationAddEvent(location.getTime(),
                    (float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
                    location.getAccuracy(), location.getSpeed(), location.getBearing(), location.getAccuracy());
        }
    }
}
