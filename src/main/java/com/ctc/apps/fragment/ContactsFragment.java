/*
 * Lists the device's phone-number contacts in a searchable, letter-indexed list and lets the user
 * add, edit, delete, message or pick them. After the contacts permissions are granted,
 * queryContacts starts an asynchronous provider query. ContactQueryHandler then fills the shared
 * contacts list, and refreshList rebuilds the letter index and copies that list into
 * ContactsAdapter. Search text, side bar touches and the row buttons act on the adapter's copy.
 * Writes go through ContactsHelper, and a content observer on the contacts URI re-runs the query.
 * checkedStates and selectedContacts hold position-keyed selections, scrollPosition gives the row
 * to show after a reload, and the host intent's action decides pick mode before the query begins.
 */
package com.ctc.apps.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.ctc.apps.data.Message2;
import com.ctc.apps.model.Contact;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.PermissionUtil;
import com.ctc.csmsv2bluetooth.SelectPhotoActivity;
import com.ctc.csmsv2bluetooth.SendMsgActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is its own listener for search text, search bar actions, side bar touches,
 * permission results and add clicks, so all these callbacks share the fields below.
 */
@SuppressWarnings("WeakerAccess")
public class ContactsFragment extends Fragment implements TextWatcher, View.OnClickListener,
        OnQuickSideBarTouchListener,
        PermissionUtil.PermissionCallback, MaterialSearchBar.OnSearchActionListener {

    /**
     * The host activity, captured in onCreate and used for the resolver, the intent, setting
     * results and finishing.
     */
    private Activity activity;

    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private MaterialSearchBar searchBar;
    private ContentLoadingProgressBar progressBar;

    private ContactsAdapter contactsAdapter;
    private QuickSideBarTipsView sideBarTips;

    /**
     * Maps each index head (an uppercase letter, or "#" for anything else) to the position of its
     * first contact in the sorted contacts list. buildLetterIndex fills it, and it is read when
     * the side bar letter changes.
     */
    private HashMap<String, Integer> letterPositions;
    private QuickSideBarView sideBar;

    /**
     * Both flags come from the host intent's action in onViewCreated: pickMode is set by either
     * pick action, singlePick only by the single-pick one.
     */
    private boolean pickMode = false;
    private boolean singlePick = false;

    /**
     * Master list of loaded contacts, cleared and refilled by each query. The adapter keeps its
     * own copy, so filtering never shrinks this list.
     */
    private ArrayList<Contact> contacts;

    /**
     * Search text as it was before the latest edit, kept so afterTextChanged can skip filtering
     * when the text did not really change.
     */
    private String lastSearchText;
    /**
     * Becomes true when the tips fade-out finishes and false when a fade starts. The animator is
     * cancelled only while this is false.
     */
    private boolean tipsHidden;
    /**
     * 0 loads every number, 1 only numbers of at most 7 characters, and 2 only longer ones. It is
     * read from the intent extra in pick mode and is otherwise 0.
     */
    private int contactsType;
    /**
     * Photo view of the most recently opened contact dialog, reached later by onActivityResult and
     * getPhotoBytes. Its Boolean tag decides whether a photo is saved.
     */
    ImageView photoView = null;

    @SuppressWarnings("FieldCanBeLocal")
    private EmptyStateListener listener;

    @SuppressWarnings("FieldCanBeLocal")
    private ViewPropertyAnimator tipsAnimator;

    public interface EmptyStateListener {
        void onEmptyStateChanged(boolean isEmpty);
    }

    /**
     * Contacts checked during the long-press action mode, keyed by adapter position and emptied
     * when the action mode ends.
     */
    SparseArray<Contact> selectedContacts = new SparseArray<>();
    private ContentResolver resolver;
    private AsyncQueryHandler queryHandler;

    /**
     * Pick-mode checkbox state by adapter position, read by getSelectedContacts.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Row to scroll to on the next reload. It is set after a save, or from the first visible row
     * before a delete.
     */
    private int scrollPosition = 0;

    private String[] permissions;
    final int permissionRequestCode;


    /**
     * Request code 1 is matched in onPermissionGranted, and the read and write contact permissions
     * are requested together.
     */
    public ContactsFragment() {
        letterPositions = new HashMap<>();
        permissionRequestCode = 1;
        permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
        };
    }

    /**
     * The observer is built during construction, so its Handler binds to the constructing thread's
     * looper and onChange runs there. It is registered in onCreate for the contacts URI and its
     * descendants, and each notified change reloads using the current contactsType.
     */
    public ContentObserver contactObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            queryContacts(contactsType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resolver = activity.getContentResolver();
        contacts = new ArrayList<>();
        activity.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactObserver);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contacts_book_fragment, null);

        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progressBar);
        listView = (ListView) rootView.findViewById(R.id.lv_contacts);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        searchBar = (MaterialSearchBar) rootView.findViewById(R.id.search_bar);
        searchBar.setOnSearchActionListener(this);
        searchBar.addTextChangeListener(this);
        sideBar = (QuickSideBarView) rootView.findViewById(R.id.quickSideBarView);
        sideBarTips = (QuickSideBarTipsView) rootView.findViewById(R.id.quickSideBarTipsView);

        sideBar.setOnQuickSideBarTouchListener(this);

        // Needs sideBar to be assigned first. On first creation contacts is still empty, so the
        // side bar gets no letters until refreshList runs.
        buildLetterIndex();

        return rootView;
    }

    /**
     * Sorts contacts in place by Contact's natural order, then walks the list once. For each new
     * head it records the index where that head first appears and appends the head to the side bar
     * letters. The head is the first character of pinyin, which must be non-empty, and anything
     * outside 'A'..'Z' becomes "#". Example: sorted pinyins "AN", "AO", "BAI", "9X" give A→0, B→2,
     * #→3 and letters [A, B, #]. A later non-letter head keeps the first "#" position.
     */
    private void buildLetterIndex() {
        letterPositions.clear();

        int index = 0;
        String head;
        ArrayList<String> letters = new ArrayList<>();
        Collections.sort(contacts);
        for (Contact c : contacts) {
            head = c.pinyin.substring(0, 1);
            char ch = head.charAt(0);
            if (ch < 'A' || ch > 'Z') {
                head = "#";
            }
            if (!letterPositions.containsKey(head)) {
                letterPositions.put(head, index);
                letters.add(head);
            }
            index++;
        }
        sideBar.setLetters(letters);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the two pick actions change the defaults. Any other action leaves a plain browsing
        // list with contactsType 0.
        String action = activity.getIntent().getAction();
        contactsType = 0;
        if ("com.ctc.csmsv2bluetooth.intent.action.singlepick".equals(action)
                || "com.ctc.csmsv2bluetooth.intent.action.multipick".equals(action)) {
            pickMode = true;
            contactsType = activity.getIntent().getIntExtra("contacts_type", 0);
            singlePick = "com.ctc.csmsv2bluetooth.intent.action.singlepick".equals(action);
        }
        // The handler is created before the permission request because the grant callback calls
        // queryContacts, which starts its query through this handler.
        queryHandler = new ContactQueryHandler(this, resolver);
        setupListView();

        PermissionUtil.requestPermissions(this, permissionRequestCode, permissions);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity host = getActivity();
        // A host that implements EmptyStateListener is told whenever the search bar opens or
        // closes.
        if (host instanceof EmptyStateListener) {
            setListener((EmptyStateListener) host);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so change notifications stop once the fragment
        // is destroyed.
        activity.getContentResolver().unregisterContentObserver(contactObserver);
    }

    public void setListener(EmptyStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastSearchText = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        String txt = s.toString();
        // Example: replacing "ab" with an identical "ab" leaves the list alone, while going from
        // "ab" to "abc" filters again.
        if (!lastSearchText.contentEquals(txt)) {
            filterContacts(txt);
        }
    }


    /**
     * An empty filter restores every loaded contact. Otherwise a contact matches when its number
     * or name contains the filter as typed, or its pinyin contains the upper-cased filter. For
     * example, "ab" matches pinyin "ABC", but name matches are case-sensitive. Results keep
     * master-list order and pass through setContacts, which scrolls back to the top and clears
     * pick checks.
     */
    private void filterContacts(String filter) {
        if (TextUtils.isEmpty(filter)) {
            contactsAdapter.setContacts(contacts);
            return;
        }

        ArrayList<Contact> searchResult = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.address.contains(filter) || c.name.contains(filter)
                    || c.pinyin.contains(filter.toUpperCase())) {
                searchResult.add(c);
            }
        }
        contactsAdapter.setContacts(searchResult);
    }

    /**
     * Moves the tips bubble to the touched letter and jumps the list to that letter's first
     * position in the sorted contacts list. A letter with no entry in letterPositions only updates
     * the bubble.
     */
    @Override
    public void onLetterChanged(String letter, int position, float y) {

        sideBarTips.setText(letter, position, y);

        if (letterPositions.containsKey(letter)) {
            listView.setSelection(letterPositions.get(letter));
        }
    }

    /**
     * Any unfinished fade is cancelled first, on press or on release. Cancelling a
     * ViewPropertyAnimator also skips its end action, so a new press keeps the tips visible at
     * full opacity. On release the tips fade to transparent over 300 ms and become invisible only
     * if the fade completes. The animator is taken from sideBarTips once and then reused.
     */
    @Override
    public void onLetterTouching(boolean isMousePressed) {

        if (!tipsHidden && tipsAnimator != null) {
            tipsAnimator.cancel();

        }
        if (tipsAnimator == null) {
            tipsAnimator = sideBarTips.animate();
        }

        if (isMousePressed) {
            sideBarTips.setAlpha(1f);
            sideBarTips.setVisibility(View.VISIBLE);
        } else {
            tipsAnimator.alpha(0f)
                    .setDuration(300)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            tipsHidden = false;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {

                            sideBarTips.setVisibility(View.INVISIBLE);
                            tipsHidden = true;
                        }
                    })
                    .start();
        }
    }

    /**
     * Opening search switches the empty text to the no-results message, and closing it switches
     * back to the no-contacts message. The listener receives the same flag.
     */
    @Override
    public void onSearchStateChanged(boolean inSearch) {
        if (listener != null) {
            listener.onEmptyStateChanged(inSearch);
        }

        int resId = inSearch ? R.string.tip_no_result : R.string.tip_no_contact;

        emptyView.setText(resId);
    }

    /**
     * Only hides the soft keyboard, because filtering already happens as the text changes.
     */
    @Override
    public void onSearchConfirmed(CharSequence text) {
        Context context = getContext();
        if (context != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onButtonClicked(int buttonCode) {

    }

    /**
     * Writes the contact through ContactsHelper. contactId -1 inserts and any other value updates.
     * An empty photo array means the contact is saved without a photo. An update replaces the
     * number stored as oldNumber.
     */
    protected void saveContact(String name, String phone, long contactId, String oldNumber) {
        byte[] photo = getPhotoBytes();
        if (photo.length == 0) {
            if (contactId != -1) {
                ContactsHelper.getInstance(getActivity()).updateContact(name, phone, contactId, oldNumber);
            } else {
                ContactsHelper.getInstance(getActivity()).insertContact(name, phone);
            }
        } else {
            if (contactId != -1) {
                ContactsHelper.getInstance(getActivity()).updateContactWithPhoto(name, phone, contactId, photo, oldNumber);
            } else {
                ContactsHelper.getInstance(getActivity()).addContactWithPhoto(name, phone, photo);

            }
        }
    }

    /**
     * Encodes whatever the dialog's photo view currently shows as PNG bytes, unless its tag marks
     * the default photo. It needs showContactDialog to have set photoView with a Boolean tag, and
     * the drawable must be a BitmapDrawable for the cast to succeed.
     */
    private byte[] getPhotoBytes() {
        // The tag is true while the default photo is shown
        if ((boolean) photoView.getTag()) {
            return new byte[0];
        }

        BitmapDrawable bitmapDrawable = (BitmapDrawable) photoView.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Any view that uses this fragment as its click listener opens the dialog empty, in add mode.
     */
    @Override
    public void onClick(View v) {
        showContactDialog(null);
    }

    /**
     * One dialog serves both adding (contact null) and editing. Its photo view becomes photoView,
     * so a photo chosen in SelectPhotoActivity is applied to it in onActivityResult. Save
     * validates the input, updates the in-memory list and calls saveContact. Outside touches are
     * disabled, so the dialog closes only on a valid save or on cancel.
     */
    public void showContactDialog(final Contact contact) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getResources().getString(R.string.new_contact));
        View dialogView = View.inflate(getActivity(), R.layout.add_contact, null);
        final Button btnSave = (Button) dialogView.findViewById(R.id.save);
        final Button btnCancel = (Button) dialogView.findViewById(R.id.cancel_add_contact);
        final ImageView photo = (ImageView) dialogView.findViewById(R.id.iv_contact_photo);

        // A contact with a stored photo shows its cached avatar bytes, and decodePhoto falls back
        // to the default image when those bytes are absent. A false tag marks the photo for
        // saving.
        if (contact != null && contact.photoId != 0) {
            photo.setTag(false);
            photo.setImageBitmap(decodePhoto(contact.avatar));
        } else {
            photo.setTag(true);
            photo.setImageResource(R.drawable.ic_contact_photo);
        }
        photoView = photo;
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0, which onActivityResult does not check.
                startActivityForResult(new Intent(getActivity(), SelectPhotoActivity.class), 0);
            }
        });
        final EditText etName = (EditText) dialogView.findViewById(R.id.name);
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Consumes Enter key events on the name field. Actions reported without a key
                // event are not consumed and fall through to default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        final EditText etNumber = (EditText) dialogView.findViewById(R.id.contact_address);
        if (contact != null) {
            etName.setText(contact.name);
            etNumber.setText(contact.address);
            // Replaces the title set above when editing.
            dialog.setTitle(getResources().getString(R.string.edit_contact));


        }

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the name is trimmed. The number is validated exactly as typed.
                String name = etName.getText().toString().trim();
                String phone = etNumber.getText().toString();
                // -1 marks a new contact for saveContact.
                long contactId = (contact == null) ? -1 : contact.contactId;

                // Checks run in order, and the first failure shows a toast and keeps the dialog
                // open. Numbers starting with 0 are refused. Numbers of up to 7 characters must be
                // all digits and at most 2097151, and longer ones must pass isMobileNumber. The
                // digit check comes before the parseInt branches, so parseInt never sees letters,
                // and 7 digits cannot overflow an int. Example: "3000000" fails the upper bound,
                // "12a" fails the digit check, and an 11-digit number goes to isMobileNumber.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getActivity(), "姓名不能为空", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getActivity(), "号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (phone.matches("^[0]+[0-9]*")) {
                    Toast.makeText(getActivity(), "请输入正确的号码", Toast.LENGTH_SHORT).show();
                } else if (phone.length() <= 7 && !TextUtils.isDigitsOnly(phone)) {
                    Toast.makeText(getActivity(), "请输入正确的号码", Toast.LENGTH_SHORT).show();
                } else if (phone.length() <= 7 && Integer.parseInt(phone) > 2097151) {
                    Toast.makeText(getActivity(), "北斗号不能大于2097151", Toast.LENGTH_SHORT).show();
                } else if (phone.length() < 7 && Integer.parseInt(phone) < 1) {
                    Toast.makeText(getActivity(), "北斗号不能小于1", Toast.LENGTH_SHORT).show();
                } else if (phone.length() > 7 && !ContactsHelper.isMobileNumber(phone)) {
                    Toast.makeText(getActivity(), "请输入正确的号码", Toast.LENGTH_SHORT).show();
                } else {
                    // For an edit, the existing Contact is changed in place, and the adapter's
                    // list sees the change because refreshList copies only the list, not the
                    // objects. A new contact is appended. Everything is then re-sorted so
                    // scrollPosition gets the saved contact's index for the next reload.
                    Contact c = contact;
                    if (c == null) {
                        c = new Contact(name, phone);
                        contacts.add(c);
                    }

                    c.name = name;
                    c.address = phone;
                    c.pinyin = ContactsHelper.buildSearchKey(name);
                    Collections.sort(contacts);
                    scrollPosition = contacts.indexOf(c);

                    // rawNumber is never changed here, so when editing it still holds the number
                    // as first read from the provider.
                    saveContact(name, phone, contactId, c.rawNumber);
                    dialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            int photoResId = data.getIntExtra("photoResId", R.drawable.ic_contact_photo);
            photoView.setImageResource(photoResId);
            photoView.setTag(false);
        }
    }

    /**
     * Returns the provider photo or, when ContactsHelper yields none, the decoded default image.
     * It runs on the adapter's photo threads.
     */
    public Bitmap getContactPhoto(long contactId) {
        ContactsHelper contactsHelper = ContactsHelper.getInstance(activity);
        Bitmap bitmap = contactsHelper.loadPhoto(contactId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_photo);
        }
        return bitmap;
    }

    /**
     * Walks checkedStates in ascending position order and collects only the entries still checked,
     * looking each up in the adapter's current list. Example: states {1: true, 4: false, 6: true}
     * return the contacts at rows 1 and 6. This works because setContactsAt clears the states
     * whenever the positions change meaning.
     */
    protected ArrayList<Contact> getSelectedContacts() {
        ArrayList<Contact> selected = new ArrayList<>();
        int key;
        for (int i = 0; i < checkedStates.size(); i++) {
            key = checkedStates.keyAt(i);
            if (checkedStates.valueAt(i)) {
                selected.add(contactsAdapter.contacts.get(key));
            }
        }
        return selected;
    }

    /**
     * Long presses start the modal multi-choice action mode used for deletion, while plain taps
     * reach the item click listener below.
     */
    private void setupListView() {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder) view.getTag();
                // A tap flips the row checkbox and stores the new state by position. In
                // single-pick mode the first tap finishes the activity at once, returning the
                // picked list under picked_contacts with result code RESULT_FIRST_USER + 1.
                holder.checkBox.toggle();
                checkedStates.put(position, holder.checkBox.isChecked());
                if (singlePick) {
                    ArrayList<Contact> picked = getSelectedContacts();
                    Intent rIntent = new Intent();
                    rIntent.putExtra("picked_contacts", picked);
                    activity.setResult(Activity.RESULT_FIRST_USER + 1, rIntent);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Drives the long-press deletion mode. Each check change updates selectedContacts and the
     * count view, the delete item removes every selected number through ContactsHelper, and
     * select-all checks every row.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        TextView countView = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // countView is set only here, so onItemCheckedStateChanged depends on the action mode
            // having been created first.
            View v = LayoutInflater.from(activity).inflate(R.layout.mulit_choice_tip, null);
            TextView title = (TextView) v.findViewById(R.id.action_mode_title);
            title.setText("选择要删除的联系人");
            mode.setCustomView(v);
            countView = (TextView) v.findViewById(R.id.action_mode_count);
            menu.add(Menu.NONE, 0, 0, "删除");
            menu.add(Menu.NONE, 1, 1, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false reports that no update was
            // made.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ContactsHelper contactsHelper;
            if (item.getItemId() == 0) {
                // Remembers the scroll spot for the reload that follows the deletions.
                scrollPosition = listView.getFirstVisiblePosition();
                for (int i = 0; i < selectedContacts.size(); i++) {
                    int pos = selectedContacts.keyAt(i);
                    contactsHelper = ContactsHelper.getInstance(activity);
                    contactsHelper.deleteContactPhone(selectedContacts.get(pos).contactId
                            , selectedContacts.get(pos).rawNumber);
                }
                mode.finish();
                return true;
            }

            if (item.getItemId() == 1) {
                // For every row whose state changes, setItemChecked reports back through
                // onItemCheckedStateChanged, which fills selectedContacts and updates the count.
                for (int i = 0; i < contactsAdapter.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also runs after a delete, because mode.finish ends the action mode.
            selectedContacts.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                // Keys are positions in the adapter's current list, taken when the row is checked.
                selectedContacts.put(position, contactsAdapter.contacts.get(position));
            } else {
                selectedContacts.remove(position);
            }
            countView.setText(String.valueOf(selectedContacts.size()));
        }
    };


    /**
     * Multi-pick hands back the checked contacts; otherwise the result carries no data.
     */
    public void finishWithResult() {
        Intent rIntent = (pickMode && !singlePick) ? new Intent().putExtra("picked_contacts", getSelectedContacts()) : null;
        activity.setResult(Activity.RESULT_FIRST_USER + 1, rIntent);
        activity.finish();
    }

    /**
     * Queries the phone data rows, one per stored number, in the column order onQueryComplete
     * reads by index: id, name, number, photo id, then a sort or index label (SORT_KEY_PRIMARY
     * before KitKat, phonebook_label after). contactsType 1 keeps numbers whose stored text is at
     * most 7 characters and 2 keeps longer ones. Any other value leaves the selection empty and
     * adds no restriction. The length counts the raw stored text, so spaces, dashes or a +86
     * prefix count before onQueryComplete strips them.
     */
    private void queryContacts(int contactsType) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
            };
        } else {
            projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                    "phonebook_label"
            };
        }
        String selection = "";
        switch (contactsType) {
            case 0:
                selection = "";
                break;
            case 1:
                selection = "length(data1) <= 7";
                break;
            case 2:
                selection = "length(data1) > 7";
                break;
            default:
                break;
        }
        // Uses the localized collation, ascending. The duplicate check in onQueryComplete compares
        // only neighbouring rows, so it relies on this order.
        final String sortOrder = "sort_key COLLATE LOCALIZED asc";

        // Token 0 with a null cookie. The result arrives in ContactQueryHandler.onQueryComplete.
        queryHandler.startQuery(0, null, uri, projection, selection, null, sortOrder);
    }

    /**
     * Holds the fragment weakly, so a running query does not keep a destroyed fragment in memory.
     * If the reference has been cleared, the result is dropped and only the cursor is closed.
     */
    private static class ContactQueryHandler extends AsyncQueryHandler {

        private WeakReference<ContactsFragment> fragmentRef;

        public ContactQueryHandler(ContactsFragment fragment, ContentResolver cr) {
            super(cr);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (fragmentRef.get() != null) {
                ContactsFragment fragment = fragmentRef.get();
                // The list is cleared even for a null or empty cursor, so refreshList then shows
                // the empty state.
                fragment.contacts.clear();

                if (cursor != null && cursor.getCount() > 0) {
                    String lastName = "";
                    String lastNumber = "";
                    String number;

                    long contactId;
                    String name;
                    String numberInDB;
                    int photoId;
                    String sortKey;

                    // Columns are read by position, which must match the projection order in
                    // queryContacts.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        contactId = cursor.getLong(0);
                        name = cursor.getString(1);
                        numberInDB = cursor.getString(2);
                        photoId = cursor.getInt(3);
                        sortKey = cursor.getString(4);
                        // Strip the +86 prefix, spaces and dashes
                        number = numberInDB.replaceAll("\\+86| |-", "");
                        // Skip a row repeating the previous name and number
                        if (lastName.equals(name) && lastNumber.equals(number)) {
                            // Example: "+86 12-34" followed by "1234" under the same name
                            // normalise alike, so only the first row is kept.
                            continue;
                        }

                        // Only numbers accepted by one of the two ContactsHelper checks are
                        // listed. Rejected rows still update lastName and lastNumber below.
                        if (ContactsHelper.isValidNumber(number) || ContactsHelper.isMobileNumber(number)) {
                            Contact contact = new Contact(contactId, name, number);
                            contact.rawNumber = numberInDB;
                            contact.photoId = photoId;
                            contact.sortKey = sortKey;
                            contact.pinyin = ContactsHelper.buildSearchKey(name);
                            fragment.contacts.add(contact);
                        }
                        lastName = name;
                        lastNumber = number;
                    }
                }
                // Runs on the thread that created the handler in onViewCreated.
                fragment.refreshList();
            }
            // The cursor is closed whether or not the fragment is still alive.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the index, hides the progress bar and attaches the empty view only now, so the
     * empty text cannot appear before the first load. The adapter always receives a copy of
     * contacts, because setContactsAt clears its own list before adding, which would wipe the
     * source if both were the same list. Later loads keep the adapter, replace its rows and scroll
     * to scrollPosition.
     */
    private void refreshList() {
        buildLetterIndex();
        progressBar.hide();
        listView.setEmptyView(emptyView);

        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter(new ArrayList<>(contacts));
            listView.setAdapter(contactsAdapter);
        } else {
            contactsAdapter.setContactsAt(new ArrayList<Contact>(contacts), scrollPosition);
        }
    }

    class ContactsAdapter extends BaseAdapter {
        /**
         * Unbounded pool used only for photo loads; threads are created on demand.
         */
        ExecutorService photoExecutor = Executors.newCachedThreadPool();
        private ArrayList<Contact> contacts;

        /**
         * Scratch holder for the row being bound, valid only during one getView call.
         */
        private ViewHolder currentHolder;

        public ContactsAdapter(ArrayList<Contact> contacts) {
            this.contacts = contacts;
        }

        public void setContacts(ArrayList<Contact> contacts) {
            setContactsAt(contacts, 0);
        }

        /**
         * Replaces contents in place, keeping the same list object, then scrolls to index. The
         * pick-mode checks are keyed by position in the old contents, so they are cleared.
         */
        public void setContactsAt(ArrayList<Contact> contacts, int index) {
            if (this.contacts == null) {
                this.contacts = new ArrayList<>(contacts);
            } else {
                this.contacts.clear();
                this.contacts.addAll(contacts);
            }
            checkedStates.clear();
            notifyDataSetChanged();
            listView.setSelection(index);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, matching the position keys used for selection.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                currentHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.list_contacts_item, null);
                currentHolder.photoView = (ImageView) convertView.findViewById(R.id.iv_contact_photo);
                currentHolder.nameView = (TextView) convertView.findViewById(R.id.contacts_name);
                currentHolder.numberView = (TextView) convertView.findViewById(R.id.contacts_num);
                currentHolder.typeView = (TextView) convertView.findViewById(R.id.contacts_type);
                currentHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                currentHolder.editLayout = (LinearLayout) convertView.findViewById(R.id.ll_edit);
                currentHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete_contact);
                currentHolder.editButton = (ImageButton) convertView.findViewById(R.id.btn_edit_contact);
                currentHolder.smsButton = (ImageButton) convertView.findViewById(R.id.btn_write_sms);
                convertView.setTag(currentHolder);
            }
            currentHolder = (ViewHolder) convertView.getTag();
            final Contact contact = contacts.get(position);
            // The tag lets loadPhotoAsync find this row later. A row rebound to another contact is
            // retagged, so a late load for the old contact does not find it.
            currentHolder.photoView.setTag(contact);
            // Reset first so a recycled row never keeps the previous contact's photo.
            currentHolder.photoView.setImageResource(R.drawable.ic_contact_photo);
            if (contact.photoId != 0) {
                // contact.avatar holds PNG bytes cached by an earlier async load, so later binds
                // decode them instead of querying again.
                if (contact.avatar != null) {
                    currentHolder.photoView.setImageBitmap(decodePhoto(contact.avatar));
                } else {
                    loadPhotoAsync(contact);
                }
            }

            currentHolder.nameView.setText(contact.name);
            currentHolder.numberView.setText(contact.address);
            // Picks one of two type labels, depending on whether isMobileNumber accepts the
            // number.
            String numberType = ContactsHelper.isMobileNumber(contact.address) ? "手机号" : "北斗号";
            currentHolder.typeView.setText(numberType);

            // Listeners are set on every bind because rows are recycled and each closure captures
            // this position and contact.
            currentHolder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the message screen prefilled with this contact as a Message2, with
                    // send_type 2.
                    Intent intent = new Intent(activity, SendMsgActivity.class);
                    Message2 msg = new Message2(contact.address, contact.name);
                    intent.putExtra("send_type", 2);
                    intent.putExtra("message", msg);
                    startActivity(intent);
                }
            });

            currentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(position);
                }
            });
            currentHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDialog(contacts.get(position));
                }
            });

            // Hides the edit, delete and message buttons in both pick modes.
            currentHolder.editLayout.setVisibility(pickMode ? View.GONE : View.VISIBLE);
            currentHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDialog(contacts.get(position));
                }
            });

            // Checkboxes show only in multi-pick mode.
            currentHolder.checkBox.setVisibility((pickMode & !singlePick) ? View.VISIBLE : View.GONE);
            // The new listener is installed before setChecked below, so restoring the state cannot
            // fire the previous position's listener with this row's value.
            currentHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates.put(position, isChecked);
                }
            });
            // Restores the state stored for this position, or false if none. Single-pick skips
            // this because its rows show no checkbox.
            if (!singlePick) {
                currentHolder.checkBox.setChecked(checkedStates.get(position));
            }
            return convertView;
        }

        /**
         * Loads the photo on a pool thread. If the row tagged with this contact is still found, it
         * caches the photo as PNG bytes in contact.avatar and posts the bitmap to that view on the
         * UI thread. If no row is found the photo is not cached, so the next bind loads it again.
         * Any exception is printed and the row keeps the default photo.
         */
        void loadPhotoAsync(final Contact contact) {
            photoExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap photo = getContactPhoto(contact.contactId);
                        // The row's photo view is tagged with its contact
                        final ImageView imageView = (ImageView) listView.findViewWithTag(contact);
                        if (imageView != null && photo != null) {
                            contact.avatar = encodePhoto(photo);
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(photo);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        /**
         * Row views looked up once per inflated row and reused through the row view's tag.
         */
        class ViewHolder {
            ImageView photoView;
            TextView nameView;
            TextView numberView;
            TextView typeView;
            CheckBox checkBox;
            LinearLayout editLayout;
            ImageButton editButton;
            ImageButton deleteButton;
            ImageButton smsButton;
        }

        /**
         * Asks for confirmation before deleting the contact at this adapter position. Cancelling
         * leaves everything unchanged.
         */
        protected void confirmDelete(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources()
                    .getString(R.string.attention));
            builder.setMessage(getResources()
                    .getString(R.string.sure_to_delete_it));
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The item is removed from the adapter's list at once, and the list is told.
                    // The provider delete then triggers the observer reload, which rebuilds the
                    // list.
                    Contact contact = contacts.get(position);
                    contacts.remove(position);
                    notifyDataSetChanged();
                    // refreshList reads scrollPosition when the reload arrives.
                    scrollPosition = listView.getFirstVisiblePosition();
                    ContactsHelper contactsHelper = ContactsHelper.getInstance(getActivity());
                    contactsHelper.deleteContactPhone(contact.contactId, contact.rawNumber);

                }
            });
            builder.show();
        }
    }

    /**
     * Null or empty bytes, which encodePhoto returns for a null bitmap, decode to the default
     * photo instead.
     */
    public Bitmap decodePhoto(byte[] photo) {
        if (photo != null && photo.length != 0) {
            return BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }

        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_contact_photo);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect, and the bytes round-trip
     * through decodePhoto.
     */
    public byte[] encodePhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request code 1 starts the query.
        if (permissionRequestCode == requestCode) {
            queryContacts(contactsType);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Refreshing with whatever contacts holds (nothing on a first denial) hides the progress
        // bar and shows the empty view, then a toast asks for the contacts permission.
        refreshList();
        Toast.makeText(getContext(), "请开启通讯录权限", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the outcome to PermissionUtil, with this fragment as the callback.
        PermissionUtil.dispatchResult(requestCode, permissions, grantResults, this);

    }
}
