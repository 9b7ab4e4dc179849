/*
 * Composes a text message for one or more recipients and queues each copy on the service's
 * Bluetooth link. The recipient field holds entries of the form name:address; and turns them into
 * image chips as they are picked or typed. A text watcher caps the body's byte length, starting
 * from the device's icLength. The cap drops by 14 bytes in mobile mode and by 21 bytes while
 * location is attached. Sending runs validateAndBuild, which parses the recipients into
 * pendingContacts, then sendAll, which queues each one and opens the first conversation.
 * COUNT_DOWN broadcasts lock the send button, and leaving through home or back can store a draft.
 */
package com.ctc.csmsv2bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.data.Message2;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.model.Contact;
import com.ctc.apps.util.NotificationSound;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.DensityUtil;
import com.ctc.apps.util.ByteLimitWatcher;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Send clicks reach onClick through the listener that setListeners installs. COUNT_DOWN broadcasts
 * reach handleBroadcast because registerActions adds that action.
 */
public class SendMsgActivity extends ConnectStatusActivity
{
    /**
     * Static, so the button is shared by every instance of this activity. updateSendButton and
     * handleBroadcast both switch its enabled state.
     */
    private static Button sendButton;

    private ImageButton  selectContactsButton;
    private EditText     contentEdit;
    private MultiAutoCompleteTextView contactsEdit;

    private RadioGroup   typeGroup;
    private AppCompatCheckBox locationCheckBox;

    /**
     * Snapshot of the trimmed recipient text. It is set by validateAndBuild, onOptionsItemSelected
     * and onDestroy, and saveDrafts splits it without a null check, so one of those must run
     * first.
     */
    private String       numbers;
    /**
     * Body snapshot taken alongside numbers. sendAll sends it and saveDrafts stores it, rather
     * than reading the view again.
     */
    private String       content;

    /**
     * Set by the radio listener. The bd button gives false and 0, the mobile button gives true and
     * 2, and any other button gives true and 10. addressType goes with every queued record and
     * with the conversation intent.
     */
    private boolean      mobileMode  = true;
    private int          addressType = 2;

    /**
     * Read from the "message" extra. The send_type 1 and 2 branches call it without a null check,
     * so callers passing those types must include the extra.
     */
    Message2             smsMessage;

    SharedPreferences    prefs;
    private com.ctc.apps.data.MessageStore messageStore;

    /**
     * Static list of contacts shown as tracked chips, used to skip duplicates when picks return.
     * It is emptied when the field empties and in onDestroy, and rebuilt from tokenSpans when a
     * tracked chip is deleted.
     */
    public static ArrayList<Contact> pickedContacts = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Views must be bound before setListeners and prefillFromIntent use them. The listeners,
        // including limitWatcher, must exist before prefillFromIntent calls typeGroup.check, which
        // fires updateLimit and clears the recipient field.
        super.onCreate(savedInstanceState);
        messageStore = new com.ctc.apps.data.MessageStore(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        setListeners();
        prefillFromIntent();

        setTitle(R.string.new_msg);
    }

    /**
     * Uses matches(), so the whole string must fit. The first alternative, \s*, already covers
     * empty and all-whitespace input. For example "  \n" returns true and " a" returns false.
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        Pattern p =  Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * The button is enabled only when the body has a non-whitespace character and the service
     * countdown is not running. It is re-evaluated after every body edit, once at setup and when a
     * countdown reaches zero.
     */
    private void updateSendButton() {

        if (isBlank(contentEdit.getText().toString())
                ||CtcService.countdownSeconds > 0)
        {
            sendButton.setEnabled(false);
        }
        else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * send_type 2 fills the recipient from the message and sets the radio to match the address
     * kind. send_type 1 copies the body. Any other value leaves both fields empty.
     */
    private void prefillFromIntent()
    {
        Intent intent = getIntent();
        if ( null == intent ) return;
        smsMessage = (Message2)intent.getSerializableExtra("message");
        int sendType = intent.getIntExtra("send_type", 0);
        int messagetype = intent.getIntExtra("messgae_type", 0);
        if ( sendType == 2 )
        {
            String name = smsMessage.getName();
            String address = smsMessage.getAddress();
            if (ContactsHelper.isMobileNumber(address))
             {
                 typeGroup.check(R.id.send_msg_raidobutton_mobile);
             }
             else
             {
                 typeGroup.check(R.id.send_msg_raidobutton_bd);
             }
             // The radio is checked first, so the recipient field is cleared before this text goes
             // in. If the order were swapped, the address just set would be wiped.
             contactsEdit.setText(joinNumbers(name, address));
             lastEndPos = contactsEdit.getText().length();
            // Inserting a single ';' at the end goes through the chip watcher's one-character
            // branch. That branch turns the prefilled name:address into one image chip.
            contactsEdit.getEditableText().insert(lastEndPos, ";");
        }

        if ( sendType == 1)
           contentEdit.setText(smsMessage.getBody());

        // Leaves the cursor after the recipients, where the tokenizer and chip logic expect new
        // input.
        contactsEdit.setSelection(contactsEdit.length());
    }

    /**
     * When only one of the two strings is non-empty, that string is returned. When both are empty
     * the result is "", and equal strings collapse to one. Otherwise the result is ("Li","555") →
     * "Li:555".
     */
    private String joinNumbers(String name, String address)
    {
        if ( TextUtils.isEmpty(name) && ! TextUtils.isEmpty(address) ) return address;

        if (! TextUtils.isEmpty(name) && TextUtils.isEmpty(address))  return name;

        if ( TextUtils.isEmpty(name) && TextUtils.isEmpty(address) ) return "";

        if ( name.equals(address) )  return address;
        return name + ":" + address;
    }

    private void initViews()
    {
        sendButton = (Button) findViewById(R.id.btn_send);
        contactsEdit = (MultiAutoCompleteTextView) findViewById(R.id.contacts_num);
        contentEdit = (EditText) findViewById(R.id.sms_content);
        selectContactsButton = (ImageButton) findViewById(R.id.btn_select_contacts);

        typeGroup = (RadioGroup) findViewById(R.id.send_msg_raidogroup);
        locationCheckBox = (AppCompatCheckBox) findViewById(R.id.checkbox_location);
    }

    /**
     * Does nothing until the device has reported a positive icLength, so the watcher keeps its
     * previous cap. With icLength 100, mobile mode gives 100-1-14 = 85 and bd mode gives 99. The
     * location allowance is not subtracted here.
     */
    private void updateLimit()
    {
        if ( CtcService.deviceStatus.icLength > 0 )
        {
            int maxBytes = 0;
            if ( mobileMode )
            {
                maxBytes  = CtcService.deviceStatus.icLength - 1 - 14;
            }
            else
            {
                maxBytes  = CtcService.deviceStatus.icLength - 1;
            }
            limitWatcher.setMaxBytes(maxBytes);
        }
    }

    /**
     * Created in setListeners and attached to the body field. Its cap is rewritten by updateLimit,
     * by the recipient watcher in bd mode and by the location checkbox.
     */
    ByteLimitWatcher limitWatcher;
    private void setListeners()
    {
        sendButton.setOnClickListener(this);

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if ( checkedId == R.id.send_msg_raidobutton_bd )
                {
                    mobileMode  = false;
                    addressType = 0;
                }
                else
                {
                    mobileMode = true;
                    addressType = (checkedId == R.id.send_msg_raidobutton_mobile) ? 2 : 10;
                }
                updateLimit();
                // Drops entries entered under the previous mode, since validateAndBuild checks
                // numbers against the current mode. The clear also runs every recipient watcher,
                // which empties pickedContacts.
                contactsEdit.setText("");
            }
        });

        selectContactsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the contact picker with contacts_type 2 in mobile mode and 0 otherwise.
                // The selection comes back in onActivityResult under PICK_WANT_CONTACTS.
                Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
                if ( mobileMode )
                    intent.putExtra("contacts_type", 2);
                else
                    intent.putExtra("contacts_type", 0);
                startActivityForResult(intent, PICK_WANT_CONTACTS);
            }
        });

        TextView limitView= (TextView) findViewById(R.id.limit_textview);
        limitWatcher = new ByteLimitWatcher(limitView);
        // Sets the initial cap before the watcher starts counting body edits.
        updateLimit();
        contentEdit.addTextChangedListener(limitWatcher);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        // Only in bd mode does this adjust the cap, from the number typed. Splitting on ':', ';'
        // or space, one part is taken whole and two parts use the second. For example "Li:555;" →
        // ["Li","555"] → "555". Three or more parts leave an empty string. A valid number gives
        // icLength-1, a mobile number gives icLength-15, and anything else keeps the current cap.
        contactsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if ( mobileMode || TextUtils.isEmpty(text))
                {
                    return;
                }

                String[] nums = text.split(":|;| ");
                String phoneNumber = "";
                switch (nums.length)
                {
                    case 1:
                        phoneNumber = nums[0];
                        break;
                    case 2:
                        phoneNumber = nums[1];
                        break;
                    default:
                        break;
                }
                if (ContactsHelper.isValidNumber(phoneNumber))
                {
                    limitWatcher.setMaxBytes(CtcService.deviceStatus.icLength - 1);
                }
                else if (ContactsHelper.isMobileNumber(phoneNumber))
                {
                    limitWatcher.setMaxBytes(CtcService.deviceStatus.icLength - 1 - 14);
                }
            }
        });

        // On focus loss, a ';' is added if the text does not already end in one. That insert goes
        // through the chip watcher, so trailing typed text becomes a chip. lastEndPos holds the
        // length after the last edit, and the 0 < guard avoids charAt(-1) on an empty field.
        contactsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( ! hasFocus )
                {
                    Editable editable = contactsEdit.getText();
                    String text = editable.toString();

                    if ( 0 < lastEndPos && text.charAt(lastEndPos - 1) != ';')
                    {
                        contactsEdit.getEditableText().insert(lastEndPos, ";");
                    }
                }
            }
        });

        contactsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count > after means characters are being removed. The ImageSpans in the removed
                // range, ending at the cursor, are looked up. If one is tracked, it leaves
                // tokenSpans and pickedContacts is rebuilt from the chips that remain.
                if ( count > after )
                {
                    int end = Selection.getSelectionStart(contactsEdit.getText());
                    ImageSpan spans[] =  contactsEdit.getText().getSpans(end - count, end, ImageSpan.class);
                    if ( spans.length > 0 )
                    {
                        tokenSpans.remove(spans[0]);
                        pickedContacts.clear();
                        for (int i = 0; i < tokenSpans.size(); i++)
                        {
                            pickedContacts.add(tokenSpans.get(i).getContact());
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // While hasTokenSpan is set, the range just inserted is deleted again. If the text
                // no longer ends in ';', the whole text is deleted instead. For example,
                // backspacing the ';' of a lone chip "Li:555;" leaves "Li:555", so all six
                // characters go and the chip disappears. Each delete re-enters this watcher.
                if (hasTokenSpan) //全部删掉Image
                {
                    if ( s.length() != 0 && ! s.toString().endsWith(";"))
                    {
                        start = 0;
                        count = s.length();
                    }
                    contactsEdit.getText().delete(start, start + count);
                    return;
                }
                else
                {
                    // After a deletion, if the character now at start is ';', it is removed too.
                    // For example, deleting "b" from "a;b;" leaves "a;;", and this step trims it
                    // to "a;".
                    if ( before > count && s.length() > start && s.subSequence(start,  start + 1 ).toString().equals(";"))
                    {
                        contactsEdit.setSelection(start + 1);
                        contactsEdit.getEditableText().delete(start, start + 1);
                    }
                }
                // A single typed ',', ';' or space closes the token before it and turns it into a
                // chip. That separator is also remembered for terminateToken.
                if ( before == 0 && count == 1 )
                {
                    char ch = s.charAt(start);
                    if ( ch == ',' || ch == ';' || ch == ' ') {
                        separator = ch;
                        if (tokenizer == null) {
                            return;
                        }
                        Editable content = contactsEdit.getText();
                        // lastEndPos still holds the length from before this insert, because
                        // afterTextChanged has not run yet. So end is the position just after the
                        // new separator, provided it was typed at the end.
                        int end = lastEndPos + 1;
                        int tokenStart = tokenizer.findTokenStart(content, end);
                        // A separator typed into an empty field is removed, so no empty chip is
                        // built.
                        if ( content.length() == 1 )
                        {
                            content.delete(0, 1);
                            return;
                        }
                        contactsEdit.setSelection(contactsEdit.getText().length());
                        // Takes the token without its separator. For example, typing ';' after
                        // "Li:555" in an empty field gives lastEndPos 6, end 7 and tokenStart 0,
                        // so sourceText is "Li:555". Characters 0 to 7 are then deleted.
                        String sourceText = s.subSequence(tokenStart, end - 1).toString();
                        contactsEdit.getEditableText().delete(tokenStart, end);
                        Bitmap bmp = createTokenBitmap(SendMsgActivity.this, sourceText);

                        ImageSpan imageSpan = new ImageSpan(SendMsgActivity.this, bmp);
                        // The chip text always ends in ';', whichever separator was typed, so
                        // validateAndBuild can split on it. The span is a plain ImageSpan, so it
                        // is not added to tokenSpans or pickedContacts.
                        SpannableString spannableString = new SpannableString(sourceText + ";");
                        spannableString.setSpan(imageSpan, 0, (sourceText + ";").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int max = 0;
                        max = contactsEdit.getSelectionStart();

                        Editable editalbe = contactsEdit.getEditableText();
                        // Both branches add the chip at the end of the text. The insert is longer
                        // than one character, so it does not trigger this conversion again.
                        if (max >= 0 && max < editalbe.length())
                            editalbe.insert(editalbe.length(), spannableString);
                        else
                            editalbe.append(spannableString);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // lastEndPos is refreshed after every edit for the next onTextChanged and focus
                // loss. hasTokenSpan becomes true when exactly one ImageSpan is present. It goes
                // back to false only when the field is empty.
                if ( TextUtils.isEmpty(s.toString()) ) pickedContacts.clear();
                lastEndPos = contactsEdit.getText().length();
                ImageSpan spans[] = contactsEdit.getText().getSpans(0, contactsEdit.getText().length(), ImageSpan.class);
                if ( 1 == spans.length )
                {
                    hasTokenSpan = true;
                }

                if ( s.length() == 0 )
                {
                    hasTokenSpan = false;
                }
            }
        });

        // Sets the button's initial state before any text has been typed.
        updateSendButton();
        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // With a location fix, checking takes 21 bytes off the current cap and unchecking
                // gives them back, so 85 → 64 → 85. Without a fix, a check is undone and a toast
                // is shown. The undo calls this listener again with isChecked false, which changes
                // nothing.
                if ( MyApplication.instance.hasLocation() )
                {
                    int tag = isChecked? -1 : 1;
                    int maxbytes = limitWatcher.getMaxBytes();
                    maxbytes += tag * 21;
                    limitWatcher.setMaxBytes(maxbytes);
                }
                else
                {
                    if ( isChecked )
                    {
                        locationCheckBox.setChecked(false);
                        Toast.makeText(SendMsgActivity.this, "无位置请先定位", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Request codes for onActivityResult. PICK_WANT_CONTACTS is the one the picker button uses.
     */
    private static final int PICK_CONTACT = 1;
    private final static int PICK_WANT_CONTACTS = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reads the display name and _ID from the returned contact row, then takes the first phone
        // row for that contact id. Any exception, such as a null cursor, is caught and printed.
        // The field is written only when both lookups succeed.
        if (requestCode == PICK_CONTACT) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                String name = "";
                String phone = "";
                try {
                    System.out.println("uri:" + uri.getEncodedPath());
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    cursor.moveToFirst();

                    // 取得联系人姓名
                    int nameFieldColumnIndex = cursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

                    name = cursor.getString(nameFieldColumnIndex);
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    Cursor phoneCursor = cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                            , null
                            , ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + "=" + contactId,
                            null, null);
                    if (phoneCursor.moveToNext()) {
                        phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    // Strips spaces and hyphens, so "555 12-34" becomes "5551234".
                    phone = phone.replaceAll(" |-", "");
                    contactsEdit.setText(name + ":" + phone + ";");

                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }


            }

        }

        // Rebuilds the field from the picker's list. Contacts already in pickedContacts, according
        // to the list's contains check, are skipped. Each new one is added to pickedContacts and
        // inserted as a tracked chip.
        if ( requestCode == PICK_WANT_CONTACTS && data != null)
        {
            contactsEdit.setText("");
            ArrayList<Contact> picked = (ArrayList<Contact>)data.getSerializableExtra("picked_contacts");
            for (Contact c : picked)
            {
                if (pickedContacts.contains(c))
                {
                    continue;
                }
                pickedContacts.add(c);
                StringBuffer sb = new StringBuffer();
                sb.append(c.name).append(":").append(c.address).append(";");

                insertContactSpan(contactsEdit, c);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // The base class handles the click first. Only the send button's id is acted on here.
        super.onClick(v);
        if (v.getId() == sendButton.getId())
        {
            // checkSignalReady is called with true, and sending stops when it reports false.
            if ( ! CtcService.checkSignalReady(true) )
            {
                return;
            }
            if ( validateAndBuild(true) )
            {
                sendAll();
                NotificationSound.playAlertIfEnabled(this, R.string.key_smsRingtoneOfSending);
            }
            else
            {
                // Clears the partial list left by a failed validation so it cannot be sent later.
                pendingContacts.clear();
            }
        }
    }

    /**
     * Filled by validateAndBuild and read by sendAll. It is cleared on validation failure and when
     * a countdown ends.
     */
    ArrayList<Contact> pendingContacts = new ArrayList<Contact>();

    /**
     * Splits the trimmed recipients on ';' and each entry on ':'. Mobile mode needs a mobile
     * number, while bd mode accepts a valid or a mobile number. For example "Li:555;777" yields
     * Contact("Li","555") and Contact("777","777"). An entry with three or more parts leaves
     * number empty and is skipped. Returns true only when every entry passes, leaving
     * pendingContacts filled.
     */
    public boolean validateAndBuild(boolean showError)
    {
        pendingContacts.clear();
        content = contentEdit.getText().toString();
        numbers = contactsEdit.getText().toString().trim();

        if (TextUtils.isEmpty(numbers)) {
            if (showError) Toast.makeText(this, "请输入号码", Toast.LENGTH_SHORT).show();
            return false;
        }

        String numbersList[] = numbers.split(";");
        int len = numbersList.length;
        // A string made only of ';' splits into an empty array, for example ";" → [].
        if (len == 0) {
            Toast.makeText(this, "号码格式错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        for (int i = 0; i < len; i++) {
            String nums[] = numbersList[i].split(":");
            String number = "";
            String name = "";

            if (nums.length == 2) {
                name = nums[0];
                if ((mobileMode && ! ContactsHelper.isMobileNumber(nums[1]))
                        || (! mobileMode && (! ContactsHelper.isValidNumber(nums[1]) && ! ContactsHelper.isMobileNumber(nums[1]))) ) {
                    if (showError) Toast.makeText(this, "号码格式错误", Toast.LENGTH_SHORT).show();
                    return false;
                }

                number = nums[1];
            }
            else if (nums.length == 1) {
                if ((mobileMode && ! ContactsHelper.isMobileNumber(nums[0]))
                        || (! mobileMode && ((! ContactsHelper.isValidNumber(nums[0])) && ! ContactsHelper.isMobileNumber(nums[0])) )) {
                    if (showError) Toast.makeText(this, "号码格式错误", Toast.LENGTH_SHORT).show();
                    return false;
                }
                number = nums[0];
                name = number;
            }
            else if (nums.length == 0) {
                Toast.makeText(this, "号码格式错误", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (! TextUtils.isEmpty(number)) {

                if (TextUtils.isEmpty(content)) {
                    if (showError) Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
                    return false;
                }
                pendingContacts.add(new Contact(name, number));
            }
        }
        return true;
    }

    private void sendAll()
    {
        for (int i = 0; i < pendingContacts.size(); i++)
        {
            Contact contact = pendingContacts.get(i);
            // Long.parseLong throws on anything but an optionally signed decimal long, so
            // addresses reaching here must be plain digits.
            long address = Long.parseLong(contact.address);
            sendSms(contact.name, address, content);
        }

        // Opens the conversation for the first recipient, using the same addressType. This
        // activity then finishes, and the message list is flagged to reload.
        Intent intent = new Intent(this, ConversationDetailActivity.class);
        intent.putExtra("address", pendingContacts.get(0).address);
        intent.putExtra("name", pendingContacts.get(0).name);
        intent.putExtra("addressType", addressType);
        startActivity(intent);
        finish();
        SmsFragment.needRefresh = true;
    }

    private void sendSms(String name, long address, String text)
    {
        // Each record carries the addressType and the location checkbox state current at send
        // time.
        CtcService.instance.bluetoothLink.enqueueRecordWithSuffix(name, address, text, addressType, locationCheckBox.isChecked());
    }


    /**
     * The positive button only closes the dialog and keeps the screen open. The negative button
     * closes the screen without saving. The neutral button saves drafts, broadcasts refresh_list
     * and closes the screen.
     */
    private void showSaveDraftDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否要存为草稿？");
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SendMsgActivity.this.finish();
            }
        });
        builder.setNeutralButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SendMsgActivity.this.saveDrafts();
                Intent intent = new Intent("android.intent.action.csms.refresh_list");
                SendMsgActivity.this.sendBroadcast(intent);
                SendMsgActivity.this.finish();
            }
        });
        builder.show();
    }


    /**
     * Uses the numbers and content snapshots, so it must follow a call that sets them. For a
     * name:number entry the stored key is the part after the colon, so "Li:555" is stored under
     * "555".
     */
    protected void saveDrafts()
    {
        String[] entries = numbers.split(";");
        String name = "";
        for (int i = 0; i < entries.length; i++)
        {
           if (! TextUtils.isEmpty(entries[i]))
           {
               String[] parts = entries[i].split(":");
               if (parts.length == 1)
                   name = parts[0];
               else
                   name = parts[1];
            }
            messageStore.updateDraft(name, this.content, this.addressType);
        }
    }

    @Override
    protected void registerActions(IntentFilter filter)
    {
        super.registerActions(filter);
        // Without this action, handleBroadcast would never see countdown ticks.
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
    }

    @Override
    protected void resetDeviceState() {

    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        // Each tick disables the button and shows the remaining seconds in red. At zero the label
        // is restored, pendingContacts is emptied and updateSendButton decides whether to
        // re-enable the button.
        if ("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(intent.getAction()))
        {
            int time = intent.getIntExtra("time", 0);
            sendButton.setEnabled(false);
            sendButton.setText(Html.fromHtml("发送(<font color=red>" + time + "s</font>)"));
            if ( 0 == time ) //倒计时结束的时候
            {
                sendButton.setText(R.string.send);
                pendingContacts.clear();
                updateSendButton();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The draft prompt appears only when both fields have text and validate quietly. Otherwise
        // the default home handling runs.
        if (item.getItemId() == android.R.id.home)
        {
            content = contentEdit.getText().toString();
            numbers = contactsEdit.getText().toString();
            if (! isBlank(numbers) && ! isBlank(content) && validateAndBuild(false))
            {
                showSaveDraftDialog();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.send_sms;
    }

    /**
     * Set only by the back key, so onDestroy stores a draft without asking only after a back
     * press.
     */
    private boolean exitPressed = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            exitPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // pickedContacts is static, so it is cleared here before another instance opens.
        pickedContacts.clear();
        content = contentEdit.getText().toString();
        numbers = contactsEdit.getText().toString();
        // Mirrors the home-button check, but saves straight away instead of asking.
        if ( exitPressed
                &&!isBlank(numbers)
                && !isBlank(content)
                && validateAndBuild(false))
        {
            saveDrafts();
            Intent intent = new Intent("android.intent.action.csms.refresh_list");
            sendBroadcast(intent);
        }

    }
    /**
     * Last separator typed. terminateToken appends it, with a space, to tokens that lack one.
     */
    private char separator = ',';
    /**
     * Text length after the last recipient edit, set in afterTextChanged.
     */
    private int lastEndPos = 0;
    private boolean hasTokenSpan = false;

    /**
     * Holds the ContactImageSpans that insertContactSpan adds. Deleting one rebuilds
     * pickedContacts from this list.
     */
    public ArrayList<ContactImageSpan> tokenSpans = new ArrayList<ContactImageSpan>();
    MultiAutoCompleteTextView.Tokenizer tokenizer = new ContactTokenizer();

    private class ContactTokenizer
            implements MultiAutoCompleteTextView.Tokenizer
    {

        /**
         * Steps over a separator directly before the cursor, walks back to the previous ',' or ';'
         * or to 0, then skips leading spaces. For example "a; bc;" with cursor 6 stops at 2, and
         * skipping the space gives 3.
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            if (i > 0) {
                char ch = text.charAt(i - 1);
                if ((ch == ',') || (ch == ';'))
                    i--;
            }
            while (i > 0) {
                char ch = text.charAt(i - 1);
                if ((ch == ',') || (ch == ';'))
                    break;
                i--;
            }

            // 逐一消去空格
            for (; (i < cursor) && (' ' == text.charAt(i)); i++);

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();
            char ch;

            while (i < len) {
                ch = text.charAt(i);
                if ((ch == ',') || (ch == ';'))
                {
                    return i;
                }
                else
                    i++;
            }
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while ((i > 0) && (' ' == text.charAt(i - 1)))
                i--;

            if ((i > 0)) {
                char ch = text.charAt(i - 1);

                if ((ch == ',') || (ch == ';')) {
                    return text;
                }

            }

            String separat = separator +" ";

            if ((text instanceof Spanned)) {
                SpannableString sp = new SpannableString(text + separat);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);

                return sp;
            }

            return text + separat;
        }
    }

    /**
     * Ties a chip to its Contact, so deleting the chip can rebuild pickedContacts.
     */
    class ContactImageSpan extends ImageSpan
    {
        private Contact contact;
        public ContactImageSpan(Context context, Bitmap b,  Contact contact) {
            super(context, b);
            this.contact = contact;
        }

        public Contact getContact(){
            return this.contact;
        }
    }

    private void insertContactSpan(EditText textView, Contact token)
    {

        // The span covers "name:address;" in full, so the text still holds the entry that
        // validateAndBuild splits, while the view draws a single chip. If the bitmap is null,
        // nothing is inserted or tracked.
        String sourceText = token.name + ":" + token.address;
        Bitmap bmp = createTokenBitmap(this, sourceText);
        if (bmp == null)
        {
            Log.i("MainActivity", "插入失败");
            return;
        }
        ContactImageSpan imageSpan = new ContactImageSpan(this, bmp, token);
        tokenSpans.add(imageSpan);
        SpannableString spannableString = new SpannableString(sourceText + ";");
        spannableString.setSpan(imageSpan, 0, (sourceText + ";").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int max = 0;
        max = textView.getSelectionStart();

        Editable editalbe = textView.getEditableText();
        if (max >= 0 && max < editalbe.length())
            editalbe.insert(editalbe.length(), spannableString);
        else
            editalbe.append(spannableString);
    }

    /**
     * Draws a pill with a transparent background: a grey rounded rectangle with 5dp corners, from
     * x = 5dp to textWidth + 15dp, with black 16sp text at x = 10dp and baseline 18dp. The bitmap
     * is textWidth + 20dp wide and textSize + 10dp high. If 1dp and 1sp each map to 1px, 60px of
     * text gives an 80 by 26 bitmap.
     */
    public static Bitmap createTokenBitmap(Context ctx,String name){

        Bitmap b = null;
        Canvas mCanvas = null;
        Paint pt = null;

        int textSize = DensityUtil.spToPx(ctx, 16.0F);


        pt = new Paint();
        pt.setTextSize(textSize);

        int textWidth = (int) pt.measureText(name);
        int h = DensityUtil.dpToPx(ctx, 10.0F) + textSize;


            /* 创建一个空的bitmap 用来绘制内容*/
        b = Bitmap.createBitmap(DensityUtil.dpToPx(ctx, 20.0F) + textWidth, h, Bitmap.Config.ARGB_4444);
            /* 新建一个空的画布*/
        mCanvas = new Canvas(b);

        Paint rectPaint = new Paint();
        RectF f = new RectF(DensityUtil.dpToPx(ctx, 5.0F), 0.0F, textWidth + DensityUtil.dpToPx(ctx, 15.0F), h);
        float rx = DensityUtil.dpToPx(ctx, 5.0F);
        float ry = rx;
        rectPaint.setAntiAlias(true);

        mCanvas.drawARGB(0, 0, 0, 0);

        rectPaint.setColor(ctx.getResources().getColor(R.color.grey));

        mCanvas.drawRoundRect(f, rx, ry, rectPaint);

        /* 设置画笔 */
        pt = new Paint();

        //文字的颜色为黑色
        pt.setColor(Color.BLACK);

        pt.setTextSize(DensityUtil.spToPx(ctx, 16.0F));


        mCanvas.drawText(name,DensityUtil.dpToPx(ctx, 10.0F), DensityUtil.dpToPx(ctx , 18.0F), pt);

        mCanvas.save();

        mCanvas.restore();
        return b;
    }
}
