/*
 * List fragment whose items and header choice arrive as arguments from newInstance. onCreateView
 * reads them into a mutable list that backs a ListItemsAdapter, and clearAll can empty that list
 * later.
 */
package ind.likewap.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ind.likewap.app.view.ListItemsAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ItemsListFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String BUNDLE_ITEMS = "itemsToShow";
    private static final String IS_DOWNLOADED = "isDownloaded";
    ListItemsAdapter adapter;
    ArrayList<String> itemstList;

    /**
     * Arguments survive fragment re-creation, so the data goes in a Bundle rather than in fields.
     */
    public static ItemsListFragment newInstance(String[] items, boolean isDownloaded) {
        ItemsListFragment fragment = new ItemsListFragment();

        final Bundle args = new Bundle();
        args.putStringArray(BUNDLE_ITEMS, items);
        args.putBoolean(IS_DOWNLOADED, isDownloaded);
        fragment.setArguments(args);

        return fragment;
    }

    public ItemsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_items_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);

        final boolean downloaded = getArguments().getBoolean(IS_DOWNLOADED);
        if (downloaded) {
            titleTextView.setText(getString(R.string.downloaded));
        } else {
            titleTextView.setText(getString(R.string.downloading));
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size and clearAll must be able
        // to clear the list. A missing array would throw here.
        final String[] itemsToDisplay = getArguments().getStringArray(BUNDLE_ITEMS);
        itemstList = new ArrayList<String>(itemsToDisplay.length);
        itemstList.addAll(Arrays.asList(itemsToDisplay));
        adapter = new ListItemsAdapter(getActivity(), itemstList);
        listView.setAdapter(adapter);

        return rootView;
    }

    /**
     * itemstList is null until onCreateView runs, so before then this does nothing. Otherwise it
     * empties the list given to the adapter and tells the adapter to redraw.
     */
    public void clearAll() {
        if (itemstList != null) {
            itemstList.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
