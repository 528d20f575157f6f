/*
 * Turns chat messages into list rows, each either a text bubble or a picture loaded with Glide.
 * Callers add messages through add and mark picture positions through setLoadingStatus and
 * setFailedSendList. getView reads those marks to show a progress bar while a picture is loading,
 * or a retry button after a failed send. Tapping retry posts the message on the BusStation bus.
 * The message's left flag sets the bubble style and the side, and text width is capped at three
 * quarters of the screen.
 */
package com.galviren.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beldero.beldero1.R;
import com.galviren.library.domain.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * getCount and getItem read only the list `messages`. Only add() keeps it in step with the base
 * adapter's list, and the other ArrayAdapter mutators change the base list only.
 */
public class ChatRowsAdapter extends ArrayAdapter<ChatMessage> {
    private static final String TAG = "ChatRows";
    /**
     * The list that getCount and getItem serve, in the order messages were added.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private Context mContext;
    /**
     * Both maps are keyed by adapter position, not by message, so an entry applies to whichever
     * message sits at that position. A position with no loading entry shows neither progress nor
     * retry.
     */
    private final HashMap<Integer, Boolean> loadingStatusList = new HashMap<>();
    private final HashMap<Integer, Boolean> failedSendList = new HashMap<>();

    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    public class ViewHolder {
        ImageView messagePic;
        TextView messageBody;
        LinearLayout wrapper;
        ProgressBar progressBar;
        ImageButton retryIcon;
    }

    public ChatRowsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
    }

    @Override
    public void add(ChatMessage object) {
        // Adds to both lists so the local list and the base class's list hold the same items.
        // super.add also lets the base class notify the list of the change by default.
        messages.add(object);
        super.add(object);
    }

    public void setLoadingStatus(int position, boolean isLoading) {
        loadingStatusList.put(position, isLoading);
    }

    public void setFailedSendList(int position, boolean didFailToSend) {
        failedSendList.put(position, didFailToSend);
    }
    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.messages.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // A recycled row is reused only if it carries a ViewHolder tag; otherwise a fresh row_chat
        // layout is inflated and its views are looked up.
        if (row != null && row.getTag() instanceof ViewHolder) {
            holder = (ViewHolder)row.getTag();
        } else {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            row = mInflater.inflate(R.layout.row_chat, parent, false);
            holder = new ViewHolder();

            holder.wrapper = (LinearLayout)row.findViewById(R.id.wrapper);
            holder.messageBody = (TextView)row.findViewById(R.id.comment);
            holder.messagePic = (ImageView)row.findViewById(R.id.imgPhotoSendVC);
            holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBarEnvioFoto);
            holder.retryIcon = (ImageButton)row.findViewById(R.id.icon_retry_send_photo);

        }

        final ChatMessage chatMessage = getItem(position);
        // Passes the row position to the message, so the message posted on retry carries it.
        chatMessage.setChatPosition(position);

        // A message with info and a non-empty path is shown as a picture with its text hidden; any
        // other message shows only its text.
        if (chatMessage.info != null && !"".equals(chatMessage.info.getPath())) {

            Log.d(TAG, "Picture path: " + chatMessage.info.getPath());
            Log.d(TAG, "Text: " + chatMessage.comment);


            holder.messagePic.setVisibility(View.VISIBLE);
            holder.messageBody.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.retryIcon.setVisibility(View.GONE);

            // Glide decodes the picture to 240 by 240 pixels rather than to its full size.
            final int size = 240;

            Glide.with(parent.getContext())
                    .load(chatMessage.info.getPath())
                    .override(size, size)
                    .into(holder.messagePic);
            // Progress and retry start hidden, so a recycled row shows neither unless this
            // position's entries ask for it.
            if (loadingStatusList != null && loadingStatusList.containsKey(position)){
                Log.d(TAG, "Loading status list: " + loadingStatusList.toString());
                Log.d(TAG, "Picture " + position +  " loading: " + loadingStatusList.get(position));
                // setLoadingStatus stores a primitive boolean, so the entry found above is never
                // null when unboxed here. True shows the progress bar and hides retry.
                boolean isLoading = loadingStatusList.get(position);

                if (!isLoading) {
                    holder.progressBar.setVisibility(View.GONE);
                    // Retry appears only when an entry exists and holds true (the send failed).
                    if (failedSendList.containsKey(position)
                            && failedSendList.get(position)) {
                        holder.retryIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Posts the whole message, so a bus subscriber receives the
                                // message to resend.
                                BusStation.getBus().post(chatMessage);
                            }
                        });

                        holder.retryIcon.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.retryIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }

            // Only picture rows store their holder as the tag, so a recycled text row fails the
            // tag check above and is inflated again.
            row.setTag(holder);
        }
        else {
            // Text rows hide every picture control, because the recycled view may have shown them.
            holder.retryIcon.setVisibility(View.GONE);
            holder.messagePic.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.messageBody.setVisibility(View.VISIBLE);

            Log.d(TAG, "Setting text..");
            holder.messageBody.setText(chatMessage.comment);
        }


        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a screen 1080 pixels wide gives a maximum bubble width of 810 pixels.
        int messageMaxWidth = (int)(size.x * 0.75);

        holder.messageBody.setMaxWidth(messageMaxWidth);

        // Left messages get the themed text colour on a white bubble, and others get white text on
        // a green bubble. The wrapper's gravity then puts each bubble on its matching side.
        if (chatMessage.left) {
            holder.messageBody.setTextColor(mContext.getResources().getColor(R.color.video_conference_chat_doctor_text_color));
            holder.messageBody.setBackgroundResource(R.drawable.white_bubble);
        }
        else {
            holder.messageBody.setTextColor(Color.WHITE);
            holder.messageBody.setBackgroundResource(R.drawable.green_bubble);
        }

        holder.wrapper.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);
        return row;
    }
}
