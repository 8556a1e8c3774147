/*
 * Builds a two-tab screen of groups read from the Firebase groupList node. The first tab lists the
 * current user's groups and gets its adapter at once. The second tab gets its adapter only after a
 * one-shot read of all of groupList picks its query: a random window by timestamp, the first 50 by
 * timestamp, or a name-prefix search taken from MainActivity's pending search string, which is
 * then cleared. Switching tabs shows or hides MainActivity's search button, and both adapters'
 * listeners are cleaned up when the view is destroyed.
 */
package com.lanranex.photoquestion.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.lanranex.photoquestion.MainActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.GroupItem;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.fragments.dummy.DummyItemGroupContent;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

public class FragmentGroupeList extends Fragment {

    private View r_view;
    private TabHost tabHost;

    /**
     * Static, and reassigned on every onCreateView, so populateViewHolder of the newest adapter
     * reads its own refs through these fields.
     */
    private static FirebaseRecyclerAdapter<GroupItem, DummyItemGroupContent> adapter_MyGroupList;
    private static FirebaseRecyclerAdapter<GroupItem, DummyItemGroupContent> adapter_AllGroupList;

    private RecyclerView recyclerViewMyGroup;
    private RecyclerView recyclerViewAllGroup;

    public FragmentGroupeList() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        r_view = inflater.inflate(R.layout.fragment_fragment_groupe_list, container, false);


        tabHost = r_view.findViewById(R.id.tabGroupHost);
        // A TabHost found by id must be set up before any tab is added, or addTab fails.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tabGroup1").setIndicator(getResources().getString(R.string.group_item_tab1)).setContent(R.id.MyGroupContent);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tabGroup2").setIndicator(getResources().getString(R.string.group_item_tab2)).setContent(R.id.AllGroupContent);
        tabHost.addTab(spec2);


        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // Tab indexes follow the addTab order: 0 is the user's groups, 1 is all groups,
                // and the search button is shown only on the latter.
                final int tabPos = tabHost.getCurrentTab();
                if(tabPos == 0) {
                    MainActivity.setSearchButtonVisible(false);
                }
                else if (tabPos == 1) {
                    MainActivity.setSearchButtonVisible(true);
                }
            }
        });

        recyclerViewMyGroup = r_view.findViewById(R.id.listMyListGroup);
        recyclerViewAllGroup = r_view.findViewById(R.id.listAllGroup);

        // Orders groupList by the nested path Users/<uid>/ListUserUID and keeps entries equal to
        // the same uid, so a group appears only if the user's own entry there holds their UID.
        final Query query_MyGroup = FirebaseDatabase.getInstance().getReference().child("groupList").orderByChild("Users/" + ShoolRun.getUserUID() + "/ListUserUID").equalTo(ShoolRun.getUserUID());

        adapter_MyGroupList = new FirebaseRecyclerAdapter<GroupItem, DummyItemGroupContent>(GroupItem.class, R.layout.fragment_item_groupt, DummyItemGroupContent.class, query_MyGroup) {

            @Override
            protected void populateViewHolder(DummyItemGroupContent viewHolder, GroupItem model, int position) {

                // Set the key
                model.setKey(adapter_MyGroupList.getRef(position).getKey());

                viewHolder.bindToPost(model);

            }
        };


        LinearLayoutManager p_mLinManager = new LinearLayoutManager(getActivity());
        p_mLinManager.setReverseLayout(false);

        recyclerViewMyGroup.setLayoutManager(p_mLinManager);
        recyclerViewMyGroup.setAdapter(adapter_MyGroupList);


        final DatabaseReference counRef = FirebaseDatabase.getInstance().getReference().child("groupList");
        // The whole groupList is read once, only to count children and read minTime/maxTime. The
        // all-groups adapter exists only after this returns. If groupList is empty, the read is
        // cancelled (with a message) or the view is gone by then, that list never gets an adapter.
        counRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The callback can arrive after the fragment's view is gone, so nothing is bound
                // then.
                if(dataSnapshot.getValue() != null && getView() != null) {


                    Query query;

                    // An empty search string means browse mode rather than a name search.
                    if(MainActivity.getsStringSearchGroup().equals("")) {

                        long minTime, maxTime;
                        // minTime and maxTime are themselves children of groupList and so count
                        // here. With minTime 1000, maxTime 2000 and nextDouble 0.25, the start is
                        // 1250 and up to 50 groups with timestamp at least 1250 are shown; a start
                        // near maxTime yields fewer.
                        if (dataSnapshot.getChildrenCount() > 50) {
                            maxTime = (Long) dataSnapshot.child("maxTime").getValue();
                            minTime = (Long) dataSnapshot.child("minTime").getValue();

                            Random random = new Random();
                            long value_ = minTime + (long) (random.nextDouble() * (maxTime - minTime));

                            query = FirebaseDatabase.getInstance().getReference().child("groupList").orderByChild("timestamp").startAt(value_).limitToFirst(50);
                        } else {
                            // With 50 or fewer children, the first 50 by timestamp from 0 are
                            // shown.
                            query = FirebaseDatabase.getInstance().getReference().child("groupList").orderByChild("timestamp").startAt(0).limitToFirst(50);
                        }
                    }
                    else {
                        // endAt with the search text plus a very high code point covers every
                        // sName that starts with the text, e.g. "ab" matches "abc" but not "ac".
                        // The search string is then cleared so the next view browses again, and
                        // tab 1 is selected, which also shows the search button.
                        query = FirebaseDatabase.getInstance().getReference().child("groupList").orderByChild("sName").startAt(MainActivity.getsStringSearchGroup()).endAt(MainActivity.getsStringSearchGroup()+"\uf8ff").limitToFirst(50);
                        MainActivity.setsStringSearchGroup("");
                        tabHost.setCurrentTab(1);
                    }

                    adapter_AllGroupList = new FirebaseRecyclerAdapter<GroupItem, DummyItemGroupContent>(GroupItem.class, R.layout.fragment_item_groupt, DummyItemGroupContent.class, query) {

                        @Override
                        protected void populateViewHolder(DummyItemGroupContent viewHolder, GroupItem model, int position) {

                            // Set the key
                            model.setKey(adapter_AllGroupList.getRef(position).getKey());

                            viewHolder.bindToPost(model);

                        }
                    };


                    LinearLayoutManager p_mLinManager = new LinearLayoutManager(getActivity());
                    p_mLinManager.setReverseLayout(false);

                    recyclerViewAllGroup.setLayoutManager(p_mLinManager);
                    recyclerViewAllGroup.setAdapter(adapter_AllGroupList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The message is shown with the root view's context, and the all-groups list stays
                // empty.
                Toast.makeText(r_view.getContext(), R.string.FBaseLoginFailed, Toast.LENGTH_SHORT).show();
            }
        });



        return r_view;
    }

    /**
     * The lists' database listeners stop with the view. A new view builds new adapters.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((FirebaseRecyclerAdapter<?, ?>) recyclerViewMyGroup.getAdapter()).cleanup();
        // The user's-groups adapter is always set in onCreateView, but the all-groups one may
        // never have been created.
        if (recyclerViewAllGroup.getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) recyclerViewAllGroup.getAdapter()).cleanup();
        }
    }
}
