package Extensions;

import Runtime.SurfaceView;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Record audio in the Android environment. The output format is chosen
 * from the file extension (.3gp, .m4a, .wav, .webm).
 */
public class CRunAndroidMicrophoneHelper {
  // Output file path.
  final String path;

  // Handles changes to files being monitored.
  private RecordingFileObserver fileObserver;
  
  // Audio recorder
  private MediaRecorder mRecorder;
  private OnRecorderListener mListener;
  private boolean isRecording;

  final SurfaceView sv;

  /**
   * The path is resolved once here. The MediaRecorder is created only when recording starts.
   */
  public CRunAndroidMicrophoneHelper(String filePath, SurfaceView sv) {
    this.path = sanitizePath(filePath);
    this.sv = sv;
    this.mRecorder = null;
  }

  public interface OnRecorderListener {
    void onFinished(int duration);
  }
  
  public void setOnRecorderListener(OnRecorderListener listener) {
      mListener = listener;
  }

  /**
   * Makes the path absolute on external storage and adds ".3gp" when
   * no file extension is given.
   */
  private String sanitizePath(String path) {
    // Example: "voice" gives "<external storage>/voice.3gp" and "/a/b.m4a" gives "<external
    // storage>/a/b.m4a". The dot test covers the whole path, so "dir.x/voice" gets no extension.
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (!path.contains(".")) {
      path += ".3gp";
    }
    return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
  }

  
  /**
   * Start recording
   * 
   * @throws IOException
   */
  public void startRecording() throws IOException {
    String state = android.os.Environment.getExternalStorageState();
    // Recording needs mounted external storage. Otherwise the caller gets an IOException.
    if (!state.equals(Environment.MEDIA_MOUNTED))  {
      throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }

    // make sure the directory we plan to store the recording in exists
    File directory = new File(path).getParentFile();
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Path to file could not be created.");
    }

    // Any earlier recorder is stopped and released before a new one is created.
    if (mRecorder != null) {
      stopRecording();
      SystemClock.sleep(170);
    }
    
    mRecorder = new MediaRecorder();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

    // Any other extension, or .webm below API 21, uses the default output format.
    if (path.endsWith(".3gp") ) {
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    } else if (path.endsWith(".m4a")) {
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    } else if (path.endsWith(".wav")) {
    	mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
    } else if (path.endsWith(".webm") && Build.VERSION.SDK_INT >= 21) {
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
    } else {
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
    }

    // API 16 and up uses HE-AAC at 48 kbit/s, older devices use AAC at 64 kbit/s. Both sample at
    // 16 kHz.
    if (Build.VERSION.SDK_INT >= 16) {
      mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
      mRecorder.setAudioEncodingBitRate(48000);
    } else {
      mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      mRecorder.setAudioEncodingBitRate(64000);
    }
    mRecorder.setAudioSamplingRate(16000);
    
    mRecorder.setOutputFile(path);
    
    // Failures here are logged, the recorder is released and the caller gets an IOException.
    // isRecording stays false.
    try {
      mRecorder.prepare();
      mRecorder.start();  
      
      // Start watching files
      fileObserver = new RecordingFileObserver(path, FileObserver.CLOSE_WRITE);
      fileObserver.startWatching();
      isRecording = true;
      
      Log.d("Voice Recorder", "started recording to " + path);
    } catch (Exception  e) {
      Log.e("Voice Recorder", "prepare() failed " + e.getMessage());
      
      // Stop watching files
      if (fileObserver != null) fileObserver.stopWatching();
      mRecorder.release();
      mRecorder = null;
      throw new IOException("Recording could not start.", e);
    }
  }

  /**
   * Stop recording
   * 
   * @throws IOException
   */
  public void stopRecording() throws IOException {
    // isRecording is not cleared here. The file observer clears it when the file is closed.
    if (mRecorder != null) {
      try {
        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
      } catch (Exception e) {
        Log.d("Voice Recorder","Error when stopped " + e.getLocalizedMessage());
      }   	    	
    }
  }
  
  
  /**
   * Release resources (if any)
   * 
   * @throws IOException
   */
  public void release() throws IOException {
    if (mRecorder != null) {
      try {
        mRecorder.stop();
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
      } catch (Exception e) {
        Log.d("Voice Recorder","Error when stopped " + e.getLocalizedMessage());
      }     
    }

  }

  /**
   * Watching ends once the recording flag has been cleared.
   */
  public boolean isRecording() {
    // Stop watching files
	if ( ! isRecording && fileObserver != null )
	    fileObserver.stopWatching();
    return isRecording;
  }

  public String getPath() {
    return this.path;
  }
  
  class RecordingFileObserver extends FileObserver {

      public RecordingFileObserver(String path, int mask) {
          super(path, mask);
      }

      @Override
      public void onEvent(int event, String path) {
          if (event == FileObserver.OPEN) isRecording = true;
          if (event == FileObserver.CLOSE_WRITE) {
              isRecording = false;
              // Falls back to the recording path when the event carries none.
              if (path == null) path = getPath();
              // set up data source
              MediaMetadataRetriever mmr = new MediaMetadataRetriever();
              mmr.setDataSource(path);
              // Duration is in milliseconds.
              String duration =  mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
              try {
                mmr.release();
              } catch (IOException e) {
                Log.e("Voice Recorder", "release() failed " + e.getMessage());
              }
              sendFinished(duration);
          }
      }

  }

  public void sendFinished(String duration) {
      // -1 when no duration could be read. A listener must be set before the file is closed.
      mListener.onFinished(duration == null ? -1 : Integer.parseInt(duration));
  }

}
