/*
 * In this stub a session judges each text as one whole word against a word list read from the
 * host's files, ignores suggestionsLimit and never gives suggestions, unlike Android, whose
 * session passes the request to the installed spell checker service.
 */
package org.cocos2dx.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SpellCheckerSession.SpellCheckerSessionListener;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's spell checker service: a session checks each text against the word
 * list of Debian's package for its language (wamerican for en, wfrench for fr) and replies later,
 * on the main looper, unless it is closed by then. A language without a word list gets no
 * session.
 */
public class SpellCheckerService {

    private static final Map<String, String> WORD_LISTS = Map.of(
            "en", "/usr/share/dict/american-english", "fr", "/usr/share/dict/french");
    private static final Map<String, Set<String>> LOADED = new HashMap<String, Set<String>>();

    @Implements(TextServicesManager.class)
    public static class Manager {
        @Implementation
        protected SpellCheckerSession newSpellCheckerSession(Bundle bundle, Locale locale,
                SpellCheckerSessionListener listener, boolean referToSpellCheckerLanguageSettings)
                throws IOException {
            String list = WORD_LISTS.get((locale == null ? Locale.getDefault() : locale).getLanguage());
            if (list == null) {
                // Here a null session comes only from a language missing in WORD_LISTS, unlike
                // Android, where it depends on the spell checker services installed.
                return null;
            }
            if (!LOADED.containsKey(list)) {
                LOADED.put(list, new HashSet<String>(Files.readAllLines(Paths.get(list))));
            }
            SpellCheckerSession session = ReflectionHelpers.callConstructor(SpellCheckerSession.class,
                    ClassParameter.from(SpellCheckerInfo.class, null),
                    ClassParameter.from(TextServicesManager.class, null),
                    ClassParameter.from(SpellCheckerSessionListener.class, listener),
                    ClassParameter.from(Executor.class, null));
            ((Session) Shadow.extract(session)).m_words = LOADED.get(list);
            return session;
        }
    }

    @Implements(SpellCheckerSession.class)
    public static class Session {
        private SpellCheckerSessionListener m_listener;
        private Set<String> m_words;
        private boolean m_closed = false;

        @Implementation
        protected void __constructor__(SpellCheckerInfo info, TextServicesManager tsm,
                SpellCheckerSessionListener listener, Executor executor) {
            m_listener = listener;
        }

        @Implementation
        protected void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
            final SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[textInfos.length];
            for (int i = 0; i < textInfos.length; i++) {
                TextInfo textInfo = textInfos[i];
                String text = textInfo.getText();
                SuggestionsInfo suggestions = new SuggestionsInfo(m_words.contains(text)
                        ? SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY
                        : SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO,
                        new String[0], textInfo.getCookie(), textInfo.getSequence());
                results[i] = new SentenceSuggestionsInfo(new SuggestionsInfo[]{suggestions},
                        new int[]{0}, new int[]{text.length()});
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!m_closed) {
                    m_listener.onGetSentenceSuggestions(results);
                }
            });
        }

        /**
         * A closed session sends no more replies.
         */
        @Implementation
        protected void close() {
            m_closed = true;
        }
    }
}
