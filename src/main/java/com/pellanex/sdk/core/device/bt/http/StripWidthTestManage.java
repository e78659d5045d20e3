/*
 * Runs a BLE bandwidth test against the connected device from a config frame that sets the number
 * of rounds and the byte counts for both directions. For the downlink, readyStripWidthTest builds
 * a payload by repeating an asset file and cuts it into blocks of device memory minus 4 bytes,
 * each joined after a type byte 1 and a CRC. next() then sends one block per call, and
 * readyNext(), started from it on a new thread, advances the same page counter and splits the
 * block at that index into MTU frames. For the uplink, startReciverData and reciverData time each
 * block and record a CRC over its payload. All state sits in one lazily created instance, init
 * must run first, and closeStripWidth runs once neither direction is still active.
 */
package com.pellanex.sdk.core.device.bt.http;

import com.pellanex.sdk.core.device.bt.BleDataTool;

import android.content.Context;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.PrefixLogger;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds the whole test state in a single shared instance, and that state is read and written from
 * worker threads started here as well as from the callers.
 */
public class StripWidthTestManage {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static StripWidthTestManage instance;
    /**带宽测试配置*/
    private StripWidthTest mStripWidthTest;

    private String TAG = "StripWidthTestManage";

    private final String filePath = "file:///android_asset/tripwidthtest.txt";

    private Context mContext;

    /**
     * Device memory minus 4, recomputed in readyStripWidthTest and startReciverData; it is the
     * downlink block length and the divisor for the uplink block count.
     */
    private int blockSize;

    /**
     * Set when a config is accepted; while it is true, further configs are ignored until
     * closeStripWidth clears it.
     */
    public boolean isStripWidthTestStart = false;

    private IonDataReadyFinish ionDataReadyFinish;

    /**
     * Index of the block last handled in the current round; -1 means none yet, so the first
     * increment lands on block 0.
     */
    private int sendPage = -1;
    /**
     * Completed downlink rounds, compared against downNum to decide whether to start block 0
     * again.
     */
    private int sendNum = 0;
    /**
     * Whole asset content read by init; null if reading failed.
     */
    private byte[] fileContent;
    /**
     * Downlink payload of downLenth bytes; null means not built, which lets readyDatas build it
     * only once per test.
     */
    private byte[] sendDatas;

    //key 第几页数据  data 该页需要发送的所有数据
    private HashMap<Integer, byte[]> blockMap = new HashMap<Integer, byte[]>();
    //接收到的数据
    private LinkedHashMap<Integer, String> receiverMap = new LinkedHashMap<>();
    //分页下行每一次发送的时间
    private LinkedHashMap<String, Long> blockTime = new LinkedHashMap<>();
    //接收每页的时间
    private LinkedHashMap<String, Long> reciverTime = new LinkedHashMap<>();
    /**
     * Index of the current uplink block; -1 before the first startReciverData call.
     */
    private int reciverNum = -1;
    /**
     * Time of the last next or readyNext call, used to measure how long each block took.
     */
    private long lastTime = 0L;
    /**
     * downing and uping mark an active direction; whichever direction ends second is the one that
     * calls closeStripWidth.
     */
    private boolean downing = false;
    private boolean uping = false;

    /**
     * Page index to the list of frames built by fillData, exposed through getMsgSplitNextMap
     * together with nextId.
     */
    private HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap = new HashMap<Integer, ArrayList<byte[]>>();

    private int nextId = 0;

    private long lastReceiverTime = 0L;

    /**
     * Total uplink blocks expected: upNum times the blocks per upLenth, set on the first
     * startReciverData call.
     */
    private int receiverSum = 0;

    public HashMap<Integer, ArrayList<byte[]>> getMsgSplitNextMap() {
        return msgSplitNextMap;
    }

    public int getNextId() {
        return nextId;
    }

    /**
     * Splits bytes into pages and each page into frames; every frame carries the head from
     * buildHead(nextId), the frame count minus one and the frame index as one byte each, then its
     * slice of the page.
     */
    private void fillData(byte bytes[], int cmd, HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap) {
        nextId = BleMsgManager.getInstance().addMsgId();
        DebugLogger.logWithTag(new StringBuilder("--split send--"), bytes.length, TAG);
        // 封包负载
        // 数据分包
        // 判断该负载需要多少个数据包进行发送

        StringBuffer buffer = BleDataTool.buildHead(nextId, true);
        LogUtils.debug(TAG, "sendFileData----需要分包发送--" + bytes.length);
        //分页的大小 最后一页可以小于改大小
        int pageAllSize = BleMsgManager.getInstance().getMsgMtu();
        // 单帧的数据负载大小（MTU 减去帧头）
        int frameSize = pageAllSize - 8;
        // A page holds device memory minus one full frames plus MTU minus 12 bytes; with MTU 20
        // and memory 5, frameSize is 12 and the page is 4 * 12 + 8 = 56 bytes.
        pageAllSize = (BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory() - 1) * frameSize + (pageAllSize - 12);

        //页数
        int page = bytes.length / pageAllSize;
        // Rounds the page count up: 130 bytes give 2 full pages plus 1, so 3 pages of 56, 56 and
        // 18.
        if (bytes.length % pageAllSize != 0) page++;

        ArrayList<byte[]> pages = new ArrayList<>();
        PrefixLogger.logWithIndex("start--frame-bytes--groupPage--", page, TAG);
        for (int i = 0; i < page; i++) {

            //当前页的数据
            byte[] pageByte = new byte[pageAllSize];
            // Only the last page is shorter, holding the remainder of the division.
            if (bytes.length % pageAllSize != 0 && i == page - 1) {//最后一页
                pageByte = new byte[bytes.length - i * pageAllSize];
            }
            System.arraycopy(bytes, i * pageAllSize, pageByte, 0, pageByte.length);
            //加上页头
            byte[] pageTypeAll = {ByteTools.int2Bytes(cmd, 1)[0]};
            //封装好一页的所有数据
            pageByte = ByteTools.addBytes(pageTypeAll, pageByte);

            // 对于单包来说数据负载为组字节 + 数据负载
            LogUtils.debug(TAG, "fram-bytes-pageall-" + pageByte.length);

            // 数据负载
            ArrayList<byte[]> frame = new ArrayList<>();
            //帧数量
            int frameCount = pageByte.length / frameSize;
            // 余数
            if (pageByte.length % frameSize != 0 && i == page - 1)// 余数
                frameCount += 1;

            LogUtils.debug(TAG, "fram-key--" + i + "--frameTotal--" + frameCount);
            int k = 0;
            for (int j = 0; j < frameCount; j++) {
                byte[] payload = ByteTools.addBytes(ByteTools.hexToByteArr(buffer.toString()),
                        ByteTools.addBytes(ByteTools.int2Bytes(frameCount - 1, 1),
                                ByteTools.int2Bytes(j, 1)));
                // The final frame of the last page takes just the remainder, here 19 % 12 = 7
                // bytes.
                byte[] realPayload = new byte[frameSize];
                // 当前为整包，数据负载为单帧负载大小
                if (pageByte.length % frameSize != 0 && j == frameCount - 1 && i == page - 1) {
                    // 余数
                    realPayload = new byte[pageByte.length % frameSize];
                }
                //从当前偏移位置取字节，从0开始
                System.arraycopy(pageByte, k, realPayload, 0, realPayload.length);
                // k is the read offset in the page and advances by each slice length, so the
                // slices follow on without gaps.
                k += realPayload.length;

                byte[] addBytes = ByteTools.addBytes(payload, realPayload);
                frame.add(addBytes);
            }
            //key 页索引
            msgSplitNextMap.put(i, frame);
        }
    }

    public StripWidthTest getStripWidthTest() {
        return mStripWidthTest;
    }

    public static StripWidthTestManage getInstance(){
        if (instance == null){
            instance = new StripWidthTestManage();
        }
        return instance;
    }
    /**
     * Must run before readyStripWidthTest, because readyDatas reads fileContent.length.
     */
    public void init(Context ctx){
        mContext = ctx;
        fileContent = readFile();

    }

    /**
     * Allocates available() bytes and fills them with one read; on any IO exception it logs and
     * returns null.
     */
    private byte[] readFile(){
        try {
            InputStream is = mContext.getAssets().open("tripwidthtest.txt");
            int lenght = is.available(); //获取文件的字节数
            byte[] lenghts= new byte[lenght];
            is.read(lenghts);
            LogUtils.debugUnredacted(TAG,"readFile--"+lenghts.length);
            is.close();

            return lenghts;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtils.debugUnredacted(TAG,"readFile---"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();

            LogUtils.debugUnredacted(TAG,"readFile---"+e.getMessage());
        }
        return null;
    }

    /**
     * Config layout, little-endian: bytes 2-3 upNum, 4-7 upLenth, 8-9 downNum, 10-13 downLength;
     * bytes 0-1 are not read, so at least 14 bytes are required.
     */
    public void readyStripWidthTest(byte[] datas){
        if (datas == null || datas.length < 14) {
            LogUtils.debugUnredacted(TAG,"readyStripWidthTest--invalid config length--"+(datas == null ? -1 : datas.length));
            return;
        }
        if(!isStripWidthTestStart){
            LogUtils.debugUnredacted(TAG,"开始带宽测试--准备数据--"+isStripWidthTestStart);
            // Clears blocks, timings and counters left from an earlier test before the new config
            // is stored.
            closeStripWidth();
            isStripWidthTestStart = true;
            mStripWidthTest = null;
            mStripWidthTest = new StripWidthTest();
            byte[] upNum = new byte[2];
            System.arraycopy(datas, 2, upNum, 0, 2);

            byte[] upLenth = new byte[4];
            System.arraycopy(datas, 4, upLenth, 0, 4);

            byte[] downNum = new byte[2];
            System.arraycopy(datas, 8, downNum, 0, 2);

            byte[] downLength = new byte[4];
            System.arraycopy(datas, 10, downLength, 0, 4);


            mStripWidthTest.setDownNum(ByteTools.little_bytesToInt(downNum));
            mStripWidthTest.setDownLenth(ByteTools.little_bytesToInt(downLength));
            mStripWidthTest.setUpNum(ByteTools.little_bytesToInt(upNum));
            mStripWidthTest.setUpLenth(ByteTools.little_bytesToInt(upLenth));

            LogUtils.debugUnredacted(TAG,"测试配置"+mStripWidthTest.toString());

            //设备缓冲区大小
            blockSize = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory() - 4;
            BleMsgManager.getInstance().setMsgInterval(6);

            // With no downlink requested, the ready callback fires at once and no block is built.
            if (mStripWidthTest.getDownLenth() <= 0 || mStripWidthTest.getDownNum() <= 0){
                if(ionDataReadyFinish!=null)ionDataReadyFinish.onFinish();
                return;
            }
            // Cleared so that readyDatas rebuilds the payload for this config.
            sendDatas = null;

            // Builds blocks on a worker thread; onFinish fires at the end whether or not blocks
            // were built, for example when device info is null or the payload is empty.
            new Thread() { @Override public void run() {
                readyDatas();
                if (BtMsgReceiverHandler.getInstance().getBleDeviceInfo()!=null
                        && sendDatas!=null && sendDatas.length>0){
                    downing = true;
                    int page;
                    // A payload smaller than one block becomes block 0 alone; with blockSize 196,
                    // a 500-byte payload takes the else path and gives 3 blocks of 196, 196 and
                    // 108.
                    if(blockSize>sendDatas.length){
                        // Each block is the byte 1, then the CRC from computeCrc, then the data.
                        byte[] fos = BleDataTool.computeCrc(sendDatas);
                        byte[] sendreal =  ByteTools.addBytes(ByteTools.addBytes(new byte[]{1},fos),sendDatas);
                        //key 页索引
                        blockMap.put(0,sendreal);
                    }else{
                        page = sendDatas.length/blockSize;
                        if(sendDatas.length%blockSize!=0)page++;
                        PrefixLogger.logWithIndex("readyStripWidthTest--page--",page,TAG);
                        for (int i =0;i<page;i++){
                            byte[] sendData = new byte[blockSize];
                            if (sendDatas.length % blockSize != 0 && i == page-1) {//最后一页
                                sendData = new byte[sendDatas.length%blockSize];
                            }
                            System.arraycopy(sendDatas, i*blockSize, sendData, 0, sendData.length);

                            byte[] fos = BleDataTool.computeCrc(sendData);
                            LogUtils.debugUnredacted(TAG,"readyStripWidthTest--page--"+i +"--crc--"+ByteTools.byteArrToHex(fos));
                            byte[] sendreal =  ByteTools.addBytes(ByteTools.addBytes(new byte[]{1},fos),sendData);
                            //key 页索引
                            blockMap.put(i,sendreal);
                        }
                    }

                }
                if(ionDataReadyFinish!=null)ionDataReadyFinish.onFinish();

            } }.start();


        }

    }

    /**
     * On a worker thread, stores the time since lastTime under the key "round-page", advances
     * sendPage and splits the block at the new index with cmd 127 into msgSplitNextMap.
     */
    public void readyNext(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                long currentTime45 = NtpTimeSync.getAdjustedTime();
                if (sendPage != -1){
                    long timeOut454 = currentTime45 - lastTime;
                    String key454 = sendNum+"-"+sendPage;
                    blockTime.put(key454, timeOut454);
                }
                lastTime = currentTime45;
                sendPage++;

                LogUtils.debug(TAG,"readyNext---"+sendPage);
                if (blockMap.containsKey(sendPage)){
                    LogUtils.debugUnredacted(TAG,"readyNext--page--"+(sendPage+1)+"/"+blockMap.keySet().size());
                    fillData(blockMap.get(sendPage),127,msgSplitNextMap);

                }
            }
        }).start();

    }


    /**
     * Called once per downlink block; the first call of a round has sendPage -1, so it records no
     * time, and later calls store the gap since the previous call under "round-page".
     */
    public void next(){

        long currentTime = NtpTimeSync.getAdjustedTime();
        if (sendPage != -1){
            long timeOut = currentTime - lastTime;
            String key = sendNum+"-"+sendPage;
            blockTime.put(key, timeOut);
        }
        lastTime = currentTime;
        sendPage++;
        DebugLogger.logWithTag(new StringBuilder("next---"), sendPage, TAG);
        if (blockMap.containsKey(sendPage)){
            LogUtils.debugUnredacted(TAG,"send--page--"+(sendPage+1)+"/"+blockMap.keySet().size());
            // Sends the whole block, header included, with cmd 127 to the master device.
            BleMsgManager.getInstance().sendRequestMsgNoEncryption2(ConnectedDeviceManager.getInstance().getMasterDevice(), 127,blockMap.get(sendPage));
            readyNext();
        }else{
            //输出数据，清空数据
            if(mStripWidthTest!=null){
                // No block at this index ends the round; blockMap is kept, so the next round
                // resends the same blocks from index 0.
                sendNum++;
                if(sendNum<mStripWidthTest.getDownNum()){
                    LogUtils.debugUnredacted(TAG,"进入下一个循环--"+sendNum+"--DownNum--"+mStripWidthTest.getDownNum());
                    sendPage=-1;
                    // Recurses to send block 0 of the next round right away; with mStripWidthTest
                    // null nothing happens.
                    next();
                }else{
                    LogUtils.debugUnredacted(TAG,"------带宽测试下行结束------");
                    LogUtils.debugUnredacted(TAG,"下发数据--循环结束 清空数据--");
                    LogUtils.debugUnredacted(TAG,"带宽测试配置："+mStripWidthTest);
                    LogUtils.debugUnredacted(TAG,"设备缓冲区："+blockSize);
                    LogUtils.debugUnredacted(TAG,"MTU："+BleMsgManager.getInstance().getMsgMtu());
                    LogUtils.debugUnredacted(TAG,"------下行数据统计------");
                    LogUtils.debugUnredacted(TAG,"下行数据分："+blockMap.keySet().size()+" 块");
                    LinkedHashMap<String ,Long> keyMap = new LinkedHashMap<>();
                    // Logs from a copy in insertion order; splitting each key on '-' gives the
                    // round and the page.
                    keyMap.putAll(blockTime);
                    ArrayList<String> appendkeyList = new ArrayList<>(keyMap.keySet());
                    LogUtils.info(TAG,"timeKeys："+appendkeyList.size());
                    for(String key:appendkeyList){
                        long time = keyMap.get(key);
                        String[] pageStr = key.split("-");
                        LogUtils.debugUnredacted(TAG,"第 "+pageStr[0]+" 个循环，第 "+pageStr[1]+" 组数据,发送时间："+time+" ms");
                    }
                    downing = false;
                    LogUtils.debug(TAG,"uping---"+uping);
                    // Closes only if the uplink is not active, otherwise reciverData closes once
                    // its last block arrives.
                    if(!uping)closeStripWidth();
                }
            }
        }
    }

    /**
     * Does nothing if the payload was already built for this test.
     */
    private void readyDatas(){
        if (sendDatas != null ) return;
        sendDatas = new byte[0];

        DebugLogger.logWithTag(new StringBuilder("readyDatas--"), fileContent.length, TAG);
        // A file longer than downLenth is simply cut to its first downLenth bytes.
        if(fileContent.length>mStripWidthTest.getDownLenth()){
            sendDatas = new byte[mStripWidthTest.getDownLenth()];
            System.arraycopy(fileContent, 0, sendDatas, 0, mStripWidthTest.getDownLenth());
            return;
        }
        LogUtils.debug(TAG,"getDownLenth--"+mStripWidthTest.getDownLenth());

        // Otherwise the file is repeated: a 100-byte file and downLenth 250 give 3 copies of 100,
        // 100 and 50 bytes, always taken from the start of the file.
        int page = mStripWidthTest.getDownLenth()/fileContent.length;
        if(mStripWidthTest.getDownLenth()%fileContent.length!=0)page++;
        PrefixLogger.logWithIndex("sendDatas--page--",page,TAG);
        for (int i =0;i<page;i++){
            byte[] sendData = new byte[fileContent.length];
            if (mStripWidthTest.getDownLenth() % fileContent.length != 0 && i == page-1) {//最后一页
                sendData = new byte[mStripWidthTest.getDownLenth()%fileContent.length];
            }
            System.arraycopy(fileContent, 0, sendData, 0, sendData.length);

            sendDatas =  ByteTools.addBytes(sendDatas,sendData);
        }


    }

    /**
     * Handles one uplink block: the layout is 1 type byte, 2 identifier bytes and then the
     * payload, and at least 3 bytes are required.
     */
    public void reciverData(int msgId, byte[] datas){

        LogUtils.debugUnredacted(TAG,"--reciverNum--"+(reciverNum+1)+"/"+receiverSum);

        if (datas == null || datas.length < 3) {
            LogUtils.debugUnredacted(TAG,"reciverData--invalid length--"+(datas == null ? -1 : datas.length));
            return;
        }

        uping = true;

        // 去掉 1 字节类型和 2 字节标识
        byte[] result = new byte[datas.length - 3];

        byte[] identifer = new byte[2];
        System.arraycopy(datas, 1, identifer, 0, 2);

        System.arraycopy(datas, 3, result, 0, result.length);

        // CRC-16 with polynomial 0x1021 and start value 0xFFFF, processed MSB first; crc is not
        // masked inside the loop, since only bit 15 is tested and the 2 low bytes are kept.
        int crc= 0xFFFF;
        int i,j,flag;
        for(i=0;i<result.length;i++)
        {
            for(j=0;j<8;j++)
            {
                int check = crc & 0x8000;
                int check_1 = check>>8;
                flag = (result[i]<<j) & 0x80;
                crc<<=1;
                if(check_1!=flag)
                    crc^=0x1021;
            }
        }

        byte[] crcBytes = ByteTools.little_intToByte(crc,2);

        String crcStr = ByteTools.byteArrToHex(crcBytes);


        BusinessLogger.log("CRC ---result=", crcStr,"BleDataTool");

        // Stores "identifier-CRC" in hex under msgId, so a repeated msgId replaces the earlier
        // entry.
        receiverMap.put(msgId, ByteTools.byteArrToHex(identifer)+"-"+crcStr);

        long currentTime = NtpTimeSync.getAdjustedTime();

        long timeOut = currentTime - lastReceiverTime;
        // Keyed by the current block index; the next startReciverData call overwrites this key
        // with the gap between block starts.
        String key = reciverNum+"";
        reciverTime.put(key,timeOut);

        // Ends when the count reaches receiverSum; upNum 2, upLenth 500 and blockSize 196 give 3
        // blocks each, 6 in all, so it ends at index 5, and with receiverSum 0 it ends on the
        // first call.
        if (reciverNum + 1 >= receiverSum){
            LogUtils.debugUnredacted(TAG,"------带宽测试上行结束------");
            LogUtils.debugUnredacted(TAG,"带宽测试配置："+mStripWidthTest);
            LogUtils.debugUnredacted(TAG,"设备缓冲区："+blockSize);
            LogUtils.debugUnredacted(TAG,"MTU："+BleMsgManager.getInstance().getMsgMtu());

            LogUtils.debugUnredacted(TAG,"------上行数据CRC统计------");
            LinkedHashMap<Integer ,String> receiverCRC = new LinkedHashMap<>();
            receiverCRC.putAll(receiverMap);

            ArrayList<Integer> receiverCRCList = new ArrayList<>(receiverCRC.keySet());
            for (int message : receiverCRCList){
                String crcMsg = receiverCRC.get(message);
                LogUtils.debugUnredacted(TAG,"msgId: "+message+" CRC: "+crcMsg);
            }

            LogUtils.debugUnredacted(TAG,"------上行数据时间统计------");
            LinkedHashMap<String ,Long> keyMap = new LinkedHashMap<>();
            keyMap.putAll(reciverTime);

            ArrayList<String> keyList = new ArrayList<>(keyMap.keySet());
            for (String time : keyList){
                long reciverTime = keyMap.get(time);
                LogUtils.debugUnredacted(TAG,"第 "+time+" 组数据,接收时间："+reciverTime+" ms");
            }

            uping = false;

            LogUtils.debug(TAG,"downing---"+downing);
            // Closes only if the downlink is finished too.
            if(!downing)closeStripWidth();
        }
    }

    public void setIonDataReadyFinish(IonDataReadyFinish ionDataReadyFinish) {
        this.ionDataReadyFinish = ionDataReadyFinish;
    }

    public interface IonDataReadyFinish{
        void onFinish();
    }

    /**
     * Clears only the downlink blocks and their timing; sendNum, downing and the uplink state are
     * kept.
     */
    public void stopSend(){
        blockMap.clear();
        blockTime.clear();
        sendDatas = null;
        sendPage = -1;
    }


    /**
     * Resets both directions and allows a new config; mStripWidthTest, msgSplitNextMap, downing
     * and uping are left as they are.
     */
    public void closeStripWidth(){
        LogUtils.debug(TAG,"closeStripWidth");
        blockMap.clear();
        blockTime.clear();
        receiverMap.clear();
        reciverTime.clear();
        sendDatas = null;
        isStripWidthTestStart = false;
        sendNum = 0;
        sendPage = -1 ;
        reciverNum = -1;
        receiverSum = 0;
    }

    /**
     * Called when each uplink block starts; the first call with reciverNum -1 computes receiverSum
     * from the config, and it stays 0 if no config was stored.
     */
    public void startReciverData(int pageNum){

        blockSize = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory() - 4;

        long currentTime = NtpTimeSync.getAdjustedTime();

        if (reciverNum != -1){
            long timeOut = currentTime - lastReceiverTime;
            String key = reciverNum+"";
            reciverTime.put(key, timeOut);
        }else{

            if (mStripWidthTest != null) {
                // Rounds up: upLenth 500 and blockSize 196 give 2 full blocks plus 1, so 3.
                int receiverBlockNum1 = mStripWidthTest.getUpLenth() / blockSize;
                if (mStripWidthTest.getUpLenth() % blockSize != 0) receiverBlockNum1++;

                receiverSum = mStripWidthTest.getUpNum() * receiverBlockNum1;
            }
        }
        lastReceiverTime = currentTime;
        reciverNum++;
    }

    /**
     * Clears only the uplink records and counters; uping is not reset here.
     */
    public void stopReceiver(){


        receiverMap.clear();
        reciverTime.clear();

        reciverNum = -1;
        receiverSum = 0;
    }
}
