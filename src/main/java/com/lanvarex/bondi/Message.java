/*
 * Plain data holder for one chat message: sender and receiver ids, a type with text or a media
 * URL, a timestamp and a status. The no-argument constructor and public fields suit mappers that
 * create an empty object and then set fields by name.
 */
package com.lanvarex.bondi;

public class Message {

    public String messageId;
    public String senderId;
    public String receiverId;
    public String type;
    public String text;
    public String mediaUrl;
    public long timestamp;
    public String status;

    public Message() {
    }

    public Message(
            String messageId,
            String senderId,
            String receiverId,
            String type,
            String text,
            String mediaUrl,
            long timestamp,
            String status
    ) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.type = type;
        this.text = text;
        this.mediaUrl = mediaUrl;
        this.timestamp = timestamp;
        this.status = status;
    }
}
