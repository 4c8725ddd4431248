/*
 * Static entry points that forward sound, music and recording requests to the audio helper on the
 * given activity and to that helper's player pool. The playback and stop calls swallow any
 * exception and still return true, so a caller learns of failure only from the record paths and
 * from loadPoolSound. Recording state lives in the helper: record switches a shared MediaRecorder
 * on or off, stopRecord ends it and then calls back into native code through cppDidStopRecord, and
 * durationForFile uses its own short-lived MediaPlayer.
 */
package org.cocos2dx.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.FileInputStream;
import java.io.IOException;

import org.cocos2dx.cpp.LLAppActivity;

public class LLAudio {

    private static final boolean debugClass = false;
    private static final String TAG = "cocos2dj::LLAudio";

    /**
     * Passes the path, volume and loop flag to the pool's startLoadingSound and returns true
     * without waiting on it, so true does not mean the sound played.
     */
    public static boolean playSound(final LLAppActivity context, String relativePath,
                                    final float volume, final boolean loop) {
        context.getAudioHelper().getAudioPlayerPool().startLoadingSound(relativePath, volume,loop);
        return true;
    }

    public static boolean resumeMusic(final LLAppActivity context)  {
        try {
            context.getAudioHelper().getAudioPlayerPool().resumeMusic();
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean pauseMusic(final LLAppActivity context) {
        try {
            context.getAudioHelper().getAudioPlayerPool().pauseMusic();
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean stopMusic(final LLAppActivity context) {
        try {
            context.getAudioHelper().getAudioPlayerPool().stopMusic();
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean stopPlayer(final LLAppActivity context) {
        try {
            context.getAudioHelper().getAudioPlayerPool().stopPlayers();
        } catch (Exception e) {
        }
        return true;
    }

    public static boolean stopAllSounds(final LLAppActivity context) {
        try {
            // Music and the other players are stopped inside one try, so an exception from
            // stopMusic skips stopPlayers.
            context.getAudioHelper().getAudioPlayerPool().stopMusic();
            context.getAudioHelper().getAudioPlayerPool().stopPlayers();
        } catch (Exception e) {
        }
        return true;
    }

    public static native void cppDidStopRecord();

    public static boolean loadPoolSound(LLAppActivity context, String relativePath, String name) {
        return context.getAudioHelper().getAudioPlayerPool().loadSound(relativePath, name);
    }

    public static boolean playPool(LLAppActivity context, String nameInPool, String relativePath,
                                   float repeat, float pan) {
        if (context == null)
            return false;
        try {
            // The int cast truncates repeat toward zero, so 2.9 becomes 2.
            context.getAudioHelper().getAudioPlayerPool().startLoadingPoolSound(nameInPool, relativePath,
                    (int) repeat, pan);
        } catch (Exception e) {
        }
        return false;
    }

    public static String tmpSoundPath(Context context) {
        // Recordings go to the app's private cache directory, which the system may clear.
        return context.getCacheDir().getAbsolutePath();
    }

    public static boolean hasMicrophone(LLAppActivity context) {
        // The microphone feature is queried only once the permission for code 0 is granted;
        // without it the answer is false even on a device that has a microphone.
        if (LLPermHelp.isPermission(context, LLPermHelp.androidStringPermCode(0))) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        return false;
    }

    /**
     * Acts as a toggle. If the helper says a recording is running, it is stopped, reset and
     * rebuilt, and false is returned. Otherwise a new recording is configured and started, and
     * true is returned. Any exception rebuilds the helper's recorder and returns false.
     */
    public static boolean record(LLAppActivity context) {
        if (!LLPermHelp.isPermission(context, LLPermHelp.androidStringPermCode(0))) {
            return false;
        }
        try {
            MediaRecorder currentRecorder = context.getAudioHelper().getRecorder();
            if (context.getAudioHelper().getIsRecording()) {
                context.getAudioHelper().setIsRecording(false);
                currentRecorder.stop();
                currentRecorder.reset();
                context.getAudioHelper().resetMediaRecorder();
                return false;
            } else {
                // Every new recording overwrites the same fixed file in the cache directory.
                String internalTmpFile = tmpSoundPath(context) + "/tmpSound.3gp";
                // MediaRecorder needs its source, then its output format, then its encoder and
                // output file before prepare and start; a different order throws and ends up in
                // the catch.
                currentRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                currentRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                currentRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                currentRecorder.getMaxAmplitude();
                // The recording stops by itself after 30000 ms, which is 30 seconds.
                currentRecorder.setMaxDuration(30000);
                currentRecorder.setOutputFile(internalTmpFile);
                currentRecorder.prepare();
                currentRecorder.start();
                // The flag is set only after start succeeds, so a failed start leaves it false.
                context.getAudioHelper().setIsRecording(true);
            }
        } catch (Exception e) {
            context.getAudioHelper().resetMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Never starts anything. cppDidStopRecord runs whether or not a recording was active, so
     * native code hears of the stop in both cases.
     */
    public static boolean stopRecord(LLAppActivity context) {
        if (!LLPermHelp.isPermission(context, LLPermHelp.androidStringPermCode(0))) {
            return false;
        }
        MediaRecorder currentRecorder = context.getAudioHelper().getRecorder();
        if (currentRecorder == null)
            return false;
        try {
            if (context.getAudioHelper().getIsRecording()) {
                context.getAudioHelper().setIsRecording(false);
                currentRecorder.stop();
                currentRecorder.reset();
                context.getAudioHelper().resetMediaRecorder();
            }
            cppDidStopRecord();
        } catch (Exception e) {
            context.getAudioHelper().resetMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Returns the length in milliseconds from MediaPlayer.getDuration, or 0 on any failure. When
     * isLocalFile is true, fileName is a filesystem path; otherwise it is an asset name opened
     * through the AssetManager.
     */
    public static int durationForFile(LLAppActivity context, String fileName, boolean isLocalFile) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            if (isLocalFile) {
                FileInputStream fs = new FileInputStream(fileName);
                try {
                    mediaPlayer.setDataSource(fs.getFD());
                } finally {
                    // The stream is closed as soon as setDataSource returns, before prepare runs.
                    fs.close();
                }
            } else {
                afd = context.getResources().getAssets().openFd(fileName);
                // The offset and length are passed because an asset descriptor can point into a
                // larger packaged file that holds other assets.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }

            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            // Runs on every path, including after the duration is returned, so the native player
            // is always released and the asset descriptor is closed afterwards.
            mediaPlayer.reset();
            mediaPlayer.release();
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
    }


}
