/*
 * Title screen whose buttons open settings, start the overlay flow or import a screenshot. Each
 * onResume stops both overlay services, then resumes any permission step the user left the app
 * for. The overlay flow takes at most one step per call, and AppState's requesting flags carry
 * progress across the trip to a system permission screen until onResume clears them. appState is
 * read in onCreateView, so the click handlers and onResume depend on the view having been created
 * first.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import gdpr.AdManager2;
import store.AppTheme;
import analytics.Analytics;
import app.tiles.StatusBarInfo;
import permissions.AppState;
import permissions.OverlayLauncher;

/**
 * Title screen fragment.
 */
public class TitleFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_title, container, false);

		ImageButton settingsButton = (ImageButton) view.findViewById(R.id.titleSettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Analytics.logEvent(getActivity(), "user_action", "button_press", "settings");

				// Settings is added on top of the title rather than replacing it, with the same
				// animator for all four transitions; the back stack entry lets Back remove it.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_left_enter, R.animator.slide_left_enter, R.animator.slide_left_enter, R.animator.slide_left_enter);
				ft.add(R.id.settings_container, SettingsFragment.newInstance(), "settings_fragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		TextView snapToGameText = (TextView) view.findViewById(R.id.txtSnapToGame);
		snapToGameText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Analytics.logEvent(getActivity(), "user_action", "button_press", "snap_to_game");

				// Status bar info is captured from the activity while it is still in front, before
				// the flow starts.
				StatusBarInfo.setInstance(StatusBarInfo.fromActivity(getActivity()));
				startSnapFlow();
			}
		});

		TextView pickFromGalleryText = (TextView) view.findViewById(R.id.txtImportScreenshot);
		pickFromGalleryText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Analytics.logEvent(getActivity(), "user_action", "button_press", "import_screenshot");

				onImportScreenshotClick();
			}
		});

		AdManager2.initialize();

		appState = ((SnapAssistWordChumsApplication) getActivity().getApplicationContext()).getPermissionManager();
		
		return view;
	}

	public void onImportScreenshotClick() {
		StatusBarInfo.setInstance(StatusBarInfo.fromActivity(getActivity()));

		// Storage permission is checked first. After the dialog the user must tap again, since
		// nothing here resumes the import.
		if (appState.needsStoragePermission()) {
			appState.showPermissionDialog("storage_permissions_gallery_dialog");
		}
		else {
			startActivity(new Intent(getActivity(), GalleryActivity.class));
	  }
	}

	/**
	 * Set by callers before the fragment resumes. fromOverlay asks onResume to relaunch the
	 * overlay once, and sentToBack suppresses the post-permission launch and is reset on each
	 * resume.
	 */
	private boolean fromOverlay = false;
	private boolean sentToBack = false;

	public void setFromOverlay(boolean fromOverlay) {
		this.fromOverlay = fromOverlay;
	}

	public void setSentToBack(boolean sentToBack) {
		this.sentToBack = sentToBack;
	}

	private AppTheme appTheme = AppTheme.GOOGLE;

	@Override
	public void onResume() {
		super.onResume();

		Analytics.logScreen(getActivity(), "TitleFragment");

		Intent service = new Intent(getActivity(), OverlayService.class);

		// Both overlay services are stopped whenever the title is shown, so no overlay runs until
		// one is relaunched below.
		getActivity().stopService(service);

		service = new Intent(getActivity(), NiceOverlayService.class);

		getActivity().stopService(service);

		// Returning from a permission request, the flow proceeds only when storage is granted and
		// either the theme is GOOGLE or overlay drawing is allowed. It then shows the service
		// notice if that is still due, or launches the overlay. The request flags are cleared in
		// every case, so a refused permission ends the flow until the next tap.
		if (appState.isRequestingOverlayPermission() || appState.isRequestingServicePermission()) {
			if (!appState.needsStoragePermission() && (((SnapAssistWordChumsApplication)getActivity().getApplicationContext()).getAppTheme()==AppTheme.GOOGLE || Settings.canDrawOverlays(getActivity().getApplicationContext()))) {
				if (AppPreferences.shouldShowNotice(getActivity()) && !OverlayService.isRunning()) {
					appState.requestServicePermission();
				}
				else {
					if (appState.isPermissionDialogShowing() || sentToBack) {

					}
					else {
						OverlayLauncher.launch(getActivity(), null, false);
					}
				}
			}

			appState.setRequestingOverlayPermission(false);
			appState.setRequestingServicePermission(false);
			appState.setPermissionDialogShowing(false);
		}
		else if (fromOverlay) {
			appState.setRequestingOverlayPermission(false);
			appState.setRequestingServicePermission(false);
			appState.setPermissionDialogShowing(false);
			OverlayLauncher.launch(getActivity(), null, false);
			fromOverlay = false;
		}

		setSentToBack(false);

	}

	private AppState appState = null;

	/**
	 * Each call performs the first unmet step in this order: storage, overlay permission
	 * (non-GOOGLE themes only), service notice, notification prompt or request, then launch. For
	 * example, with storage granted, overlay allowed and the notice already seen, a missing
	 * notification permission shows the dialog on the first call and requests it directly on the
	 * next.
	 */
	public void startSnapFlow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppTheme theme = ((SnapAssistWordChumsApplication) getActivity().getApplicationContext()).getAppTheme();
			if (appState.needsStoragePermission()) {
				appState.showPermissionDialog("storage_permissions_dialog");
			}
			else if (theme != AppTheme.GOOGLE && !Settings.canDrawOverlays(getActivity().getApplicationContext())) {
				// This guard keeps a repeated tap from opening the system overlay screen twice
				// while a request is outstanding.
				if (!appState.isRequestingOverlayPermission()) {
					appState.requestOverlayPermission();
				}
			}
			else if (AppPreferences.shouldShowNotice(getActivity()) && !OverlayService.isRunning()) {
				appState.requestServicePermission();
			}
			else if (appState.needsNotificationPermission() && !appState.hasShownNotificationPermissionDialog()) {
				appState.showNotificationPermissionDialog();
			}
			else if (appState.needsNotificationPermission()) {
				appState.requestNotificationPermission();
			}
			else {
				OverlayLauncher.launch(getActivity(), null, false);
			}
		}
		else {
			if (AppPreferences.shouldShowNotice(getActivity()) && !OverlayService.isRunning()) {
				appState.requestServicePermission();
			}
			else {
				OverlayLauncher.launch(getActivity(), null, false);
			}
		}
	}


	public List<Object> items = new ArrayList<>();

	public final Handler handler = new Handler();

}
