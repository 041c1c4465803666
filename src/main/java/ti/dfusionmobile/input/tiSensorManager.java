/*
 * Turns device sensors on and off one at a time and relays each reading to the SDK instance.
 * acquire registers this object as listener for the default sensor of a type picked by index and
 * keeps a flag per index, so a repeated request does nothing. onSensorChanged dispatches by sensor
 * type. Accelerometer, compass and gyroscope readings go straight on. A rotation-vector reading is
 * turned into angles and sent together with the last cached acceleration and rotation rate. Any
 * reading is dropped while tiInterface is not ready.
 */
package ti.dfusionmobile.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import ti.dfusionmobile.tiInterface;
import ti.dfusionmobile.crossapiinvoke.tiCrossAPIInvoke;

/**
 * Listens to the accelerometer, compass, gyroscope and motion (rotation vector) sensors while
 * they are acquired and forwards their readings to the SDK instance.
 */
public class tiSensorManager implements SensorEventListener
{
    private static final String LOGTAG = tiSensorManager.class.getName();

    /**
     * Indexes into both SENSOR_TYPES and m_bAcquired, so the four values and the order of the type
     * array must stay matched.
     */
    private static final int ACCELEROMETER = 0;
    private static final int COMPASS = 1;
    private static final int GYROSCOPE = 2;
    private static final int MOTION = 3;
    /**
     * Looked up by index through getSensor; the compass index maps to the orientation sensor type,
     * not to the magnetic field sensor.
     */
    @SuppressWarnings("deprecation")
    private static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR };

    private SensorManager m_SensorManager;
    /**
     * One flag per index, set only after the listener call, so it mirrors what is registered with
     * the sensor manager.
     */
    private boolean[] m_bAcquired = new boolean[SENSOR_TYPES.length];
    /**
     * Passed as the rate argument of registerListener; it starts at the game rate constant until
     * setUpdateIntervalSensors replaces it.
     */
    private int m_iSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    // Latest acceleration and rotation rate, sent along with each motion reading.
    private float[] m_fAccel = new float[3];
    /**
     * Both arrays stay all zero until their sensor first reports, so motion readings sent before
     * then carry zeros for acceleration and rotation rate.
     */
    private float[] m_fRotationRate = new float[3];

    public tiSensorManager(Context ctx)
    {
        m_SensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The interval in milliseconds between readings, for the listeners registered from then on.
     */
    public void setUpdateIntervalSensors(float fInterval)
    {
        // Example: 0.02 gives 20, and the cast truncates, so anything under 0.001 gives 0. Sensors
        // already registered keep the old rate until they are released and acquired again.
        m_iSensorDelay = (int)(fInterval * 1000.0f);
    }

    public boolean acquireAccelerometer(boolean bAcquire)
    {
        return acquire(ACCELEROMETER, bAcquire);
    }

    public boolean acquireCompass(boolean bAcquire)
    {
        return acquire(COMPASS, bAcquire);
    }

    public boolean acquireGyroscope(boolean bAcquire)
    {
        return acquire(GYROSCOPE, bAcquire);
    }

    public boolean acquireMotion(boolean bAcquire)
    {
        return acquire(MOTION, bAcquire);
    }

    /**
     * The isNative methods only ask whether the device has a default sensor of that type, whatever
     * is acquired.
     */
    public boolean isNativeAccelerometer()
    {
        return getSensor(ACCELEROMETER) != null;
    }

    public boolean isNativeCompass()
    {
        return getSensor(COMPASS) != null;
    }

    public boolean isNativeGyroscope()
    {
        return getSensor(GYROSCOPE) != null;
    }

    public boolean isNativeMotion()
    {
        return getSensor(MOTION) != null;
    }

    private Sensor getSensor(int iSensor)
    {
        return m_SensorManager.getDefaultSensor(SENSOR_TYPES[iSensor]);
    }

    /**
     * True when the listener was registered or unregistered; false when the sensor already was in
     * that state or the device lacks it.
     */
    private boolean acquire(int iSensor, boolean bAcquire)
    {
        Sensor sensor = getSensor(iSensor);
        // Asking for the state a sensor already has is a no-op, so a double acquire never
        // registers the listener twice, and releasing a sensor never acquired does nothing.
        if (sensor == null || m_bAcquired[iSensor] == bAcquire)
        {
            return false;
        }
        if (bAcquire)
        {
            m_SensorManager.registerListener(this, sensor, m_iSensorDelay);
        }
        else
        {
            // Unregisters this listener for this one sensor only; the other acquired sensors keep
            // reporting.
            m_SensorManager.unregisterListener(this, sensor);
        }
        m_bAcquired[iSensor] = bAcquire;
        Log.i(LOGTAG, "Sensor " + sensor.getType() + (bAcquire ? " acquired" : " released"));
        return true;
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @SuppressWarnings("deprecation")
    public void onSensorChanged(SensorEvent event)
    {
        // Only the first three values of each event are read. The accelerometer and gyroscope
        // copies are cached even while tiInterface is not ready, so motion events sent later use
        // them.
        final float[] values = event.values;
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(values, 0, m_fAccel, 0, 3);
                if (tiInterface.isReady())
                    tiInterface.getInstance().SDK_instanceInputAccellAddEvent(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_ORIENTATION:
                // heading, pitch, roll
                if (tiInterface.isReady())
                    tiInterface.getInstance().SDK_instanceInputCompassAddEvent(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_GYROSCOPE:
                System.arraycopy(values, 0, m_fRotationRate, 0, 3);
                if (tiInterface.isReady())
                    tiInterface.getInstance().SDK_instanceInputGyroscopeAddEvent(values[0], values[1], values[2]);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                // The rotation vector becomes a 3x3 rotation matrix of nine floats, from which
                // getOrientation yields azimuth, pitch and roll in radians.
                float[] rotationMatrix = new float[9];
                float[] orientation = new float[3];
                tiCrossAPIInvoke.invoke_method_SensorManager_getRotationMatrixFromVector(rotationMatrix, values);
                SensorManager.getOrientation(rotationMatrix, orientation);
                // A motion event bundles the latest cached acceleration and rotation rate with
                // this orientation, so those values are only fresh when the accelerometer and
                // gyroscope are acquired as well.
                if (tiInterface.isReady())
                    tiInterface.getInstance().SDK_instanceInputMotionAddEvent(m_fAccel[0], m_fAccel[1], m_fAccel[2],
                            m_fRotationRate[0], m_fRotationRate[1], m_fRotationRate[2],
                            orientation[0], orientation[1], orientation[2]);
                break;
        }
    }
}
