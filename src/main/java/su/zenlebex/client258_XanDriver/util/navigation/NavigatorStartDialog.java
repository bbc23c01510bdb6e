/*
 * Dialog that lists an order's places and starts navigation to the one tapped. show collects the
 * order's start, intermediate waypoints and destination, in that order. newInstance stores them as
 * a parcelable list in the fragment arguments, and onCreate rebuilds them into adapter items in
 * the same order. onItemClick uses the tapped position to index that same list, asks the bound
 * service for the current location, hands both to NavigatorLauncher.navigateTo and then closes.
 */
package su.zenlebex.client258_XanDriver.util.navigation;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class NavigatorStartDialog extends BaseDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * ArrayAdapter shows each item through its toString, so this wrapper decides the row text.
     */
    public static class PlaceItem {

        //Класс для отображения места заказа в диалоге выбора для навигации
        public Place place;

        public PlaceItem(Place place) {
            this.place = place;
        }

        @Override
        public String toString() {
            // Text falls back from the place's toString to its name and then to an empty string,
            // the same order used for route destination labels.
            String s = place.toString();
            if (!CommonUtils.isEmpty(s)) {
                return s;
            } else {
                if (!CommonUtils.isEmpty(place.getName())) {
                    return place.getName();
                } else {
                    return "";
                }
            }
        }

    }
    /**
     * Возвращает новую инстанцию фрагмента
     *
     * @param waypoints место заказа для навигации
     * @return новый фрагмент
     */
    public static NavigatorStartDialog newInstance(ArrayList<Place> waypoints) {
        NavigatorStartDialog fragment = new NavigatorStartDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("waypoints", waypoints);
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(FragmentManager fm, Order order) {
        ArrayList<Place> waypoints = new ArrayList<>();

        if (order.hasFrom())
            waypoints.add(order.getFrom());
        if (order.hasWaypoints())
            waypoints.addAll(order.getWaypoints());
        if (order.hasTo())
            waypoints.add(order.getTo());

        NavigatorStartDialog df = newInstance(waypoints);
        FragmentTransaction ft = fm.beginTransaction();
        // Added as a tagged fragment with no container view, so it appears only as a dialog.
        ft.add(df, "NavigatorStartDialogFragment");
        ft.commit();
    }

    ArrayAdapter<PlaceItem> adapter;

    ArrayList<Place> places;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);
        Bundle args = getArguments();
        // With no arguments the adapter stays empty and places stays null.
        if (args == null) {
            return;
        }
        places = args.getParcelableArrayList("waypoints");
        List<PlaceItem> items = new ArrayList<>();
        for (Place p : places) {
            items.add(new PlaceItem(p));
        }
        // Items keep list order, so a row position equals an index into places.
        adapter.addAll(items);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigator_start_dialog, container, false);

        ListView listView = view.findViewById(R.id.list);
        // The empty view appears when the adapter has no items, for example an order with no
        // start, waypoints or destination.
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // When checkServiceAvailable returns false, the dialog simply closes without navigating.
        if (!checkServiceAvailable()) {
            dismiss();
            return;
        }
        try {
            // service.getLocation is a remote call; a RemoteException is reported as a toast and
            // no navigator is started.
            NavigatorLauncher.navigateTo(getActivity(), service.getLocation(), places.get(i));
        } catch (RemoteException e) {
            Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        }
        // The dialog closes on every path once a row is tapped.
        dismiss();
    }
}
