package org.cocos2dx.stubs;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.tools.LLAudio;
import org.cocos2dx.tools.LLSpellChecker;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side (C++ through JNI): receives the Java side's native calls,
 * prints each as it arrives and keeps them, in order, for whoever reads them.
 */
public class NativeSide {

    public static final List<String> RECEIVED = new ArrayList<String>();

    static void receive(String call) {
        System.out.println("native side <- " + call);
        RECEIVED.add(call);
    }

    @Implements(LLAudio.class)
    public static class Audio {
        @Implementation
        protected static void cppDidStopRecord() {
            receive("cppDidStopRecord");
        }
    }

    @Implements(LLSpellChecker.class)
    public static class SpellChecker {
        @Implementation
        protected static void cppSpellCheckerStatus(int errorId) {
            receive("cppSpellCheckerStatus " + errorId);
        }

        @Implementation
        protected static void cppSpellCheckerResult(String textToCorrect, int isCorrect) {
            receive("cppSpellCheckerResult " + textToCorrect + " " + isCorrect);
        }
    }
}
