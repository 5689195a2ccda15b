/*
 * Feeds a list view with the messages of one account that are not flagged deleted.
 * notifyDataSetChanged rebuilds a filtered snapshot from the account's message list and caches its
 * size, so callers must call it, or reset, after adding messages or changing a deleted flag.
 * getView reuses row views through a ViewHolder and shows the time for today's mail and the date
 * for older mail. Unread rows are bold and tinted unless the account has expired. Each delete
 * button carries its row position and forwards clicks to an optional listener.
 */
package com.dorvorio.mailtrash.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dorvorio.mailtrash.MailTrashUtils;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.util.ArrayList;

public class MailTrashMessageAdapter extends
        BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Cached row count, written only by notifyDataSetChanged so that it stays equal to
     * mMessages.size().
     */
    private int mSize = 0;
    private OnDeleteMessageListener onDeleteClickListener;
    /**
     * Filtered snapshot. Adapter positions index this list, not account.messages, so position 0 is
     * the first message that is not deleted.
     */
    private ArrayList<MailTrashMessageVO> mMessages;
    /**
     * When this is null the adapter reports zero rows.
     */
    private MailTrashAccountVO mAccount = null;

    public MailTrashMessageAdapter(Context context, MailTrashAccountVO account) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mAccount = account;
        mMessages = new ArrayList<>();
        // Builds the initial snapshot through the overridden notifyDataSetChanged.
        reset();
    }

    public void reset() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // A fresh list is built on each refresh, so deleted flags set since the last call take
        // effect only now.
        mMessages = new ArrayList<>();
        if (mAccount != null) {
            for (MailTrashMessageVO message : mAccount.messages) {
                // getDeleted unboxes a Boolean, so each message must have its deleted flag set, as
                // cursorToMessage does, before it reaches this loop.
                if (!message.getDeleted()) {
                    mMessages.add(message);
                }
            }
        }
        // The size is cached before super is notified, so observers that call getCount see the new
        // value.
        mSize = mMessages.size();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list is empty; a position past the end still throws from
        // ArrayList.get.
        return getCount() > 0 ? mMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the message's database row ID as the stable item id, or 0 when there are no rows.
        return getCount() > 0 ? mMessages.get(position).ID : 0;
    }

    public void setOnDeleteClickListener(OnDeleteMessageListener listener) {
        onDeleteClickListener = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.adapter_message, container, false);
            holder = new ViewHolder();

            holder.tvSubject = (TextView) convertView.findViewById(R.id.msgSubject);
            holder.tvDate = (TextView) convertView.findViewById(R.id.msgDate);
            holder.tvFrom = (TextView) convertView.findViewById(R.id.msgFrom);
            holder.btDelete = (Button) convertView.findViewById(R.id.buttonDelete);

            // The listener is attached once per inflated row. It reads the position from the
            // button's tag at click time, so a recycled row reports the position it currently
            // shows.
            holder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteClickListener != null) {
                        // The value passed on is an adapter position into the filtered list, not a
                        // message ID, so the listener should resolve it through getItem.
                        onDeleteClickListener.onClick(v, (int) v.getTag());
                    }
                }
            });


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mAccount != null) {

            MailTrashMessageVO message = (MailTrashMessageVO) getItem(position);

            if (message != null) {
                holder.tvFrom.setText(message.emailFrom);

                // The subject is parsed as HTML, so entities and tags in it are rendered rather
                // than shown literally.
                holder.tvSubject.setText(Html.fromHtml(message.subject));
                String formatedDate;
                // For example, a message received today at 14:05 shows as a time in the device's
                // format, while one from the day before shows only its date.
                if (MailTrashUtils.isDateToday(message.date)) {
                    formatedDate = DateFormat.getTimeFormat(mContext).format(message.date);
                } else {
                    formatedDate = DateFormat.getDateFormat(mContext).format(message.date);
                }
                holder.tvDate.setText(formatedDate);

                //setTag(position) pour le delete, chaque button.tag aura son index : 0..n
                holder.btDelete.setTag(position);

                //mettre sur la vue le resource id des couleurs	fond lu ou non lu
                convertView.setBackgroundResource(android.R.color.transparent);
                // The transparent background set just above clears any unread tint left on a
                // recycled row before this branch decides the style.
                if (message.getRead()) {
                    holder.tvFrom.setTypeface(null, Typeface.NORMAL);
                    holder.tvFrom.setTextColor(mContext.getResources().getColor(android.R.color.secondary_text_dark));
                } else {
                    //dont add unread color if the account expired:
                    if (!mAccount.isExpired()) {
                        // Expired accounts keep the bold unread text but get no unread background
                        // colour.
                        convertView.setBackgroundResource(R.color.unread_back);
                    }
                    holder.tvFrom.setTypeface(null, Typeface.BOLD);
                    holder.tvFrom.setTextColor(mContext.getResources().getColor(android.R.color.primary_text_dark));
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the child views of one row so that findViewById runs only when the row is inflated.
     */
    static class ViewHolder {
        TextView tvSubject;
        TextView tvDate;
        TextView tvFrom;
        Button btDelete;
    }

    /**
     * The position is the adapter position of the row whose delete button was clicked.
     */
    public interface OnDeleteMessageListener {
        void onClick(View v, int position);
    }
}
