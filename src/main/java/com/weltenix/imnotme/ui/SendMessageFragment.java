/*
 * Builds the send-message form and keeps the schedule state and the part count in step with what
 * the user enters. Callers may set the recipient, body and sender before the view exists; the
 * values wait in the mInit fields until onCreateView copies them in and clears them. Ticking the
 * schedule box runs a date dialog and then a time dialog. Choosing, cancelling and unticking all
 * end in setTimeToSend, which stores the time and relabels the box. countParts turns the body into
 * a part count by summing GSM septets, and falls back to a 70/67-character count for any other
 * character.
 */
package com.weltenix.imnotme.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.weltenix.imnotme.R;
import com.weltenix.imnotme.Server;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The send-message form: recipient, body, the sender when the account allows a custom one, and an
 * optional send time. MainActivity reads it through getData(), validate(), getMessagesCount() and
 * getTimeToSend() when the send_message menu item is clicked.
 */
public class SendMessageFragment extends DrawerFragment {
    // GSM 03.38 default alphabet (one septet each) and its extension table (two septets each).
    private static final String GSM_CHARS = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|€";

    private EditText mTo;
    private EditText mBody;
    private EditText mSender;
    private TextView mParts;
    private CheckBox mSchedule;
    private View mShareTooltip;
    private String mInitTo;
    private String mInitBody;
    private String mInitSender;
    /**
     * 0 means send now. The value is kept in a field apart from the view, so onCreateView can
     * restore the box after the view is rebuilt.
     */
    private long mTimeToSend;

    public static class MessageData {
        public String body;
        public String from;
        public String to;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_message, container, false);
        mTo = (EditText) view.findViewById(R.id.to);
        mBody = (EditText) view.findViewById(R.id.body);
        mSender = (EditText) view.findViewById(R.id.sender);
        mParts = (TextView) view.findViewById(R.id.parts);
        mSchedule = (CheckBox) view.findViewById(R.id.schedule);
        mShareTooltip = view.findViewById(R.id.share_tooltip);
        mShareTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        // Unless the account allows a custom sender, the sender field keeps its layout visibility,
        // but getData still reads it.
        if (Server.getInstance(getActivity()).isAllowedCustomSender())
            mSender.setVisibility(View.VISIBLE);
        mBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is redone after every edit, so the label always matches the current
                // body.
                mParts.setText(getString(R.string.send_parts, getMessagesCount()));
            }
        });
        // Starts at 1, which is also what countParts gives for an empty body.
        mParts.setText(getString(R.string.send_parts, 1));
        mSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onClick runs after the box has toggled, so isChecked is already the new state.
                if (mSchedule.isChecked())
                    pickTime();
                else
                    setTimeToSend(0);
            }
        });
        // Values handed in before the view existed (ACTION_SHOW_SEND_MESSAGE) are filled in now.
        if (mInitTo != null)
            mTo.setText(mInitTo);
        if (mInitBody != null)
            mBody.setText(mInitBody);
        if (mInitSender != null)
            mSender.setText(mInitSender);
        // Cleared so that a later rebuild of the view cannot overwrite what the user has typed
        // since.
        mInitTo = mInitBody = mInitSender = null;
        // Makes the new check box and its label match mTimeToSend, including a time chosen before
        // the view was rebuilt.
        setTimeToSend(mTimeToSend);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Asks for a date, then a time; cancelling either leaves the message unscheduled. */
    private void pickTime() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date changes here; the hour and minute stay at the current time until
                // the time dialog sets them. Month is zero-based in both the picker and Calendar.
                calendar.set(year, month, day);
                TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are zeroed so the time is a whole minute, e.g.
                        // 14:30 becomes exactly 14:30:00.000.
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        setTimeToSend(calendar.getTimeInMillis());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                // Cancelling the time dialog also unschedules, even though a date was already
                // picked.
                timeDialog.setOnCancelListener(mUnschedule);
                timeDialog.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnCancelListener(mUnschedule);
        dateDialog.show();
    }

    private final DialogInterface.OnCancelListener mUnschedule = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            setTimeToSend(0);
        }
    };

    private void setTimeToSend(long time) {
        mTimeToSend = time;
        // Before onCreateView has run there is no check box, so only the value is kept for
        // onCreateView to apply.
        if (mSchedule == null)
            return;
        mSchedule.setChecked(time > 0);
        // A positive time is shown in the default locale's short date and time format. 0 shows the
        // plain send-later label.
        mSchedule.setText(time > 0 ? getString(R.string.send_at, DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(time)) : getString(R.string.send_later));
    }

    /**
     * Writes into the field when the view exists and otherwise parks the value for onCreateView.
     * setMessageBody and setSenderId work the same way.
     */
    public void setTo(String to) {
        if (mTo != null)
            mTo.setText(to);
        else
            mInitTo = to;
    }

    public void setMessageBody(String body) {
        if (mBody != null)
            mBody.setText(body);
        else
            mInitBody = body;
    }

    public void setSenderId(String sender) {
        if (mSender != null)
            mSender.setText(sender);
        else
            mInitSender = sender;
    }

    public void showShareTooltip() {
        if (mShareTooltip != null)
            mShareTooltip.setVisibility(View.VISIBLE);
    }

    /** Empties the form after a send. */
    public void clear() {
        // Clearing goes through the setters, so it also works before the view exists.
        setTo("");
        setMessageBody("");
        setSenderId("");
        setTimeToSend(0);
    }

    /**
     * Reads the live fields, so it needs onCreateView to have run. The recipient and sender are
     * trimmed, but the body is kept exactly as typed.
     */
    public MessageData getData() {
        MessageData data = new MessageData();
        data.to = mTo.getText().toString().trim();
        data.body = mBody.getText().toString();
        data.from = mSender.getText().toString().trim();
        return data;
    }

    /** A message needs a recipient and a body. */
    public boolean validate() {
        MessageData data = getData();
        // The body is trimmed only for this check, so a body of spaces fails even though getData
        // would return it untrimmed.
        return !TextUtils.isEmpty(data.to) && !TextUtils.isEmpty(data.body.trim());
    }

    /** 0 to send now, else the chosen time in ms. */
    public long getTimeToSend() {
        return mTimeToSend;
    }

    /** The number of text messages (parts) the body needs; each part costs one credit. */
    public int getMessagesCount() {
        // Before the view exists, the empty body counts as one part.
        return countParts(mBody == null ? "" : mBody.getText().toString());
    }

    /**
     * Each GSM character adds one septet and each extension character adds two. Up to 160 septets
     * fit in one part; beyond that each part holds 153, and (septets + 152) / 153 rounds up. For
     * example, 161 septets gives 313 / 153 = 2 parts, 306 gives 2 and 307 gives 3.
     */
    static int countParts(String body) {
        int septets = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (GSM_CHARS.indexOf(c) >= 0)
                septets++;
            else if (GSM_EXTENSION.indexOf(c) >= 0)
                septets += 2;
            else
                return body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        }
        return septets <= 160 ? 1 : (septets + 152) / 153;
    }
}
