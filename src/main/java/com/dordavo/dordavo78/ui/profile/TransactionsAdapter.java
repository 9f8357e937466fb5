/*
 * Shows a list of balance transactions, each with description, creation time and a signed, colored
 * amount in the app's currency symbol. setItems replaces the whole list and redraws it;
 * onBindViewHolder formats each amount when its row is bound.
 */
package com.dordavo.dordavo78.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.TransactionDto;

import java.util.ArrayList;
import java.util.List;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount works before setItems is called.
     */
    private List<TransactionDto> items = new ArrayList<>();

    public void setItems(List<TransactionDto> newItems) {
        // The caller's list is stored directly rather than copied, so later changes to it show up
        // at the next redraw.
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionDto item = items.get(position);

        holder.tvDescription.setText(item.getDescription());
        // The creation time is shown exactly as received, without reformatting.
        holder.tvDate.setText(item.getCreatedAt());

        double amount = item.getAmount();
        String currency = holder.itemView.getContext().getString(R.string.common_currency_symbol);
        // Zero counts as an income: 0 becomes "+0.00" in the positive color. A value of 12.5
        // becomes "+12.50" followed by the symbol.
        if (amount >= 0) {
            holder.tvAmount.setText("+" + String.format("%.2f", amount) + " " + currency);
            holder.tvAmount.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.transaction_positive));
        } else {
            // No sign is added here because the format already keeps the minus: -3 becomes "-3.00"
            // followed by the symbol. The decimal separator follows the device's default locale.
            holder.tvAmount.setText(String.format("%.2f", amount) + " " + currency);
            holder.tvAmount.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.transaction_negative));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription, tvDate, tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvAmount = itemView.findViewById(R.id.tvAmount);
        }
    }
}
