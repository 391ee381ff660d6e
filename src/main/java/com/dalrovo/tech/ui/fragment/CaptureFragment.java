/*
 * Runs a camera QR scanner screen: the layout is inflated with an animated scan line, and the
 * camera opens once the preview surface exists. The on-screen crop frame is scaled into camera
 * coordinates, which the decoder reads through the ScanCallback getters. CaptureHandler is created
 * after the camera opens and delivers results to handleDecode, which beeps, vibrates and hands the
 * text to MainActivity. onResume reopens the camera and onPause stops the handler and closes the
 * driver, so each resume rebuilds both.
 */
package com.dalrovo.tech.ui.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fcbe.R;
import com.dalrovo.tech.ui.activity.MainActivity;
import com.zbar.lib.ScanCallback;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureHandler;
import com.uuzuche.lib_zxing.decode.InactivityTimer;

import java.io.File;
import java.io.IOException;

public class CaptureFragment extends BaseFragment implements SurfaceHolder.Callback, ScanCallback {

    private CaptureHandler scanHandler;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean hasSurface;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * Crop rectangle in camera pixels. initCamera fills it through the setters, and the decoder
     * reads it via getX, getY, getCropWidth and getCropHeight.
     */
    private int x = 0;
    private int y = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private RelativeLayout container = null;
    private RelativeLayout cropLayout = null;
    private boolean isNeedCapture = false;
    boolean enabled = true;
    private View rootView;
    /**
     * Guards openDriver so a second initCamera call before onPause does not open the driver twice.
     * onPause resets it after closeDriver.
     */
    private boolean cameraInitialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_qr_scan, container, false);
        // CameraManager.init must come before CameraManager.get(), which initCamera and onPause
        // both call.
        CameraManager.init(getActivity().getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(getActivity());
        this.container = rootView.findViewById(R.id.capture_containter);
        cropLayout = rootView.findViewById(R.id.capture_crop_layout);
        ImageView mQrLineView = rootView.findViewById(R.id.capture_scan_line);

        // Moves the scan line from the parent's top to 90% of its height and back, 1500 ms each
        // way, forever, at constant speed.
        TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
                0f, TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);

        mAnimation.setDuration(1500);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        mQrLineView.setAnimation(mAnimation);

        getActivity().setTitle(R.string.tips_scan);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides the activity's QR menu item while scanning; MainFragment.updateTitle shows it
        // again.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setQrMenuVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initScanner();
    }

    private void initScanner() {
        SurfaceView surfaceView = rootView.findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // If the surface survived from an earlier resume, the camera opens now; otherwise
        // surfaceCreated opens it when the callback fires.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }

        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off while
        // vibration stays on.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            if (!cameraInitialized) {
                CameraManager.get().openDriver(surfaceHolder);
            }
            cameraInitialized = true;
            Point point = CameraManager.get().getCameraResolution();
            // The camera resolution's x and y are swapped before scaling, so point.y is matched
            // against the container width and point.x against its height.
            int width = point.y;
            int height = point.x;

            // Scaling multiplies before dividing to keep integer precision. With a 720 px wide
            // container, a crop left of 120 and a width of 1080, x = 120 * 1080 / 720 = 180. An
            // unmeasured container has width 0, and the resulting ArithmeticException lands in the
            // RuntimeException catch.
            int x = cropLayout.getLeft() * width / container.getWidth();
            int y = cropLayout.getTop() * height / container.getHeight();

            int cropWidth = cropLayout.getWidth() * width / container.getWidth();
            int cropHeight = cropLayout.getHeight() * height / container.getHeight();

            setCropLeft(x);
            setY(y);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);
            setScanEnabled(true);
        } catch (IOException ignored) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (scanHandler == null) {
            scanHandler = new CaptureHandler(this);
        }
    }

    private void initBeep() {
        // The player is built once, and only while beeps are enabled; a later resume reuses it,
        // and on load failure it is left null so playBeepAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);
            // try-with-resources closes the descriptor after the data source is set and prepared.
            try (AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep)) {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                mediaPlayer.setVolume(0.50f, 0.50f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    private static final long VIBRATE_DURATION = 200L;

    @SuppressWarnings("deprecation")
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped and dropped before the driver closes; the next initCamera creates
        // a new one.
        if (scanHandler != null) {
            scanHandler.quitSynchronously();
            scanHandler = null;
        }
        CameraManager.get().closeDriver();
        cameraInitialized = false;
    }

    @Override
    public void onDestroyView() {
        // each view has its own timer: the web screen that follows must not be finished by it
        inactivityTimer.shutdown();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The timer is shut down here as well as in onDestroyView, and the player is released and
        // nulled so nothing plays afterwards.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void handleDecode(String result) {
        inactivityTimer.restartTimer();
        playBeepAndVibrate();
        // Text starting with http, https links included, opens in MainActivity's web fragment.
        // Anything else, including null, shows a toast and returns there with no URL.
        if (result != null && result.startsWith("http")) {
            //开始加载内容
            ((MainActivity) getActivity()).showMainFragment(result);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_qr_code), Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).showMainFragment(null);
        }

        // Afterwards the Qrcode folder under external storage is created if absent, and any
        // Qrcode.jpg in it is deleted. The results of mkdirs and delete are ignored.
        String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String pathName = SDCard + "/Qrcode/";
        File path = new File(pathName);
        File file = new File(pathName + "Qrcode.jpg");

        if (!path.exists()) {
            path.mkdirs();
        }

        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // hasSurface stops the camera being initialised twice for one surface; surfaceDestroyed
        // clears it so a new surface triggers initCamera again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public void setCropLeft(int _x) {
        this.x = _x;
    }

    public void setY(int _y) {
        this.y = _y;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getCropWidth() {
        return cropWidth;
    }

    @Override
    public int getCropHeight() {
        return cropHeight;
    }

    /**
     * Stays false until initCamera completes, since setScanEnabled(true) is only called there.
     */
    @Override
    public boolean isNeedCapture() {
        return isNeedCapture;
    }

    public void setScanEnabled(boolean needCapture) {
        this.isNeedCapture = needCapture;
    }

    @Override
    public Handler getHandler() {
        return scanHandler;
    }
}
