/*
 * Shows the user's friends in a multiple-choice list. On Next, it passes the checked ones as
 * ContactModels to the hosting MassSendActivity.
 */
package cn.brimetec.chat.kit.masssend;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.model.ContactModel;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.List;

/** Lists the user's contacts to pick several, then hands the picked ones to MassSendActivity. */
public class MassSendFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mass_send, container, false);
        List<ContactModel> contacts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // contacts and names are filled in step, so list position i always matches contacts.get(i)
        // when the picks are read.
        for (UserInfo info : ChatManager.Instance().getMyFriendListInfo(false)) {
            contacts.add(new ContactModel(info));
            names.add(info.displayName);
        }
        ListView contactList = view.findViewById(R.id.contactList);
        // The stock multiple-choice row draws a check mark beside each displayName, which is the
        // only text shown.
        contactList.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_multiple_choice, names));
        // The host must be a MassSendActivity, because the handler casts requireActivity to it. An
        // empty selection is still passed on.
        view.findViewById(R.id.btnNext).setOnClickListener(v -> {
            List<ContactModel> selected = new ArrayList<>();
            SparseBooleanArray checked = contactList.getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                // get(i) is false for any position the list has no record of, so unchecked friends
                // are skipped.
                if (checked.get(i)) {
                    selected.add(contacts.get(i));
                }
            }
            ((MassSendActivity) requireActivity()).startMassSend(selected);
        });
        return view;
    }
}
