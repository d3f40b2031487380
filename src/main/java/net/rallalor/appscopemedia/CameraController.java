/*
 * Opens one camera2 device and streams a repeating record-template capture into caller-given
 * surfaces, reporting start and stop through an optional Callback; enumerate separately lists
 * cameras offering YUV_420_888 output. startCamera and stopCamera only post commands to the
 * handler, and the device, session and capture callbacks are registered on that same handler, so
 * every read and write of stateType, camera and session happens on the handler's thread in queue
 * order. A start runs open device, create session, set repeating request, then RUNNING; a stop
 * closes the session, whose onClosed closes the device, whose onClosed sets STOPPED and reports
 * stopped.
 */
package net.rallalor.appscopemedia;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import net.rallalor.util.Trace;

public class CameraController
{
    private static final String TAG = "CameraController";

    private enum StateType { STOPPED, STARTING, RUNNING, STOPPING };

    private Context context;
    private Callback callback;
    private Handler handler;

    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Becomes STARTING just before openCamera and RUNNING only once the repeating request is set.
     * It becomes STOPPING on a stop, a device error or disconnect, a throwing createCaptureSession
     * or a failed configuration. It returns to STOPPED on a device onClosed, a throwing
     * openCamera, or a stop with nothing open.
     */
    private StateType stateType = StateType.STOPPED;

    /**
     * A null handler is replaced by new Handler(), which binds to the calling thread's Looper, so
     * a controller built without one must be built on a Looper thread; that thread then runs every
     * command and camera callback.
     */
    public CameraController(Context context, Callback callback, Handler handler)
    {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        if (this.handler == null)
        {
            this.handler = new Handler();
        }
        this.camera = null;
    }

    /**
     * With a null callback the start and stop events are dropped; both helpers run only on the
     * handler thread.
     */
    private void onCameraStarted()
    {
        if (callback != null)
        {
            callback.cameraStarted();
        }
    }

    private void onCameraStopped()
    {
        if (callback != null)
        {
            callback.cameraStopped();
        }
    }

    /**
     * cameraStarted can arrive again when a start repeats for the open device's id, and
     * cameraStopped also arrives for a stop while already stopped or when openCamera throws.
     */
    public interface Callback
    {
        public abstract void cameraStarted();
        public abstract void cameraStopped();
    }

    // Keeps only sizes whose shorter side lies between 720 and 1080 pixels
    private ArrayList<Size> filterOutputSizes(Size[] sizeArray)
    {
        ArrayList<Size> sizeList = new ArrayList<>();
        for (int i = 0; i < sizeArray.length; i++)
        {
            // The shorter side decides, so orientation does not matter: 1920x1080 and 1080x1920
            // both give 1080 and are kept, and 1280x720 gives 720 and is kept; 640x480 gives 480
            // and 3840x2160 gives 2160, and both are dropped.
            int size = sizeArray[i].getWidth() < sizeArray[i].getHeight() ? sizeArray[i].getWidth() : sizeArray[i].getHeight();
            if ((size >= CameraProperties.RESOLUTION_MODE_HD) && (size <= CameraProperties.RESOLUTION_MODE_FHD))
            {
                sizeList.add(sizeArray[i]);
            }
        }
        return sizeList;
    }

    /**
     * Any exception from the camera service empties the whole list, so callers get every matching
     * camera or none; no cameras, or none listing YUV_420_888 output, also give an empty list.
     */
    public ArrayList<CameraProperties> enumerate()
    {
        ArrayList<CameraController.CameraProperties> cameraPropertiesList = new ArrayList<>();
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length > 0)
            {
                for (int i = 0; i < cameraIdList.length; i++)
                {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraIdList[i]);
                    StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (configurationMap != null)
                    {
                        int[] outputFormats = configurationMap.getOutputFormats();
                        for (int j = 0; j < outputFormats.length; j++)
                        {
                            if (outputFormats[j] == CameraProperties.FORMAT)
                            {
                                CameraProperties cameraProperties = new CameraProperties();
                                cameraProperties.cameraId = cameraIdList[i];
                                // A camera whose sizes all fall outside 720 to 1080 is still
                                // listed, with an empty outputSizes.
                                cameraProperties.outputSizes = filterOutputSizes(configurationMap.getOutputSizes(outputFormats[j]));
                                cameraProperties.facingFront = (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT);
                                cameraProperties.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                                cameraPropertiesList.add(cameraProperties);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Trace.d(TAG, "get properties exception: " + e);
            cameraPropertiesList.clear();
        }
        return cameraPropertiesList;
    }

    /**
     * Returns at once; the open happens later on the handler thread and its outcome comes only
     * through the Callback. The surfaces become both the capture targets and the session outputs.
     */
    public void startCamera(String cameraId, List<Surface> surfaceList)
    {
        final StartCameraCmd startCameraCmd = new StartCameraCmd(cameraId, surfaceList);
        handler.post(startCameraCmd);
    }

    public void stopCamera()
    {
        final StopCameraCmd stopCameraCmd = new StopCameraCmd();
        handler.post(stopCameraCmd);
    }

    public class CameraProperties
    {
        public static final int FORMAT = ImageFormat.YUV_420_888;
        public static final int RESOLUTION_MODE_HD = 720;
        public static final int RESOLUTION_MODE_FHD = 1080;

        public CameraProperties()
        {
        }

        /**
         * Keeps the first size and replaces it only with one larger in both width and height, so
         * the result depends on list order and may not be the largest. For 1440x1080 then
         * 1920x1080 it stays 1440x1080, since the heights are equal. Null or empty outputSizes
         * give null.
         */
        public Size getHighestOutputSize()
        {
            Size size = null;
            if (outputSizes != null)
            {
                for (int i = 0; i < outputSizes.size(); i++)
                {
                    if (size != null)
                    {
                        if ((size.getHeight() < outputSizes.get(i).getHeight()) && (size.getWidth() < outputSizes.get(i).getWidth()))
                        {
                            size = outputSizes.get(i);
                        }
                    }
                    else
                    {
                        size = outputSizes.get(i);
                    }
                }
            }
            return size;
        }

        public String cameraId;
        public boolean facingFront;
        public ArrayList<Size> outputSizes;
        public int sensorOrientation;
    }

    private final class CameraStateCallback extends CameraDevice.StateCallback
    {
        public CameraStateCallback(List<Surface> surfaceList)
        {
            this.surfaceList = surfaceList;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice)
        {
            Trace.d(TAG, "camera onDisconnected");
            // Setting STOPPING before the close makes onClosed report the stop, and clearing
            // camera keeps a later stop from closing the device again; onError follows the same
            // path.
            stateType = StateType.STOPPING;
            cameraDevice.close();
            camera = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error)
        {
            Trace.d(TAG, "camera onError, code = " + error);
            stateType = StateType.STOPPING;
            cameraDevice.close();
            camera = null;
        }

        @Override
        public void onOpened(CameraDevice cameraDevice)
        {
            Trace.d(TAG, "camera onOpened");

            // A stop that came while the camera was opening closes it now; onClosed reports it.
            if (stateType == StateType.STOPPING)
            {
                cameraDevice.close();
                return;
            }

            try
            {
                // Each surface is added as a target here and passed again as a session output,
                // since a request may only target surfaces the session was created with.
                CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                for (int i = 0; i < surfaceList.size(); i++)
                {
                    builder.addTarget(surfaceList.get(i));
                }
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_ACTION);
                cameraDevice.createCaptureSession(surfaceList, new SessionStateCallback(builder.build()), handler);
                // camera is set only after the session is requested, so a stop arriving before
                // onConfigured finds a device but no session and closes the device directly.
                camera = cameraDevice;
            }
            catch (Exception e)
            {
                // The close below ends in onClosed, which sees STOPPING and reports stopped.
                Trace.d(TAG, "create camera capture session exception: " + e);
                stateType = StateType.STOPPING;
                cameraDevice.close();
                camera = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera)
        {
            // The guard lets a run's stop be reported once: a device closed after the state is
            // already STOPPED reports nothing.
            if (stateType != StateType.STOPPED)
            {
                stateType = StateType.STOPPED;
                onCameraStopped();
            }
        }

        private List<Surface> surfaceList;
    }

    private final class SessionStateCallback extends CameraCaptureSession.StateCallback
    {
        public SessionStateCallback(CaptureRequest request)
        {
            this.request = request;
        }

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            Trace.d(TAG, "session onConfigured");

            try
            {
                session.setRepeatingRequest(request, new CameraCaptureSession.CaptureCallback()
                {
                        @Override
                        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
                        { /* Nothing */ }
                }, handler);
                // The caller is told before session and RUNNING are stored, but a stop the
                // callback issues is posted and so runs only after both are set.
                onCameraStarted();
                CameraController.this.session = session;
                stateType = StateType.RUNNING;
            }
            catch (Exception e)
            {
                // stateType is left as it was, not STOPPED, so the device onClosed that follows
                // still reports stopped.
                Trace.d(TAG, "set camera request exception: " + e);
                session.close();
                if (camera != null)
                {
                    camera.close();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            Trace.d(TAG, "session onConfigureFailed");
            // Closing the failed session triggers session onClosed, which closes the device, whose
            // onClosed reports stopped.
            stateType = StateType.STOPPING;
            session.close();
            CameraController.this.session = null;
        }

        @Override
        public void onReady(CameraCaptureSession session)
        {
            Trace.d(TAG, "session onReady");
        }

        @Override
        public void onClosed(CameraCaptureSession session)
        {
            // The middle link of a stop that closes a session: closing the device here and
            // clearing camera leads to the device onClosed that ends in STOPPED.
            Trace.d(TAG, "session onClosed");
            if (camera != null)
            {
                camera.close();
                camera = null;
            }
        }

        private CaptureRequest request;
    }

    private class StartCameraCmd implements Runnable
    {
        public StartCameraCmd(String cameraId, List<Surface> surfaceList)
        {
            this.cameraId = cameraId;
            this.surfaceList = surfaceList;
        }

        @Override
        public void run()
        {
            // A camera is opened only from STOPPED; otherwise a repeat request for the open device
            // re-reports started, and any other id, or a device not yet open or already closing,
            // gets no reply.
            if (stateType == StateType.STOPPED)
            {
                startCamera();
            }
            else
            {
                if (camera != null && camera.getId().equals(cameraId))
                {
                    onCameraStarted();
                }
            }
        }

        private void startCamera()
        {
            CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            try
            {
                // STARTING is set first so a stop posted while the open is pending leaves the
                // close to onOpened. If openCamera throws, for instance a SecurityException
                // without camera permission, the state returns to STOPPED and stopped is reported.
                stateType = StateType.STARTING;
                cameraManager.openCamera(cameraId, new CameraStateCallback(surfaceList), handler);
            }
            catch (Exception e)
            {
                Trace.d(TAG, "open camera exception: " + e);
                stateType = StateType.STOPPED;
                onCameraStopped();
            }
        }

        private String cameraId;
        private List<Surface> surfaceList;
    }

    private class StopCameraCmd implements Runnable
    {
        @Override
        public void run()
        {
            // A stop while already stopped still reports cameraStopped, so a caller waiting for it
            // is not left without a reply.
            if (stateType != StateType.STOPPED)
            {
                stopCamera();
            }
            else
            {
                onCameraStopped();
            }
        }

        /**
         * Closing only the first open piece lets the callbacks finish the chain session, device,
         * onClosed; a camera still opening is closed by onOpened, and with nothing open the stop
         * is reported at once.
         */
        private void stopCamera()
        {
            // STARTING with camera still null means openCamera has not called back yet. STARTING
            // with camera set means the session is still configuring, and then the device itself
            // is closed below and its onClosed reports stopped.
            boolean opening = (stateType == StateType.STARTING) && (camera == null);
            stateType = StateType.STOPPING;
            if (session != null)
            {
                session.close();
                session = null;
            }
            else
            {
                if (camera != null)
                {
                    camera.close();
                    camera = null;
                }
                else if (!opening)
                {
                    stateType = StateType.STOPPED;
                    onCameraStopped();
                }
            }
        }
    }
}
