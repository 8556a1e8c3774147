/*
 * Holds a chat message's text, time and author id, plus two key fields that can be set but are
 * never read back.
 */
package com.lanranex.photoquestion.RecModule;

public class ChatItem {
	
    private String Text;

    private Long Time;
    
    private String UserUID;
    
    private String Key;
    
    private String KeyPost=null;
    
    public Long getTime() {
            return Time;
    }

    public String getText() {
            return Text;
    }

	public void setKeyPost(String keyPost) {
		KeyPost = keyPost;
	}

	public void setKey(String key) {
		Key = key;
	}

	/**
	 * Returns an empty string, never null, when no author id was set.
	 */
	public String getUserUID() {
        if (UserUID!=null) { return UserUID; } else return "";
	}
}
