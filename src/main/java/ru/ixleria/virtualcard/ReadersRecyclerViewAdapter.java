/*
 * Shows reader names in a RecyclerView, each row prefixed with its signal strength in dBm taken
 * from a name-to-value map, and remembers which single row the user last tapped. The adapter holds
 * the caller's own list and map rather than copies of them, so the row count and the row text come
 * from whatever those collections contain when each row is bound. A tap goes through
 * ViewHolder.onClick, which moves selectedPos and rebinds the old and new rows. onBindViewHolder
 * then marks only the row at selectedPos as selected, and getSelectedPos reports that position to
 * callers.
 */
package ru.ixleria.virtualcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public class ReadersRecyclerViewAdapter extends RecyclerView.Adapter<ReadersRecyclerViewAdapter.ViewHolder> {

    private final List<String> _readerNames;


    /**
     * Signal strength for each reader name; names with no entry are shown as -99.
     */
    private final Map<String, Integer> _readerNameRssiMap;
    // data is passed into the constructor
    ReadersRecyclerViewAdapter(Context context, List<String> readerNames, Map<String, Integer> readerNameRssiMap) {
        _readerNames = readerNames;
        _readerNameRssiMap = readerNameRssiMap;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_readers_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String readerName = _readerNames.get(position);
        // Fallback for names absent from the map, so every row has a number to print.
        Integer rssi = -99;
        if (_readerNameRssiMap.containsKey(readerName)) {
            rssi = _readerNameRssiMap.get(readerName);
        }
        // For example, rssi -67 and name "R1" produce the text "-67dBm R1".
        holder.myTextView.setText(rssi + "dBm " + readerName);
        // Rebinding a row re-evaluates this test, which is how a previously selected row loses its
        // selected state.
        holder.itemView.setSelected(selectedPos == position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return _readerNames.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.reader_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Rebinds the previously selected row so that onBindViewHolder clears its selected
            // state before the position moves.
            notifyItemChanged(selectedPos);
            selectedPos = getLayoutPosition();
            notifyItemChanged(selectedPos);
        }
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    /**
     * Holds NO_POSITION until the first tap; it is an instance field, so each adapter starts with
     * no selection.
     */
    private int selectedPos = RecyclerView.NO_POSITION;
}
