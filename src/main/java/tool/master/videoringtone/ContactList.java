/*
 * Lets the user tick phone numbers read from the contacts provider and hands the ticked ones back
 * to the caller. onCreate wires the search box to the adapter's filter, the select-all row and the
 * done button, then loads the numbers at once or after READ_CONTACTS is granted. alselected holds
 * the ticked numbers and is also handed to the adapter. onRow and the select-all row change it,
 * and showSelection redraws the select-all icon and the rows after each change.
 */
package tool.master.videoringtone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tool.master.videoringtone.Contact.Contact;
import tool.master.videoringtone.Contact.ContactAdapter;
import tool.master.videoringtone.Interface.InterfaceVideoRingtone;
import tool.master.videoringtone.Utils.Helper;

/**
 * Picks the contacts that get the video: answers RESULT_OK with "CheckAllSelect" (every contact
 * chosen) and "Data_V" (the chosen numbers).
 */
public class ContactList extends AppCompatActivity implements InterfaceVideoRingtone.OnSelectAllCheck {
    private static final int REQUEST_READ_CONTACTS = 1;
    /**
     * One entry per phone row of the provider, so a contact with two numbers appears twice; only
     * loadContacts fills it, in provider order.
     */
    ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Holds numbers, not contact ids, so isAllSelected treats two rows sharing a number as ticked
     * as soon as that number is here.
     */
    ArrayList<String> alselected = new ArrayList<>();
    ContactAdapter adapter;
    RecyclerView rcv;
    ImageView ivSelectAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        ((TextView) findViewById(R.id.my_header_text)).setText(R.string.select_contacts);
        findViewById(R.id.ivoption).setVisibility(View.GONE);
        rcv = findViewById(R.id.rcvContact);
        rcv.setLayoutManager(new LinearLayoutManager(this));
        ivSelectAll = findViewById(R.id.ivSelectAll);
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // adapter stays null until loadContacts runs, for example while the permission
                // request is pending, so typing before then filters nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }
        });
        findViewById(R.id.loutSelectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before clear, which would otherwise make it false: a tap when all are
                // ticked leaves none, and any other tap ticks every number.
                boolean all = isAllSelected();
                alselected.clear();
                if (!all) {
                    for (Contact contact : contacts) {
                        alselected.add(contact.getNumber());
                    }
                }
                showSelection();
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAllSelected is false when nothing was loaded, so with the permission denied
                // this answers false and an empty list.
                setResult(RESULT_OK, new Intent().putExtra("CheckAllSelect", isAllSelected()).putExtra("Data_V", alselected));
                finish();
            }
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request, or an empty result array from a cancelled dialog, leaves contacts
        // empty and the adapter null.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indices follow the projection above: 0 is the id, 1 the display name, 2
                // the number.
                contacts.add(new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        // The adapter gets a name-sorted copy from Helper.getHeaderList, while contacts keeps
        // provider order for the select-all checks; the caller's "SetVideoURI" extra is passed
        // along too.
        adapter = new ContactAdapter(this, Helper.getHeaderList(contacts), alselected, getIntent().getStringExtra("SetVideoURI"), this);
        rcv.setAdapter(adapter);
    }

    @Override
    public void onRow(View view, int position) {
        // position is read against the adapter's static adfiltered list, not against contacts,
        // whose order may differ. The remove-or-add pair toggles the number, because remove
        // returns false when it is absent.
        String number = ContactAdapter.adfiltered.get(position).getNumber();
        if (!alselected.remove(number)) {
            alselected.add(number);
        }
        showSelection();
    }

    /**
     * True only when every loaded number is in alselected and at least one was loaded; with
     * numbers 1 and 2 and alselected [1], the loop stops at 2 and returns false.
     */
    private boolean isAllSelected() {
        for (Contact contact : contacts) {
            if (!alselected.contains(contact.getNumber())) {
                return false;
            }
        }
        return !contacts.isEmpty();
    }

    private void showSelection() {
        ivSelectAll.setImageResource(isAllSelected() ? R.drawable.ic_checked_row_fill : R.drawable.ic_uncheck_row);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * finish without setResult, so the caller receives RESULT_CANCELED and no extras.
     */
    public void back(View v) {
        finish();
    }
}
