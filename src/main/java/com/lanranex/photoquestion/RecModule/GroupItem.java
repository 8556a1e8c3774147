/*
 * Holds one group's description, author id, author profile URL, key, time and reply flag. Every
 * field except the time has a setter.
 */
package com.lanranex.photoquestion.RecModule;

public class GroupItem {
	
    private String AutorUserUrlProfile;

    private String DescGroup;

    private String AutorUserUID;
    
    private String Key;
    
    private Long Time;
    
    private boolean bQreply=false;

    public Long getTime() {
            return Time;
    }
	 
	public void setKey(String key) {
		Key = key;
	}
	
	public String getKey() {
		return Key;
	}
	
	public void setbQreply(boolean bQreply) {
		this.bQreply = bQreply;
	}
	
	public boolean isbQreply() {
		return bQreply;
	}
	
	public void setDescGroup(String descGroup) {
		DescGroup = descGroup;
	}
	
	public String getDescGroup() {
		return DescGroup;
	}
	
	public void setAutorUserUrlProfile(String autorUserUrlProfile) {
		AutorUserUrlProfile = autorUserUrlProfile;
	}
	
	public String getAutorUserUrlProfile() {
		return AutorUserUrlProfile;
	}
	
	public void setAutorUserUID(String autorUserUID) {
		AutorUserUID = autorUserUID;
	}
	
	/**
	 * Returns an empty string, never null, when no author id is set.
	 */
	public String getAutorUserUID() {
        if (AutorUserUID!=null) { return AutorUserUID; } else return "";
	}
	
}
