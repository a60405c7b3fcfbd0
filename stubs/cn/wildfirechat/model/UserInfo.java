/* Stand-in for the IM client SDK (no IM server here): a user as the chat kit reads it. */
package cn.wildfirechat.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String uid;
    public String name;
    public String displayName;

    public UserInfo(String uid, String name, String displayName) {
        this.uid = uid;
        this.name = name;
        this.displayName = displayName;
    }
}
