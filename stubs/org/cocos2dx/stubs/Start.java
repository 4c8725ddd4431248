package org.cocos2dx.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.LLAppActivity;
import org.cocos2dx.tools.LLAudio;
import org.cocos2dx.tools.LLSpellChecker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the native side's part in a run of the game: starts LLAppActivity under Robolectric
 * and makes the calls given in -Dcalls, separated by ';', each a method of LLAudio or of the one
 * LLSpellChecker with its arguments ("LLAudio.playSound sounds/tone.wav 0.8 true"), the activity
 * passed where the method takes one, as JNI does. "wait MS" lets that much time pass on the main
 * looper and "grant" grants RECORD_AUDIO. After each call it prints its result and the state of the
 * media players and of the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private LLAppActivity m_activity;
    private LLSpellChecker m_spellChecker = new LLSpellChecker();

    @Test
    public void run() throws Exception {
        m_activity = Robolectric.buildActivity(LLAppActivity.class).setup().get();
        shadowOf(m_activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            Object result = null;
            if (words[0].equals("wait")) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else if (words[0].equals("grant")) {
                shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            } else if (!words[0].isEmpty()) {
                result = invoke(words);
            }
            shadowOf(getMainLooper()).idle();
            System.out.println(call.trim() + " -> " + result);
            for (int i = 0; i < players.size(); i++) {
                ShadowMediaPlayer player = shadowOf(players.get(i));
                System.out.println("  player " + i + ": " + player.getState() + ", volume "
                        + player.getLeftVolume());
            }
            ShadowMediaRecorder recorder = shadowOf(m_activity.getAudioHelper().getRecorder());
            System.out.println("  recorder: state " + recorder.getState() + ", " + recorder.getOutputPath());
        }
    }

    private Object invoke(String[] words) throws Exception {
        Class<?> owner = words[0].startsWith("LLAudio.") ? LLAudio.class : LLSpellChecker.class;
        String name = words[0].substring(words[0].indexOf('.') + 1);
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            int given = 1;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i].isInstance(m_activity)) {
                    args[i] = m_activity;
                } else if (given < words.length) {
                    args[i] = convert(types[i], words[given++]);
                } else {
                    given = -1;
                    break;
                }
            }
            if (given == words.length) {
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : m_spellChecker, args);
            }
        }
        throw new IllegalArgumentException("no such call: " + String.join(" ", words));
    }

    private static Object convert(Class<?> type, String word) {
        if (type == float.class) {
            return Float.parseFloat(word);
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        }
        return word;
    }
}
