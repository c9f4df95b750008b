/*
 * Feeds an address dropdown from server suggestions. performFiltering sends the typed text with
 * CliSrv.requestSuggestions and polls CliSrv.ultSuggst until it leaves 255. It copies
 * CliSrv.sugerencias only when ultSuggst becomes 1. publishResults then replaces the adapter's
 * items in one step.
 */
package com.fensavel.gael_clientes;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.navigation.AddressItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView. The filter asks the server through CliSrv and waits
 * up to 10 s for the reply in CliSrv.sugerencias.
 */
public class AddressAdapter extends ArrayAdapter<AddressItem> implements Filterable {

    public AddressAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<AddressItem> list = new ArrayList<>();
                if (constraint != null) {
                    CliSrv.requestSuggestions(constraint.toString());
                    // Filter runs performFiltering on its own worker thread, so the sleeps do not
                    // block the UI; 100 waits of 100 ms give the 10 s limit.
                    for (int i = 0; i < 100 && CliSrv.ultSuggst == 255; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (CliSrv.ultSuggst == 1) {
                        // Iterates a snapshot of the shared list; a timeout, or any state other
                        // than 1, leaves the result empty.
                        for (Object o : new ArrayList<>(CliSrv.sugerencias))
                            list.add((AddressItem) o);
                    }
                }
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Keeps clear and addAll from each notifying, so the list view refreshes once.
                setNotifyOnChange(false);
                clear();
                addAll((List<AddressItem>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
