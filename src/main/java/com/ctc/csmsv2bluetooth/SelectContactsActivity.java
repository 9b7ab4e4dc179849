/*
 * Hosts the contacts fragment for picking a contact. onCreate looks up the fragment from the
 * layout so that the back key and the new-contact button can pass their work to it.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ctc.apps.fragment.ContactsFragment;
import com.ctc.csmsv2bluetooth.dd.R;

public class SelectContactsActivity extends BaseActivity implements View.OnClickListener {
    private ContactsFragment contactsFragment ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Found by id, so the layout must declare this fragment; the handlers below use it without
        // a null check.
        contactsFragment = (ContactsFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
        findViewById(R.id.btn_new).setOnClickListener(this);
        setTitle(R.string.select_contact);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment gets to deliver its result first, then the default back handling still
            // runs.
            contactsFragment.finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_contacts;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_new) {
            contactsFragment.showContactDialog(null);
        }
    }
}
