/*
 * Binds a list of UserPhoneItem entries to RecyclerView rows and picks each row's layout from the
 * item's type field. getItemViewType passes the type straight through. onCreateViewHolder maps 53
 * and 54 to their add layouts and every other type to the shared input row. onBindViewHolder
 * attaches a click listener that reports the row's current position and item to the callback given
 * to setOnClick. The caller's list is used directly, not copied.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.models.UserPhoneItem;

import java.util.List;

/**
 * The phones and emails of the user settings. Item types: 51 phone, 52 email (shown with a
 * delete button), 53 "add phone" row, 54 "add email" row. A tap on the delete button or on an
 * add row is reported to OnItemClicked.
 */
public class UserPhoneEmailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity context;
    private final List<UserPhoneItem> dataset;
    /**
     * This may stay null. Both click listeners check it first, so taps made before setOnClick are
     * dropped.
     */
    private OnItemClicked onClick;

    public interface OnItemClicked {
        void onItemClick(int position, UserPhoneItem item);
    }

    public UserPhoneEmailAdapter(Activity context, List<UserPhoneItem> dataset) {
        this.context = context;
        this.dataset = dataset;
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView name_txt, nameHint_txt;
        View clearPhone_btn;

        ItemHolder(View itemView) {
            super(itemView);
            name_txt = itemView.findViewById(R.id.name_txt);
            nameHint_txt = itemView.findViewById(R.id.nameHint_txt);
            clearPhone_btn = itemView.findViewById(R.id.clearPhone_btn);
        }
    }

    static class AddHolder extends RecyclerView.ViewHolder {
        AddHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used as the view type, so any type other than 53 and 54 ends up as
        // the input row in onCreateViewHolder.
        return dataset.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 53)
            return new AddHolder(inflater.inflate(R.layout.row_userphone_add, parent, false));
        else if (viewType == 54)
            return new AddHolder(inflater.inflate(R.layout.row_useremail_add, parent, false));
        // This is reached for 51, 52 and any unknown type. ItemHolder expects name_txt,
        // nameHint_txt and clearPhone_btn in this layout.
        return new ItemHolder(inflater.inflate(R.layout.row_userphone_input, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserPhoneItem item = dataset.get(position);
        if (holder instanceof ItemHolder) {
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.name_txt.setText(item.data);
            // Only type 52 gets the email hint. Every other item bound here, 51 included, is
            // labelled as a phone.
            itemHolder.nameHint_txt.setText(context.getString(item.type == 52 ? R.string.email : R.string.phone));
            itemHolder.clearPhone_btn.setOnClickListener(v -> {
                // The position is read at click time, not captured at bind time, because rows can
                // shift after binding. NO_POSITION means the holder no longer maps to an item, so
                // the tap is ignored.
                int p = holder.getAdapterPosition();
                if (onClick != null && p != RecyclerView.NO_POSITION)
                    onClick.onItemClick(p, dataset.get(p));
            });
        } else {
            // An add layout may or may not contain add_btn. If it does, only that button takes the
            // tap; otherwise the whole row does.
            View add_btn = holder.itemView.findViewById(R.id.add_btn);
            View target = add_btn != null ? add_btn : holder.itemView;
            target.setOnClickListener(v -> {
                int p = holder.getAdapterPosition();
                if (onClick != null && p != RecyclerView.NO_POSITION)
                    onClick.onItemClick(p, dataset.get(p));
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }
}
