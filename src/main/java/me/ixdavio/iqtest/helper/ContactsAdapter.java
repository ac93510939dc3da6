/*
 * Shows a list of contact value objects in a RecyclerView, each row with a name and two overlaid
 * marker images whose alpha shows whether it is selected. Tapping a row flips the contact's
 * selected flag, fades the markers and calls updateSelectedCount, which counts selected contacts
 * across the whole list, writes the count into the supplied text view and animates the supplied
 * progress bar toward that count as a percentage of the required number of SMS invites. Selection
 * lives in the contact objects rather than the view holders, so recycled rows are restored from it
 * when bound.
 */
package me.ixdavio.iqtest.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixdavio.iqtest.AppController;
import me.ixdavio.iqtest.ContactInvite;
import me.ixdavio.iqtest.R;

/**
 * The adapter that inflates rows of contacts.
 */

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    private static final String LOGGING_TAG = ContactsAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Held by reference from the caller; toggling mutates these contact objects directly, so the
     * caller sees selections without copying.
     */
    private List<ContactInvite.ContactVO> contactVOList;
    private TextView _numFriendsTextView;
    private ProgressBar _numFriendsSelectedProgressBar;

    public ContactsAdapter(List<ContactInvite.ContactVO> contactVOList, Context mContext,
                           TextView numFriendsTextView, ProgressBar numFriendsSelectedProgressBar){
        this.contactVOList = contactVOList;
        this.mContext = mContext;
        _numFriendsTextView = numFriendsTextView;
        _numFriendsSelectedProgressBar = numFriendsSelectedProgressBar;
        // Run at construction so the counter and bar already reflect contacts that arrive
        // selected.
        updateSelectedCount();
    }

    /**
     * Shows how many contacts are selected, and animates the bar towards that share of the
     * invites required.
     */
    private void updateSelectedCount() {
        int selected = getSelectedItemCount();
        _numFriendsTextView.setText(selected + " selected");

        // The 100f forces float division: 3 selected of 5 required gives 60, and 7 of 5 gives 140,
        // which ProgressBarAnimation clamps to 100. A required count of 0 gives Infinity, clamped
        // to 100, or NaN for zero selected, which the int cast turns into 0.
        float percent = 100f * selected / AppController.getTaplyticsManager().getNumSmsInvitesRequired();
        ProgressBarAnimation anim = new ProgressBarAnimation(_numFriendsSelectedProgressBar,
                _numFriendsSelectedProgressBar.getProgress(), percent);
        anim.setDuration(500);
        _numFriendsSelectedProgressBar.startAnimation(anim);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the row root's layout params from the XML are not
        // applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.contact_view, null);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {

        final ContactInvite.ContactVO contactVO = contactVOList.get(position);
        holder.tvContactName.setText(contactVO.getName());

        // Set check box state based on contacts selected status
        if (contactVO.getSelected()) {
            holder.setMarker(true);
        } else {
            holder.setMarker(false);
        }

        // Set onclick listener for entire row
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle onclick
                if (contactVO.getSelected()) {
                    contactVO.setSelected(false);
                    setMarker(v, false);
                } else {
                    contactVO.setSelected(true);
                    setMarker(v, true);
                }
                updateSelectedCount();
            }

            /**
             * Fade between active/inactive markers.
             * @param view View
             * @param active boolean If enabled.
             */
            public void setMarker(View view, boolean active) {

                // The clicked view is the holder's itemView, so these lookups find the same marker
                // ImageViews the holder uses.
                ImageView tvActiveMarker = (ImageView) view.findViewById(R.id.active_marker);
                ImageView tvInactiveMarker = (ImageView) view.findViewById(R.id.inactive_marker);

                if (active) {
                    tvActiveMarker.animate().alpha(1f);
                    tvInactiveMarker.animate().alpha(0f);

                } else {
                    tvActiveMarker.animate().alpha(0f);
                    tvInactiveMarker.animate().alpha(1f);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactVOList.size();
    }

    /**
     * Check if a contact is selected, for each contact.
     * @return int Number of selected items.
     */
    public int getSelectedItemCount() {
        int selectedItems = 0;
        // Walks the whole list on every call, so each toggle costs time proportional to the number
        // of contacts.
        for (ContactInvite.ContactVO contact : contactVOList) {
            if (contact.getSelected()) {
                ++selectedItems;
            }
        }
        return selectedItems;
    }

    /**
     * Returns all the selected contacts.
     * @return List<ContactVO> List of contacts selected.
     */
    public List<ContactInvite.ContactVO> getSelected() {
        List<ContactInvite.ContactVO> selected = new ArrayList<>();
        for (ContactInvite.ContactVO contact : contactVOList) {
            if (contact.getSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    /**
     * Each row is notified so rebinding applies the new marker state; the count and bar are
     * updated once after the loop rather than per row.
     */
    public void selectAllContacts(boolean selected) {
        for (int i = 0; i < contactVOList.size(); i++) {
            ContactInvite.ContactVO contact = contactVOList.get(i);
            contact.setSelected(selected);
            notifyItemChanged(i);
        }
        updateSelectedCount();
    }

    /**
     * Inflates checkbox, active/inactive markers.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder{
        CheckBox tvCheckBox;
        ImageView tvActiveMarker;
        ImageView tvInactiveMarker;
        TextView tvContactName;

        public ContactViewHolder(View itemView) {
            super(itemView);

            tvActiveMarker = (ImageView) itemView.findViewById(R.id.active_marker);
            tvActiveMarker.setImageResource(R.drawable.ic_rowcheck);

            tvInactiveMarker = (ImageView) itemView.findViewById(R.id.inactive_marker);
            tvInactiveMarker.setImageResource(R.drawable.ic_rowinactive);

            tvContactName = (TextView) itemView.findViewById(R.id.tvContactName);
        }

        /**
         * Initializes the marker.
         */
        public void setMarker(boolean active) {
            if (active) {
                tvActiveMarker.setAlpha(1f);
                tvInactiveMarker.setAlpha(0f);
            } else {
                tvActiveMarker.setAlpha(0f);
                tvInactiveMarker.setAlpha(1f);
            }
        }
    }

    /**
     * Animates a progress bar between two values.
     * The responsiveness of the values were limited to integers.
     */
    public class ProgressBarAnimation extends Animation {

        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            // Targets above 100 are clamped, but no lower bound is applied.
            this.to = to > 100 ? 100 : to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            // Progress is truncated to an int, so a target of 33.3 settles at 33.
            progressBar.setProgress((int) value);
        }
    }
}
