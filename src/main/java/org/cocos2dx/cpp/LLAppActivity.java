package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.tools.LLAudioHelper;

/**
 * The game's activity, the program's start; native code reaches the audio through it.
 */
public class LLAppActivity extends Activity {

    private LLAudioHelper m_audioHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_audioHelper = new LLAudioHelper(this);
    }

    public LLAudioHelper getAudioHelper() {
        return m_audioHelper;
    }
}
