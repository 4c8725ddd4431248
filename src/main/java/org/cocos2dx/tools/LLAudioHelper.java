package org.cocos2dx.tools;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * Owns the activity's recorder and its player pool.
 */
public class LLAudioHelper {

    private LLAudioPlayerPool m_audioPlayerPool;
    private MediaRecorder m_recorder;
    private boolean m_isRecording = false;

    public LLAudioHelper(Context context) {
        m_audioPlayerPool = new LLAudioPlayerPool(context);
        m_recorder = new MediaRecorder();
    }

    public LLAudioPlayerPool getAudioPlayerPool() {
        return m_audioPlayerPool;
    }

    public MediaRecorder getRecorder() {
        return m_recorder;
    }

    public boolean getIsRecording() {
        return m_isRecording;
    }

    public void setIsRecording(boolean isRecording) {
        m_isRecording = isRecording;
    }

    /**
     * Releases the recorder and makes a fresh one, so the next take starts clean.
     */
    public void resetMediaRecorder() {
        m_recorder.release();
        m_recorder = new MediaRecorder();
    }
}
