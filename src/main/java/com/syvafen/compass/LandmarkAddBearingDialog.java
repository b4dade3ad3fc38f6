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

/**
 * Moves a landmark by a bearing and distance typed by the user. The result keeps the id and name
 * the dialog was opened with, so only the location changes.
 */
public class LandmarkAddBearingDialog extends AppCompatDialogFragment {

	private EditText nameEditText;

	private EditText bearingEditText;
	private EditText distanceEditText;
	private Landmark landmark;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		// The inflater is cloned with the dialog theme, so the layout is styled by AppThemeDialog
		// whatever the host theme is.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeDialog));

		final View dialog = inflater.inflate(R.layout.fragment_landmark_add_bearing, container, false);

		nameEditText = dialog.findViewById(R.id.locationNameEditText);
		bearingEditText = dialog.findViewById(R.id.bearingEditText);
		distanceEditText = dialog.findViewById(R.id.distanceEditText);

		View ok = dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Double.valueOf throws NumberFormatException, a subclass of
					// IllegalArgumentException, on empty or non-numeric text. The catch below
					// turns that into the wrong_values alert, and nothing is saved.
					Landmark l = new Landmark(landmark.id,
							landmark.name,
							// Move the landmark's location by the given bearing and distance.
							AppUtils.offsetLocation(
									landmark.location,
									Double.valueOf(bearingEditText.getText().toString()),
									Double.valueOf(distanceEditText.getText().toString())
							)
					);

					// Save data in the database.
					LandmarkRepository.getInstance(getContext()).save(l);

					// The result of getActivity() must implement LandmarkEditDialog.EditDialogListener. If
					// it does not, the cast throws ClassCastException, which the catch does not
					// handle.
					LandmarkEditDialog.EditDialogListener listener = (LandmarkEditDialog.EditDialogListener) getActivity();

					if (listener != null){
						// notify the activity
						listener.onLandmarkSaved(l);
					}

					// Close the dialog.
					dismiss();
				} catch (IllegalArgumentException ex){
					// The alert only informs. This dialog stays open so the values can be
					// corrected, and setCancelable(false) leaves OK as the only way out.
					new AlertDialog.Builder(getContext())
							.setMessage(getContext().getString(R.string.wrong_values))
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
				LandmarkEditDialog.EditDialogListener listener = (LandmarkEditDialog.EditDialogListener) getActivity();

				if (listener != null){
					// notify the activity
					listener.onEditCancelled();
				}
				dismiss();
			}
		});

		View help = dialog.findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LandmarkAddBearingDialog.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_help_landmarks_add_bearing))));
			}
		});

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The landmark is rebuilt from the bundle only while the field is null. The keys "loc",
		// "name" and "id" must match those written in newInstance.
		if (landmark == null){
			Location loc = getArguments().getParcelable("loc");
			landmark = new Landmark(getArguments().getString("name"), loc);
			landmark.id = getArguments().getLong("id");
		}

		// This runs on every onResume, so bearing and distance are reset to "0" each time.
		populateFields();
	}

	private void populateFields() {
		nameEditText.setText(landmark.name);
		// Both fields start at "0", so pressing OK at once parses without error.
		bearingEditText.setText("0");
		distanceEditText.setText("0");
	}

	/**
	 * Copies id, name and location into the bundle read back in onResume. Renaming a key on one side
	 * only leaves the field unset there.
	 */
	public static LandmarkAddBearingDialog newInstance(Landmark landmark){
		LandmarkAddBearingDialog d = new LandmarkAddBearingDialog();
		d.setArguments(new Bundle());
		d.getArguments().putLong("id", landmark.id);
		d.getArguments().putString("name", landmark.name);
		d.getArguments().putParcelable("loc", landmark.location);
		return  d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.AppThemeDialog);
	}
}
