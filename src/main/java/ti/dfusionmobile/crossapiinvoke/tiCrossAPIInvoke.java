/*
 * Calls Android framework methods by name through reflection, so a method missing on the device
 * shows up as a caught exception instead of a linkage error. Most helpers first compare
 * tiHwSwInfo.getEvaluatedValue_APIVersion() with a Build.VERSION_CODES level and skip the call
 * below it. The camera-info, camera-count and camera-open helpers have no such check and depend on
 * the lookup failing instead. Every helper catches the checked reflection exceptions it declares,
 * prints the stack trace, and reports failure through its return value (false or -1) or an output
 * array. The helpers share no mutable state and can be called in any order.
 */
package ti.dfusionmobile.crossapiinvoke;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import ti.dfusionmobile.hwswinfo.tiHwSwInfo;

/**
 * 
 * This class provides a Java-Reflection-based layer for invoking 
 * API calls which are not available on every platform version
 */
@SuppressWarnings("rawtypes")
public class tiCrossAPIInvoke 
{
    private static final String LOGTAG = tiCrossAPIInvoke.class.getName();
    
	/**
	 * Java Reflection based invocation of the android.opengl.GLSurfaceView.setEGLContextClientVersion()
	 *  
	 * only invoked from API V8 (Froyo) on
	 * 
	 * @param pGLSurfaceView
	 * @param pVersion
	 * @return true if executed without any exception and false otherwise
	 */
	public static boolean invoke_method_GLSurfaceView_setEGLContextClientVersion(
	        GLSurfaceView pGLSurfaceView,
			int pVersion
			)
	{
		// Stays true when the API level is below Froyo, so a skipped call also reports success.
		boolean res=true;
		
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.FROYO)
		{
            try {
                // The type array must match the declared signature exactly (primitive int, not
                // Integer) for getMethod to find it; pVersion is autoboxed into the value array
                // and invoke unboxes it again.
                Class params[] = {int.class};
                Object param_vals[] = {pVersion};
                @SuppressWarnings("unchecked")
                Class cls = Class.forName("android.opengl.GLSurfaceView");
                // This is an instance method, so pGLSurfaceView is the receiver; an exception
                // thrown inside setEGLContextClientVersion arrives wrapped in
                // InvocationTargetException.
                cls.getMethod("setEGLContextClientVersion",params).invoke(pGLSurfaceView, param_vals);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                res=false;
            } catch (SecurityException e) {
                e.printStackTrace();
                res=false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                res=false;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                res=false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                res=false;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                res=false;
            } //end-catch
		}
		return res;
	}
	
	/**
	 * Java Reflection based invocation of the android.hardware.SensorManager.getRotationMatrixFromVector()
	 *  
	 * only invoked from API V9 (Gingerbread) on
	 * 
	 * @param pR[]
	 * @param pRotationVector[]
	 * @return true if executed without any exception and false otherwise
	 */
	public static boolean invoke_method_SensorManager_getRotationMatrixFromVector(
	        float pR[],float pRotationVector[])
	{
		// As in the GLSurfaceView helper, a skipped call below Gingerbread returns true.
		boolean res=true;
		
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.GINGERBREAD)
		{
            try {
                Class params[] = {float[].class,float[].class};
                Object param_vals[] = {pR,pRotationVector};
                @SuppressWarnings("unchecked")
                Class cls = Class.forName("android.hardware.SensorManager");
                // getRotationMatrixFromVector is static, so the receiver is null; it writes its
                // result into pR in place, and pR holds a usable matrix only after a true return
                // from this branch.
                cls.getMethod("getRotationMatrixFromVector",params).invoke(null, param_vals);
            } catch (IllegalArgumentException e) {
                res=false;
                e.printStackTrace();
            } catch (SecurityException e) {
                res=false;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                res=false;
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                res=false;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                res=false;
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                res=false;
                e.printStackTrace();
            } //end-catch
		}
		
		return res;
	} 
	
	/**
	 * Returns the facing value of camera pCameraId, or -1 when any caught reflection step fails,
	 * because res is only overwritten by a successful field read.
	 */
	public static int invoke_method__Camera_getCameraInfo_facing(int pCameraId)
	{
		int res=-1;
		
	    try {//public static void getCameraInfo (int cameraId, Camera.CameraInfo cameraInfo)
            Class cls_cam_info = Class.forName("android.hardware.Camera$CameraInfo");
            // newInstance needs the public no-argument constructor; getCameraInfo fills this
            // object in place, so the field can only be read after the invoke below.
            Object obj_cam_info = cls_cam_info.newInstance();
            Class params[] = {int.class,cls_cam_info};
            Object param_vals[] = {pCameraId,obj_cam_info};
            Class cls_cam = Class.forName("android.hardware.Camera");
            cls_cam.getMethod("getCameraInfo",params).invoke(null, param_vals);
            // getField finds public fields only, which covers facing.
            Field facingField=obj_cam_info.getClass().getField("facing");//public int facing
            res=facingField.getInt(obj_cam_info);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } //end-catch
		return res;
	}
	
/**
 * Same lookup as the facing helper, but reads the orientation field; -1 is returned after any
 * caught failure.
 */
public static int invoke_method__Camera_getCameraInfo_orientation(int pCameraId)
    {
        int res=-1;
        
        try {//public static void getCameraInfo (int cameraId, Camera.CameraInfo cameraInfo)
            Class cls_cam_info = Class.forName("android.hardware.Camera$CameraInfo");
            Object obj_cam_info = cls_cam_info.newInstance();
            Class params[] = {int.class,cls_cam_info};
            Object param_vals[] = {pCameraId,obj_cam_info};
            Class cls_cam = Class.forName("android.hardware.Camera");
            cls_cam.getMethod("getCameraInfo",params).invoke(null, param_vals);
            Field orientationField=obj_cam_info.getClass().getField("orientation");//public int orientation
            res=orientationField.getInt(obj_cam_info);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } //end-catch
        return res;
    }
    
    /**
     * Writes the camera count into pCameras[0], so pCameras needs at least one slot; after a
     * caught failure it writes -1 there and returns false.
     */
    public static boolean invoke_method__Camera_getNumberOfCameras(int[] pCameras)
    {
        boolean res=true;
        int number_of_cameras=-1;
        
        try {//public static int getNumberOfCameras ()
            Class params[] = {};
            Object param_vals[] = {};
            Class cls = Class.forName("android.hardware.Camera");
            // invoke boxes the int result as an Integer, which is unboxed on assignment.
            number_of_cameras = (Integer)cls.getMethod("getNumberOfCameras",params).invoke(null, param_vals);
        } catch (IllegalArgumentException e) {
            res=false;
            e.printStackTrace();
        } catch (SecurityException e) {
            res=false;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            res=false;
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            res=false;
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            res=false;
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            res=false;
            e.printStackTrace();
        } //end-catch
        
        // Runs on both the success and the failure path, so a failed lookup stores the initial -1.
        pCameras[0]=number_of_cameras;
        return res;
    }
    
    /**
     * Opens camera pCameraId and stores it in pCamera[0], which must exist. Because cam starts as
     * the current pCamera[0], a caught failure writes that same value back, leaving the slot
     * unchanged while false is returned.
     */
    public static boolean invoke_method_Camera_open_with_id(Camera[] pCamera, int pCameraId)
    {
        boolean res=true;
        Camera cam = pCamera[0];
        
        try {//public static Camera open (int cameraId)
            Class params[] = {int.class};
            Object param_vals[] = {pCameraId};
            Class cls = Class.forName("android.hardware.Camera");
            // open is static, so the cam receiver passed to invoke is ignored; an exception from
            // open itself arrives as InvocationTargetException.
            cam = (Camera) cls.getMethod("open",params).invoke(cam, param_vals);
        } catch (IllegalArgumentException e) {
            res=false;
            e.printStackTrace();
        } catch (SecurityException e) {
            res=false;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            res=false;
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            res=false;
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            res=false;
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            res=false;
            e.printStackTrace();
        } //end-catch
        
        pCamera[0]=cam;
        return res;
    }


	/**
	 * Below Gingerbread it returns true without checking. From Gingerbread on it returns whether
	 * the supported focus modes contain the FOCUS_MODE_CONTINUOUS_VIDEO string, and false after
	 * any caught reflection failure, since res starts false.
	 */
	public static boolean invoke_method__Camera_Parameters_isSupported_FOCUS_MODE_CONTINUOUS_VIDEO(Camera.Parameters params)
	{
		boolean res=false;
		
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.GINGERBREAD)
		{
            try {//public List<String> getSupportedFocusModes ()
                Class[] param_defs={};
                Object[] params_vals={};
                // The constant is also read reflectively; it is a static field, so the object
                // passed to get is ignored.
                String continuousVideoStr=(String)(android.hardware.Camera.Parameters.class.getDeclaredField("FOCUS_MODE_CONTINUOUS_VIDEO").get(String.class));
                // invoke returns Object, hence the unchecked cast to List<String>.
                @SuppressWarnings("unchecked")
                List<String> supportedFocusModes=(List<String>)(Camera.Parameters.class.getMethod("getSupportedFocusModes", param_defs).invoke(params, params_vals));
                // contains compares by equals, so the mode string must match the constant's text
                // exactly.
                res=supportedFocusModes.contains(continuousVideoStr);
            } catch (IllegalArgumentException e) 
            {
                e.printStackTrace();
            } 
            catch (SecurityException e) 
            {
                e.printStackTrace();
            } 
            catch (NoSuchMethodException e) 
            {
                e.printStackTrace();
            } 
            catch (IllegalAccessException e) 
            {
                e.printStackTrace();
            }
            catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
		}
		else
		{
			res=true;
		}
		return res;
	} 
	
	/**
	 * Sets FOCUS_MODE_CONTINUOUS_VIDEO on the given Parameters object. Below Gingerbread nothing
	 * is set and true is returned; from Gingerbread on, false means a caught reflection failure.
	 */
	public static boolean invoke_method__Camera_Parameters_setFocusMode_FOCUS_MODE_CONTINUOUS_VIDEO(Camera.Parameters params)
	{
		boolean res=true;
		
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.GINGERBREAD)
		{
            try {//public void setFocusMode (String value)
                Class[] param_defs = {String.class};
                // The mode string is read from the static constant, so the object passed to get is
                // ignored.
                Object[] params_vals = {(String) android.hardware.Camera.Parameters.class.getDeclaredField("FOCUS_MODE_CONTINUOUS_VIDEO").get(String.class)};
                Camera.Parameters.class.getMethod("setFocusMode", param_defs).invoke(params, params_vals);
            } catch (IllegalArgumentException e) {
                res=false;
                e.printStackTrace();
            } catch (SecurityException e) {
                res=false;
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                res=false;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                res=false;
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                res=false;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                res=false;
                e.printStackTrace();
            } 
		} //end-if
		
		return res;
	}
	
	/**
	 * Fills pResults[0], [1] and [2] with the focal length and the horizontal and vertical view
	 * angles, so pResults needs at least three slots. Below Froyo it returns true and leaves
	 * pResults untouched.
	 */
	public static boolean invoke_method__Camera_Parameters_getFocalLength_getHorizontalViewAngle_getVerticalViewAngle(Camera.Parameters pCameraParams,float[] pResults)
	{
		boolean res=true;
		
		if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.FROYO)
		{
			Class[] params={};
			Object[] params_vals={};
			Method m_getFocalLength;
			Method m_getHorizontalViewAngle;
			Method m_getVerticalViewAngle;
	        try {//public float getFocalLength (), public float getHorizontalViewAngle (), public float getVerticalViewAngle ()
                // All three methods are looked up before any invoke, so a missing method writes
                // nothing. A failure in a later invoke, however, leaves the earlier slots already
                // written.
                m_getFocalLength = Camera.Parameters.class.getMethod("getFocalLength", params);
                m_getHorizontalViewAngle = Camera.Parameters.class.getMethod("getHorizontalViewAngle", params);
                m_getVerticalViewAngle = Camera.Parameters.class.getMethod("getVerticalViewAngle", params);
                // invoke boxes each float result as Float, and the cast unboxes it into the array.
                pResults[0]=(Float) m_getFocalLength.invoke(pCameraParams, params_vals);
                pResults[1]=(Float) m_getHorizontalViewAngle.invoke(pCameraParams, params_vals);
                pResults[2]=(Float) m_getVerticalViewAngle.invoke(pCameraParams, params_vals);
            } catch (IllegalArgumentException e) {
                res=false;
                e.printStackTrace();
            } catch (SecurityException e) {
                res=false;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                res=false;
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                res=false;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                res=false;
                e.printStackTrace();
            } //end-catch
		}
		else
		{
			res=true;
		}
		return res;
	}
	
	/**
	 * Applies the same (pOnOff, pOwnerOnly) pair to the execute, read and write permissions of
	 * pFile, in that order. Below Gingerbread nothing changes and true is returned.
	 */
	public static boolean invoke_method__File_setExecutable_setReadable_setWritable(File pFile,boolean pOnOff,boolean pOwnerOnly)
	{
	    boolean res=true;
	    
	    if(tiHwSwInfo.getEvaluatedValue_APIVersion()>=android.os.Build.VERSION_CODES.GINGERBREAD)
	    {
	        Class params[] = {boolean.class,boolean.class};
	        Object param_vals[] = {pOnOff,pOwnerOnly};
	        try {//public boolean setExecutable/setReadable/setWritable (boolean pOnOff, boolean pOwnerOnly)
                Method m_setExecutable = File.class.getMethod("setExecutable", params);
                Method m_setReadable = File.class.getMethod("setReadable", params);
                Method m_setWritable = File.class.getMethod("setWritable", params);
                // res reflects only whether a reflective call threw; the booleans returned by the
                // setters are not kept. If one setter throws, the ones after it do not run.
                m_setExecutable.invoke(pFile, param_vals);
                m_setReadable.invoke(pFile, param_vals);
                m_setWritable.invoke(pFile, param_vals);
            } catch (IllegalArgumentException e) {
                res=false;
                e.printStackTrace();
            } catch (SecurityException e1) {
                res=false;
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                res=false;
                e1.printStackTrace();
            } catch (NoSuchMethodException e1) {
                res=false;
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                res=false;
                e1.printStackTrace();
            } //end-catch
	    } //end-if
	    
	    return res;
	} //end-function

	
} //end-class
