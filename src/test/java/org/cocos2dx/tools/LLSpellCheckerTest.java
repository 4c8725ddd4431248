/*
 * Drives LLSpellChecker under Robolectric: doAutoStart opens a session in a language and checks
 * calibration words, and the checker becomes available only when every word is judged as expected.
 * Replies reach onGetSentenceSuggestions through the main looper, so tests idle it before reading
 * isAvailable or the calls kept in NativeSide.RECEIVED, unless they feed replies themselves.
 */
package org.cocos2dx.tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;

import java.util.Arrays;

import org.cocos2dx.cpp.LLAppActivity;
import org.cocos2dx.stubs.NativeSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LLSpellCheckerTest {

    private LLAppActivity activity;
    private LLSpellChecker checker = new LLSpellChecker();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LLAppActivity.class).setup().get();
        NativeSide.RECEIVED.clear();
    }

    /**
     * Builds a reply for one word: a single SuggestionsInfo with no suggestions whose cookie and
     * sequence both equal cookie, so a test can answer a given ask directly.
     */
    private static SentenceSuggestionsInfo[] reply(int cookie, int attributes) {
        SuggestionsInfo info = new SuggestionsInfo(attributes, new String[0], cookie, cookie);
        return new SentenceSuggestionsInfo[]{
                new SentenceSuggestionsInfo(new SuggestionsInfo[]{info}, new int[]{0}, new int[]{0})};
    }

    @Test
    public void autoStartCalibratesThenWordsAreChecked() {
        checker.doAutoStart(activity, "en");
        shadowOf(getMainLooper()).idle();
        assertTrue(checker.isAvailable());
        checker.checkCurrentWordsSpelling("house");
        checker.checkCurrentWordsSpelling("hosue");
        shadowOf(getMainLooper()).idle();
        // a word asked before is answered at once
        checker.checkCurrentWordsSpelling("house");
        // Each start sends status 0 then status 1, and the last calibration word, cetp, is
        // forwarded as misspelt before the real checks, house 1 and hosue 0.
        assertEquals(Arrays.asList("cppSpellCheckerStatus 0", "cppSpellCheckerStatus 1",
                "cppSpellCheckerResult cetp 0", "cppSpellCheckerResult house 1",
                "cppSpellCheckerResult hosue 0", "cppSpellCheckerResult house 1"), NativeSide.RECEIVED);
    }

    @Test
    public void calibrationPassesOnlyWithAWordListAndEveryWordJudgedRight() {
        checker.doAutoStart(activity, "fr");
        shadowOf(getMainLooper()).idle();
        // French calibration forwards sallut, judged misspelt, where English forwards cetp.
        assertTrue(checker.isAvailable());
        // a second start in another language checks in that language
        checker.doAutoStart(activity, "en");
        shadowOf(getMainLooper()).idle();
        assertTrue(checker.isAvailable());

        LLSpellChecker noList = new LLSpellChecker();
        // de has no word list, so no session opens: only status 0 is sent, haus gets no result and
        // the checker stays unavailable.
        noList.doAutoStart(activity, "de");
        noList.checkCurrentWordsSpelling("haus");
        shadowOf(getMainLooper()).idle();
        assertFalse(noList.isAvailable());

        LLSpellChecker misjudged = new LLSpellChecker();
        // initSession skips the automatic calibration, so the test feeds the four answers itself;
        // welcome marked 0 is a wrong judgement, which keeps the checker unavailable.
        misjudged.initSession(activity, "en");
        misjudged.doResult("welcome", 0);
        misjudged.doResult("welcom", 0);
        misjudged.doResult("cat", 1);
        misjudged.doResult("cetp", 0);
        // An unavailable checker forwards nothing for house; only cetp's calibration answer
        // reaches the native side.
        misjudged.checkCurrentWordsSpelling("house");
        shadowOf(getMainLooper()).idle();
        assertFalse(misjudged.isAvailable());
        assertEquals(Arrays.asList("cppSpellCheckerStatus 0", "cppSpellCheckerStatus 1",
                "cppSpellCheckerResult sallut 0", "cppSpellCheckerStatus 0", "cppSpellCheckerStatus 1",
                "cppSpellCheckerResult cetp 0", "cppSpellCheckerStatus 0",
                "cppSpellCheckerResult cetp 0"), NativeSide.RECEIVED);
    }

    @Test
    public void emptyRepliesForTheCorrectWordsTurnOnMuteModeAndUnknownCookiesAreDropped() {
        checker.doAutoStart(activity, "en");
        // the replies are given here, before the service's own come
        checker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]);
        checker.onGetSentenceSuggestions(reply(2, SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO));
        checker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]);
        checker.onGetSentenceSuggestions(reply(4, SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO));
        assertTrue(checker.isAvailable());
        checker.checkCurrentWordsSpelling("zzzz");
        // In mute mode an empty reply counts as correct, so zzzz comes back 1.
        checker.onGetSentenceSuggestions(new SentenceSuggestionsInfo[0]);
        checker.checkCurrentWordsSpelling("yyyy");
        // No ask has cookie 99, so this reply is dropped and yyyy gets no result.
        checker.onGetSentenceSuggestions(reply(99, SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY));
        assertEquals(Arrays.asList("cppSpellCheckerStatus 0", "cppSpellCheckerStatus 1",
                "cppSpellCheckerResult cetp 0", "cppSpellCheckerResult zzzz 1"), NativeSide.RECEIVED);
    }
}
