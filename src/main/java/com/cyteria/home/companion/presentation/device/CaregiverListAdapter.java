/*
 * Shows an ordered list of caregiver contacts in a RecyclerView with two modes: a normal mode,
 * where a row tap reports the contact and its position to the listener, and an edit mode, where
 * each row shows a drag handle and a delete button. setCaregivers loads a list sorted by priority,
 * drags reorder it through onItemMove, and delete buttons remove entries. setEditMode(true)
 * snapshots the list, and setEditMode(false) puts the snapshot back unless reindexCaregivers has
 * replaced it. The ItemTouchHelper passed to setItemTouchHelper must be set before rows are bound
 * in edit mode.
 */
package com.cyteria.home.companion.presentation.device;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyteria.home.companion.R;
import com.cyteria.home.companion.cache.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CaregiverListAdapter extends RecyclerView.Adapter<CaregiverListAdapter.CaregiverViewHolder> implements ItemMoveListener {

    /**
     * Starts drags from the handle's touch listener. It stays null until setItemTouchHelper runs.
     */
    private ItemTouchHelper itemTouchHelper;

    interface CaregiverClickListener {
        void onCaregiverClick(Contact contact, int pos);
    }

    private CaregiverClickListener listener;
    /**
     * Copy taken when edit mode starts. setEditMode(false) restores it, and reindexCaregivers
     * points it at the live list so the edits survive.
     */
    private List<Contact> savedCaregivers;
    private boolean editMode;

    public CaregiverListAdapter(CaregiverClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list the rows show. getCaregivers hands out this same list object, and
     * setEditMode(false) may replace it.
     */
    private List<Contact> caregivers = new ArrayList<>();

    public List<Contact> getCaregivers() {
        return caregivers;
    }

    @NonNull
    @Override
    public CaregiverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_caregiver, parent, false);
        return new CaregiverViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CaregiverViewHolder holder, int position) {
        bindCaregiver(holder, position);
    }

    @Override
    public int getItemCount() {
        return caregivers != null ? caregivers.size() : 0;
    }

    public void setCaregivers(List<Contact> caregivers) {
        this.caregivers.clear();
        // Sorts the caller's list in place, then renumbers the priorities from 0. For example,
        // priorities 5, 2, 9 sort to 2, 5, 9 and are rewritten as 0, 1, 2.
        Collections.sort(caregivers, (c1, c2) -> Integer.compare(c1.getPriority(), c2.getPriority()));
        for (int i = 0; i < caregivers.size(); i++) {
            caregivers.get(i).setPriority(i);
        }
        this.caregivers.addAll(caregivers);
        notifyDataSetChanged();
    }

    private void bindCaregiver(@NonNull CaregiverViewHolder holder, int position) {
        holder.itemLayout.setVisibility(View.VISIBLE);
        holder.caregiverLayout.setVisibility(View.VISIBLE);

        Contact currentCaregiver = caregivers.get(position);

        holder.nameView.setText(currentCaregiver.getName());
        holder.phoneView.setText(currentCaregiver.getPhoneNumber());

        View.OnClickListener clickListener;
        if (editMode) {
            holder.sideIconView.setImageResource(R.drawable.drag_icon);
            // Pressing the handle starts a drag at once, with no long press. Returning false
            // leaves the touch event to other handlers.
            holder.sideIconView.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(holder);
                }
                return false;
            });

            clickListener = null;
        } else {
            holder.sideIconView.setImageResource(R.drawable.arrow_right_devices);
            holder.sideIconView.setOnTouchListener(null);

            // The row index is captured at bind time and passed both as the index to look up and
            // as the position to report.
            clickListener = v -> notifyCaregiverClicked(position, position, v);
        }

        holder.itemLayout.setOnClickListener(clickListener);
        holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Removes the contact captured at bind time rather than looking it up by position.
        holder.deleteButton.setOnClickListener(v -> removeCaregiver(currentCaregiver, holder, v));

        // Shows a 1-based rank taken from the row's position, not from the contact's stored
        // priority.
        holder.priorityView.setText(String.valueOf(position + 1));
    }

    private void notifyCaregiverClicked(int position, int clickedPosition, View v) {
        Contact contact = caregivers.get(position);
        listener.onCaregiverClick(contact, clickedPosition);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

        // The snapshot is a shallow copy, so it shares the Contact objects with the live list.
        if (editMode) {
            savedCaregivers = new ArrayList<>();
            savedCaregivers.addAll(this.caregivers);
        } else if (savedCaregivers != null) {
            this.caregivers = savedCaregivers;
        }

        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves one item by adjacent swaps. Moving from 0 to 2 in [A, B, C] gives [B, A, C] and
        // then [B, C, A]. Priorities stay unchanged until reindexCaregivers runs.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(caregivers, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(caregivers, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    private void removeCaregiver(Contact currentCaregiver, CaregiverViewHolder holder, View v) {
        this.caregivers.remove(currentCaregiver);
        int position = holder.getAdapterPosition();
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position on, so their rank labels and captured click
        // positions shift up by one.
        notifyItemRangeChanged(position, getItemCount());
    }

    public void reindexCaregivers() {
        // Example: after a drag leaves [C, A, B], the priorities become C=0, A=1 and B=2.
        this.caregivers = reindexList(this.caregivers);

        // The reindexed list also becomes the saved list.
        this.savedCaregivers = this.caregivers;
    }

    private List<Contact> reindexList(List<Contact> caregivers) {
        for (int i = 0; i <= caregivers.size() - 1; i++) {
            caregivers.get(i).setPriority(i);
        }
        return caregivers;
    }

    public class CaregiverViewHolder extends RecyclerView.ViewHolder implements DragStateListener {

        private final View caregiverLayout;
        private final TextView nameView;
        private final TextView phoneView;
        private final TextView priorityView;
        private final View itemLayout;
        private final ImageView sideIconView;
        private final View deleteButton;

        CaregiverViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            phoneView = itemView.findViewById(R.id.phoneNumber);
            priorityView = itemView.findViewById(R.id.priority);
            sideIconView = itemView.findViewById(R.id.sideIcon);
            deleteButton = itemView.findViewById(R.id.deleteBtn);
            caregiverLayout = itemView.findViewById(R.id.layoutCaregiver);
            itemLayout = itemView.findViewById(R.id.layoutItem);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemCleared() {
            // Rebinding every row after a drop refreshes the rank labels, which notifyItemMoved in
            // onItemMove leaves unchanged.
            notifyDataSetChanged();
        }
    }
}
