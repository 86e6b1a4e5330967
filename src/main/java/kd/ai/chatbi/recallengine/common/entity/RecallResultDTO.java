/*
 * Builds a result from nested lists through constructors only, with no setters, and stores each
 * list as passed without copying, so later changes by the caller show through.
 */
package kd.ai.chatbi.recallengine.common.entity;

import java.util.List;

/**
 * Result of a similarity recall: one match per query text, holding the recalled values best
 * first, each with the content (stored records) it stands for.
 */
public class RecallResultDTO {
    private final List<Match> similarityMatch;

    public RecallResultDTO(List<Match> similarityMatch) {
        this.similarityMatch = similarityMatch;
    }

    public List<Match> getSimilarityMatch() {
        return similarityMatch;
    }

    /**
     * Holds the values recalled for one query text.
     */
    public static class Match {
        private final List<Value> value;

        public Match(List<Value> value) {
            this.value = value;
        }

        public List<Value> getValue() {
            return value;
        }
    }

    /**
     * One recalled value with every record it maps to.
     */
    public static class Value {
        private final List<Content> content;

        public Value(List<Content> content) {
            this.content = content;
        }

        public List<Content> getContent() {
            return content;
        }
    }

    /**
     * Id of one stored record that a value stands for.
     */
    public static class Content {
        private final String id;

        public Content(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
