/*
 * Stores one outgoing message as a SugarRecord row, holding recipient, body, sender and user IDs,
 * a transaction ID, a scheduling time and a status from the STATUS_ constants.
 */
package com.weltenix.imnotme.db;

import com.orm.SugarRecord;

import java.util.Date;

public class Message extends SugarRecord {
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_ACCEPTED = 4;
    public static final int STATUS_SCHEDULED = 5;
    public static final int STATUS_CANCELED = 6;

    public long timeToSend;
    public String recipient;
    public String body;
    public String senderId;
    /**
     * New messages start as STATUS_SENDING, with sendTime set to the moment of creation.
     */
    public int status = STATUS_SENDING;
    public Date sendTime = new Date();
    public String transactionId;
    public String userId;

    @Override
    public Message clone() {
        Message msg = new Message();
        msg.body = body;
        msg.recipient = recipient;
        msg.senderId = senderId;
        msg.timeToSend = timeToSend;
        msg.status = status;
        msg.sendTime = sendTime;
        msg.transactionId = transactionId;
        msg.userId = userId;
        return msg;
    }
}
