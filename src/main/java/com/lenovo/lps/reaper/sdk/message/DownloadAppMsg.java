/*
 * Carries one pushed app message and hands its type, head and body to the listener given at
 * construction; notifyApp does nothing when that listener is null, and the id is stored but not
 * passed on.
 */
package com.lenovo.lps.reaper.sdk.message;

class DownloadAppMsg {
    
    private int msgId;
    private String msgHead;
    private String msgBody;
    private String msgType;
    private OnMsgListener listener;
    
    public DownloadAppMsg(OnMsgListener listener, int msgId, String msgHead, String msgBody, String msgType){
        this.listener = listener;
        this.msgId = msgId;
        this.msgHead = msgHead;
        this.msgBody = msgBody;
        this.msgType = msgType;
    }
    
    public void notifyApp(){
        if(listener != null){
            listener.onReceive(msgType,msgHead,msgBody);
        }
    }
}
