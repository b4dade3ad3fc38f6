/*
 * Edits a landmark's name and coordinates, for both new and existing landmarks. newInstance copies
 * the id, name and location into the arguments, and the first onResume rebuilds a Landmark from
 * them and fills the fields. OK writes the fields into that landmark, saves it through
 * LandmarkRepository and tells the host activity through EditDialogListener. An
 * IllegalArgumentException shows an error alert and keeps the dialog open. Cancel notifies the
 * activity and closes the dialog.
 */
package com.syvafen.compass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ContextThemeWrapper;

import util.AppUtils;

import com.syvafen.argpscm3dpro.R;

public class LandmarkEditDialog extends AppCompatDialogFragment {

	private EditText nameEditText;

	private EditText latitudeEditText;
	private EditText longitudeEditText;
	/**
	 * Null until the first onResume builds it from the arguments, then reused on later resumes.
	 */
	private Landmark landmark;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeDialog));

		final View dialog = inflater.inflate(R.layout.fragment_landmark_edit, container, false);

		nameEditText = dialog.findViewById(R.id.locationNameEditText);
		latitudeEditText = dialog.findViewById(R.id.latitudeEditText);
		longitudeEditText = dialog.findViewById(R.id.longitudeEditText);

		View ok = dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The name is assigned before the coordinates are parsed, so if setCoordinates
					// throws, the landmark keeps the new name while the dialog stays open.
					landmark.name = nameEditText.getText().toString();

					// Takes the raw field texts. An IllegalArgumentException thrown here or by
					// save (NumberFormatException is a subclass) reaches the catch below.
					landmark.setCoordinates(
							latitudeEditText.getText().toString(),
							longitudeEditText.getText().toString());

					// Save data in the database.
					LandmarkRepository.getInstance(getContext()).save(landmark);

					// The result of getActivity() must implement EditDialogListener, or the cast throws
					// ClassCastException outside the catch.
					EditDialogListener l = (EditDialogListener) getActivity();

					// getActivity returns null once the dialog is detached, in which case no one
					// is notified.
					if (l != null){
						// notify the activity
						l.onLandmarkSaved(landmark);
					}

					// Close the dialog.
					dismiss();
				} catch (IllegalArgumentException ex){
					// A non-cancelable alert whose OK button only closes it, leaving the edit
					// dialog open so the values can be corrected.
					new AlertDialog.Builder(getContext())
							.setMessage(getContext().getString(R.string.wrong_coordinates))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.create().show();
				}
			}
		});

		View cancel = dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close the dialog.
				EditDialogListener l = (EditDialogListener) getActivity();

				if (l != null){
					// notify the activity
					l.onEditCancelled();
				}
				dismiss();
			}
		});

		View help = dialog.findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LandmarkEditDialog.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_help_landmarks_edit))));
			}
		});

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (landmark == null){
			Location loc = getArguments().getParcelable("lat");
			landmark = new Landmark(getArguments().getString("name"), loc);
			// The id is set after construction, because the two-argument constructor takes only a
			// name and a location.
			landmark.id = getArguments().getLong("id");
		}

		// This runs on every onResume, so unsaved edits are overwritten with the landmark's stored
		// values.
		populateFields();
	}

	private void populateFields() {
		nameEditText.setText(landmark.name);
		// Coordinates are formatted through AppUtils with the context, the same call the list uses
		// for its Lat and Lon text.
		latitudeEditText.setText(AppUtils.formatCoordinate(landmark.location.getLatitude(), getContext()));
		longitudeEditText.setText(AppUtils.formatCoordinate(landmark.location.getLongitude(), getContext()));
	}

	/**
	 * Bundle keys "id", "name" and "lat" are read back in onResume.
	 */
	public static LandmarkEditDialog newInstance(Landmark landmark){
		LandmarkEditDialog d = new LandmarkEditDialog();
		d.setArguments(new Bundle());
		d.getArguments().putLong("id", landmark.id);
		d.getArguments().putString("name", landmark.name);
		d.getArguments().putParcelable("lat", landmark.location);
		return  d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppThemeDialog);
	}

	/**
	 * Implemented by the host activity; this dialog and LandmarkAddBearingDialog both cast
	 * getActivity() to it.
	 */
	public interface EditDialogListener {
		void onLandmarkSaved(Landmark landmark);
		void onEditCancelled();
	}
}
