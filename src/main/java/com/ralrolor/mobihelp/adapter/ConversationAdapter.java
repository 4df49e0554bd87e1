package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.b.Note;
import com.ralrolor.mobihelp.data.MobihelpUtils;
import com.ralrolor.mobihelp.image.AttachmentHelper;
import com.ralrolor.mobihelp.image.ImageCache;

import java.util.List;
import java.util.Set;

/**
 * The notes of a conversation: the user's on the right, the support's on the left in another
 * colour, each with its image, its time or "sending" while pending; support replies that were unread
 * show in bold.
 */
public class ConversationAdapter extends BaseAdapter {

    private final Context context;
    private final List notes;
    private final ImageCache imageCache;
    private final Set unreadIds;

    public ConversationAdapter(Context context, List notes, ImageCache imageCache, Set unreadIds) {
        this.context = context;
        this.notes = notes;
        this.imageCache = imageCache;
        this.unreadIds = unreadIds;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.mobihelp_listitem_note, parent, false);
        Note note = (Note) notes.get(position);
        TextView body = (TextView) row.findViewById(R.id.mobihelp_note_body);
        TextView time = (TextView) row.findViewById(R.id.mobihelp_note_time);
        ImageView image = (ImageView) row.findViewById(R.id.mobihelp_note_image);

        ((LinearLayout) row).setGravity(note.isIncoming() ? Gravity.LEFT : Gravity.RIGHT);
        row.findViewById(R.id.mobihelp_note_bubble).setBackgroundResource(
                note.isIncoming() ? R.color.mobihelp_note_support : R.color.mobihelp_note_user);
        body.setText(note.getBody());
        body.setTypeface(null, note.isIncoming() && unreadIds.contains(note.getId()) ? Typeface.BOLD : Typeface.NORMAL);
        time.setText(note.isPending() ? context.getString(R.string.mobihelp_message_sending)
                : MobihelpUtils.getRelativeTime(context, note.getCreatedAt()));

        String path = note.getAttachmentFilePath();
        image.setVisibility(path != null ? View.VISIBLE : View.GONE);
        if (path != null) {
            AttachmentHelper.loadImage(context, imageCache, image, path, AttachmentHelper.getTargetSize(context));
        } else {
            image.setImageDrawable(null);
        }
        return row;
    }
}
