/*
 * Shows one Firebase-backed list of posts, capped at 200 entries, whose source node is chosen by
 * MainActivity's current list type together with its sort, theme, group or user keys. Each bound
 * row gets its own listeners, held by the view holder: a last-read time leading to a count of new
 * replies, a block-list watch that switches the row between Blocked and UnBlocked, and on the
 * favourites list a check that deletes favourites whose post no longer exists. Those listeners are
 * removed when the row is rebound or recycled. One randomly chosen position per adapter is flagged
 * for an ad. The RecyclerView, adapter and ad state are static so other classes can reach the
 * latest ones.
 */
package com.lanranex.photoquestion.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanranex.photoquestion.MainActivity;
import com.lanranex.photoquestion.R;
import com.lanranex.photoquestion.RecModule.MainItem;
import com.lanranex.photoquestion.ShoolRun;
import com.lanranex.photoquestion.fragments.dummy.DummyItemContent;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

/**
 * A fragment representing a list of Items.
 */
public class ItemListFragment extends Fragment {


    /**
     * Returns the list from the most recently created view, or null if no view has built one yet.
     */
    public static RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private static final int REQUEST_CODE_INTERACTIVE_POST = 2;

    private static final String SAVED_LAYOUT_MANAGER = ItemListFragment.class.getName();
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;

    private static RecyclerView recyclerView;
    private static FirebaseRecyclerAdapter<MainItem, DummyItemContent> adapter;
    /**
     * Position, from 1 to 7, of the one row flagged for an ad, chosen again for each new adapter.
     */
    private static int iPosads = 1;
    /**
     * Reset to false whenever a new adapter is built, and otherwise changed only through the
     * static setter.
     */
    private static boolean bAdsCreate = false;

    public static void setbAdsCreate(boolean bAdsCreate) {
        ItemListFragment.bAdsCreate = bAdsCreate;
    }


    public static boolean isbAdsCreate() {
        return bAdsCreate;
    }

    public static FirebaseRecyclerAdapter<MainItem, DummyItemContent> getAdapter() {
        return adapter;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemListFragment() {
    }

    @SuppressWarnings("unused")
    public static ItemListFragment newInstance(int columnCount) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            // Read the column count argument
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        // Only a RecyclerView root gets a query and adapter; any other root is returned as it is.
        if (view instanceof RecyclerView) {
            recyclerView = (RecyclerView) view;

            LinearLayoutManager p_mLinManager = new LinearLayoutManager(getActivity());
            p_mLinManager.setStackFromEnd(false);
            p_mLinManager.setReverseLayout(false);

            Query query = null;

            // The type checks are independent ifs, but a string equals only one of them, so at
            // most one query is built; an unknown type leaves query null and no adapter.
            if (MainActivity.getsTypeList().equals("List")) {

                if (MainActivity.getsTemeKey().equals("")) {
                    // Keeps children whose Desc is at most 0, in ascending Desc order, from the
                    // node for the current sort key.
                    query = FirebaseDatabase.getInstance().getReference().child("SortedList").child(MainActivity.getsSortKey()).orderByChild("Desc").endAt(0);
                } else {

                    // For a theme list the layout is reversed and stacked from the end, so the
                    // last children by sTemeCode order appear at the top.
                    p_mLinManager.setStackFromEnd(true);
                    p_mLinManager.setReverseLayout(true);

                    query = FirebaseDatabase.getInstance().getReference().child("SortedList").child("Time").orderByChild("sTemeCode").equalTo(MainActivity.getsTemeKey());

                }

            }
            if (MainActivity.getsTypeList().equals("ListGroupQ")) {

                p_mLinManager.setStackFromEnd(true);
                p_mLinManager.setReverseLayout(true);

                MainActivity.setVisibleName();

                // Posts of the group being viewed, from the Time node, shown reversed like the
                // theme list.
                query = FirebaseDatabase.getInstance().getReference().child("SortedList").child("Time").orderByChild("sKeyGroup").equalTo(MainActivity.getsKeyGroupView());

            }
            if (MainActivity.getsTypeList().equals("MyList")) {
                // The current user's own posts, with the same Desc filter as the sorted list.
                query = FirebaseDatabase.getInstance().getReference().child("queryList").child(ShoolRun.getUserUID()).orderByChild("Desc").endAt(0);
            }
            if (MainActivity.getsTypeList().equals("UserList")) {

                MainActivity.setViewUserInfo();
                // Another user's posts, keyed by the UID MainActivity holds for that user.
                query = FirebaseDatabase.getInstance().getReference().child("queryList").child(MainActivity.getsUIDuser()).orderByChild("Desc").endAt(0);

            }
            if (MainActivity.getsTypeList().equals("MyFavoriteList")) {
                // The current user's favourites; rows here also get the favourite check further
                // down.
                query = FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).orderByChild("Desc").endAt(0);
            }

            if (MainActivity.getsTypeList().equals("ListSearch")) {
                query = FirebaseDatabase.getInstance().getReference().child("search").child("read").child(ShoolRun.getUserUID()).orderByChild("Desc").endAt(0);
            }

            if (query != null) {

                recyclerView.setItemViewCacheSize(16);
                // At most 200 entries are loaded, the ones the list shows first: from the start of
                // the query's ordering, or from its end for a reversed (newest first) list.
                query = p_mLinManager.getReverseLayout() ? query.limitToLast(200) : query.limitToFirst(200);


                // Each new adapter resets the ad flag and picks a new ad row: nextInt(7) returning
                // 3 puts the ad at position 4.
                bAdsCreate = false;
                Random rand = new Random();
                iPosads = rand.nextInt(7) + 1;

                adapter = new FirebaseRecyclerAdapter<MainItem, DummyItemContent>(MainItem.class, R.layout.fragment_item, DummyItemContent.class, query) {
                    @Override
                    protected void populateViewHolder(final DummyItemContent viewHolder, final MainItem model, final int position) {

                        // The listeners of the post the holder showed before are removed first.
                        viewHolder.getListeners().removeAll();
                        // Holders are reused, so the state is reset before the block listener
                        // below can mark it Blocked again.
                        viewHolder.setTypeState("UnBlocked");

                        // The key is taken from the snapshot ref and is used by every listener
                        // path below.
                        model.setKey(adapter.getRef(position).getKey());

                        // Every row is set explicitly, because a reused holder could otherwise
                        // keep the ad flag of the row it showed before.
                        if (position == iPosads) {


                            viewHolder.setbViewAdmob(true);

                        } else {
                            viewHolder.setbViewAdmob(false);
                        }


                        // For the user's own post the read time comes from their queryList entry;
                        // for anyone else's it comes from their FavoriteList entry for that post.
                        if (ShoolRun.getUserUID().equals(model.getUserUID())) {

                            viewHolder.getListeners().add("ListReadTime", FirebaseDatabase.getInstance().getReference().child("queryList").child(model.getUserUID()).child(model.getKey()).child("last_read_time"), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // Without a stored timestamp the own-post count runs from 0,
                                    // so endAt(-0) still yields a count.
                                    long lastread = 0;

                                    if (dataSnapshot.hasChild("timestamp"))
                                        lastread = (long) dataSnapshot.child("timestamp").getValue();

                                    // Counted as DummyItemContent counts: the ReplyList children
                                    // with Desc at most -lastread, less 2 for the SortedList and
                                    // StarList nodes. Five matching children show as "(+3)". The
                                    // count for an earlier read time is replaced.
                                    viewHolder.getListeners().add("ListNewReplies", FirebaseDatabase.getInstance().getReference().child("queryList").child(model.getUserUID()).child(model.getKey()).child("ReplyList").orderByChild("Desc").endAt(-lastread), new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                            long coutLastRepl = dataSnapshot.getChildrenCount() - 2;
                                            if (coutLastRepl > 0)
                                                viewHolder.setCountNewReply("(+" + String.valueOf(coutLastRepl) + ")");
                                            else
                                                viewHolder.setCountNewReply("");

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            viewHolder.setCountNewReply("");
                                        }


                                    });

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    viewHolder.setCountNewReply("");
                                }


                            });


                        } else {

                            viewHolder.getListeners().add("ListReadTime", FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(model.getKey()).child("last_read_time"), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // Unlike the own-post branch, a post without a stored read
                                    // time shows no reply count at all.
                                    if (dataSnapshot.hasChild("timestamp")) {

                                        long lastread = (long) dataSnapshot.child("timestamp").getValue();

                                        // Same reply count as the own-post branch, starting from
                                        // this stored read time.
                                        viewHolder.getListeners().add("ListNewReplies", FirebaseDatabase.getInstance().getReference().child("queryList").child(model.getUserUID()).child(model.getKey()).child("ReplyList").orderByChild("Desc").endAt(-lastread), new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                long coutLastRepl = dataSnapshot.getChildrenCount() - 2;
                                                if (coutLastRepl > 0)
                                                    viewHolder.setCountNewReply("(+" + String.valueOf(coutLastRepl) + ")");
                                                else
                                                    viewHolder.setCountNewReply("");
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                viewHolder.setCountNewReply("");
                                            }

                                        });

                                    } else
                                        viewHolder.setCountNewReply("");

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    viewHolder.setCountNewReply("");
                                }

                            });

                        }




                        if (MainActivity.getsTypeList().equals("MyFavoriteList")) {


                            // Watches the author's whole queryList node. Once the post's key is
                            // gone from it, the user's favourite entry is deleted, and the
                            // favourites query then drops the row.
                            viewHolder.getListeners().add("ListFavorite", FirebaseDatabase.getInstance().getReference().child("queryList").child(model.getUserUID()), new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    if(!dataSnapshot.hasChild(model.getKey()))
                                        FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).child(model.getKey()).setValue(null);


                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                            });

                        }


                        // Matches the current user's BlockList entries whose UserUID is this
                        // post's author. Any added, changed or moved match marks the row Blocked,
                        // and a removal or a cancelled read marks it UnBlocked.
                        viewHolder.getListeners().add("ListBlocked", FirebaseDatabase.getInstance().getReference().child("BlockList").child(ShoolRun.getUserUID()).orderByChild("UserUID").equalTo(model.getUserUID()), new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                viewHolder.setTypeState("Blocked");
                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                                viewHolder.setTypeState("Blocked");
                            }

                            @Override
                            public void onChildRemoved(DataSnapshot dataSnapshot) {
                                viewHolder.setTypeState("UnBlocked");
                            }

                            @Override
                            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                                viewHolder.setTypeState("Blocked");
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                viewHolder.setTypeState("UnBlocked");
                            }

                        });


                        // Binding happens after the listeners are attached, and they may update
                        // the holder later as their data arrives.
                        viewHolder.bindToPost(model);

                    }

                    @Override
                    public void onViewRecycled(DummyItemContent viewHolder) {
                        super.onViewRecycled(viewHolder);
                        // Without this, a recycled holder would keep receiving updates from the
                        // nodes of the post it last showed.
                        viewHolder.getListeners().removeAll();
                    }

                };

                // The layout manager and adapter are set only when a list type matched a query.
                recyclerView.setLayoutManager(p_mLinManager);
                recyclerView.setAdapter(adapter);


            }
        }


        return view;
    }

    /**
     * The list's query listener stops with its view, and the rows recycled by setAdapter(null)
     * remove theirs. A new view builds them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The check skips views whose root is not a RecyclerView and lists that never got an
        // adapter because no query matched.
        if (getView() instanceof RecyclerView && ((RecyclerView) getView()).getAdapter() != null) {
            ((FirebaseRecyclerAdapter<?, ?>) ((RecyclerView) getView()).getAdapter()).cleanup();
            ((RecyclerView) getView()).setAdapter(null);
        }
    }
}
