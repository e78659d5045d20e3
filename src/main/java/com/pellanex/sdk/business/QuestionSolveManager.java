/*
 * Sends photo question tasks to the shared VoiceChatWs channel and relays that channel's events to
 * one caller callback. Each solve stores the callback, registers the single adapter listener with
 * VoiceChatWs if it is not registered yet, then passes the JPEG bytes, scene value, prompt and
 * think flag on. The adapter forwards open, streamed text, errors and structured image-chat
 * results whose scene is a photo scene, and drops all other voice events. release clears the
 * callback and unregisters the adapter, and the next solve registers it again.
 */
package com.pellanex.sdk.business;

import android.content.Context;

import com.pellanex.sdk.api.IQuestionSolveCallback;
import com.pellanex.sdk.api.IQuestionSolveManager;
import com.pellanex.sdk.api.IVoiceChatCallback;
import com.pellanex.sdk.core.model.VoiceChatIntent;
import com.pellanex.sdk.core.voicechat.VoiceChatWs;
import com.pellanex.sdk.req.QuestionSolveScene;
import com.pellanex.sdk.resp.QuestionSolveResult;

/**
 * 拍题 / 拍照查作业 / 选题等场景，复用 {@link VoiceChatWs} 的语音对话通道发送图片并回调结果。
 */
public class QuestionSolveManager implements IQuestionSolveManager {

    private static final String TAG = "QuestionSolveManager";

    private static volatile QuestionSolveManager sInstance;

    /**
     * Set on the caller's thread and read on VoiceChatWs event threads; it holds one slot, so a
     * new solve takes over events that the previous request still produces.
     */
    private volatile IQuestionSolveCallback currentCallback;
    /**
     * Checked once without the lock and again inside synchronized(this), so the adapter is added
     * at most once until release removes it.
     */
    private volatile boolean registered;

    private final Context appContext;

    private QuestionSolveManager(Context context) {
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    public static QuestionSolveManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (QuestionSolveManager.class) {
                if (sInstance == null) {
                    sInstance = new QuestionSolveManager(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void solveQuestion(byte[] jpegBytes, String promptText, IQuestionSolveCallback callback) {
        // The four wrappers only choose a scene and always pass thinkMode false; correctHomework
        // and locateQuestions send no prompt.
        solve(jpegBytes, QuestionSolveScene.SOLVE_QUESTION_TEXT, promptText, false, callback);
    }

    @Override
    public void answerQuestion(byte[] jpegBytes, String promptText, IQuestionSolveCallback callback) {
        solve(jpegBytes, QuestionSolveScene.QUESTION_ANSWER, promptText, false, callback);
    }

    @Override
    public void correctHomework(byte[] jpegBytes, IQuestionSolveCallback callback) {
        solve(jpegBytes, QuestionSolveScene.HOMEWORK_CORRECTION, null, false, callback);
    }

    @Override
    public void locateQuestions(byte[] jpegBytes, IQuestionSolveCallback callback) {
        solve(jpegBytes, QuestionSolveScene.QUESTION_LOCATION, null, false, callback);
    }

    @Override
    public void solve(byte[] jpegBytes, QuestionSolveScene scene, String promptText,
                      boolean thinkMode, IQuestionSolveCallback callback) {
        // The callback is stored and the listener registered before the request goes out, so even
        // the earliest events reach this caller; a null scene is passed on as a null scene value.
        this.currentCallback = callback;
        ensureRegistered();
        String sceneValue = scene == null ? null : scene.getValue();
        VoiceChatWs.getInstance().solveQuestion(jpegBytes, sceneValue, promptText, thinkMode);
    }

    @Override
    public void resetSession() {
        // Only resets the solve context in VoiceChatWs; the callback and the registration stay as
        // they are.
        VoiceChatWs.getInstance().resetSolveContext();
    }

    @Override
    public void release() {
        // Cleared before unregistering, so events that arrive while the adapter is being removed
        // are dropped.
        this.currentCallback = null;
        if (registered) {
            synchronized (this) {
                if (registered) {
                    VoiceChatWs.getInstance().removeVoiceChatCallback(vcAdapter);
                    registered = false;
                }
            }
        }
    }

    private void ensureRegistered() {
        if (registered) {
            return;
        }
        synchronized (this) {
            if (!registered) {
                VoiceChatWs.getInstance().addVoiceChatCallback(vcAdapter);
                registered = true;
            }
        }
    }

    /**
     * One final instance, so removeVoiceChatCallback receives the same object that
     * addVoiceChatCallback registered.
     */
    private final IVoiceChatCallback vcAdapter = new IVoiceChatCallback() {

        @Override
        public void onOpen() {
            IQuestionSolveCallback cb = currentCallback;
            if (cb != null) {
                cb.onOpen();
            }
        }

        @Override
        public void onAsr(int code, boolean vad, String text) {
        }

        @Override
        public void onResponse(int code, boolean last, String text) {
            // 把流式文本透传给调用方，最后一段时再回调 onCompleted。
            IQuestionSolveCallback cb = currentCallback;
            if (cb != null) {
                cb.onResponseText(code, last, text);
                if (last) {
                    cb.onCompleted(code);
                }
            }
        }

        @Override
        public void onSpeech(int code, int index, int count, byte[] mp3) {
        }

        @Override
        public void onTtsSampleRate(int code, int sampleRate) {
        }

        @Override
        public void onIntent(VoiceChatIntent chatIntent, int code, String message) {
        }

        @Override
        public void onError(int code, String message) {
            IQuestionSolveCallback cb = currentCallback;
            // Channel errors are forwarded to the current callback whichever request caused them.
            if (cb != null) {
                cb.onError(code, message);
            }
        }

        @Override
        public void onStateChange(String status) {
        }

        @Override
        public void onAudioFileSave(String filePath) {
        }

        @Override
        public void onImageChatResponse(int code, QuestionSolveResult result) {
            // 只处理拍照解题类场景的结构化结果，其它场景忽略。
            if (result == null || !QuestionSolveScene.isPhotoSolveScene(result.getScene())) {
                com.pellanex.sdk.utils.LogUtils.debug(TAG,
                        "ignore imageChatResponse scene=" + (result == null ? "null" : result.getScene()));
                return;
            }
            IQuestionSolveCallback cb = currentCallback;
            if (cb != null) {
                cb.onImageChatResponse(code, result);
            }
        }
    };
}
