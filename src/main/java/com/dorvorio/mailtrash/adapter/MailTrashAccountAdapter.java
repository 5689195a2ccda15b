/*
 * Turns a list of accounts into rows. getView inflates a row only when none is recycled, keeps its
 * views in a ViewHolder stored as the row's tag, and refills them for each position. The row's
 * delete button carries its current position as its tag, and the one click handler set at
 * inflation reads that tag and hands the position to the registered listener. getItemId returns
 * the account's ID, so item ids follow the stored accounts, not the positions.
 */
package com.dorvorio.mailtrash.adapter;

import android.content.Context;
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

import java.util.List;

/**
 * Lists the accounts that are no longer active: the address, the end date and a delete button.
 * The adapter wraps the caller's list itself, so changes to it show after notifyDataSetChanged.
 */
public class MailTrashAccountAdapter extends
        BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Optional: while it is null, delete taps are ignored.
     */
    private OnDeleteAccountListener onDeleteClickListener;
    private List<MailTrashAccountVO> mAccounts;

    public MailTrashAccountAdapter(Context context, List<MailTrashAccountVO> accounts) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mAccounts = accounts;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mAccounts.get(position).ID;
    }

    /**
     * Can be set or replaced after rows exist, because the click handler reads this field at tap
     * time, not at inflation.
     */
    public void setOnDeleteClickListener(OnDeleteAccountListener listener) {
        onDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;

        // A recycled row already has its views found and its click handler set, so only a fresh
        // row is inflated and wired.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.adapter_account, container, false);
            holder = new ViewHolder();

            holder.tvEmail = (TextView) convertView.findViewById(R.id.accountEmail);
            holder.tvDate = (TextView) convertView.findViewById(R.id.accountDate);
            holder.btDelete = (Button) convertView.findViewById(R.id.buttonDelete);

            // As in MailTrashMessageAdapter, the position is read from the button tag at click time.
            holder.btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteClickListener != null) {
                        // The tag is the Integer stored on every bind below, so a recycled button
                        // reports the position it shows now.
                        onDeleteClickListener.onClick(v, (int) v.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MailTrashAccountVO account = (MailTrashAccountVO) getItem(position);
        holder.tvEmail.setText(account.emailAddress);
        // An account that ended today shows only the time, an older one only the date.
        if (MailTrashUtils.isDateToday(account.endDate)) {
            holder.tvDate.setText(DateFormat.getTimeFormat(mContext).format(account.endDate));
        } else {
            holder.tvDate.setText(DateFormat.getDateFormat(mContext).format(account.endDate));
        }
        // Must be set on every bind, not only on inflation, since a recycled row moves to another
        // position.
        holder.btDelete.setTag(position);

        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; one instance lives in each row's tag.
     */
    static class ViewHolder {
        TextView tvEmail;
        TextView tvDate;
        Button btDelete;
    }

    /**
     * Receives the tapped button and the row's position, which indexes the adapter's list at the
     * moment of the tap.
     */
    public interface OnDeleteAccountListener {
        void onClick(View v, int position);
    }
}
