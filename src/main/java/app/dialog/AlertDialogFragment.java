/*
 * Turns dialog options into a Bundle and builds a MessageDialog from it. DialogBuilder stores each
 * option under a fixed key and attaches the Bundle as the fragment's arguments. onCreateDialog
 * reads those keys back and passes each one present to a MessageDialog.Builder. Because the
 * options live in the arguments, the framework keeps them when it recreates the fragment.
 * Positive, neutral and negative clicks go to the hosting activity as a ButtonPressListener, with
 * this fragment's tag. The dismiss button only closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sytetor.snapcheats.common.R;

public class AlertDialogFragment extends DialogFragment {
	public static class DialogBuilder {
		private AlertDialogFragment fragment;
		private Bundle args;
		
		public DialogBuilder(Context context) {
			this.fragment = new AlertDialogFragment();
			this.args = new Bundle();
		}
		
		/**
		 * Each call returns the same fragment instance, created in the constructor, with the
		 * builder's one Bundle set as its arguments.
		 */
		public AlertDialogFragment create() {
			fragment.setArguments(args);
			return fragment;
		}
		
		public AlertDialogFragment.DialogBuilder setCancelable(boolean cancelable) {
			args.putBoolean("cancelable", cancelable);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setDismissButton(String label) {
			args.putString("dismiss_button", label);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setImage(int resId) {
			args.putInt("image", resId);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setMessageRes(int resId) {
			args.putInt("message_res", resId);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setMessage(String txt) {
			args.putString("message", txt);
			return this;
		}

		public AlertDialogFragment.DialogBuilder setNegativeButton(String label) {
			args.putString("negative_button", label);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setNeutralButton(String label) {
			args.putString("neutral_button", label);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setPositiveButton(String label) {	
			args.putString("positive_button", label);
			return this;
		}
		
		/**
		 * Both flags are stored together, but onCreateDialog checks only the visible key before it
		 * reads the indeterminate flag.
		 */
		public AlertDialogFragment.DialogBuilder setProgressBar(boolean visible, boolean indeterminate) {
			args.putBoolean("progress_bar_visible", visible);
			args.putBoolean("progress_bar_indeterminate", indeterminate);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setTitleRes(int resId) {
			args.putInt("title_res", resId);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setTitle(String txt) {
			args.putString("title", txt);
			return this;
		}
		
		public AlertDialogFragment.DialogBuilder setTitleImage(int resId) {
			args.putInt("title_image", resId);
			return this;
		}
	}
	
	public enum ButtonType { POSITIVE_BUTTON, NEGATIVE_BUTTON, NEUTRAL_BUTTON }
	
	public interface ButtonPressListener {
		void onButtonPress(String dialogTag, ButtonType buttonType);
	}
	
	/**
	 * Shortcut for a plain notice: a title and title image from fixed resources, the given message
	 * text, and a dismiss button whose label comes from a string resource.
	 */
	public static AlertDialogFragment newInstance(Context context, String message) {
		AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(context);
		builder.setTitleRes(R.string.b);
		builder.setTitleImage(R.drawable.a);
		builder.setMessage(message);
		builder.setDismissButton(context.getString(R.string.e));
		return builder.create();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

		MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
		
		// A literal title string wins over title_res when both are set. If both are set, title_res
		// is ignored; the message keys below follow the same rule.
		if (args.containsKey("title")) {
			builder.setTitle(args.getString("title"));
		} else if (args.containsKey("title_res")) {
			builder.setTitleRes(args.getInt("title_res"));
		}
		
		if (args.containsKey("title_image")) {
			builder.setTitleIconRes(args.getInt("title_image"));
		}
		
		if (args.containsKey("image")) {
			builder.setIconRes(args.getInt("image"));
		}
		
		if (args.containsKey("message")) {
			builder.setMessage(args.getString("message"));
		} else if (args.containsKey("message_res")) {
			builder.setMessageRes(args.getInt("message_res"));
		}
		
		// Cancelability is set on the fragment, not on the dialog, because a DialogFragment
		// applies its own cancelable flag to the dialog it shows.
		if (args.containsKey("cancelable")) {
			this.setCancelable(args.getBoolean("cancelable"));
		}
		
		if (args.containsKey("progress_bar_visible")) {
			builder.setProgressBar(args.getBoolean("progress_bar_visible"), args.getBoolean("progress_bar_indeterminate"));
		}
		
		if (args.containsKey("dismiss_button")) {
			// the dismiss button occupies the neutral slot and only closes the dialog
			builder.setNeutralButton(args.getString("dismiss_button"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		
		if (args.containsKey("positive_button")) {
			// The host activity must implement ButtonPressListener, or this cast throws
			// ClassCastException when the button is clicked. MessageDialog dismisses itself after
			// this callback returns.
			builder.setPositiveButton(args.getString("positive_button"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					((ButtonPressListener)getActivity()).onButtonPress(getTag(), ButtonType.POSITIVE_BUTTON);
				}
			});
		}
		
		// This uses the same neutral slot as the dismiss button and is applied after it. If both
		// keys are set, this label and listener replace the dismiss ones.
		if (args.containsKey("neutral_button")) {
			builder.setNeutralButton(args.getString("neutral_button"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					((ButtonPressListener)getActivity()).onButtonPress(getTag(), ButtonType.NEUTRAL_BUTTON);
				}
			});
		}
		
		if (args.containsKey("negative_button")) {
			builder.setNegativeButton(args.getString("negative_button"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					((ButtonPressListener)getActivity()).onButtonPress(getTag(), ButtonType.NEGATIVE_BUTTON);
				}
			});
		}
		return builder.create();
    }
    
	@Override
	public void onDestroyView() {
	
		// For a retained fragment, clearing the dismiss message means destroying the view during a
		// configuration change does not close the dialog the fragment still holds.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
	
		super.onDestroyView();
	}
}
