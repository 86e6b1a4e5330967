/*
 * Bean carrying one case-set question text of a theme, without logic.
 */
package kd.ai.chatbi.common.entity;

/**
 * A case-set row of a theme.
 */
public class DataCaseSetEntryDTO {
    private String question;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }
}
