/*
 * Shows the chat with one friend and lets the user send text with an optional linked file.
 * onCreate takes the friend name and any linked path from the fragment arguments, or else from the
 * activity's intent extras, and looks the friend up in FriendsManager. onViewCreated wires the
 * views and builds a RecyclerView over the friend's message list. A local broadcast receiver,
 * registered in onCreateView and removed in onDestroy, reloads that list when the friend's info
 * changes. mMessageList, mLinkedFilePath and mFriend are shared by the click handlers, the
 * activity result, the receiver, the send task and the adapter.
 */
package com.ixvimex.livesharing;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.DialogPopup;
import com.ixvimex.R;
import com.ixvimex.UserDataListActivity;
import com.ixvimex.constants.MobileAppConstants;
import com.ixvimex.support.GECServer;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

public class FriendsChatFragment extends Fragment
{
    /**
     * Key of the hosting activity's intent extra read into mCaller; the back and name click
     * handlers compare it with "MapFragment".
     */
    public static final String EXTRA_CALLER = "ls_settings_caller";
    private static final String TAG = "FriendsChatFragment";
    private SharedPreferences mPrefs;
    private EditText mMessageText_et;
    private ImageButton mSendMessage_ib;
    private ImageButton mLinkFile_ib;
    private ImageButton mBack_ib;
    private TextView mLinkedFile_tv;
    private ImageView mUserIcon_iv;
    private TextView mUserName_tv;
    private ScrollView m_ChatGlobal_sv;

    /**
     * Null when no usable name was passed or FriendsManager has no entry; initDataList may swap it
     * for a newer entry under the same name.
     */
    private Friend mFriend;
    private String mFriendName;
    /**
     * Starts empty and is reassigned by initDataList; the adapter reads this field, not a
     * reference of its own, so a reassignment is seen on the next notifyDataSetChanged.
     */
    private ArrayList<FriendMessage> mMessageList = new ArrayList<>();
    private RecyclerView mMessageList_rv;
    private RecyclerView.Adapter mMessageListAdapter;
    private RecyclerView.LayoutManager mMessageList_lm;
    /**
     * Null or "" means no file is linked; set from the arguments or a picker result, and cleared
     * by the popup or a successful send.
     */
    private String mLinkedFilePath;
    /**
     * Colour resource looked up by name at run time; used only for the TerraMap tinting in
     * onViewCreated.
     */
    private int mColorButtonsResID;
    private String mCaller;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * where mScrollRunnable then runs.
     */
    private Handler mScrollHaldler = new Handler();
    private Bundle chatArgs;

    /**
     * Reads the list size when it runs, so messages added during the delay from onResume are still
     * reached.
     */
    private Runnable mScrollRunnable = new Runnable() {
        public void run() {
            mMessageList_rv.scrollToPosition(mMessageList.size()-1);
        }
    };


    private static final int SEARCH_LOADER_TASK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("com.ixvimex.mobileApp.prefs", getActivity().MODE_PRIVATE);
        mColorButtonsResID = getActivity().getResources().getIdentifier("blu_bottoni", "color", getActivity().getPackageName());
        mCaller = getActivity().getIntent().getStringExtra(EXTRA_CALLER);

        // Arguments win; the intent extras are used only when the fragment was added without
        // arguments, and one of the two must be non-null because the next lookup dereferences
        // chatArgs.
        chatArgs = getArguments();
        if (chatArgs == null)
        {
            chatArgs = getActivity().getIntent().getExtras();
        }

        mFriendName = chatArgs.getString("com.ixvimex.livesharing.friendname");
        // Names of length 0 or 1 count as absent, so a name such as "A" leaves mFriend null and
        // the chat opens with an empty list and no header.
        if (mFriendName == null || mFriendName.length() <= 1)
        {
            Log.i(TAG, "Called info with unexisting friend");
        }
        else
        {
            mFriend = FriendsManager.get().getFriend(mFriendName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.ls_friend_chat_messages2, container, false);
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("Gec_Event_LSInfoChanged"));
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v,savedInstanceState);

        /*
        When the screen appears the list view must occupy 5/9 of the screen height
        The layout change is done when all items are drawn
         */
        final View rootView = v;
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // mMessageList_rv is only assigned further down this method, but the listener runs at
            // the first global layout, after that assignment.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int size = rootView.getRootView().getHeight();
                    ViewGroup.LayoutParams lp = mMessageList_rv.getLayoutParams();
                    // Integer arithmetic on the root height, e.g. a 1800 px root gives 5 * 1800 /
                    // 9 = 1000 px for the list.
                    lp.height = 5 * size / 9;
                    mMessageList_rv.setLayoutParams(lp);
                    // Removed after the first pass so later layouts, such as the keyboard opening,
                    // do not reset the height.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        mBack_ib = (ImageButton) v.findViewById(R.id.ib_back_lschat);
        // Back closes with backToMap false: the fragment is removed and a chat-menu-closed
        // broadcast goes out, and the activity stays.
        mBack_ib.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mCaller!=null && mCaller.equals("MapFragment"))
                {
                    closeMyFragment(false);
                }
                else
                {
                    closeMyFragment(false);
                }
            }
        });

        mUserIcon_iv = (ImageView) v.findViewById(R.id.iv_usericon_lschat);
        mUserName_tv = (TextView) v.findViewById(R.id.tv_username_lschat);
        if (mFriend!=null)
        {
            mUserIcon_iv.setImageDrawable(mFriend.getAvatar());
            mUserName_tv.setText(mFriend.getNameMarker());
        }
        // Tapping the name closes with backToMap true, which also finishes the hosting activity.
        mUserName_tv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCaller != null && mCaller.equals("MapFragment")) {
                    closeMyFragment(true);
                } else {
                    closeMyFragment(true);
                }
            }
        });

        m_ChatGlobal_sv = (ScrollView) v.findViewById(R.id.sv_global_lschat);
        mLinkedFile_tv = (TextView) v.findViewById(R.id.tv_linkedfile_lschat);
        // Read from the same bundle as the friend name; the label shows the text after the last
        // "/", e.g. "/data/files/route.gpx" shows "route.gpx", and a path without "/" shows whole
        // because lastIndexOf gives -1.
        mLinkedFilePath = chatArgs.getString("com.ixvimex.userdatalist.filetosharepath");
        if (mLinkedFilePath != null && mLinkedFilePath.length()>0)
        {
            String fileName = mLinkedFilePath.substring(mLinkedFilePath.lastIndexOf("/") + 1);
            mLinkedFile_tv.setText(fileName);
            mLinkedFile_tv.setVisibility(View.VISIBLE);
        }
        else
        {
            mLinkedFile_tv.setText("");
            mLinkedFile_tv.setVisibility(View.GONE);
        }
        mLinkFile_ib = (ImageButton) v.findViewById(R.id.ib_link_lschat);
        mLinkFile_ib.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // With no file linked the picker opens straight away; otherwise popup 10 opens at
                // the button's position to remove or replace the link.
                if (mLinkedFilePath == null || mLinkedFilePath.equalsIgnoreCase(""))
                {
                    selectLinkedItem();
                }
                else
                {
                    // Call for delete link
                    FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    DialogPopup dp = DialogPopup.newInstanceRecPopup(10, v.getLeft(), v.getTop());
                    dp.setDialogReturnListener( new DialogPopup.dialogReturnListener() {
                        @Override
                        public void returnValue(int res)
                        {
                            // 1: remove the linked file
                            if (res == 1)
                            {
                                mLinkedFile_tv.setText("");
                                mLinkedFilePath = "";
                                mLinkedFile_tv.setVisibility(View.GONE);
                            }
                            // 2: replace the linked file
                            if(res == 2)
                            {
                                selectLinkedItem();
                            }
                        }

                    });
                    dp.show(fragmentTransaction, "popup");
                }
            }
        });

        mSendMessage_ib = (ImageButton) v.findViewById(R.id.ib_send_lschat);
        mSendMessage_ib.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        mMessageText_et = (EditText) v.findViewById(R.id.et_message_lschat);
        // SHOW_IMPLICIT only asks for the keyboard; the system may still not show it.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mMessageText_et, InputMethodManager.SHOW_IMPLICIT);
        mMessageText_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        mMessageText_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action unconsumed, so the default handling
                // applies.
                return false;
            }
        });

        // Only the TerraMap app type swaps the chat icon and tints the send button, link button
        // and name with the colour from onCreate.
        if (MobileAppConstants.APPTYPE.equalsIgnoreCase("TerraMap"))
        {
            ImageView user_iv = (ImageView) v.findViewById(R.id.iv_chaticon_lschat);
            user_iv.setImageResource(R.drawable.chat_terra);
            mSendMessage_ib.setColorFilter(getResources().getColor(mColorButtonsResID, null));
            mLinkFile_ib.setColorFilter(getResources().getColor(mColorButtonsResID, null));
            mUserName_tv.setTextColor(getResources().getColor(mColorButtonsResID, null));
        }

        mMessageList_rv = (RecyclerView) v.findViewById(R.id.rv_messages_lschat);
        mMessageList_lm = new LinearLayoutManager(getActivity());
        mMessageList_rv.setLayoutManager(mMessageList_lm);
        // The list is filled before the adapter is built, so the first binding already sees the
        // friend's messages.
        initDataList();
        mMessageListAdapter = new MessageListAdapter(mMessageList);
        mMessageList_rv.setAdapter(mMessageListAdapter);

        // refreshUI runs initDataList again and scrolls to the newest message.
        refreshUI();

        if (mFriend!=null)
        {
            // Messages are marked read only after the list has been built and shown.
            mFriend.markAllMessagesAsRead();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scroll to the last message after a short delay
        mScrollHaldler.postDelayed(mScrollRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreateView, so no refresh reaches this fragment
        // after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one selectLinkedItem passes to startActivityForResult.
        if (requestCode==0) //From the user data list
        {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String fileName = data.getStringExtra("com.ixvimex.userdatalist.filetosharename");
                String filePath = data.getStringExtra("com.ixvimex.userdatalist.filetosharepath");

                if (filePath != null && !filePath.equalsIgnoreCase(""))
                {
                    mLinkedFilePath = filePath;
                    // The name extra is overwritten by the last path segment, so the label follows
                    // the path, as in onViewCreated.
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    mLinkedFile_tv.setText(fileName);
                    mLinkedFile_tv.setVisibility(View.VISIBLE);
                }
                else
                {
                    // An empty result hides the label and drops the linked path.
                    mLinkedFile_tv.setText("");
                    mLinkedFilePath = "";
                    mLinkedFile_tv.setVisibility(View.GONE);
                }
                // When the path is empty, fileName still holds the extra as received and is only
                // logged.
                Log.d(TAG, "Received filename: " + fileName + "\n" +
                        "Received file path: " + filePath);
            }
        }
    }

    // BroadcastReceiver for handling live sharing info changes of the friend.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            switch (action)
            {
                case "Gec_Event_LSInfoChanged":
                {
                    String userName = intent.getStringExtra("Username");
                    if (mFriend!=null && mFriend.getUserName().equals(userName))
                    {
                        refreshUI();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Order matters: the list is rebuilt, then the adapter is told, then it scrolls to the last
     * index of the rebuilt list.
     */
    private void refreshUI()
    {
        initDataList();
        mMessageListAdapter.notifyDataSetChanged();
        mMessageList_rv.scrollToPosition(mMessageList.size()-1);
    }

    /**
     * commit() only schedules the removal, so getActivity() is still usable in the lines that
     * follow.
     */
    private void closeMyFragment(boolean backToMap){

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        if (backToMap==true)
        {
            getActivity().finish();
        }
        else
        {
            sendMainMenuClosedAction();
        }
    }

    private void sendMainMenuClosedAction(){
        Intent intent = new Intent("Gec_Event_Chatmenuclosed");
        // Uses the application context from ApplicationContextProvider rather than this fragment,
        // which is being removed.
        LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
    }

    /**
     * Nothing is sent when the text is empty and no file is linked; SendMessageTask checks the
     * same condition again when it runs.
     */
    private void sendMessage()
    {
        String message = mMessageText_et.getText().toString();
        String filepath = mLinkedFilePath;

        if ((message != null && message.length() > 0) || (filepath!=null && filepath.length()>0))
        {
            new FriendsChatFragment.SendMessageTask().execute();
        }
    }

    private void selectLinkedItem()
    {
        // The caller extra tells UserDataListActivity who opened it; the picked file comes back
        // through onActivityResult.
        Intent intent = new Intent(getContext(), UserDataListActivity.class);
        intent.putExtra("com.ixvimex.userdatalist.caller", "ChatActivity");
        startActivityForResult(intent, 0);
    }

    /**
     * With no friend the list stays empty after clear(); otherwise the field ends up as the
     * friend's own message list.
     */
    private void initDataList(){
        mMessageList.clear();
        if (mFriend!=null)
        {
            // A poll can have put a new entry under this name since the chat opened (the old one
            // dropped as stale): the chat goes on with the entry in use, its messages taken along.
            Friend current = FriendsManager.get().getFriend(mFriendName);
            // Compared by identity; the old entry's messages are appended to the current entry in
            // their stored order before the switch.
            if (current != null && current != mFriend) {
                for (FriendMessage message : mFriend.getMessages()) current.addMessage(message);
                mFriend = current;
            }
            mMessageList = mFriend.getMessages();
        }
        Log.d(TAG,"Initialized list of messages");
    }

    /**
     * doInBackground calls mFriend.sendMessage off the UI thread; onPostExecute runs on the UI
     * thread and updates the views.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {

            boolean sendOK = false;
            // Any exception from the send leaves sendOK false, so it is treated like a refused
            // send.
            try
            {
                synchronized (this)
                {
                    String message = mMessageText_et.getText().toString();
                    String filepath = mLinkedFilePath;

                    if ((message != null && message.length() > 0) || (filepath!=null && filepath.length()>0))
                    {
                        // The text may be empty when only a file is linked; the pair is passed as
                        // read.
                        sendOK = mFriend.sendMessage(message,filepath);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return sendOK;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The result is a boxed primitive from doInBackground, so it is never null here.
            if (result==true)
            {
                Log.d(TAG,"Message sent");
                mMessageText_et.setText("");
                mLinkedFile_tv.setText("");
                // On success the text, label and path are all cleared, so the next send starts
                // without the previous attachment.
                mLinkedFilePath = "";
                mLinkedFile_tv.setVisibility(View.GONE);
                refreshUI();
            }
            else
            {
                // On failure the typed text and the link stay in place, so the user can send
                // again.
                Log.d(TAG,"Message not sent");
            }
        }
    }

    /**
     * The holder keeps no view references; each bind looks its views up by id.
     */
    private class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MyViewHolder> {

        /**
         * View holder class
         * */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            public MyViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Stores the given list back into the outer field; every later read goes through
         * FriendsChatFragment.this.mMessageList.
         */
        public MessageListAdapter(ArrayList<FriendMessage> mMessageList) {
            FriendsChatFragment.this.mMessageList = mMessageList;
        }

        @Override
        public MessageListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext())
                    .inflate(R.layout.cella_friend_message, parent, false);
            return new MessageListAdapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MessageListAdapter.MyViewHolder holder, int position) {
            final FriendMessage curMessage = mMessageList.get(position);
            TableRow line_tv = (TableRow) holder.itemView.findViewById(R.id.tr_wp_elem);
            LinearLayout ll_massage_data = (LinearLayout) holder.itemView.findViewById(R.id.ll_line_cellmessage);
            // Received messages are white and fully opaque; sent ones take the settings colour at
            // 0.7 alpha.
            if (curMessage.isReceived() == true){
                ll_massage_data.setBackgroundColor(getResources().getColor(R.color.white, null));
                ll_massage_data.setAlpha(1);
            }
            else{
                ll_massage_data.setBackgroundColor(getResources().getColor(R.color.myboat_settings, null));
                ll_massage_data.setAlpha((float) 0.7);
            }
            TextView date_tv = (TextView) holder.itemView.findViewById(R.id.tv_date_cellmessage);
            // getDate is taken as seconds; casting 1000 to long makes the product long, so e.g.
            // 2,000,000,000 s becomes 2,000,000,000,000 ms without int overflow.
            date_tv.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Timestamp((long)1000*curMessage.getDate())));
            String message = curMessage.getText();


            TextView message_tv = (TextView) holder.itemView.findViewById(R.id.tv_message_cellmessage);
            if (message!=null && message.length()>0) {
                message_tv.setText(curMessage.getText());
                message_tv.setVisibility(View.VISIBLE);
            }
            else{
                message_tv.setVisibility(View.GONE);
            }

            final Button import_im = (Button) holder.itemView.findViewById(R.id.btn_import_cellmessage);
            // Set again on every bind because holders are reused; each listener captures the
            // message for its own position.
            import_im.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    importFile(curMessage.getLinkedFile());
                }
            });
            LinearLayout linkedfile_ll = (LinearLayout) holder.itemView.findViewById(R.id.ll_link_cellmessage);
            TextView linkedfile_tv = (TextView) holder.itemView.findViewById(R.id.tv_filelink_cellmessage);
            // The link row shows only when a file name is present, and its import button only for
            // received messages.
            if (curMessage.getLinkedFileName()!=null && !curMessage.getLinkedFileName().equals(""))
            {
                linkedfile_ll.setVisibility(View.VISIBLE);
                linkedfile_tv.setText(curMessage.getLinkedFileName());

                if (curMessage.isReceived() == true){
                    import_im.setVisibility(View.VISIBLE);
                }
                else{
                    import_im.setVisibility(View.GONE);
                }
            }
            else
            {
                linkedfile_ll.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }
    }

    /**
     * Announces the import by local broadcast first, then passes the message's linked file
     * reference to GECServer with an empty second argument.
     */
    private void importFile(String linkedFile)
    {
        Intent intentStartDownload = new Intent("Gec_Event_ImportFile_Starting");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentStartDownload);
        GECServer.get().importFromServer(linkedFile, "");
    }
}
