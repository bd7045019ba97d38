package net.midevio.sessions.app.ui;

/**
 * What follows a question step: go to another step, or send.
 */
public interface QuestionStep {
}
