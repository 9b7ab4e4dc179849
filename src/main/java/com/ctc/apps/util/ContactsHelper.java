/*
 * Wraps the Android contacts provider for a Context kept by a lazily created singleton: it
 * resolves numbers to display names, sorts numbers into mobile, short-number or neither, and
 * inserts, updates and deletes raw contacts with their name, phone and photo rows. Adding or
 * updating a contact with a photo runs in two steps: insertContact or updateContact first, then
 * writePhoto on the same raw contact id. Writes go through ContentResolver calls on the shared
 * Context, and insertContact sends the name and phone rows as one batch. buildSearchKey is static
 * and turns a name into an initials-plus-full-pinyin key.
 */
package com.ctc.apps.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.ConfigStore;
import com.text.pinyin.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContactsHelper {


    /**
     * Set by the first getInstance call and never cleared, so every later caller shares it.
     */
    private static ContactsHelper instance;

    /**
     * Used for every resolver query, the config lookup and the string resource.
     */
    private Context context;

    private ContactsHelper(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized, and any Context passed after the first call is ignored; the first caller's
     * Context serves all later uses.
     */
    public static ContactsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsHelper(context);
        }

        return instance;
    }


    /**
     * Null or empty input returns an empty string here, so queryDisplayName's placeholder text is
     * never reached through this method.
     */
    public String lookupName(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        return queryDisplayName(number);
    }

    public static boolean isMobileNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Matches exactly eleven digits starting with 1, e.g. 13800138000 matches, while
        // 023-88888888 or 1380013800 (ten digits) do not.
        String regex = "^1\\d{10}$";
        Pattern r = Pattern.compile(regex);
        Matcher matcher = r.matcher(number);
        return matcher.matches();
    }

    public static boolean isValidNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Only one to seven digits with no leading zero pass, so parseInt cannot overflow; e.g.
        // "2097150" returns true, "2097151" and "0123" return false.
        if (number.matches("^([1-9])\\d{0,6}$")) {
            int n = Integer.parseInt(number);
            // n is at least 1 here because of the regex, so the n > 0 test never fails; only the
            // upper bound decides.
            if (n > 0 && n < 2097151) {
                return true;
            }
        }
        return false;
    }
    public static boolean isValidNumber(int number) {

        // Negative ints become strings like "-5", which the regex rejects, so they return false.
        return isValidNumber(String.valueOf(number));
    }



    /**
     * 根据电话号码查询 Display Name
     */
    public String queryDisplayName(String displayNumber) {

        // Returns a placeholder with a trailing newline rather than the empty string that
        // lookupName gives for the same input.
        if (displayNumber == null || "".equals(displayNumber)) {
            return "( no address )\n";
        }
        String[] columns = {
                Phone.DISPLAY_NAME, Phone.NUMBER
        };
        // The number is appended as a path segment to the provider's phone filter URI, which does
        // the matching.
        Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, displayNumber);

        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        // Falls back to the number itself when no row matches; when several match, the first row's
        // name wins.
        String result = displayNumber;
        if (cursor.moveToFirst()) {

            result = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        }
        cursor.close();
        return result;

    }

    /**
     * 查询指定短号的联系人类型
     *
     * @param id 指定的短号。
     * @return CONTACTTYPE_NONE 0,/CONTACTTYPE_CUG 1, /CONTACTTYPE_MOBILE 2
     */
    public int getContactType(long id) {
        // The mobile test runs first, so an eleven-digit number starting with 1 returns 2 even
        // when the protocol is on; e.g. 13800138000 gives 2, 12345 gives 1 with the protocol on
        // and 0 with it off.
        String phoneNumber = String.valueOf(id);
        if (isMobileNumber(phoneNumber))
            return 2;
        else if (isProtocolEnabled()) {
            return 1;
        }
        return 0;

    }


    /**
     * 返回是否开启了2.5协议
     */
    public boolean isProtocolEnabled() {
        // The config key comes from a string resource, and an unset value counts as false.
        String key = context.getString(R.string.key_isUse2_5Protocol);
        return ConfigStore.getInstance(context).getBoolean(key, false);
    }


    /**
     * 插入一条联系人记录。
     *
     * @param name 联系人名称。
     * @param cugId 联系人短号。
     * @return 返回新插入的联系人RawContactId。
     */
    public long insertContact(String name, String cugId) {

        // Stays -1 only if the raw contact insert fails; if the later batch fails, the new id is
        // still returned though its name and phone rows may be absent.
        long rawContactId = -1;
        try {
            ContentResolver resolver = context.getContentResolver();

            //插入raw_contacts表，并获取_id属性
            ContentValues values = new ContentValues();
            Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            // parseId reads the numeric last path segment of the returned Uri.
            rawContactId = ContentUris.parseId(uri);

            //插入data表  
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            //添加姓名    
            ContentProviderOperation operation = ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI).withValue(
                    Data.RAW_CONTACT_ID, rawContactId).withValue(
                    StructuredName.DISPLAY_NAME, name).withValue(
                    Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).build();

            // Both data rows carry the same rawContactId and are applied together in one batch
            // below.
            operations.add(operation);
            //添加电话
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).
                    withValue(Data.RAW_CONTACT_ID, rawContactId).
                    withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE).
                    withValue(Phone.NUMBER,cugId);

            // Short numbers get a custom type with a text label, e.g. 12345 is stored as custom,
            // while 13800138000 is stored as TYPE_MOBILE with no label.
            if (!isMobileNumber(cugId)) {   //如果是无标志号码，就默认设置电话类型为北斗
                builder.
                withValue(Phone.TYPE,Phone.TYPE_CUSTOM).
                        withValue(Phone.LABEL,"北斗");
            }else{
                builder.
                        withValue(Phone.TYPE,Phone.TYPE_MOBILE);
            }

            operations.add(builder.build());
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            // Each failure is logged and swallowed; the caller only sees the returned id.
            AppLog.logException(e);
        } catch (OperationApplicationException e) {
            AppLog.logException(e);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return rawContactId;
    }

    /**
     * 指定用特定图片插入联系人。
     */
    public void addContactWithPhoto(String name ,String cugId, byte[] photo){
        // The photo is written only when a raw contact id came back; updateVersion false also
        // clears the dirty flag.
        long rawId = this.insertContact(name,cugId);
        if(rawId != -1){
            ContentResolver contentResolver = this.context.getContentResolver();
            writePhoto(contentResolver, photo, rawId, false);
        }
    }

    /**
     * Finds the raw contact's existing photo data row and overwrites it, or inserts a new one when
     * there is none; then, if updateVersion is false, sets the raw contact's dirty column to 0.
     */
    private static void writePhoto(ContentResolver contentResolver, byte[] photoData, long rawContactID, boolean updateVersion) {
        int photoRow = -1;
        ContentValues values = new ContentValues();
        Uri uri = Uri.parse("content://com.android.contacts/data");
        Cursor cursor = contentResolver.query(uri, null,
                ContactsContract.Contacts.Data.RAW_CONTACT_ID + " = "+ rawContactID +" AND " + ContactsContract.Contacts.Data.MIMETYPE
                        + " ='" + Photo.CONTENT_ITEM_TYPE + "'", null,
                null);

        // Throws if the result has no _id column; the query projects all columns, so the index is
        // read before checking for rows.
        int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.Data._ID);
        if (cursor.moveToFirst()) {
            // Only the first photo row is used if the raw contact has several.
            photoRow = cursor.getInt(idIdx);
        }
        cursor.close();
        // 要插入数据库的头像数据


        values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactID);
        // Marks this photo as the primary one for the aggregate contact, so it is the one shown.
        values.put(ContactsContract.Contacts.Data.IS_SUPER_PRIMARY, 1);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoData);
        // Same mimetype string the query above filters on, so a later call finds this row and
        // updates it.
        values.put(ContactsContract.Contacts.Data.MIMETYPE, "vnd.android.cursor.item/photo");
        // photoRow stays -1 when the query found no row, which sends the write to insert.
        if (photoRow >= 0) {
            contentResolver.update(uri, values, " _id= " + photoRow,
                    null);
        } else {
            contentResolver.insert(uri, values);
        }
        // Both callers here pass false, so every photo write through this class ends by clearing
        // the flag.
        if(!updateVersion) {
            // Clear the raw contact's dirty flag
            Uri rawContactUri = Uri.withAppendedPath(
                    Uri.parse("content://com.android.contacts/raw_contacts"),
                    String.valueOf(rawContactID));
            ContentValues updateValues = new ContentValues();
            updateValues.put("dirty", 0);
            contentResolver.update(rawContactUri, updateValues, null, null);
        }
    }


    /**
     * 加载该联系人的图片。
     * @param contactId - 联系人id (Contacts._ID).
     * @return 返回联系人的照片
     */
    public Bitmap loadPhoto(long contactId){

        // contactId is a Contacts._ID. The result is null when the contact has no photo.
        InputStream raw = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId));
        // The stream is closed after decoding; a failed close is only logged and the decoded
        // bitmap is still returned.
        Bitmap img = BitmapFactory.decodeStream(raw);
        if (raw != null) {
            try {
                raw.close();
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }
        return img;
    }

    /**
     * 更新一条联系人记录。
     * @param name - 名字
     * @param phoneNumber - 电话号码
     * @param rawId - 联系人的RawContact - ID值。
     * @param oldNumber - 要替换的电话在通讯录中的原始写法。
     */
    public void updateContact(String name ,String phoneNumber, long rawId, String oldNumber){

        // Runs two separate updates, phone row first and name row second; each call stands alone,
        // so one can succeed while the other changes nothing.
        ContentResolver contentResolver = context.getContentResolver();
        //StructureName和phone是Data表里的某一列，都不是ContactsContract内部表名。
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, phoneNumber);
        // The raw contact's phone row holding oldNumber gets the new number and TYPE_MOBILE,
        // whatever form the number has; its other numbers stay.
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        //updating the matching phone row of corresponding ContactsContract.Data table

        String where = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Phone.NUMBER + " = ?";
        String[] paramsNumber = 	new String[]{ ""+rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, oldNumber};
        // NUMBER is matched by exact string equality, so "138 0013 8000" stored in the book will
        // not match oldNumber "13800138000"; then no phone row changes and no error is raised.
        contentResolver.update(Data.CONTENT_URI, values, where, paramsNumber);
        //updating all the rows of corresponding ContactsContract.Data table
        values.clear();
        // The structured parts are blanked along with the new display name, so older given, middle
        // or family names do not stay next to it.
        values.put(StructuredName.DISPLAY_NAME, name);
        values.put(StructuredName.MIDDLE_NAME, "");
        values.put(StructuredName.FAMILY_NAME, "");
        values.put(StructuredName.GIVEN_NAME, "");
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        where = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] paramsName = new String[]{"" + rawId, StructuredName.CONTENT_ITEM_TYPE};

        // Changes every name row of the raw contact; if it has none, nothing is inserted and the
        // name stays absent.
        contentResolver.update(Data.CONTENT_URI, values, where, paramsName);
    }

    /**
     * 更新联系人记录，并直接替换其图片。
     * @param name - 名字
     * @param phoneNumber - 电话号
     * @param rawId - RawContact id。
     * @param photo - 新的图片
     * @param oldNumber - 要替换的电话在通讯录中的原始写法。
     */
    public void updateContactWithPhoto(String name, String phoneNumber,long rawId, byte[] photo, String oldNumber){
        // Name and number are updated before the photo, which then replaces the existing photo row
        // or adds one.
        updateContact(name,phoneNumber,rawId,oldNumber);
        ContentResolver contentResolver = context.getContentResolver();
        writePhoto(contentResolver, photo, rawId, false);
    }

    /**
     * 删除指定的联系人电话。如果删除后，该联系人无其他电话，就顺便删除该联系人。
     * @param rawContactID - 目标联系人的RawContactID
     * @param phoneNumber - 目标联系人的电话。
     */
    public void deleteContactPhone(long rawContactID,String phoneNumber){

        // No mimetype filter: every data row of this raw contact whose NUMBER equals phoneNumber
        // is deleted.
        String where = Data.RAW_CONTACT_ID+"=? and "+Phone.NUMBER+"=?";
        String[] params = new String[]{String.valueOf(rawContactID), phoneNumber};

        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(Data.CONTENT_URI,where, params);

        Cursor cursor = null;
        Cursor contactCursor = null;
        try{
            // Looks up the aggregate contact that the raw contact belongs to, so its phone flag
            // can be checked after the delete.
            cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID+"="+rawContactID,
                    null, null);

            if (cursor.moveToNext()) {
                int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                contactCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                        null,
                        ContactsContract.Contacts._ID + "=" + contactId, null, null);

                if (contactCursor.moveToNext()) {
                    // HAS_PHONE_NUMBER belongs to the aggregate contact, so if another raw contact
                    // joined to it still has a phone, this raw contact is kept even with no phone
                    // of its own.
                    if (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 0) {
                        //无电话直接删除该联系人
                        contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI,ContactsContract.RawContacts._ID+"="+rawContactID, null);
                    }
                }
            }
        }catch(Exception e){

        }finally{
            if(cursor != null)
                cursor.close();
            if(contactCursor != null)
                contactCursor.close();
        }

    }


    /**
     * 为汉字联系人生成搜索关键字。
     * <br>格式是：首字母_全拼音
     */
    public static String buildSearchKey(String name){
        // For example, if toPinyin returns "zhang san", the key becomes "ZHANG SAN", then initials
        // "ZS", then "ZS_ZHANGSAN".
        String ret = StringUtil.toPinyin(name," ");
        ret = ret.toUpperCase();
        String[] names = ret.split("\\s+");

        StringBuilder firstLetters = new StringBuilder();
        for (String n : names) {
            // Skips empty pieces, such as the empty first element that split gives for text
            // starting with whitespace.
            if (n.length() > 0) {
                firstLetters.append(n.substring(0, 1));
            }
        }
        // Only plain spaces are removed here, while the split above broke on any whitespace, so
        // tabs or newlines stay in the full-pinyin part.
        ret = ret.replaceAll(" ", "");
        ret = firstLetters.append("_").append(ret).toString();
        return ret;
    }

}
