/*
 * Lists device contacts with a photo, name, number and a checked or unchecked icon, and filters
 * them by name. The visible rows live in the public static adfiltered. It starts as the same list
 * object as allContacts and is swapped for a new list by the filter. Row taps go by position to an
 * OnSelectAllCheck callback, while each bind reads the checked state from the caller's alselected
 * list of numbers. Contact photos load on every bind in a background LoadImage task that reports
 * back through its onFinished callback.
 */
package tool.master.videoringtone.Contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import tool.master.videoringtone.Interface.InterfaceVideoRingtone;
import tool.master.videoringtone.R;
import tool.master.videoringtone.Utils.Helper;
import tool.master.videoringtone.Utils.Preference;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.MyViewHolder> implements Filterable {
    Context context;
    /**
     * Static, so any instance's constructor or filter replaces the rows seen by every
     * ContactAdapter.
     */
    public static ArrayList<Contact> adfiltered;
    /**
     * The constructor replaces this initial empty list with the caller's list, so selections made
     * elsewhere show on the next bind.
     */
    ArrayList<String> alselected = new ArrayList<>();

    /**
     * Unfiltered source for every query. Each search starts from here and not from adfiltered, so
     * typing a new query never narrows an earlier result.
     */
    ArrayList<Contact> allContacts;
    String font_med = "Roboto-Medium.ttf";
    String font_reg = "Roboto-Regular.ttf";
    InterfaceVideoRingtone.OnSelectAllCheck onSelectAllCheck;
    Preference mPreference;
    Typeface tfreg, tfmed;
    String FIRST_PATTERN = "^[a-zA-Z].*";
    Pattern pattern;
    private String videoUri;
    int width,height;

    /**
     * adfiltered and allContacts start as the same list object, so changes to one show in the
     * other until the filter assigns a new list.
     */
    public ContactAdapter(Context context, ArrayList<Contact> adfiltered,ArrayList<String> alselected, String videoUri, InterfaceVideoRingtone.OnSelectAllCheck onSelectAllCheck) {
        this.context = context;
        this.videoUri = videoUri;
        ContactAdapter.adfiltered = adfiltered;
        this.allContacts = adfiltered;
        this.alselected = alselected;
        this.onSelectAllCheck = onSelectAllCheck;
        mPreference = new Preference(this.context);
        // Fonts are created once here and reused on every bind instead of being loaded per row.
        tfreg = Typeface.createFromAsset(context.getAssets(), font_reg);
        tfmed = Typeface.createFromAsset(context.getAssets(), font_med);
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        pattern = Pattern.compile(FIRST_PATTERN);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, number, character, tvTest;
        CircleImageView ivpic;
        LinearLayout linearItem, linearbar, loutSelected;
        ImageView checkContact;

        public MyViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.tvname);
            number = view.findViewById(R.id.tvnumber);
            linearItem = view.findViewById(R.id.linearitem);
            ivpic = view.findViewById(R.id.ivcontact);
            checkContact = view.findViewById(R.id.checkContact);
            loutSelected = view.findViewById(R.id.loutSelected);
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int i) {
        // A final copy lets the click listener report the position this holder was bound to.
        final int position = i;
        try {
            CharSequence name = adfiltered.get(position).getName();
            final CharSequence phoneNumber = adfiltered.get(position).getNumber();
            Log.i("ContactName"," : "+name.toString());
            Log.i("ContactNumber"," : "+phoneNumber.toString());
            myViewHolder.name.setText(adfiltered.get(position).getName());
            myViewHolder.number.setText(adfiltered.get(position).getNumber());

            myViewHolder.linearItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback decides what a tap does to the selection and when to refresh.
                    onSelectAllCheck.onRow(v, position);
                }
            });

            // The check matches by phone number, using the list's equals.
            if(alselected.contains(phoneNumber)){
                myViewHolder.checkContact.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_checked_row_fill));
            }else{
                myViewHolder.checkContact.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_uncheck_row));
            }

            // Each bind starts a new task; the row's picture is set only when that task finishes.
            new LoadImage(context, adfiltered.get(position).getId(), new LoadImage.onFinished() {
                @Override
                public void finished(Bitmap photo) {
                    myViewHolder.ivpic.setImageBitmap(photo);
                }
            }).execute();
        } catch (Exception e) {
            // Any exception here, such as a null name, skips the rest of this row's content, but
            // the typeface below is still applied.
            e.printStackTrace();
        }
        myViewHolder.name.setTypeface(tfreg);
    }

    @Override
    public ContactAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.contact_item, parent, false);
        return new ContactAdapter.MyViewHolder(rowView);
    }

    @Override
    public int getItemCount() {
        return adfiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // An empty query restores allContacts in full.
                if (charString.isEmpty()) {
                    adfiltered = allContacts;
                } else {
                    ArrayList<Contact> filteredList = new ArrayList<>();
                    for (Contact acontact : allContacts) {
                        // Matching is a case-insensitive substring test on the name, so "an"
                        // matches both "Anna" and "Dan".
                        if (acontact.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(acontact);
                        }
                    }
                    adfiltered = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = adfiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                adfiltered = (ArrayList<Contact>) filterResults.values;
                // Results pass through Helper.getHeaderList before they become the visible rows.
                adfiltered = Helper.getHeaderList(adfiltered);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type means a holder is only reused for the same position.
        return position;
    }

    /**
     * Static nested, so the task holds only the context and callback it is given, not the adapter.
     */
    private static class LoadImage extends AsyncTask<Void, Void, Void> {
        String ids;
        Context con;
        Bitmap photo;
        onFinished of;

        public LoadImage(Context c, String id, onFinished o) {
            super();
            ids = id;
            con = c;
            of = o;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver cr = con.getContentResolver();
            // The default icon is decoded first, so a contact with no photo, or a failed read,
            // still yields a bitmap.
            photo = BitmapFactory.decodeResource(con.getResources(), R.drawable.ic_cotact);

            try {
                // The id must be a numeric string, because it is parsed as the contact's long row
                // id.
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(ids)));
                if (inputStream != null) {
                    photo = BitmapFactory.decodeStream(inputStream);
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // onPostExecute runs on the main thread, so the callback may update views directly.
            of.finished(photo);
        }

        public interface onFinished {
            void finished(Bitmap bm);
        }
    }
}
