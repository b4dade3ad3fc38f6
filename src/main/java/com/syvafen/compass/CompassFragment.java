/*
 * Shows the stored landmarks as a selectable list, with distances from the current location, and
 * buttons to add, edit, delete and share landmarks. LandmarkAdapter reads its rows by column index
 * from a LandmarkRepository cursor. The selection is kept in the repository and mirrored in the
 * adapter's selectedHolder, in the visible edit and delete buttons, and in the activity's
 * highlight. onResume registers the fragment with the activity's SensorService, reloads the cursor
 * and refreshes the buttons, and each location update rebinds every row. Listener classes in the
 * util package reach the private handlers through the static call* methods.
 */
package com.syvafen.compass;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import util.AddBearingMoveListener;
import util.AddBearingNewListener;
import util.AddLandmarkClickListener;
import util.AppUtils;
import util.BackClickListener;
import util.ConfirmDialogFactory;
import util.DeleteButtonClickListener;
import util.DeleteConfirmResultListener;
import util.EditButtonClickListener;
import util.HelpMenuListener;
import util.MoreButtonClickListener;
import util.ShareMenuListener;

import com.syvafen.argpscm3dpro.R;

/**
 * A fragment representing a list of Items.
 */
public class CompassFragment extends Fragment implements SensorService.LocationListener {
    /**
     * Set in onCreateView and set again in onResume from getActivity().
     */
    private MainActivity activity;
    private RecyclerView recyclerView;
    /**
     * Null until onCreateView runs. refreshList checks for this, while onResume, onDestroyView and
     * onLocationUpdated use it directly.
     */
    public LandmarkAdapter adapter;
    private View deleteButton;
    private View moreButton;
    /**
     * Read from the shared preferences on every onResume, so a changed unit shows after returning to the
     * list.
     */
    private int unitPreference;
    /**
     * Because this constant is true, onBindViewHolder always takes the distance branch and never
     * hides the distance view.
     */
    private static final boolean showDistance = true;
    /**
     * Shown or hidden together with deleteButton by updateButtons, depending on whether the
     * repository has a selected landmark.
     */
    private View editButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CompassFragment() {
        // Gives the fragment a non-null, empty arguments bundle from the start.
        this.setArguments(new Bundle());
    }

    /**
     * Static bridges like this one let listener classes outside this class invoke private
     * handlers; each one only forwards its arguments.
     */
    public static void callAddBearingMove(CompassFragment fragment) {
        fragment.addBearingMove();
    }

    public static void callAddLandmarkHere(CompassFragment fragment, View view) {
        fragment.addLandmarkHere(view);
    }

    public static void callShowMoreMenu(CompassFragment fragment, View view) {
        fragment.showMoreMenu(view);
    }

    public static void callOnDeleteConfirmed(CompassFragment fragment, String requestKey, Bundle bundle) {
        fragment.onDeleteConfirmed(requestKey, bundle);
    }

    public static void callShowHelp(CompassFragment fragment) {
        fragment.showHelp();
    }

    public static void callGoBack(CompassFragment fragment, View view) {
        fragment.goBack(view);
    }

    public static void callOnShareClicked(CompassFragment fragment) {
        fragment.onShareClicked();
    }

    public static void callOnDeleteClicked(CompassFragment fragment, View view) {
        fragment.onDeleteClicked(view);
    }

    public static void callOnEditClicked(CompassFragment fragment, View view) {
        fragment.onEditClicked(view);
    }

    public static void callAddBearingNew(CompassFragment fragment) {
        fragment.addBearingNew();
    }

    /**
     * Binds one row per cursor row, reading columns by index: 0 is the id, 2 the caption, 3 the
     * latitude and 4 the longitude. It is an inner class because it reads the fragment's activity
     * and unitPreference and calls updateButtons. Every replacement of the cursor closes the
     * previous one first.
     */
    public class LandmarkAdapter extends RecyclerView.Adapter<LandmarkAdapter.LandmarkViewHolder> {

        /**
         * getItemCount and getItemId read this cursor, so it stays open until closeCursor runs in
         * onDestroyView.
         */
        private Cursor cursor;

        /**
         * Reused for every bind; its latitude and longitude are overwritten before each
         * distanceTo.
         */
        private final Location tempLocation = new Location(LocationManager.GPS_PROVIDER);
        /**
         * The holder currently drawn as selected, or null. It is set when a bound row matches the
         * repository's selected id or when a row is tapped. It is cleared when that holder is
         * rebound to another row, when the row is deselected, or when a landmark is deleted.
         */
        private LandmarkViewHolder selectedHolder;

        public LandmarkAdapter() {
            super();
            // Stable ids come from getItemId, which is cursor column 0, so RecyclerView can match
            // holders to rows across notifyDataSetChanged.
            this.setHasStableIds(true);
            this.cursor = LandmarkRepository.getInstance(CompassFragment.this.getContext()).getCursor();
        }

        /**
         * Reloads so that rows saved or deleted elsewhere appear; it is called from onResume and
         * refreshList.
         */
        void reloadCursor() {
            this.cursor.close();
            this.cursor = LandmarkRepository.getInstance(CompassFragment.this.getContext()).getCursor();
            this.notifyDataSetChanged();
        }

        @Override
        public LandmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LandmarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final LandmarkViewHolder holder, int position) {
            // A failed move means the position lies outside the current cursor, and this is
            // reported as an IllegalStateException.
            if (cursor.moveToPosition(position)) {
                holder.captionView.setText(cursor.getString(2));

                holder.detailsView.setText("Lat=" + AppUtils.formatCoordinate(cursor.getDouble(3), CompassFragment.this.getContext()) + " " +
                        "Lon=" + AppUtils.formatCoordinate(cursor.getDouble(4), CompassFragment.this.getContext()));
                tempLocation.setLatitude(cursor.getDouble(3));
                tempLocation.setLongitude(cursor.getDouble(4));

                if (showDistance) {
                    // Without a location fix, the distance view is not updated.
                    if (activity.sensorService.getLocation() != null) {
                            // distanceTo returns metres, which formatDistance renders according to
                            // unitPreference.
                            holder.distanceView.setText(AppUtils.formatDistance(tempLocation.distanceTo(activity.sensorService.getLocation()), unitPreference));
                    }
                } else {
                    holder.distanceView.setVisibility(View.GONE);
                }

                // Matching by row id against the repository's selection lets the highlight survive
                // scrolling and cursor reloads.
                if (LandmarkRepository.getCurrent().getSelected() != null &&
                        cursor.getLong(0) == LandmarkRepository.getCurrent().getSelected().id){
                    holder.focusView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageState(stateActive, false);

                    selectedHolder = holder;
                } else {
                    holder.focusView.setVisibility(View.INVISIBLE);
                    holder.iconView.setImageState(stateInactive, false);
                    // A recycled holder that showed the selection no longer does.
                    if (selectedHolder == holder) selectedHolder = null;
                }

            } else {
                throw new IllegalStateException("moveToPosition(" + position + ") failed");
            }
        }

        @Override
        public int getItemCount() {
            return cursor.getCount();
        }

        @Override
        public long getItemId(int position) {
            // onBindViewHolder and getItemId each move the shared cursor before reading, so
            // neither depends on the position the other left behind.
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(0);
            } else {
                throw new IllegalStateException("moveToPosition(" + position + ") failed");
            }
        }

        void closeCursor() {
            cursor.close();
        }

        /**
         * Clears selectedHolder, removes the activity's marker and then the database row, swaps in
         * a fresh cursor and rebinds. updateButtons then reflects whatever the repository reports
         * as selected.
         */
        void deleteLandmark(Landmark landmark) {
            selectedHolder = null;
            activity.removeLandmarkMarker(landmark.id);
            LandmarkRepository.getInstance(CompassFragment.this.getContext()).delete(landmark.id);
            cursor.close();
            cursor = LandmarkRepository.getInstance(CompassFragment.this.getContext()).getCursor();
            this.notifyDataSetChanged();

            CompassFragment.this.updateButtons();
        }

        class LandmarkViewHolder extends RecyclerView.ViewHolder {
            TextView captionView;
            TextView detailsView;
            ImageView iconView;
            TextView distanceView;
            View focusView;

            LandmarkViewHolder(View itemView) {
                super(itemView);
                captionView = itemView.findViewById(R.id.caption);
                detailsView = itemView.findViewById(R.id.details);
                iconView = itemView.findViewById(R.id.landmark_list_icon);
                distanceView = itemView.findViewById(R.id.distance);
                focusView = itemView.findViewById(R.id.focus);
                // Each holder gets its own HolderClickListener, which reaches onItemClick through
                // callOnItemClick.
                itemView.setOnClickListener(new HolderClickListener(this));
            }

            public static void callOnItemClick(LandmarkViewHolder holder, View view) {
                holder.onItemClick(view);
            }

            private void onItemClick(View v) {
                toggleSelection();
            }

            /**
             * Tapping the selected row deselects it, and tapping another row moves the selection.
             * For example, with row A selected, tapping B clears A's focus and icon state, marks
             * B, informs the activity and stores B's id. Tapping B again highlights -1 and stores
             * -1, meaning no selection.
             */
            void toggleSelection(){
                if (selectedHolder != null){
                    selectedHolder.focusView.setVisibility(View.INVISIBLE);
                    selectedHolder.iconView.setImageState(stateInactive, false);
                }

                if (selectedHolder != this){
                    selectedHolder = this;
                    selectedHolder.focusView.setVisibility(View.VISIBLE);
                    selectedHolder.iconView.setImageState(stateActive, false);
                    // getItemId here is the holder's stable id, which is column 0 of the row it is
                    // bound to.
                    activity.highlightLandmark(getItemId());
                    activity.selectLandmarkById(getItemId());
                    LandmarkRepository.getInstance(CompassFragment.this.getContext()).setSelectedId(getItemId());
                } else {
                    selectedHolder = null;

                    // no landmark selected
                    activity.highlightLandmark(-1);
                    LandmarkRepository.getInstance(CompassFragment.this.getContext()).setSelectedId(-1);
                }

                CompassFragment.this.updateButtons();
            }
        }
    }

    /**
     * Icon states: state_active marks the selected row, and the empty set marks every other row.
     * setImageState with merge false replaces the drawable's state rather than adding to it.
     */
    static int[] stateActive = new int[]{android.R.attr.state_active};
    static int[] stateInactive = new int[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Inflates with AppTheme regardless of the host's own theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));

        final View view = inflater.inflate(R.layout.fragment_landmark_list, container, false);

        // The host must be MainActivity, because the adapter uses its sensorService and its
        // highlight and marker methods.
        activity = (MainActivity)getActivity();
        recyclerView = view.findViewById(R.id.trackListView);
        // Set the adapter
        adapter = new LandmarkAdapter();
        // Change animations are switched off on the next line, so the full rebinds that follow
        // each location update redraw rows in place.
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // setup listeners for buttons
        View backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new BackClickListener(this));

        View addLandmarkHere = view.findViewById(R.id.add_landmark);
        addLandmarkHere.setOnClickListener(new AddLandmarkClickListener(this));

        editButton = view.findViewById(R.id.edit);
        editButton.setOnClickListener(new EditButtonClickListener(this));

        deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new DeleteButtonClickListener(this));

        moreButton = view.findViewById(R.id.more);
        moreButton.setOnClickListener(new MoreButtonClickListener(this));

        return view;
    }

    private void goBack(View view) {
        // With a null name and POP_BACK_STACK_INCLUSIVE, this pops every entry on the parent's
        // back stack, not only this fragment.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void addLandmarkHere(View view) {
        addLandmarkAtCurrentLocation();
    }

    private void onEditClicked(View view) {
        editSelectedLandmark();
    }

    private void onDeleteClicked(View view) {
        // The request key "delete_landmark" given to the dialog must match the key the result
        // listener is registered under. The deletion itself happens in onDeleteConfirmed.
        DialogFragment dialog = ConfirmDialogFactory.newInstance(
                getString(R.string.delete_landmark),
                "",
                R.drawable.ic_delete_white_24dp,
                "delete_landmark");
        // Using this fragment as the lifecycle owner removes the listener once the fragment is
        // destroyed.
        requireActivity().getSupportFragmentManager().setFragmentResultListener(
                "delete_landmark",
                this, new DeleteConfirmResultListener(this));
        dialog.show(getParentFragmentManager(), dialog.getClass().getName());
    }

    private void onDeleteConfirmed(String requestKey, Bundle bundle) {
        // A missing "ok" key reads as false, so only an explicit true deletes, and what is deleted
        // is the repository's current selection.
        boolean ok = bundle.getBoolean("ok");
        if (ok){
            adapter.deleteLandmark(LandmarkRepository.getCurrent().getSelected());
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's cursor; onCreateView builds a new adapter and cursor if the view is
        // created again.
        adapter.closeCursor();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so location updates stop while the fragment is paused.
        activity.sensorService.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again so that it refers to the current host activity.
        activity = (MainActivity)getActivity();
        
        unitPreference = AppUtils.getUnitPreference(PreferenceManager.getDefaultSharedPreferences(getContext()));
        activity.sensorService.addListener(this);
        // Picks up rows saved or deleted while the fragment was paused.
        adapter.reloadCursor();

        updateButtons();
    }

    /**
     * Edit and delete act on the selected landmark, so both are visible only while the repository
     * reports one; otherwise they are GONE.
     */
    void updateButtons() {
        if (LandmarkRepository.getInstance(getContext()).getSelected() != null){
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationUpdated(SensorService source) {
        if (showDistance) {
            // Rebinds every row so that each distance is recomputed against the new location.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStatusChanged() {
    }

    private void showHelp() {
        // Opens the help URL from the string resource with an ACTION_VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_help_landmarks_list))));
    }

    private void onShareClicked() {
        // Any exception raised while sharing is shown as a long toast with its message instead of
        // propagating.
        try {
            Landmark selected = LandmarkRepository.getInstance(getContext()).getSelected();
            selected.share(requireActivity(), getString(R.string.mail_subject_share_landmark), getString(R.string.mail_body_share_landmark));
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Could not share Location. This should never happen! " +
                    "Reason: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void addBearingMove() {
        // Passes the selected landmark itself, id included, so the bearing dialog saves the offset
        // position under that id.
        openAddBearingDialog(LandmarkRepository.getInstance(getContext()).getSelected());
    }

    private void addBearingNew() {
        // Unlike addBearingMove, this passes a new Landmark with a default name, taking only its
        // location from the selection.
        openAddBearingDialog(new Landmark(
                AppUtils.defaultLandmarkName(),
                LandmarkRepository.getInstance(getContext()).getSelected().location));
    }

    private void showMoreMenu(View view) {
        // Setup menu items for starting
        MoreMenu menu = new MoreMenu();

        menu.addItem(R.drawable.ic_help, getString(R.string.help), new HelpMenuListener(this));

        // Share and both bearing actions need a selected landmark, so they are added only then.
        if (LandmarkRepository.getInstance(getContext()).getSelected() != null){
            menu.addItem(R.drawable.ic_share, getString(R.string.share_landmark), new ShareMenuListener(this));
            menu.addItem(R.drawable.ic_add_bearing_move, getString(R.string.add_bearing_move), new AddBearingMoveListener(this));
            menu.addItem(R.drawable.ic_add_bearing_new, getString(R.string.add_bearing_new), new AddBearingNewListener(this));
        }

        // findViewById checks the view itself first, so this returns moreButton when that button's
        // own id is more.
        View anchor = moreButton.findViewById(R.id.more);
        menu.showAt(this, anchor);
    }

    void editSelectedLandmark() {
        openEditLandmarkDialog(LandmarkRepository.getInstance(getContext()).getSelected());
    }

    void addLandmarkAtCurrentLocation() {
        // Without a fix, this falls back to a new GPS-provider Location, whose latitude and
        // longitude are 0, so the edit dialog opens at 0,0.
        Location loc = activity.sensorService.getLocation();

        if (loc == null) {
            loc = new Location(LocationManager.GPS_PROVIDER);
        }

        Landmark newLandmark = new Landmark(AppUtils.defaultLandmarkName(), loc);
        openEditLandmarkDialog(newLandmark);
    }

    public void openAddBearingDialog(Landmark landmark){
        LandmarkAddBearingDialog d = LandmarkAddBearingDialog.newInstance(landmark);
        // Links the dialog to this fragment; the dialog itself reports saves and cancels to the
        // host activity.
        d.setTargetFragment(this, 0);
        d.show(getParentFragmentManager(), d.getClass().getName());
    }

    public void openEditLandmarkDialog(Landmark landmark){
        LandmarkEditDialog d = LandmarkEditDialog.newInstance(landmark);
        d.setTargetFragment(this, 0);
        d.show(getParentFragmentManager(), d.getClass().getName());
    }

    public void refreshList() {
        // adapter is null until onCreateView has run, so refreshList is safe to call before the view exists.
        if (adapter != null){
            adapter.reloadCursor();
            updateButtons();
        }
    }
}
