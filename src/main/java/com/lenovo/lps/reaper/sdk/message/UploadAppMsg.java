/*
 * Represents one outgoing message with an id, head and body. New messages get a random id and have
 * their text cleaned and encoded; stored messages are rebuilt from text that was encoded when
 * first made. A null or empty head or body leaves the id 0 and both fields null.
 */
package com.lenovo.lps.reaper.sdk.message;

import com.lenovo.lps.reaper.sdk.util.AnalyticsTrackerUtils;

import java.util.Random;

public class UploadAppMsg {
    
    private static final String FORMAT = "";
    private String msgHead;
    private String msgBody;
    private int msgId;
    private Random random = new Random();
    
    /** A stored message: its head and body were encoded when it was first made. */
    public UploadAppMsg(int id,String head, String body){
        if(!isMsgEmpty(head, body)){
           this.msgId = id;
           this.msgHead = head;
           this.msgBody = body;
        }
    }
    
    /**
     * The random id runs from 1 to Integer.MAX_VALUE, so a new message never gets id 0. Newlines
     * are removed before encoding.
     */
    public UploadAppMsg(String head, String body){
        if(!isMsgEmpty(head, body)){
            this.msgId = random.nextInt(Integer.MAX_VALUE)+1;
            this.msgHead = AnalyticsTrackerUtils.encode(head.replace("\n", "").replace("", ""));
            this.msgBody = AnalyticsTrackerUtils.encode(body.replace("\n", "").replace("", ""));
        }
    }
    
    public UploadAppMsg(){
    }
    
    public int getId(){
        return msgId;
    }
    
    @Override
    public String toString(){
        return String.format(FORMAT, msgId, msgHead, msgBody);
    }
    
    public String toEmptyString(){
        return String.format(FORMAT, 0, "", "");
    }
    
    /**
     * Treats null and zero-length text alike.
     */
    private boolean isMsgEmpty(String head, String body){
        if(head== null || body == null || head.length() <= 0 || body.length() <= 0){
            return true;
        }
        return false;
    }
    
    public String getHead(){
        return msgHead;
    }
    
    public String getBody(){
        return msgBody;
    }
}
