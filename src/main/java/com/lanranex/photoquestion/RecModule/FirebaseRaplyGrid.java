/*
 * Mirrors a post's reply nodes into an in-memory list of MainItem objects and writes new replies.
 * The constructor roots the reference at queryList/<author uid>/<post key>/ReplyList/SortedList.
 * addDate, updateDate and deleteDate each find an entry by its reply key, change the list, and
 * then call retrieve. retrieve wakes a thread waiting on the reference and returns the list object
 * itself.
 */
package com.lanranex.photoquestion.RecModule;

import android.support.annotation.NonNull;

import com.lanranex.photoquestion.EditItemActivity;
import com.lanranex.photoquestion.element.RoundImageView;
import com.lanranex.photoquestion.element.SquareImageView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class FirebaseRaplyGrid {
	 
	DatabaseReference db;
	Boolean saved=null;
	ArrayList<MainItem> ListReply=new ArrayList<MainItem>();
	private RoundImageView ImageViewAvatar=null;
	private SquareImageView ImageViewPic=null;
	
	public FirebaseRaplyGrid(DatabaseReference db, String sKeyPost, String sKeyAutorUid) {
		this.db = db.child("queryList").child(sKeyAutorUid).child(sKeyPost).child("ReplyList").child("SortedList");
	}
 
	public Boolean save(MessageBlockUser mbu)
	{
		
		if(mbu==null)
		{
			saved=false;
		}
		else
		{
			try
			{
				 // The two getParent calls climb from SortedList past ReplyList, so push adds a
				 // generated key under the post node itself. The listeners set saved once the
				 // write finishes, which can be after this method has already returned it.
				 db.getParent().getParent().push().setValue( mbu.getMapReplyObject() )
			      .addOnCompleteListener(new OnCompleteListener<Void>() {
			                    @Override
			                    public void onComplete(@NonNull Task<Void> task) {
			                    	saved=true;
			                    }
			             })
			      .addOnFailureListener(new OnFailureListener() {
			                  @Override
			                  public void onFailure(@NonNull Exception e) {
			                	  saved=false;
			                  }
			              });			
			}catch(DatabaseException e)
			{
				 e.printStackTrace();
				 saved=false;
			}
			 
		}
						
		return saved;
	}
 	
	public void addDate(DataSnapshot dataSnapshot)
    {
		MainItem MI = dataSnapshot.getValue(MainItem.class);
		// The post key comes from EditItemActivity's static state, not from the key given to the
		// constructor.
		MI.setKey(EditItemActivity.getKeyPost());
		MI.setKeyReply(dataSnapshot.getKey());
		int I=-1;
		
		for (int i=0; i<ListReply.size(); i++)
		{
			if (ListReply.get(i).getKeyReply().equals(dataSnapshot.getKey()))
			{
				I=i;
			}
		}
				
		//добавляем, если ещё нет в списке или не отображается в гриде
		if (I<=-1 || ListReply.get(I).getConvertView()==null)
		{
			ListReply.add(MI);
			retrieve();
		}
    }
	public void updateDate(DataSnapshot dataSnapshot)
    {
		
		MainItem MI = dataSnapshot.getValue(MainItem.class);
		MI.setKey(EditItemActivity.getKeyPost());
		MI.setKeyReply(dataSnapshot.getKey());
		
		int I=-1;
		
		for (int i=0; i<ListReply.size(); i++)
		{
			if (ListReply.get(i).getKeyReply().equals(dataSnapshot.getKey()))
			{
				I=i;
			}
		}
				
		// If the matching entry is not bound to a view, the update is dropped.
		if (I>-1 && ListReply.get(I).getConvertView()!=null)
		{
			//отображаем уже в гриде, обновляем
			ListReply.set(I, MI);
			retrieve();
		}
    }
	public void deleteDate(DataSnapshot dataSnapshot)
    {
		int I=-1;
		
		for (int i=0; i<ListReply.size(); i++)
		{
			if (ListReply.get(i).getKeyReply().equals(dataSnapshot.getKey()))
			{
				I=i;
			}
		}
		
		if (I>-1)
		{
			//удаляем
			ListReply.remove(I);
			retrieve();
		}
    }
	
	public ArrayList<MainItem> retrieve() {
	 
		// notify must be called while holding the reference's monitor, or it throws
		// IllegalMonitorStateException.
		synchronized (db)
		{
			db.notify();
		}
		return  ListReply;
		 
	}
}
