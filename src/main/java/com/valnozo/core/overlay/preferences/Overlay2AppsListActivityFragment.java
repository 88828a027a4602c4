/*
 * Shows the overlay apps as a list backed by a ParkingLot adapter that shares this fragment's
 * Selection. Selection changes are turned into delete-button updates on the hosting
 * Overlay2AppsListActivity. The activity reaches the adapter through handleIntent and
 * deleteSelected, and the floating add button calls the activity's pickApplication. The adapter
 * and the activity reference are set in onActivityCreated, and onPause and onResume are forwarded
 * to the adapter.
 */
package com.valnozo.core.overlay.preferences;

import com.valnozo.core.R;
import android.app.ListFragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valnozo.core.tracks.track2.Selection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.Locale;

public class Overlay2AppsListActivityFragment extends ListFragment implements Selection.SelectionChangeListener {

    /**
     * Static, so the settings applied in onActivityCreated change this one instance for every
     * fragment that uses it.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private TextView tracksNumView;
    private TextView sizeView;
    private ListView listView = null;

    /**
     * Created in onActivityCreated. handleIntent, deleteSelected, onPause and onResume all
     * dereference it, so they need that method to have run first.
     */
    ParkingLot adapter = null;

    /**
     * The cast in onActivityCreated requires the host to be Overlay2AppsListActivity, or it throws
     * ClassCastException.
     */
    Overlay2AppsListActivity activity = null;
    Selection<Long, Long> selection = new Selection<>();

    public Overlay2AppsListActivityFragment() {
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE
                }
        );
        ColorStateList csl2 = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.GRAY,
                        Color.GRAY
                }
        );
    }

    @Override
    public void onSelectionChanged() {
        // Passes the current selection count, which enables delete when it is above zero.
        activity.updateDeleteButton(selection.size());
    }

    public void handleIntent(Intent data) {
        adapter.handleIntent(data);
    }

    public void deleteSelected() {
        adapter.deleteSelected();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);

        activity = (Overlay2AppsListActivity) getActivity();

        listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The adapter and the list share this selection object, which is how its changes reach
        // onSelectionChanged.
        adapter = new ParkingLot(getActivity(), listView, selection, 0);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        // Registered after the adapter exists, so the selection-changed callback can rely on
        // activity already being set.
        selection.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay2_apps_list, container, false);

        tracksNumView = (TextView) view.findViewById(R.id.tracks_num);
        sizeView      = (TextView) view.findViewById(R.id.size);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the activity field set in onActivityCreated, which runs after this view is
                // created and before the user can tap.
                activity.pickApplication();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        // The adapter is paused before the superclass and resumed before it as well.
        adapter.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adapter.onResume();
        super.onResume();
    }
}
