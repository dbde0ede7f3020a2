/*
 * Holds a user id and its class; setUserId stores null arguments as empty strings, so the getters
 * return null only before the first set.
 */
package com.lenovo.lps.reaper.sdk.localconfig;

class UserConfig {
    private String userId;
    private String userIdClass;
    
    public void init(){
        
    }
    
    public String getUserId() {
        return userId;
    }
    
    
    public String getUserIdClass() {
        return userIdClass;
    }

    public void setUserId(String userId, String userIdClass) {
        this.userId = userId == null ? "" : userId;
        this.userIdClass = userIdClass == null ? "" : userIdClass;
    }
}
