package com.vaadin.modernization.minifinder.mavenplugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.codehaus.plexus.components.interactivity.Prompter;

/**
 * Test double for the console: answers each prompt with the next scripted answer, blank once
 * they run out, and keeps the questions it was asked.
 */
class ScriptedPrompter implements Prompter {

    final List<String> questions = new ArrayList<>();
    private final Deque<String> answers;

    ScriptedPrompter(String... answers) {
        this.answers = new ArrayDeque<>(List.of(answers));
    }

    @Override
    public String prompt(String message) {
        questions.add(message);
        return answers.isEmpty() ? "" : answers.poll();
    }

    @Override
    public String prompt(String message, String defaultReply) {
        return prompt(message);
    }

    @Override
    public String prompt(String message, List<String> possibleValues) {
        return prompt(message);
    }

    @Override
    public String prompt(String message, List<String> possibleValues, String defaultReply) {
        return prompt(message);
    }

    @Override
    public String promptForPassword(String message) {
        return prompt(message);
    }

    @Override
    public void showMessage(String message) {
        questions.add(message);
    }
}
