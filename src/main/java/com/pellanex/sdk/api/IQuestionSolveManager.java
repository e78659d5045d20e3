/*
 * Entry points that send image bytes for solving: a general solve taking a scene, prompt and
 * streaming flag, plus narrower calls for solving, correcting homework, locating and answering
 * questions, and session reset and release.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.req.QuestionSolveScene;

public interface IQuestionSolveManager {
    void solve(byte[] imageData, QuestionSolveScene scene, String taskPrompt,
               boolean enableStream, IQuestionSolveCallback callback);

    void solveQuestion(byte[] imageData, String taskPrompt, IQuestionSolveCallback callback);

    void correctHomework(byte[] imageData, IQuestionSolveCallback callback);

    void locateQuestions(byte[] imageData, IQuestionSolveCallback callback);

    void answerQuestion(byte[] imageData, String taskPrompt, IQuestionSolveCallback callback);

    void resetSession();

    void release();
}
