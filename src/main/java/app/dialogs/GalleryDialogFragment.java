/*
 * Builds a dialog that previews the newest image from GalleryImageStore and offers four actions:
 * tapping the preview, opening GalleryActivity, toggling the delete-screenshots preference and
 * clearing. onCreateView wires each view to a private handler. The preview and clear handlers
 * forward to the GalleryListener given through setListener and do nothing if none was set, while
 * the checkbox reads and writes AppPreferences directly.
 */
package app.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.AlertDialogFragment;
import app.tiles.ImageTools;

import com.sytetor.snapcheats.wordchums.AppPreferences;
import com.sytetor.snapcheats.wordchums.GalleryActivity;
import com.sytetor.snapcheats.wordchums.R;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImage;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImageStore;

/**
 * Present the user with a preview of their most recent photo by default and allow them to switch
 * between photos.
 */
public class GalleryDialogFragment extends DialogFragment {
    /**
     * Optional; while null, taps on the preview and on clear have no effect.
     */
    private GalleryListener listener;

    /**
     * Passes the tapped image's URI, converted to a string, to the listener's exclude.
     */
    private void onItemClick(GalleryImage item, View v) {
        if (listener != null)
            listener.exclude(item.getUri().toString());
    }

    private void onOpenGalleryClick(View v) {
        startActivity(new Intent(getActivity(), GalleryActivity.class));
    }

    /**
     * Stores the new value first, then on Android 10 (API 29) and later, and only when the option
     * is turned on, shows a cancelable warning dialog with a single neutral button. Turning the
     * option off never shows the warning.
     */
    private void onDeleteToggled(CompoundButton v, boolean checked) {
        AppPreferences.setDeleteScreenshots(getActivity(), checked);
        if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            builder.setMessageRes(R.string.remove_from_gallery_android_q_warning_message);
            builder.setCancelable(true);
            builder.setNeutralButton(getString(R.string.got_it));
            builder.create().show(getFragmentManager(), "warn_users_about_delete_dialog_key");
        }
    }

    private void onClearClick(View v) {
        if (listener != null)
            listener.clear();
    }

    /**
     * Create a new instance of this dialog.
     */
    public static GalleryDialogFragment newInstance() {
        return new GalleryDialogFragment();
    }

    /**
     * Notify the listener that the user has made modifications to the gallery
     * history.
     */
    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no setCancelable call here, so this dialog keeps the default cancelable
        // behaviour, unlike the upgrade-style dialogs.
        setStyle(STYLE_NO_FRAME, R.style.UpgradeDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_gallery, container, false);

        GalleryImage newestItem = GalleryImageStore.getFirstImage(getActivity());
        ImageView recentImage = (ImageView) rootView.findViewById(R.id.recent_item);
        // With no image stored, a placeholder background is shown and no click listener is
        // attached, so tapping the preview does nothing.
        if (newestItem == null)
            recentImage.setBackgroundResource(R.drawable.no_image_to_show);
        else {
            // Show the image
            recentImage.setImageBitmap(ImageTools.loadBitmapFromUri(newestItem.getUri(), getActivity()));
            recentImage.setOnClickListener((v) -> onItemClick(newestItem, v));
        }

        ImageView openGalleryButton = (ImageView) rootView.findViewById(R.id.open_gallery_button);
        openGalleryButton.setOnClickListener((v) -> onOpenGalleryClick(v));

        CheckBox deleteOnUse = (CheckBox)rootView.findViewById(R.id.delete_on_use_checkbox);
        // The saved value is applied before the listener is attached; in the other order,
        // restoring a checked state would run onDeleteToggled, rewrite the preference and show the
        // warning each time the view is created.
        deleteOnUse.setChecked(AppPreferences.isDeleteScreenshots(getActivity()));
        deleteOnUse.setOnCheckedChangeListener((v, checked) -> onDeleteToggled(v, checked));

        View clear = rootView.findViewById(R.id.clear);
        clear.setOnClickListener((v) -> onClearClick(v));
        return rootView;
    }
}
