/*
 * Coordinates push messages in both directions. parseDownloadMsg ignores unknown types and
 * repeated ids, then shows global messages as notifications or hands app messages to the
 * registered listener. Outgoing messages wait in uploadMsg and are mirrored to the "Msg"
 * preferences so they survive restarts, until clearUploadedMsg drops the ones sent. A back-off
 * schedule, advanced by addMsgTask and reset by message activity, tells isOverTaskInternal when
 * the next MessageTask is due; initial must run before the rest.
 */
package com.lenovo.lps.reaper.sdk.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lenovo.lps.reaper.sdk.localconfig.LocalConfigManager;
import com.lenovo.lps.reaper.sdk.request.MessageTask;
import com.lenovo.lps.reaper.sdk.request.TaskHandler;
import com.lenovo.lps.reaper.sdk.serverconfig.ServerConfigManager;
import com.lenovo.lps.reaper.sdk.util.Constants;
import com.lenovo.lps.reaper.sdk.util.TLog;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MsgManager {
   
    
    public final String TAG ="PushMessageManager";
    
    /**
     * Created eagerly; callers use getInstance, though the public constructor also allows separate
     * instances.
     */
    private static MsgManager messageManager = new MsgManager();
    
    /**
     * Ids already handled in this process; a repeated id is dropped before display.
     */
    private ConcurrentLinkedQueue<Integer> readMsgId = new ConcurrentLinkedQueue<Integer>();
    
    /**
     * Pending outgoing messages in FIFO order, each also stored in uploadMsgFile under its id.
     */
    private ConcurrentLinkedQueue<UploadAppMsg> uploadMsg = new ConcurrentLinkedQueue<UploadAppMsg>();
    
    private boolean isUpdating;
    
    /**
     * Start of the current wait in SystemClock.elapsedRealtime milliseconds, which keeps counting
     * through sleep and ignores wall-clock changes.
     */
    private long timestamp;
    
    /**
     * Position in INTERVAL_SECOND_DEFAULT, kept between 0 and its last index.
     */
    private int internalIndex = 0;
    
    private OnMsgListener appMsgListener;
    
    private Context context;
    
    private SharedPreferences uploadMsgFile;
    
    public static MsgManager getInstance(){
        return messageManager;
    }
    
    public MsgManager(){
        
    }
    
    /**
     * Loading clears the queue first, so calling this twice does not duplicate pending messages.
     */
    public void initial(Context context){
        timestamp = SystemClock.elapsedRealtime();
        internalIndex = 0;
        uploadMsgFile = context.getSharedPreferences("Msg", Context.MODE_PRIVATE);
        loadUploadMsgFromFile();
        this.context = context;
    }
   
    
    /**
     * Due only when whole elapsed seconds strictly exceed the current interval. If the entry at
     * the index were 60, 60.9 s would divide to 60 and not yet be due.
     */
    public boolean isOverTaskInternal(){
        long currenTime = SystemClock.elapsedRealtime();
        long internal = (currenTime - timestamp)/1000;
        long internalNeed = Constants.MsgConst.INTERVAL_SECOND_DEFAULT[internalIndex];
        if(internal > internalNeed ){
            return true;
        }
        return false;
    }
    
    /**
     * Compares time since boot, not time since initial, with the server-configured threshold, so
     * message tasks are held back for a while after a reboot.
     */
    public boolean isOverElapsedTime(){
        long elapsedTime = SystemClock.elapsedRealtime();
        if (elapsedTime >= ServerConfigManager.getInstance().getMsgTaskNeedElapsedTime()) {
            return true;
        }
        return false;
    }
    
    
    public boolean hasUploadMsg(){
        if(uploadMsg.isEmpty()){
            return false;
        }
        return true;
    }
    
    /**
     * Removes up to length entries from the head, taken to be the ones just sent. Once the queue
     * is empty, remove throws, which is logged and ends the loop, so a length larger than the
     * queue just stops early.
     */
    public void clearUploadedMsg(int length){
        for(int i = 0; i < length; i++){
            try{
                UploadAppMsg msg = uploadMsg.remove();
                if(msg!=null){
                    removeUploadMsgInFileNotCommit(msg);
                }
            }catch(Exception e){
                TLog.w(TAG, e.getMessage());
                break;
            }
        }
    }
    
    /**
     * The interval resets for every valid message, even a repeated one.
     */
    public void parseDownloadMsg(final String type, final String msg){
        if(checkMessage(type, msg)){
            resetTimeInternal();
            try{
                int msgId = Integer.parseInt(msg.split("")[0]);
                if(!isReceived(msgId)){
                    // The id is recorded before display, so a message that fails to show still
                    // counts as received and is not processed again.
                    readMsgId.add(msgId);
                    boolean needShow = needShow(type);
                    if(needShow){
                        showGlobalMsg(msg);
                    }else{
                        notifyAppMsg(msg);
                    }
                }
            }catch(Exception e){
               // A non-numeric id or too few fields end here and the message is dropped.
               TLog.w(TAG, "message parse error. "+e.getMessage());
            }
        }
    }
    
    
    /**
     * Restarts the wait and moves to the next interval in the schedule before queuing the task.
     */
    public void addMsgTask(LocalConfigManager configMgr){
        timestamp = SystemClock.elapsedRealtime();
        addTimeInternal();
        TaskHandler.getInstance().addTask(new MessageTask(configMgr));
    }
    
    private void addTimeInternal(){
        // Capped at the last entry: with four entries the index runs 0, 1, 2, 3, 3.
        if(++internalIndex >= Constants.MsgConst.INTERVAL_SECOND_DEFAULT.length){
            internalIndex = Constants.MsgConst.INTERVAL_SECOND_DEFAULT.length -1;
        }
    }
    
    private void resetTimeInternal(){
        // Back to index 1, not 0, so activity restarts the schedule from its second entry.
        internalIndex = 1;
    }
    
    /**
     * Queues the message, persists it at once and resets the schedule, so the upload waits only
     * the second interval.
     */
    public void addUploadMsg(String head,String content){
        UploadAppMsg msg = new UploadAppMsg(head, content);
        uploadMsg.add(msg);
        saveUploadMsgToFile(msg);
        resetTimeInternal();
    }
    
    /**
     * Returns the live queue, not a copy, so changes by the caller affect what is pending.
     */
    public ConcurrentLinkedQueue<UploadAppMsg> getUploadMsgList(){
        return uploadMsg;
    }

    private boolean needShow(final String type){
        if("PushGlobalMessage".equals(type)){
            return true;
        }
        return false;
    }

    /**
     * Needs at least three fields: id, head and content. Click action and click content are
     * optional and default to empty strings.
     */
    private void showGlobalMsg(final String msg){
      String[] tmp = msg.split("");
      int id = Integer.parseInt(tmp[0]);
      String head = tmp[1];
      String content = tmp[2];
      String clickAction = tmp.length > 3 ? tmp[3] : "";
      String clickContent = tmp.length > 4 ? tmp[4] : "";
      new DownloadGlobalMsg(context, id, head, content, clickAction, clickContent).show();
    }
    
    /**
     * Needs four fields, the fourth being the type handed to the listener.
     */
    private void notifyAppMsg(final String msg){
        String[] tmp = msg.split("");
        int id = Integer.parseInt(tmp[0]);
        String head = tmp[1];
        String content = tmp[2];
        String msgType = tmp[3];
        new DownloadAppMsg(appMsgListener, id, head, content, msgType).notifyApp();
    }
    
    private boolean checkMessage(final String type, final String msg){
        if(type!=null && msg!=null && 
          ( "PushGlobalMessage".equals(type) || 
            "PushAppMessage".equals(type)) ){
            return true;
        }
        return false;
    }
    
    private boolean isReceived(int id){
        if(readMsgId.contains(id)){
            return true;
        }
        return false;
    }

    public void setOnAppMsgListener(final OnMsgListener listener){
        this.appMsgListener = listener;
    }
    
    public boolean isEnable(){
        ServerConfigManager configManager = ServerConfigManager.getInstance();
        return configManager.isEnableMsg();
    }
    
    public void setUpdating(boolean isUpdating){
        this.isUpdating = isUpdating;
    }
    
    public boolean isUpdating(){
        return isUpdating;
    }
    
    
    /**
     * Any failure, such as a non-numeric key or a value with too few fields, stops the loop and
     * keeps what was loaded so far. Queue order follows the map's iteration order, not the order
     * messages were added.
     */
    private void loadUploadMsgFromFile(){
        try{
            uploadMsg.clear();
            Map<String, ?> msgMap = uploadMsgFile.getAll();
            for(Map.Entry<String, ?> entry : msgMap.entrySet()){
                int id = Integer.valueOf(entry.getKey());
                String [] value = entry.getValue().toString().split("");
                String head = value[0];
                String body = value[1];
                if(head!=null && body!=null){
                    uploadMsg.add(new UploadAppMsg(id, head, body));
                }
            }
        }catch(Exception e){
            TLog.w(TAG, e.getMessage());
        }
    }

    private void saveUploadMsgToFile(UploadAppMsg msg) {
        try {
            uploadMsgFile.edit().putString(String.valueOf(msg.getId()), msg.getHead() + "" + msg.getBody()).commit();
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage(), e);
        }
    }
    
    private void removeUploadMsgInFileNotCommit(UploadAppMsg msg){
        try{ 
            // Each removal is committed immediately.
            uploadMsgFile.edit().remove(String.valueOf(msg.getId())).commit();
        }catch(Exception e){
            TLog.e(TAG, e.getMessage(), e);
        }
    }
    
}
