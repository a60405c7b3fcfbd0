/* Stand-in for the IM client SDK (no IM server here): a stored message; travels in intents as a Parcelable. */
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.model.Conversation;

public class Message implements Parcelable {
    public int messageId;
    public Conversation conversation;
    public String sender;
    public MessageContent content;
    public boolean played;

    public Message() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeParcelable(conversation, flags);
        dest.writeString(sender);
        dest.writeInt(played ? 1 : 0);
        if (content instanceof FileMessageContent) {
            FileMessageContent file = (FileMessageContent) content;
            dest.writeString("file");
            dest.writeString(file.getName());
            dest.writeLong(file.getSize());
            dest.writeString(file.localPath);
            dest.writeString(file.remoteUrl);
        } else {
            dest.writeString("text");
            dest.writeString(((TextMessageContent) content).getContent());
        }
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            Message message = new Message();
            message.messageId = in.readInt();
            message.conversation = in.readParcelable(Conversation.class.getClassLoader());
            message.sender = in.readString();
            message.played = in.readInt() == 1;
            message.content = "file".equals(in.readString())
                    ? new FileMessageContent(in.readString(), in.readLong(), in.readString(), in.readString())
                    : new TextMessageContent(in.readString());
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
