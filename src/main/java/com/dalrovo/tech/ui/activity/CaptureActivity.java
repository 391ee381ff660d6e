package com.dalrovo.tech.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fcbe.R;
import com.zbar.lib.ScanCallback;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.CaptureHandler;
import com.uuzuche.lib_zxing.decode.InactivityTimer;

import java.io.File;
import java.io.IOException;

public class CaptureActivity extends ToolbarActivity implements SurfaceHolder.Callback, ScanCallback {
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    private boolean vibrate;
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private RelativeLayout containerLayout= null;
    private RelativeLayout cropLayout= null;
    private boolean decodeEnabled = false;
    private CaptureHandler scanHandler;
    boolean scanning=true;
    private boolean cameraInitialized;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        containerLayout=findViewById(R.id.capture_containter);
        cropLayout=findViewById(R.id.capture_crop_layout);
        ImageView scanLine =findViewById(R.id.capture_scan_line);
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,Animation.ABSOLUTE, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT,0.9f);
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        scanLine.setAnimation(animation);
        setTitle(R.string.tips_scan);
    }
    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (scanHandler != null) {
            scanHandler.quitSynchronously();
            scanHandler = null;
        }

        CameraManager.get().closeDriver();
        cameraInitialized = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        setupSurface();
    }
    private void setupSurface() {
        SurfaceView surfaceView = findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeep();
        vibrate = true;
    }
    private void initBeep() {
        if (playBeep &&beepPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            try (AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep)) {
                beepPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(), file.getLength());
                beepPlayer.setVolume(0.5f, 0.5f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            if(!cameraInitialized){
                CameraManager.get().openDriver(surfaceHolder);
            }
            cameraInitialized=true;
            Point point = CameraManager.get().getCameraResolution();
            int width = point.y;
            int height = point.x;
            int x = cropLayout.getLeft() * width / containerLayout.getWidth();
            int y = cropLayout.getTop() * height / containerLayout.getHeight();
            int cropWidth = cropLayout.getWidth() * width / containerLayout.getWidth();
            int cropHeight = cropLayout.getHeight() * height / containerLayout.getHeight();
            setCropLeft(x);
            setCropTop(y);
            setCropWidth(cropWidth);
            setCropHeight(cropHeight);
            setDecodeEnabled(true);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (scanHandler == null) {
            scanHandler = new CaptureHandler(this);
        }
    }


    @Override
    public void handleDecode(String rawResult){
        inactivityTimer.restartTimer();
        playBeepAndVibrate();
        if(rawResult!=null&&rawResult.startsWith("http")){
            startActivity(new Intent(this,MainActivity.class).putExtra("url",rawResult));
        }else{
            Toast.makeText(this, getString(R.string.error_invalid_qr_code), Toast.LENGTH_SHORT).show();
            finish();
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qrcode/";
        File path = new File(filePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        File extraFile = new File(filePath + "Qrcode.jpg");
        if (extraFile.exists()) {
            extraFile.delete();
        }
    }
    public void setDecodeEnabled(boolean flag){
        this.decodeEnabled=flag;
    }
    @Override
    public boolean isNeedCapture(){
        return this.decodeEnabled;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
    }
    @Override
    public int getX() {
        return cropLeft;
    }
    @Override
    public int getY() {
        return cropTop;
    }
    @Override
    public int getCropWidth() {
        return cropWidth;
    }
    @Override
    public int getCropHeight() {
        return cropHeight;
    }
    private void playBeepAndVibrate() {
        if (playBeep&&beepPlayer!= null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(200L);
        }

    }
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public Handler getHandler() {
        return scanHandler;
    }
}
