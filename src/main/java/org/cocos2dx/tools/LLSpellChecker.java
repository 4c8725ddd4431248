/*
 * Checks spelling with Android's spell checker service and reports to native code through
 * cppSpellCheckerStatus and cppSpellCheckerResult. initSession opens a session for the requested
 * language, falling back to the checker chosen in the user's settings. doAutoStart then sends four
 * calibration words, two correct and two misspelled, and doResult scores the answers; status 1 is
 * sent, and the checker counts as available, only if all four answer as expected. Each request
 * carries an increasing cookie mapped to its text, answers come back through the listener
 * callbacks, are cached by text and are passed to doResult. The callbacks pop m_poolAsked from its
 * head, so they rely on answers arriving in request order.
 */
package org.cocos2dx.tools;

import android.os.Build;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.cocos2dx.cpp.LLAppActivity;

public class LLSpellChecker implements SpellCheckerSession.SpellCheckerSessionListener {

    private static final boolean debugClass = false;
    private static final String TAG = "cocos2dj::SpellChecker";

    private LLAppActivity m_context = null;
    private SpellCheckerSession m_spellCheckSession;
    /**
     * The last cookie handed out; it is incremented before each request, so the first cookie is 1.
     */
    private Integer m_cookie_counter = 0;
    /**
     * False while calibration answers are still being scored; once true, every result goes to
     * native code.
     */
    private boolean m_isInitDone;
    private Integer m_initTestCount = 0;
    private Integer m_initTestScore = 0;
    /**
     * Counts empty sentence answers for the correctly spelled calibration words; a count of 2
     * turns mute mode on.
     */
    private Integer m_initTestMutedCount = 0;

    private String m_isoLang = "en";
    private String m_goodExample = "welcome";
    private String m_wrongExample = "welcom";
    ArrayList<String> m_configurationWords;

    private boolean m_isReallyAvailable = false;
    /**
     * When set, an empty sentence answer after calibration is treated as a correct spelling.
     */
    private boolean m_isModeMute = false;

    /**
     * Resolved by reflection in the static block; stays null when the platform lacks the method.
     */
    private static Method getSentenceSuggestions;
    private static Method getSuggestions;
    private Hashtable<Integer, String> m_cookieMap;//key: cookie, value: text
    /**
     * Texts sent and not yet answered, oldest first; each callback removes the head.
     */
    ArrayList<String> m_poolAsked;
    private Hashtable<String, Integer> m_resultMap;//key: text, value: result (int)

    public static native void cppSpellCheckerStatus(int errorId);
    public static native void cppSpellCheckerResult(String textToCorrect, int isCorrect);

    public boolean isAvailable() {
        return m_isReallyAvailable;
    }

    public LLSpellChecker() {
        m_isInitDone = false;
    }

    /**
     * Must run before any other method that touches the collections, because they stay null until
     * it runs. Each call builds fresh collections, so earlier cookies and cached results are
     * dropped.
     */
    public void initSession(LLAppActivity masterContext, String lang) {
        m_isoLang = lang;
        m_context = masterContext;
        m_configurationWords = new ArrayList<String>();
        m_poolAsked = new ArrayList<String>();
        m_cookieMap = new Hashtable<Integer, String>();
        m_resultMap = new Hashtable<String, Integer>();
        resetAll();
        // A new session, so that a new language is checked in its own language.
        if (m_spellCheckSession != null) {
            m_spellCheckSession.close();
            m_spellCheckSession = null;
        }
        tryToInitASession();
    }

    /**
     * The calibration words must alternate correct, misspelled, correct, misspelled, because
     * doResult expects that pattern at indexes 0 to 3. French words are used for "fr" and English
     * words for any other code.
     */
    private void resetAll() {
        m_isInitDone = false;
        m_initTestCount = 0;
        m_initTestScore = 0;
        m_initTestMutedCount = 0;
        m_isReallyAvailable = false;
        m_isModeMute = false;
        m_cookie_counter = 0;
        m_configurationWords.clear();
        m_poolAsked.clear();
        m_cookieMap.clear();
        m_resultMap.clear();
        if (m_isoLang.equals("fr")) {
            m_configurationWords.add("bonjour");
            m_configurationWords.add("bonjou");
            m_configurationWords.add("salut");
            m_configurationWords.add("sallut");
        } else {
            m_configurationWords.add(m_goodExample);
            m_configurationWords.add(m_wrongExample);
            m_configurationWords.add("cat");
            m_configurationWords.add("cetp");
        }
    }

    public void doAutoStart(LLAppActivity masterContext, String lang) {
        // Status 0 is sent first. With no session, calibration is skipped by setting m_isInitDone
        // while m_isReallyAvailable stays false, so every later check returns at once.
        cppSpellCheckerStatus(0);
        initSession(masterContext, lang);
        if (m_spellCheckSession == null) {
            m_isInitDone = true;
        } else {
            for (String word : m_configurationWords) {
                checkCurrentWordsSpelling(word);
            }
        }
    }

    /**
     * Scoring goes by answer position, not by text. For example, answers 1, 0, 1, 0 give a score
     * of 4 when m_initTestCount reaches 3, so the checker becomes available. One unexpected answer
     * leaves the score at 3: calibration still ends, but status 1 is never sent. The answer that
     * ends calibration is also forwarded to native code, because m_isInitDone is already true at
     * the last check.
     */
    public void doResult(String textToCorrect, int isCorrect) {
        if (m_isInitDone == false) {
            // calibration words: indexes 0 and 2 are spelled correctly, 1 and 3 are misspelled
            if (m_initTestCount == 0 || m_initTestCount == 2) {
                if (isCorrect == 1) {
                    m_initTestScore++;
                }
            } else {
                if (isCorrect == 0) {
                    m_initTestScore++;
                }
            }
            int maxTest = m_configurationWords.size();
            // With four calibration words, maxTest is 4, so the answer counted at index 3 decides
            // the outcome.
            if (m_initTestCount == maxTest - 1) {
                if (m_initTestScore == maxTest) {
                    m_isReallyAvailable = true;
                    if (m_initTestMutedCount == 2) {
                        m_isModeMute = true;
                    }
                    cppSpellCheckerStatus(1);
                }
                m_isInitDone = true;
            } else {
                m_initTestCount++;
            }
        }
        if (m_isInitDone) {
            cppSpellCheckerResult(textToCorrect, isCorrect);
        }
    }

    public void checkCurrentWordsSpelling(String textToCorrect) {
        // Once calibration has failed, every call returns without sending a request. A cached
        // result is reported at once through doResult.
        if (m_isInitDone && !m_isReallyAvailable) {
            return;
        }
        if (m_spellCheckSession == null)
            tryToInitASession();
        if (m_resultMap.containsKey(textToCorrect)) {
            doResult(textToCorrect, m_resultMap.get(textToCorrect));
            return;
        }
        // When more than 20 cookies are tracked, one entry whose text already has a cached result
        // is removed along with that cache entry, and entries still awaiting an answer are kept.
        // Only one entry goes per call, so the map can stay above 20.
        if (m_cookieMap.size() > 20) {
            Object[] objs = m_cookieMap.keySet().toArray();
            for (int nb = 0; nb < objs.length; nb++) {
                Integer key = (Integer) objs[nb];
                String text = m_cookieMap.get(key);
                if (text != null && m_resultMap.containsKey(text)) {
                    m_resultMap.remove(text);
                    m_cookieMap.remove(key);
                    break;
                }
            }
        }
        if (m_spellCheckSession != null) {
            m_cookie_counter++;
            m_cookieMap.put(m_cookie_counter, textToCorrect);

            if (LLSpellChecker.isSentenceSpellCheckSupported()) {
                // A dispatch that fails sets m_isInitDone; if that happens during calibration, the
                // checker stays unavailable and later calls return early.
                if (!getSentenceSuggestions(textToCorrect, 2, m_cookie_counter))
                    m_isInitDone = true;
            } else {
                if (!getSuggestions(textToCorrect, 2, m_cookie_counter))
                    m_isInitDone = true;
            }
            m_poolAsked.add(textToCorrect);
        }
    }

    @Override
    public void onGetSuggestions(SuggestionsInfo[] results) {
        if (m_poolAsked.size() == 0)
            return;
        m_poolAsked.remove(0);
        Integer nvalue = 0;
        String txtToCorr = "";
        for (int i = 0; i < results.length; ++i) {
            if (i > 0) {
                break;
            }
            Integer cookie = results[i].getCookie();
            if (m_cookieMap.containsKey(cookie)) {
                txtToCorr = m_cookieMap.get(cookie);
                if (SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY == results[i].getSuggestionsAttributes()) {
                    nvalue = 1;
                }
            }
        }
        if (txtToCorr == null || txtToCorr.equals(""))
            return;
        m_resultMap.put(txtToCorr, nvalue);
        doResult(txtToCorr, nvalue);
    }

    @Override
    public void onGetSentenceSuggestions(
            SentenceSuggestionsInfo[] results) {
        if (!isSentenceSpellCheckSupported())
            return;

        if (m_poolAsked.size() == 0)
            return;

        String lastAsked = m_poolAsked.get(0);
        m_poolAsked.remove(0);

        if (results.length == 0) {
            boolean muted = m_isModeMute;
            if (m_isInitDone == false && (m_initTestCount == 0 || m_initTestCount == 2)) {
                m_initTestMutedCount++;
                muted = true;
            }
            if (muted) {
                m_resultMap.put(lastAsked, 1);
                doResult(lastAsked, 1);
                return;
            }
        }
        Integer nvalue = 0;
        String txtToCorr = "";
        for (int i = 0; i < results.length; ++i) {
            if (i > 0) {
                break;
            }
            SentenceSuggestionsInfo ssi = results[i];
            if (ssi == null)
                continue;
            // Only the first SuggestionsInfo of the first sentence is read.
            for (int j = 0; j < ssi.getSuggestionsCount(); j++) {
                if (j > 0)
                    break;
                SuggestionsInfo si = ssi.getSuggestionsInfoAt(j);
                Integer cookie = si.getCookie();
                if (m_cookieMap.containsKey(cookie)) {
                    txtToCorr = m_cookieMap.get(cookie);
                    if (SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY == si.getSuggestionsAttributes()) {
                        nvalue = 1;
                    }
                }
            }
        }
        if (txtToCorr == null || txtToCorr.equals(""))
            return;
        m_resultMap.put(txtToCorr, nvalue);
        doResult(txtToCorr, nvalue);
    }

    private static boolean isSentenceSpellCheckSupported() {
        // JELLY_BEAN is API level 16.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The cookie is used both as the TextInfo cookie and as its sequence number. Returns false
     * when the method was not found or the reflective call failed.
     */
    public boolean getSentenceSuggestions(String text, int suggestionsLimit, int cookie) {
        if (getSentenceSuggestions == null)
            return false;
        try {
            TextInfo textInfo = new TextInfo(text, cookie, cookie);
            getSentenceSuggestions.invoke(
                    m_spellCheckSession,
                    new TextInfo[]{textInfo}, suggestionsLimit);
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
        return true;
    }

    public boolean getSuggestions(String text, int suggestionsLimit, int cookie) {
        // Unlike the sentence variant, this one also checks the session for null and catches every
        // exception.
        if (getSuggestions == null || m_spellCheckSession == null) {
            return false;
        }
        try {
            TextInfo textInfo = new TextInfo(text, cookie, cookie);
            getSuggestions.invoke(
                    m_spellCheckSession,
                    textInfo, suggestionsLimit);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    static {
        // Resolving the methods once by reflection lets the class load on platforms that lack
        // them; a null field makes the matching request method return false.
        try {
            getSentenceSuggestions = SpellCheckerSession.class.getMethod(
                    "getSentenceSuggestions", TextInfo[].class, int.class);
        } catch (NoSuchMethodException e) {
            // Do nothing.  This is expected in older SDKs.
        }
        try {
            getSuggestions = SpellCheckerSession.class.getMethod(
                    "getSuggestions", TextInfo.class, int.class);
        } catch (NoSuchMethodException e) {
            // Do nothing.  This is expected in older SDKs.
        }
    }

    private void tryToInitASession() {
        // Tries a session for m_isoLang first, then the user's chosen checker. If both fail, the
        // session stays null and checkCurrentWordsSpelling tries again on its next call.
        if (m_spellCheckSession != null) {
            return;
        }
        m_spellCheckSession = getSessionForLanguage();
        if (m_spellCheckSession == null)
            m_spellCheckSession = getSessionFromSettings();
    }

    private SpellCheckerSession getSessionForLanguage() {
        SpellCheckerSession ln_spellCheckerSession = null;
        try {
            Locale locale = new Locale(m_isoLang);
            // This also sets the process-wide default locale to the requested language, which
            // changes later default-locale formatting everywhere in the app.
            Locale.setDefault(locale);
            final TextServicesManager textServicesManager = (TextServicesManager) m_context.getSystemService(
                    m_context.TEXT_SERVICES_MANAGER_SERVICE);
            if (textServicesManager != null) {
                // Passing false makes the session use the given locale instead of the user's spell
                // checker settings.
                ln_spellCheckerSession = textServicesManager.newSpellCheckerSession(null, locale, this, false);
            }
        } catch (Exception e) {
        }
        return ln_spellCheckerSession;
    }

    private SpellCheckerSession getSessionFromSettings() {
        SpellCheckerSession ln_spellCheckerSession = null;
        try {
            final TextServicesManager textServicesManager = (TextServicesManager) m_context.getSystemService(
                    m_context.TEXT_SERVICES_MANAGER_SERVICE);
            if (textServicesManager != null) {
                // A null locale with true follows the language set in the user's spell checker
                // settings.
                ln_spellCheckerSession = textServicesManager.newSpellCheckerSession(null, null, this, true);
            }
        } catch (Exception e) {
        }
        return ln_spellCheckerSession;
    }
}
