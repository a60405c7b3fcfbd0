package cn.brimetec.chat.kit.contact.model;

import java.io.Serializable;

import cn.wildfirechat.model.UserInfo;

/** A contact in a pick list; travels in intents as a Serializable extra. */
public class ContactModel implements Serializable {
    private final UserInfo userInfo;

    public ContactModel(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
