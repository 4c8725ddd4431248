package org.cocos2dx.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Plays sounds from the assets: one looping background music, and effects that are released when
 * they complete.
 */
public class LLAudioPlayerPool {

    private static final String TAG = "cocos2dj::LLAudioPlayerPool";

    private Context m_context;
    private MediaPlayer m_music = null;
    private ArrayList<MediaPlayer> m_players = new ArrayList<MediaPlayer>();
    private Hashtable<String, String> m_loadedSounds = new Hashtable<String, String>();//key: name, value: path

    public LLAudioPlayerPool(Context context) {
        m_context = context;
    }

    /**
     * Keeps the asset's path under name, when the asset opens.
     */
    public boolean loadSound(String relativePath, String name) {
        try {
            m_context.getAssets().openFd(relativePath).close();
        } catch (IOException e) {
            Log.e(TAG, "cannot load " + relativePath, e);
            return false;
        }
        m_loadedSounds.put(name, relativePath);
        return true;
    }

    public void startLoadingSound(String relativePath, float volume, boolean loop) {
        startLoadingSound(relativePath, volume, volume, loop, 0);
    }

    /**
     * Plays the sound loaded under name, else the asset at relativePath, as an effect that plays
     * repeat more times after the first, panned from -1 (left) to 1 (right).
     */
    public void startLoadingPoolSound(String name, String relativePath, int repeat, float pan) {
        startLoadingSound(m_loadedSounds.containsKey(name) ? name : relativePath,
                Math.min(1f, 1f - pan), Math.min(1f, 1f + pan), false, repeat);
    }

    /**
     * Prepares the sound (a loaded name, or a path) asynchronously and starts it when prepared. A
     * looping sound replaces the music; a failure is logged and dropped.
     */
    private void startLoadingSound(String relativePath, float left, float right, boolean loop,
                                   final int repeat) {
        if (m_loadedSounds.containsKey(relativePath)) {
            relativePath = m_loadedSounds.get(relativePath);
        }
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = m_context.getAssets().openFd(relativePath);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + relativePath, e);
            player.release();
            return;
        }
        player.setVolume(left, right);
        player.setLooping(loop);
        if (loop) {
            stopMusic();
            m_music = player;
        } else {
            m_players.add(player);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                private int m_repeatsLeft = repeat;

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (m_repeatsLeft-- > 0) {
                        mp.start();
                        return;
                    }
                    m_players.remove(mp);
                    mp.release();
                }
            });
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.prepareAsync();
    }

    public void pauseMusic() {
        m_music.pause();
    }

    public void resumeMusic() {
        m_music.start();
    }

    public void stopMusic() {
        if (m_music != null) {
            m_music.release();
            m_music = null;
        }
    }

    public void stopPlayers() {
        for (MediaPlayer player : m_players) {
            player.release();
        }
        m_players.clear();
    }
}
