/*
 * Shows the conversation list from MessageStore, opens a conversation's detail screen on tap,
 * deletes conversations through a long-press multi-select mode, and launches the SOS or
 * safe-report dialog from two buttons. The conversations list is filled once in onCreate and later
 * refilled in place by reloadList. Received broadcasts, contact changes and onResume all call
 * reloadList. While multi-select is active, reloadList only sets needRefresh, and the reload runs
 * when the action mode ends, so selected positions keep pointing at the same rows. Contact names
 * are looked up once READ_CONTACTS is granted.
 */
package com.ctc.apps.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.LocationUtil;
import com.ctc.apps.util.PermissionUtil;
import com.ctc.apps.view.BadgeView;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.SosDialogActivity;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;

public class SmsFragment extends BaseFragment implements View.OnClickListener,
        PermissionUtil.PermissionCallback {

    private View rootView;
    private ListView listView;
    private ConversationAdapter adapter;
    private Button sosButton;
    private Button safeButton;

    private MessageStore dao;
    private ArrayList<Message2> conversations;

    /**
     * Static, so it is shared by every instance of this fragment. Only reloadList sets it, when it
     * defers a reload. onResume and onDestroyActionMode clear it before reloading.
     */
    public static boolean needRefresh;

    /**
     * Registered only after READ_CONTACTS is granted and unregistered in onDestroy. Any change
     * under the contacts data URI reloads the whole list, so shown names follow address book edits.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadList();
        }
    };

    /**
     * True from onCreateActionMode until onDestroyActionMode; reloadList checks it to decide
     * whether to defer.
     */
    public boolean inMultiChoice = false;
    /**
     * Kept so the delete dialog's buttons can end the selection; it stays null until the first
     * action mode starts.
     */
    public ActionMode actionMode = null;
    /**
     * Holds list positions, not conversations. They index into conversations, so reloadList waits
     * until the selection ends.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = new MessageStore(getActivity());
        // The adapter reads this same list object, so later reloads use clear and addAll on it
        // instead of replacing it.
        conversations = dao.getConversations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sms, null);
        sosButton = (Button) rootView.findViewById(R.id.btn_sos);
        safeButton = (Button) rootView.findViewById(R.id.btn_safe);
        sosButton.setOnClickListener(this);
        safeButton.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setEmptyView(rootView.findViewById(R.id.empty_view));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions equal list indexes because the adapter reads the same
                // conversations list.
                Message2 msg = conversations.get(position);
                Intent it = new Intent(getActivity(), ConversationDetailActivity.class);
                it.putExtra("address", msg.getAddress());
                it.putExtra("name", msg.getName());
                it.putExtra("addressType", msg.getAddressType());
                // The detail screen receives the conversation's address, name and address type as
                // extras.
                startActivityForResult(it, 1);
            }
        });

        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);

        // A long press starts the modal selection, and multiChoiceListener handles its callbacks.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the permission is already held, or the device runs below Android M,
        // onPermissionGranted runs right away inside this call.
        PermissionUtil.requestPermissions(this,
                0,
                new String[] { Manifest.permission.READ_CONTACTS });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // dispatchResult calls onPermissionGranted only when every result is granted, and
        // onPermissionDenied otherwise.
        PermissionUtil.dispatchResult(requestCode, permissions, grantResults, this);
    }

    private void showDeleteConfirm() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                getActivity());
        dialog.setTitle(getActivity().getString(R.string.attention));
        dialog.setMessage(selectedPositions.size() + "条会话将被删除");
        dialog.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each selected conversation loses every stored message for its address and
                // address type pair.
                for (int i = 0; i < selectedPositions.size(); i++) {
                    int pos = selectedPositions.get(i);
                    Message2 conv = conversations.get(pos);
                    dao.deleteMessagesByAddress(conv.getAddress(), conv.getAddressType());
                }
                // The reload must come after all deletions, because it replaces the entries the
                // positions point at. It waits for finish(), which triggers onDestroyActionMode;
                // that clears the selection and then reloads.
                reloadList();
                actionMode.finish();
            }
        });

        dialog.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel deletes nothing; onDestroyActionMode clears the selection again when
                // finish ends the mode.
                selectedPositions.clear();
                actionMode.finish();
            }
        });

        dialog.show();
    }

    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        // Assigned in onCreateActionMode; onItemCheckedStateChanged writes the selected count into
        // it.
        TextView countView = null;

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectedPositions.clear();
            inMultiChoice = false;
            // A reload deferred during the selection runs here. inMultiChoice is set to false
            // first, otherwise reloadList would only defer again.
            if (needRefresh) {
                needRefresh = false;
                reloadList();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            inMultiChoice = true;
            actionMode = mode;
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.mulit_choice_tip, null);
            mode.setCustomView(v);
            countView = (TextView) v.findViewById(R.id.action_mode_count);
            // Item id 0 is delete and item id 1 is select all; onActionItemClicked matches on
            // these ids.
            menu.add(0, 0, 0, "删除");
            menu.add(0, 1, 1, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == 0) {
                showDeleteConfirm();
            } else if (item.getItemId() == 1) {
                // Checks every row. Each change reaches onItemCheckedStateChanged, which fills
                // selectedPositions.
                for (int i = 0; i < conversations.size(); i++) {
                    listView.setItemChecked(i, true);
                }
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            if (checked) {
                // The contains check keeps each position at most once even if a row is reported
                // checked twice. For example, with 2 of 5 rows checked, select all leaves 5
                // positions, not 7.
                if (!selectedPositions.contains(position)) {
                    selectedPositions.add(position);
                }
            } else {
                // Integer.valueOf makes this remove the value; remove(int) would remove by index
                // instead.
                selectedPositions.remove(Integer.valueOf(position));
            }
            countView.setText(String.valueOf(selectedPositions.size()));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs a reload that was deferred while this fragment was not resumed, or while a
        // selection was active.
        if (needRefresh) {
            needRefresh = false;
            reloadList();
        }
    }

    private void reloadList() {
        // While conversations are selected the list keeps its order: the reload is left to the
        // end of the selection.
        if (inMultiChoice) {
            needRefresh = true;
            return;
        }
        // Refills the shared list in place, then reapplies contact names and notifies the adapter.
        conversations.clear();
        conversations.addAll(dao.getConversations());
        refreshContactNames();
    }

    private void refreshContactNames() {
        for (Message2 msg : conversations) {
            // Names are looked up by each conversation's address and overwrite whatever name the
            // store returned.
            String name = ContactsHelper.getInstance(getContext()).lookupName(msg.getAddress());
            msg.setName(name);
        }
        // Called only after all names are set, so the list redraws once with every name in place.
        adapter.notifyDataSetChanged();
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Either the received-message action or the refresh action leads to handleReceive and a
        // reload.
        IntentFilter intentFilter = new IntentFilter("com.ctc.csmsv2bluetooth.intent.action.receive_sms");
        intentFilter.addAction("android.intent.action.csms.refresh_list");
        return intentFilter;
    }

    @Override
    protected void handleReceive(Context context, Intent intent) {
        reloadList();
    }

    class ConversationAdapter extends BaseAdapter {

        /**
         * One holder field is shared by all rows; every getView call reassigns it before use.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            // Returns zero for a null list so the empty view shows instead of failing.
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.inbox_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.receive_time);
                holder.messageView = (TextView) convertView.findViewById(R.id.msg);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_msg_type);
                // The unread badge is anchored to the message text view.
                holder.unreadBadge = new BadgeView(getActivity(), holder.messageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Message2 item = conversations.get(position);
            holder.nameView.setText(item.getName());
            holder.timeView.setText(DateUtil.millisToRelative(item.getDate()));

            // 类型 3 为草稿
            if (item.getType() == 3) {
                // A draft's body is shown after a colored draft marker built with Html.fromHtml.
                holder.messageView.setText(Html.fromHtml("<font color='#CD0000'>[草稿]</font>"
                        + item.getBody()));
            } else {
                String body = item.getBody();
                // Other bodies pass through LocationUtil.toDisplayText before display.
                holder.messageView.setText(LocationUtil.toDisplayText(body));
            }

            int addrType = item.getAddressType();
            // Address types 2, 6, 10 and 99 get their own avatars; any other value keeps this
            // default.
            int resId = R.drawable.icon_avatar_beidou;
            switch (addrType) {
                case 2:
                    resId = R.drawable.icon_avatar_cell;
                    break;
                case 6:
                    resId = R.drawable.icon_avatar_web;
                    break;
                case 10:
                    resId = R.drawable.icon_avatar_wechat;
                    break;
                case 99:
                    resId = R.drawable.icon_avatar_hq;
                    break;
                default:
                    break;
            }

            holder.typeIcon.setImageResource(resId);
            // The unread count is queried from the store each time a row is bound.
            int unreadCount = dao.countUnreadByAddress(item.getAddress(), item.getAddressType());
            convertView.setTag(R.id.key_new_message_count, unreadCount);
            // Zero hides the badge, so a recycled row never keeps an earlier row's count.
            if (unreadCount != 0) {
                holder.unreadBadge.setText(String.valueOf(unreadCount));
                holder.unreadBadge.showBadge();
            } else {
                holder.unreadBadge.hideBadge();
            }

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView timeView;
            TextView messageView;
            ImageView typeIcon;
            BadgeView unreadBadge;
        }
    };

    @Override
    public void onClick(View v) {
        String title;
        int type;
        // Any click other than the SOS button counts as a safe report: type 1 is SOS and type 0 is
        // safe.
        if (v.getId() == R.id.btn_sos) {
            type = 1;
            title = getString(R.string.sos_alert);
        } else {
            type = 0;
            title = getString(R.string.safe_report);
        }
        SosDialogActivity.launch(getActivity(), title, type);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The observer is registered only while attached to an activity. Names are refreshed
        // either way.
        if (getActivity() != null) {
            getActivity().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true,
                    contactObserver);
        }
        refreshContactNames();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(contactObserver);
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Without the permission, names stay as MessageStore returned them.
        Toast.makeText(getActivity(), "没有通讯录权限不能显示联系人姓名！", Toast.LENGTH_SHORT).show();
    }
}
