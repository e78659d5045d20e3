/*
 * Maps each question-solving scene to its string value and looks scenes up by that string.
 */
package com.pellanex.sdk.req;

import android.text.TextUtils;

public enum QuestionSolveScene
{

    QUESTION_LOCATION("question_location"),

    SOLVE_QUESTION_TEXT("solve_question_text"),

    QUESTION_ANSWER("question_answer"),

    HOMEWORK_CORRECTION("homework_correction");

    private final String value;

    private QuestionSolveScene(final String value)
    {
        this.value = value;
    }

    /**
     * Android TextUtils.isEmpty makes null and "" both return null; otherwise only an exact,
     * case-sensitive match is found.
     */
    public static QuestionSolveScene fromValue(final String value)
    {
        if (TextUtils.isEmpty(value))
        {
            return null;
        }
        for (final QuestionSolveScene scene : QuestionSolveScene.values())
        {
            if (scene.value.equals(value))
            {
                return scene;
            }
        }
        return null;
    }

    /**
     * True for any of the four scene strings and false for anything else, including null.
     */
    public static boolean isPhotoSolveScene(final String value)
    {
        return (fromValue(value) != null);
    }

    public String getValue()
    {
        return value;
    }
}
