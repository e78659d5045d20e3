/*
 * Turns device requests for a feed file type into serialized background work: requestFeedUpdate
 * queues the type, and runNext takes one at a time and starts a tag sync whose callback carries
 * the update forward. Tag lists and read positions live in one LocalFeedState, merged under this
 * object's lock, so each later request continues where earlier ones stopped. Every cloud call goes
 * through post, which blocks its thread, so syncTagList, assembleTextFeed and
 * getRandomUnreadWallpaper each start their own thread and report through callbacks on it. The two
 * send methods build ECASE packets for the master device.
 */
package com.pellanex.sdk.core.feed;

import android.text.TextUtils;

import app.link.SdkManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.feed.model.AudioUrlMap;
import com.pellanex.sdk.core.feed.model.Content;
import com.pellanex.sdk.core.feed.model.ContentListResponse;
import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.core.feed.model.ImageTagState;
import com.pellanex.sdk.core.feed.model.LocalFeedState;
import com.pellanex.sdk.core.feed.model.Tag;
import com.pellanex.sdk.core.feed.model.TextTagState;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * The earbuds' feed: news (file type 1), jokes (2) and wallpapers (4) taken from the cloud's tag
 * and content endpoints, made into files and sent to the device over the ECASE command (75).
 * Requests for an update run one at a time from a queue: each syncs the tag list, then makes or
 * reuses the type's file, and calls startNextTask when it is done.
 * <pre>
 * tag request      {"type": "news" | "joke" | "wallpaper"}
 * tag answer       {"code": 200, "tags": [Tag]}
 * content request  {"tagId", "pageNum", "pageSize"}
 * content answer   ContentListResponse
 * to the device    0x47 [fileType][size LE32][requestId length][requestId][file]   a file
 *                  0x48 [fileType][reason]                                          no file
 * </pre>
 */
public class FeedManager {
    private static final String TAG = "FeedManager";
    public static final int CMD_ECASE = 75;
    public static final byte DATA_TYPE_FILE_DOWN_START = 0x47;
    public static final byte DATA_TYPE_FILE_UPDATE_FAILED = 0x48;
    private static final int PAGE_SIZE = 10;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FeedManager sInstance;

    /**
     * getAudioUrl looks content ids up here, news for file type 1 and jokes for type 2;
     * generateAudioUrlMap returns a new map and does not fill these.
     */
    AudioUrlMap tmpNewsAudioUrlMap = new AudioUrlMap();
    AudioUrlMap tmpJokeAudioUrlMap = new AudioUrlMap();
    private final Gson gson = new Gson();
    /**
     * tasks and running are only touched while holding this object's lock; running stays true from
     * the first runNext until a poll or startNextTask finds the queue empty.
     */
    private final ArrayDeque<Integer> tasks = new ArrayDeque<>();
    private boolean running;
    /**
     * Shared by every update and handed to TagSyncCallback.onSuccess as this same object, so read
     * positions written through it persist between requests.
     */
    private LocalFeedState localFeedState = new LocalFeedState();

    public interface TagSyncCallback {
        void onSuccess(LocalFeedState localFeedState);

        void onFailure(String error);
    }

    public interface TextFeedCallback {
        void onSuccess(List<ContentWithTag> feedContent);

        void onFailure(String errorMsg, int fileType, int reason);
    }

    public interface WallpaperCallback {
        void onSuccess(String id, String imageUrl);

        void onFailure(String error);
    }

    public static FeedManager getInstance() {
        if (sInstance == null) {
            synchronized (FeedManager.class) {
                if (sInstance == null) {
                    sInstance = new FeedManager();
                }
            }
        }
        return sInstance;
    }

    private static File feedDir() {
        return new File(AiAgentSdk.getInstance().getSdkPath(), "feed");
    }

    /**
     * Where a feed file lives: 1 news, 2 jokes, 4 wallpaper and 8 (index) AI image files for the
     * device; 256 the downloaded wallpaper, 257 (index) downloaded AI images; 261 the A2DP cache.
     * With createDir its directory is made.
     */
    public static String getFeedPathByType(int type, boolean createDir, int index) {
        String name;
        // Unknown types still get a file of their own, e.g. type 9 becomes type_9.bin; index only
        // matters for 8 and 257, so type 8 with index 3 gives aigc_3.bin.
        switch (type) {
            case 1: name = "news.bin"; break;
            case 2: name = "joke.bin"; break;
            case 4: name = "wallpaper.bin"; break;
            case 8: name = "aigc_" + index + ".bin"; break;
            case 256: name = "download/wallpaper.img"; break;
            case 257: name = "download/aigc_" + index + ".img"; break;
            case 261: name = "a2dp/cache.pcm"; break;
            default: name = "type_" + type + ".bin";
        }
        File file = new File(feedDir(), name);
        File parent = file.getParentFile();
        // Needed for the download/ and a2dp/ subdirectories; without createDir the caller must
        // make sure the directory exists before writing.
        if (createDir && parent != null) parent.mkdirs();
        return file.getAbsolutePath();
    }

    public static boolean isFeedFile(File file) {
        // Only .bin files count, so downloaded .img files and the .pcm cache under the same
        // directory are not feed files here.
        return file != null && file.isFile() && file.getName().endsWith(".bin")
                && file.getAbsolutePath().startsWith(feedDir().getAbsolutePath());
    }

    /** Queues an update of a file type; the queue runs one update at a time. */
    public synchronized void requestFeedUpdate(int fileType) {
        // A type that is already waiting is queued again, so it updates twice.
        tasks.add(fileType);
        // If an update is already in progress the new one only waits; startNextTask will pick it
        // up.
        if (!running) {
            running = true;
            runNext();
        }
    }

    /** The current update is done; the next queued one starts. */
    public void startNextTask() {
        synchronized (this) {
            if (tasks.isEmpty()) {
                running = false;
                return;
            }
        }
        runNext();
    }

    private void runNext() {
        Integer fileType;
        synchronized (this) {
            fileType = tasks.poll();
            if (fileType == null) {
                running = false;
                return;
            }
        }
        LogUtils.debug(TAG, "syncTagList for fileType " + fileType);
        // syncTagList returns as soon as its thread starts, so runNext never blocks its caller;
        // the callback is given the type it is finishing.
        syncTagList(fileType, new FeedTagSyncCallback(this, fileType));
    }

    private static String typeName(int fileType) {
        // Any type other than 1 or 2, for example 8, is requested as wallpaper.
        return fileType == 1 ? "news" : fileType == 2 ? "joke" : "wallpaper";
    }

    /** Calls a feed endpoint with the sign-in headers, on the calling (worker) thread; null on failure. */
    private String post(String url, String body) {
        // The one-element array lets the anonymous callback hand the auth info back to this
        // thread, and the latch makes this thread wait for it.
        AuthInfoRes[] auth = new AuthInfoRes[1];
        CountDownLatch loaded = new CountDownLatch(1);
        AuthInfoManager.getAuthInfo(SdkManager.getInstance().getContext(), new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
                auth[0] = authInfoRes;
                loaded.countDown();
            }

            @Override
            public void onLoadFailed() {
                loaded.countDown();
            }
        });
        try {
            // Gives up after 30 seconds or when loading failed, so the HTTP call starts at most
            // that long after the request.
            if (!loaded.await(30, TimeUnit.SECONDS) || auth[0] == null) return null;
            try (Response response = OkHttpUtils.postString().url(url).addCommonHeaders(auth[0])
                    .addPpeHeadersIfNeeded("feed").mediaType(JSON).content(body).build().execute()) {
                // Non-2xx answers and empty bodies yield null just like an I/O error, so callers
                // cannot tell them apart.
                return response.isSuccessful() && response.body() != null ? response.body().string() : null;
            }
        } catch (IOException e) {
            LogUtils.warn(TAG, "feed request failed: " + url, e);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code higher up on this thread can
            // still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private void syncTagList(int fileType, TagSyncCallback callback) {
        JsonObject request = new JsonObject();
        request.addProperty("type", typeName(fileType));
        // The whole sync runs on a new thread because post blocks; the callback also runs on that
        // thread.
        new Thread(() -> {
            JsonObject answer = parse(post(NetworkConstants.getFeedTagUrl(), request.toString()));
            // Fails on a missing or non-JSON body, a missing code, any code but 200, or a tags
            // field that is not an array; the local state is then left unchanged.
            if (answer == null || answer.get("code") == null || answer.get("code").getAsInt() != 200
                    || !(answer.get("tags") instanceof JsonArray)) {
                callback.onFailure("tag sync failed");
                return;
            }
            JsonArray tags = answer.getAsJsonArray("tags");
            // Inside the lambda this is the FeedManager, so the merge uses the same lock as the
            // task queue.
            synchronized (this) {
                for (int i = 0; i < tags.size(); i++) {
                    Tag tag;
                    try {
                        tag = gson.fromJson(tags.get(i), Tag.class);
                    } catch (RuntimeException e) {
                        tag = null;
                    }
                    // Entries Gson cannot map, or that map to null such as a JSON null, are
                    // skipped instead of failing the sync.
                    if (tag == null) continue;
                    // Merging only adds tags whose id is not known yet; existing states keep their
                    // read positions, and tags the cloud no longer lists are never removed.
                    if (fileType == 4) {
                        if (findImageState(tag.getTagId()) == null) {
                            localFeedState.getWallpaperTagStates().add(new ImageTagState(tag));
                        }
                    } else if (findTextState(fileType, tag.getTagId()) == null) {
                        textStates(fileType).add(new TextTagState(tag));
                    }
                }
                localFeedState.setLastTagSyncTime(String.valueOf(System.currentTimeMillis()));
            }
            callback.onSuccess(localFeedState);
        }, "FeedTagSync").start();
    }

    private static JsonObject parse(String body) {
        try {
            // Also null when the body is valid JSON but not an object, because getAsJsonObject
            // then throws.
            return body == null ? null : JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<TextTagState> textStates(int fileType) {
        // Every type other than 1 maps to the joke list.
        return fileType == 1 ? localFeedState.getNewsTagStates() : localFeedState.getJokeTagStates();
    }

    private TextTagState findTextState(int fileType, String tagId) {
        for (TextTagState state : textStates(fileType)) {
            if (TextUtils.equals(state.getTag().getTagId(), tagId)) return state;
        }
        return null;
    }

    private ImageTagState findImageState(String tagId) {
        for (ImageTagState state : localFeedState.getWallpaperTagStates()) {
            if (TextUtils.equals(state.getTag().getTagId(), tagId)) return state;
        }
        return null;
    }

    private ContentListResponse.TagContentGroup fetchPage(String tagId, int pageNum) {
        JsonObject request = new JsonObject();
        request.addProperty("tagId", tagId);
        request.addProperty("pageNum", pageNum);
        request.addProperty("pageSize", PAGE_SIZE);
        ContentListResponse[] result = new ContentListResponse[1];
        try {
            String body = post(NetworkConstants.getFeedContentUrl(), request.toString());
            result[0] = body == null ? null : gson.fromJson(body, ContentListResponse.class);
        } catch (RuntimeException e) {
            result[0] = null;
        }
        // Null on a failed call, unparsable JSON or an unsuccessful answer; otherwise only the
        // first tag group of the answer is used.
        return result[0] != null && result[0].isSuccess() ? result[0].getFirstTagContent() : null;
    }

    /** Gathers up to count unread items of the type's tags, page by page, and marks them read. */
    public void assembleTextFeed(int fileType, int count, TextFeedCallback callback) {
        new Thread(() -> {
            List<ContentWithTag> picked = new ArrayList<>();
            List<TextTagState> states;
            synchronized (this) {
                states = new ArrayList<>(textStates(fileType));
            }
            for (TextTagState state : states) {
                // Math.max makes a count of 0 or less still pick one item.
                while (picked.size() < Math.max(count, 1)) {
                    // readPageNum counts fully read pages, so the request asks for the page after
                    // them.
                    ContentListResponse.TagContentGroup page = fetchPage(state.getTag().getTagId(), state.getReadPageNum() + 1);
                    List<Content> contents = page == null ? null : page.getContents();
                    // Moves on to the next tag when the page is missing, empty, or no longer than
                    // the offset already read within it.
                    if (contents == null || state.getCurrentPageReadCount() >= contents.size()) break;
                    // Worked case: readPageNum 2, currentPageReadCount 7, count 5, ten items per
                    // page: items 7 to 9 of page 3 are taken, the page is done so readPageNum
                    // becomes 3 and the offset 0, then page 4 gives two more and leaves the offset
                    // at 2.
                    for (int i = state.getCurrentPageReadCount(); i < contents.size() && picked.size() < Math.max(count, 1); i++) {
                        picked.add(new ContentWithTag(contents.get(i), state.getTag().getTagId(), state.getTag().getTagName()));
                        // The states list is a copy but holds the same TextTagState objects, so
                        // these read positions persist in localFeedState.
                        state.setReadCount(state.getReadCount() + 1);
                        state.setCurrentPageReadCount(i + 1);
                    }
                    if (state.getCurrentPageReadCount() >= contents.size()) {
                        state.setReadPageNum(state.getReadPageNum() + 1);
                        state.setCurrentPageReadCount(0);
                    }
                }
            }
            if (picked.isEmpty()) {
                // Reason code 1 means no tag of the type had anything unread.
                callback.onFailure("no unread content", fileType, 1);
            } else {
                callback.onSuccess(picked);
            }
        }, "FeedAssemble").start();
    }

    /** Picks a random wallpaper not read before and marks it read. */
    public void getRandomUnreadWallpaper(WallpaperCallback callback) {
        new Thread(() -> {
            List<ImageTagState> states;
            synchronized (this) {
                states = new ArrayList<>(localFeedState.getWallpaperTagStates());
            }
            // Only page 1 of each tag is searched, in random tag and item order; the first unread
            // item with an image URL wins.
            Collections.shuffle(states);
            for (ImageTagState state : states) {
                ContentListResponse.TagContentGroup page = fetchPage(state.getTag().getTagId(), 1);
                if (page == null || page.getContents() == null) continue;
                List<Content> contents = new ArrayList<>(page.getContents());
                Collections.shuffle(contents);
                for (Content content : contents) {
                    if (!state.isContentRead(content.getId()) && !TextUtils.isEmpty(content.getImageUrl())) {
                        state.markContentRead(content.getId());
                        callback.onSuccess(content.getId(), content.getImageUrl());
                        return;
                    }
                }
            }
            // Reached when every tag's first page failed to load or held only read items or items
            // without an image URL.
            callback.onFailure("no unread wallpaper");
        }, "FeedWallpaper").start();
    }

    public AudioUrlMap generateAudioUrlMap(int fileType, List<ContentWithTag> feedContent) {
        AudioUrlMap map = new AudioUrlMap();
        for (ContentWithTag item : feedContent) {
            // Items with no content or no audio URL are left out; the map is keyed by content id.
            if (item.getContent() != null && !TextUtils.isEmpty(item.getContent().getAudioUrl())) {
                map.putUrl(item.getContent().getId(), item.getContent().getAudioUrl());
            }
        }
        return map;
    }

    public String getAudioUrl(byte fileType, String contentId) {
        // Only types 1 and 2 have a map; any other type yields null.
        AudioUrlMap map = fileType == 1 ? tmpNewsAudioUrlMap : fileType == 2 ? tmpJokeAudioUrlMap : null;
        return map == null ? null : map.getUrl(contentId);
    }

    /** Sends a finished feed file to the device. */
    public void sendDownStartHeader(File file, byte fileType, String requestId) {
        try {
            // The whole file is read into memory and sent in one call.
            byte[] data = Files.readAllBytes(file.toPath());
            // A null requestId is sent as length 0; the length takes one byte, so the id must fit
            // in 255 UTF-8 bytes.
            byte[] id = (requestId == null ? "" : requestId).getBytes(StandardCharsets.UTF_8);
            // For a 1000-byte file and id ab the packet is 47, type, E8 03 00 00, 02, a, b and
            // then the data: 1009 bytes in all.
            byte[] packet = ByteTools.concatAll(new byte[]{DATA_TYPE_FILE_DOWN_START, fileType},
                    ByteTools.little_intToByte(data.length, 4), new byte[]{(byte) id.length}, id, data);
            BleMsgManager.getInstance().sendRequestMsgNoEncryption2(
                    ConnectedDeviceManager.getInstance().getMasterDevice(), CMD_ECASE, packet);
        } catch (IOException e) {
            LogUtils.error(TAG, "sendDownStartHeader: cannot read " + file, e);
            // Reason 2 tells the device the file could not be read.
            sendFileUpdateFailed(fileType, (byte) 2);
        }
    }

    public void sendFileUpdateFailed(byte fileType, byte reason) {
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(),
                CMD_ECASE, new byte[]{DATA_TYPE_FILE_UPDATE_FAILED, fileType, reason});
    }
}
