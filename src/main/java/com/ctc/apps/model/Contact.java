package com.ctc.apps.model;

import java.io.Serializable;

/**
 * 北斗联系人
 */
public class Contact implements Serializable, Comparable {
    /**
     * 主键ID
     */
    public long contactId;
    /**
     * 姓名
     */
    public String name;
    /**
     * 北斗通信地址
     */
    public String address;
    /**
     * 联系人头像ID
     */
    public int photoId;

    public String sortKey;
    public String pinyin;
    public byte[] avatar;
    /**
     * 号码在通讯录中的原始写法
     */
    public String rawNumber;

    public String group;

    /**
     * The natural order is by pinyin; see compareByPinyin.
     */
    @Override
    public int compareTo(Object another) {
        return compareByPinyin((Contact) another);
    }

    /**
     * A pinyin starting below 'A' sorts after one starting with an uppercase letter; otherwise
     * plain String order applies. A null pinyin counts as empty, and an empty one sorts like one
     * starting below 'A'. Returns 0 when both pinyin values are null or empty.
     */
    public int compareByPinyin(Contact another) {
        String mine = pinyin == null ? "" : pinyin;
        String theirs = another.pinyin == null ? "" : another.pinyin;
        if (!"".equals(mine) || !"".equals(theirs)) {
            char first = "".equals(mine) ? 0 : mine.charAt(0);
            char anotherFirst = "".equals(theirs) ? 0 : theirs.charAt(0);
            // For example, "1ABC" starts with '1', which is below 'A', so it sorts after "ZHANG".
            if (first < 'A' && isUpperAlpha(anotherFirst)) {
                return 1;
            } else if (anotherFirst < 'A' && isUpperAlpha(first)) {
                return -1;
            }
            return mine.compareTo(theirs);
        }
        return 0;
    }

    public Contact(String name, String address) {
        super();
        this.name = name;
        this.address = address;
    }

    public Contact(long contactId, String name, String address) {
        this(name, address);
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "BDContact{" +
                "_id=" + contactId +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", photoId=" + photoId +
                ", sortKey='" + sortKey + '\'' +
                ", pinyin='" + pinyin + '\'' +
                '}';
    }

    /**
     * Contacts with the same contactId are equal; otherwise the inherited equals decides. Contacts
     * built without an id all keep contactId 0, so any two of them are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Contact) {
            Contact another = (Contact) obj;
            if (another.contactId == contactId) {
                return true;
            } else {
                return super.equals(obj);
            }
        }
        return false;
    }

    /**
     * Matches equals: contacts with the same contactId share a hash code.
     */
    @Override
    public int hashCode() {
        return (int) (contactId ^ (contactId >>> 32));
    }

    private boolean isUpperAlpha(char c) {
        return c >= 'A' && c <= 'Z';
    }
}
