/*
 * Lists the signed-in user's blocked users in a vertical RecyclerView bound live to the database.
 * onCreateView inflates the layout, whose root is the RecyclerView itself, and a
 * FirebaseRecyclerAdapter turns each child under the user's BlockList node into a MessageBlockUser
 * that the DummyBlockUserContent holder renders.
 */
package com.lanranex.photoquestion.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.MessageBlockUser;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.fragments.dummy.DummyBlockUserContent;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.FirebaseDatabase;

/**
 * The users the current user blocked, from BlockList/<uid>; a tap on a row offers to unblock.
 */
public class FragmentBlockList extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, because the inflated view is cast to it and
        // returned as the fragment's whole view.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_item_list, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The query path is built once, when the view is created, from ShoolRun.getUserUID(), so
        // the uid in effect at that moment decides whose list is shown.
        recyclerView.setAdapter(new FirebaseRecyclerAdapter<MessageBlockUser, DummyBlockUserContent>(MessageBlockUser.class, R.layout.fragment_item_block, DummyBlockUserContent.class,
                FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID())) {
            @Override
            protected void populateViewHolder(DummyBlockUserContent viewHolder, MessageBlockUser model, int position) {
                // All row content comes from bindToPost; the adapter adds nothing of its own.
                viewHolder.bindToPost(model);
            }
        });
        return recyclerView;
    }
}
