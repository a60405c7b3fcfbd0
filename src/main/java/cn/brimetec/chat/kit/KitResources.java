package cn.brimetec.chat.kit;

/** The kit's resources under the names its classes use. */
public final class KitResources {
    private KitResources() {
    }

    public static final class Id {
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int contactList = R.id.contactList;
        public static final int btnNext = R.id.btnNext;
        public static final int etMessage = R.id.etMessage;
        public static final int btnSend = R.id.btnSend;
        public static final int rootLayout = R.id.rootLayout;
        public static final int rootView = R.id.rootView;
        public static final int tbsContainer = R.id.tbsContainer;
        public static final int ivLogo = R.id.ivLogo;
        public static final int tvBadge = R.id.tvBadge;
        public static final int payTypeGroup = R.id.payTypeGroup;
        public static final int rbAlipay = R.id.rbAlipay;
        public static final int rbDirect = R.id.rbDirect;
        public static final int btnSubmit = R.id.btnSubmit;
        public static final int tvBatch = R.id.tvBatch;
        public static final int etUids = R.id.etUids;
        public static final int tvUserCount = R.id.tvUserCount;
        public static final int tvTotalAmount = R.id.tvTotalAmount;
        public static final int tvResult = R.id.tvResult;
        public static final int btnCheck = R.id.btnCheck;
        public static final int btnPay = R.id.btnPay;
    }

    public static final class Layout {
        public static final int activityMassSend = R.layout.activity_mass_send;
        public static final int fragmentMassSend = R.layout.fragment_mass_send;
        public static final int activityMassSendEditor = R.layout.activity_mass_send_editor;
        public static final int activityConversation = R.layout.activity_conversation;
        public static final int activityTest = R.layout.activity_test;
        public static final int activityVip = R.layout.activity_vip;
        public static final int activityBatchVip = R.layout.activity_batch_vip;
        public static final int activity_tbs_file_reader = R.layout.activity_tbs_file_reader;
    }

    public static final class Drawables {
        public static final int mic_volume_0 = R.drawable.mic_volume_0;
        public static final int mic_volume_1 = R.drawable.mic_volume_1;
        public static final int mic_volume_2 = R.drawable.mic_volume_2;
        public static final int mic_volume_3 = R.drawable.mic_volume_3;
        public static final int mic_volume_4 = R.drawable.mic_volume_4;
        public static final int mic_volume_5 = R.drawable.mic_volume_5;
        public static final int mic_volume_6 = R.drawable.mic_volume_6;
        public static final int mic_volume_7 = R.drawable.mic_volume_7;
        public static final int mic_volume_8 = R.drawable.mic_volume_8;
        public static final int mic_volume_9 = R.drawable.mic_volume_9;
        public static final int mic_volume_10 = R.drawable.mic_volume_10;
        public static final int mic_muted = R.drawable.mic_muted;
    }

    public static final class StringRes {
        public static final int networkUnavailable = R.string.network_unavailable;
    }

    public static final class Raw {
        public static final int paySuccess = R.raw.pay_success;
    }

    public static final class Anim {
        public static final int activityEnter = R.anim.activity_enter;
        public static final int activityExit = R.anim.activity_exit;
    }
}
