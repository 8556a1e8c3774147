/*
 * Represents one reply in the grid, holding the fields filled from a database snapshot and the
 * views it is bound to. Binding a row view or changing the star count rewrites that row's counter
 * text. Attaching the star button wires clicks that add or remove the current user's entry in the
 * reply's StarList. The bRefresh flags are only stored here, set by those clicks or their setters.
 * Tapping the bound picture opens the fullscreen viewer after passing the picture details through
 * EditItemActivity's static setters.
 */
package com.lanranex.photoquestion.RecModule;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanranex.photoquestion.EditItemActivity;
import com.lanranex.photoquestion.FullscreenImageView;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.element.SmallMaterialFavoriteButton;
import com.lanranex.photoquestion.element.SquareImageView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class MainItem {
	
    private long Desc;
    private long Top;
	
    private String UserUID;
    private String UserName;
    private String UrlAvatar;
    private String UrlSquarePic;
    private String KeyPost = null;
    /**
     * Starts at 0, so a newly bound row shows "0" before a real count is set.
     */
    private Long iCountStar = (long) 0;
    private String KeyReply;
    private String Key;
    private SquareImageView ImageViewPic=null; 
    /**
     * The row view this item is shown in. FirebaseRaplyGrid treats a null value as not displayed.
     */
    private View convertView;
    private SmallMaterialFavoriteButton StarImageViewReply=null;
    private boolean bStar=false;
    private String sAutorPostUID = "";
    private boolean bRefreshGrid=false;
    private boolean bRefreshDeleteGrid=false;
    private boolean bRefreshCountStar=true;//чтобы при добавлении сразу обновило
    
    /**
     * Stores the view and sets its click listener. The post key and large-image URL are captured
     * now, while the author name and avatar are read at the moment of the tap.
     */
    public void setImageViewPic(SquareImageView imageViewPic, final Context context, final String sKeyPost, final String sBigUrl) {
    	ImageViewPic = imageViewPic;
    	
    	
    	ImageViewPic.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                Intent intent = new Intent(context, FullscreenImageView.class);
                EditItemActivity.setsKeyPostView(sKeyPost);
                EditItemActivity.setsBigUrlView(sBigUrl);
                EditItemActivity.setsBigUrlView(sBigUrl);
                EditItemActivity.setsAutorName(MainItem.this.UserName);
                EditItemActivity.setsAutorAvatarUrl(MainItem.this.UrlAvatar);
                context.startActivity(intent);
            }
        });
    	
    	
	}

	/**
	 * Firebase's class mapping, used through getValue(MainItem.class), needs this no-argument
	 * constructor.
	 */
	public MainItem() {
    }
    
    public MainItem(long Desc, long Top, String UserUID) {
    	
    	this.Desc=Desc;
    	this.Top=Top;
    	this.UserUID=UserUID;
    	
    }
  
    public boolean isbRefreshCountStar() {
		return bRefreshCountStar;
	}
	public void setbRefreshCountStar(boolean bRefreshCountStar) {
		this.bRefreshCountStar = bRefreshCountStar;
	}
	public void setbRefreshDeleteGrid(boolean bRefreshDeleteGrid) {
    	this.bRefreshDeleteGrid = bRefreshDeleteGrid;
	}
    public boolean isbRefreshDeleteGrid() {
    	return bRefreshDeleteGrid;
	}

	public boolean isbRefreshGrid() {
		return bRefreshGrid;
	}
	public void setbRefreshGrid(boolean bRefreshGrid) {
		this.bRefreshGrid = bRefreshGrid;
	}
	public boolean isbStar() {
		return bStar;
	}
	public void setbStar(boolean bStar) {
		this.bStar = bStar;
		
		// The button changes only once one is attached. setStarImageViewReply applies the stored
		// value when it attaches a button.
		if (StarImageViewReply!=null)
		{
			StarImageViewReply.setFavorite(bStar, false);
		}
	}

	public String getKeyPost() {
		return KeyPost;
	}
	public void setKeyPost(String keyPost) {
		KeyPost = keyPost;
	}
	
	public String getsAutorPostUID() {
		return sAutorPostUID;
	}
	public void setsAutorPostUID(String sAutorPostUID) {
		this.sAutorPostUID = sAutorPostUID;
	}
	
	public SmallMaterialFavoriteButton getStarImageViewReply() {
		return StarImageViewReply;
	}
	/**
	 * The button must not be null, since it is dereferenced at once. On a click, the button's own
	 * favorite state picks the branch. If it is not a favorite, the current user's name and avatar
	 * are written at queryList/<sAutorPostUID>/<KeyPost>/ReplyList/StarList/<KeyReply>/<user uid>.
	 * If it is, null is written there, which deletes that node. sAutorPostUID, KeyPost and
	 * KeyReply must be set before any click because they form that path.
	 */
	public void setStarImageViewReply(SmallMaterialFavoriteButton StarImageViewReply) {
		this.StarImageViewReply = StarImageViewReply;
		this.StarImageViewReply.setFavorite(bStar, false);
		this.StarImageViewReply.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	if (!MainItem.this.StarImageViewReply.isFavorite())
            	{
            		bRefreshGrid=true;
            		bRefreshCountStar=true;
            		DatabaseReference FirebaseDatabaseStarReplyList = FirebaseDatabase.getInstance().getReference()
          				  .child("queryList").child(sAutorPostUID)
        				  .child(KeyPost)
        				  .child("ReplyList")
        				  .child("StarList")
        				  .child(KeyReply)
        				  .child(ShoolRun.getUserUID());

          		      Map<String, Object> map = new HashMap<String, Object>();
          		      map.put("UserName", ShoolRun.getUserName());
          		      map.put("UserAvatar", ShoolRun.getAvatarUrl());
          				  
          			FirebaseDatabaseStarReplyList.setValue(map);
            	}else{
            		//если этот user УЖЕ СТАВИЛ лайк, то удаляем
            		
            		bRefreshGrid=true;
            		// Only the removal branch also sets bRefreshDeleteGrid.
            		bRefreshDeleteGrid=true;
            		bRefreshCountStar=true;
            		
            		FirebaseDatabase.getInstance().getReference()
          				  .child("queryList").child(sAutorPostUID)
        				  .child(KeyPost)
        				  .child("ReplyList")
        				  .child("StarList")
        				  .child(KeyReply)
        				  .child(ShoolRun.getUserUID())
        				  .setValue(null);
             		
            		
            	}
            }
        });
	}
	public Long getiCountStar() {
		return iCountStar;
	}
	
	public void setiCountStar(Long iCountStar) {
		this.iCountStar = iCountStar;
		// With no bound view only the field changes; setConvertView shows the value later.
		if (convertView!=null)
		{
			TextView TextViewCountValueReplyGrid=(TextView)convertView.findViewById(R.id.counter_value_reply);
			TextViewCountValueReplyGrid.setText(String.valueOf(iCountStar));
		}
	}
	
	public void setUrlSquarePic(String urlSquarePic) {
		UrlSquarePic = urlSquarePic;
	}
	public String getUrlSquarePic() {
		return UrlSquarePic;
	}
	
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	
	public void setConvertView(View convertView) {
		this.convertView = convertView;
		// Binding shows the current count at once. The layout must contain counter_value_reply, or
		// findViewById returns null.
		if (convertView!=null)
		{
			TextView TextViewCountValueReplyGrid=(TextView)convertView.findViewById(R.id.counter_value_reply);
			TextViewCountValueReplyGrid.setText(String.valueOf(iCountStar));
		}
	}
	public View getConvertView() {
		return convertView;
	}
	public String getUrlAvatar() {
		return UrlAvatar;
	}
	public void setUrlAvatar(String urlAvatar) {
		UrlAvatar = urlAvatar;
	}
	/**
	 * The reply key is the snapshot key. FirebaseRaplyGrid matches entries by it, and star clicks
	 * use it as a path segment.
	 */
	public void setKeyReply(String  keyReply) {
		KeyReply = keyReply;
	}
	public String getKeyReply() {
		return KeyReply;
	}
	 
    public long getDesc() {
            return Desc;
    }
    public long getTop() {
            return Top;
    }
	/**
	 * Returns an empty string, never null, when no user id is set.
	 */
	public String getUserUID() {
		if (UserUID!=null) { return UserUID; } else return "";
	}
	public String getKey() {
		return Key;
	}
	public void setDesc(long desc) {
		Desc = desc;
	}
	public void setTop(long top) {
		Top = top;
	}
	public void setUserUID(String userUID) {
		UserUID = userUID;
	}
	/**
	 * FirebaseRaplyGrid sets this to the current post key taken from EditItemActivity.
	 */
	public void setKey(String key) {
		Key = key;
	}

}
