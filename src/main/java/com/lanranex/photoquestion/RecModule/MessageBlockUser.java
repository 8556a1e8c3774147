/*
 * Carries a user's avatar, name and id, optionally with large and small photo names, and turns
 * them into maps for database writes. getMapReplyObject gives the full reply record that
 * FirebaseRaplyGrid.save pushes.
 */
package com.lanranex.photoquestion.RecModule;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class MessageBlockUser {
    private String UserAvatar;

    private String UserName;

    private String UserUID;
    
    private String sBigFotoName;
    
    private String sSmallFotoName;
        
    public void setsBigFotoName(String sBigFotoName) {
		this.sBigFotoName = sBigFotoName;
	}

	public void setsSmallFotoName(String sSmallFotoName) {
		this.sSmallFotoName = sSmallFotoName;
	}
	
	public String getsBigFotoName() {
        return sBigFotoName;
	}

	public String getsSmallFotoName() {
	        return sSmallFotoName;
	}
	 

    /**
     * Leaves both photo names null until their setters are called.
     */
    public MessageBlockUser(String UserAvatar, String UserName, String UserUID) {
        this.UserAvatar = UserAvatar;
        this.UserName = UserName;
        this.UserUID = UserUID;
    }

    public MessageBlockUser(String UserAvatar, String UserName, String UserUID, 
    		String sBigFotoName, String sSmallFotoName) {
        this.UserAvatar = UserAvatar;
        this.UserName = UserName;
        this.UserUID = UserUID;
        
        this.sBigFotoName = sBigFotoName;
        this.sSmallFotoName = sSmallFotoName;
        
       
   }
    
    /**
     * A no-argument constructor, which Firebase's class mapping requires to read snapshots into
     * this type.
     */
    public MessageBlockUser() {
    }
    
	/**
	 * Includes only avatar and name, without the user id or photo names.
	 */
	public Map<String, Object> getMapObject() {
	    Map<String, Object> map = new HashMap<String, Object>();

        map.put("UserAvatar", UserAvatar);
        map.put("UserName", UserName);
        
        return map;

	 }
	public Map<String, Object> getMapReplyObject() {
	    Map<String, Object> map = new HashMap<String, Object>();

	    
	    map.put("UserAvatar", UserAvatar);
        map.put("UserName", UserName);
        map.put("UserUID", UserUID);
        // Every new reply record gets the same fixed sCreate text.
        map.put("sCreate", "create0");
	  
        // ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time in
        // milliseconds when it applies the write.
        map.put("timestamp", ServerValue.TIMESTAMP);
        
        map.put("sBigFotoName", sBigFotoName);
        map.put("sSmallFotoName", sSmallFotoName);
        
        
        return map;

	 }

    public String getUserAvatar() {
            return UserAvatar;
    }

    public String getUserUID() {
        return UserUID;
    }

    public String getUserName() {
        return UserName;
    }

	public void setUserAvatar(String userAvatar) {
		UserAvatar = userAvatar;
	}

	public void setUserUID(String userUID) {
		UserUID = userUID;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}


}
