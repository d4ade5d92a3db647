/*
 * Shows the settings screen from an XML preference resource and wires each control to app state.
 * The voice, network-mode and audio-saving switches write static NovelConfig fields. Loudness
 * boost goes to a database helper, the main activity and the player service; audio-focus bypass
 * goes to shared preferences and the main activity. Backup export and import pick a JSON document
 * through the system document UI and pass its Uri to a SettingsViewModel. Its status LiveData then
 * drives toasts and an import progress preference. Launchers and observers are registered in
 * onCreatePreferences, during fragment creation.
 */
package app.novel.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.download.SettingsViewModel;
import app.download.ExportStatus;
import app.download.ImportStatus;
import app.util.NovelConfig;
import app.util.NovelDatabaseHelper;

import com.apps.trudio.MainActivity;
import com.apps.trudio.ProgressPreference;
import com.apps.trudio.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
	{
		/**
		 * Scoped to this fragment through ViewModelProvider(this), so the same instance survives
		 * configuration changes of the fragment.
		 */
		private SettingsViewModel viewModel ;
		private ActivityResultLauncher<Intent> exportLauncher ;
		private ActivityResultLauncher<Intent> importLauncher ;

		/**
		 * Keeps the existing bottom padding and adds one action bar height to it. For example, an
		 * actionBarSize of 56dp at density 3 adds 168 pixels.
		 */
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// White background
			view.setBackgroundColor(getResources().getColor(R.color.white, null));
			
			// Extra bottom padding of one action bar height
			TypedValue tv = new TypedValue();
			int actionBarHeight = 0;
			// If the theme does not resolve the attribute, the height stays 0 and the padding is
			// unchanged.
			if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 
					view.getPaddingBottom() + actionBarHeight);
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Must run before any findPreference call, which searches the hierarchy inflated here.
			setPreferencesFromResource(R.xml.layout_settings_fragment, rootKey);
			
			// ViewModels
			viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
			
			// Buttons
			Preference exportBtn = findPreference("export_data");
			// The listener returns true itself, so the click is treated as handled whatever the
			// handler returns.
			if (exportBtn != null) exportBtn.setOnPreferenceClickListener(pref -> { onExportClicked(pref); return true; });
			
			Preference importBtn = findPreference("import_data");
			if (importBtn != null) importBtn.setOnPreferenceClickListener(pref -> { onImportClicked(pref); return true; });
			
			// May be null; showImportState checks before touching it.
			ProgressPreference importProgress = findPreference("import_progress");
			
			// Launchers
			exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onExportResult);
			importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImportResult);
			
			// Observers
			viewModel.getExportStatus().observe(this, state -> showExportState(state));
			viewModel.getImportStatus().observe(this, state -> showImportState(importProgress, state));
			
			// Voice
			ListPreference voicePreference = findPreference("trudio_voice") ;
			SwitchPreferenceCompat networkMode = findPreference("trudio_network_mode") ;
			SwitchPreferenceCompat saveOfflineData= findPreference("trudio_store_listen_audio") ;
			// All voice, network, offline-audio, loudness and audio-focus wiring below runs only
			// when both of these preferences exist.
			if (networkMode != null && voicePreference != null) {
				CharSequence [ ] entries ;
				// The label set depends on the language, and any value other than zh or en falls
				// back to the Vi labels. Cloning gives the preference its own array rather than
				// NovelConfig's.
				switch (NovelConfig.language) {
					case "zh" : entries = NovelConfig.voiceGenderLabelsZh.clone() ; break ;
					case "en" : entries = NovelConfig.voiceLabelsEnAll.clone() ; break ;
					default : entries = NovelConfig.voiceGenderLabelsVi.clone() ;
				}
				// Entry values are the label positions as strings. Three labels give "0", "1" and
				// "2", so the stored value is an index into the label array.
				CharSequence [ ] entryValues = new CharSequence[entries.length] ;
				for (int i = 0 ; i < entries.length ; i++)
					entryValues[i] = i + "" ;
				voicePreference.setEntries(entries);
				voicePreference.setEntryValues(entryValues);
				
				// Clamps a voice index from a larger label set. For example, index 4 with three
				// labels becomes 0, both in NovelConfig and in the preference.
				if (NovelConfig.voiceIndex >= entries.length) {
					NovelConfig.voiceIndex = 0 ;
					voicePreference.setValue("0");
				} else
					voicePreference.setValue(NovelConfig.voiceIndex + "");
				
				voicePreference.setOnPreferenceChangeListener((pref, newValue) -> {
					Log.d("Websocket", "This is new Voice selected " + newValue.toString());
					// Always parses, since every entry value was built above as a decimal index.
					NovelConfig.voiceIndex = Integer.parseInt(newValue.toString());
					return true;
				});
				
				// Only a positive networkState shows as checked. Toggling writes 1 for on and -1
				// for off, so a state of 0 appears as off until the user changes it.
				networkMode.setChecked(NovelConfig.networkState > 0);
				networkMode.setOnPreferenceChangeListener((pref, newValue) -> {
					switch (newValue.toString()) {
						case "true" :
							NovelConfig.networkState = 1 ;
							break ;
						case "false" :
							NovelConfig.networkState = -1 ;
							break ;
					}
					Log.d("Websocket", "This is new Online Offline mode: " + NovelConfig.networkState);
					return true;
				});
				
				// Only the listener is set here; the switch's checked state is not loaded from
				// storeListenAudio.
				saveOfflineData.setOnPreferenceChangeListener((pref, newValue) -> {
					switch (newValue.toString()) {
						case "true" :
							app.util.NovelConfig.storeListenAudio = true ;
							break ;
						case "false" :
							app.util.NovelConfig.storeListenAudio = false ;
							break ;
					}
					return true;
				});
				
				// Loudness Enhancer (Volume Boost)
				SwitchPreferenceCompat loudnessEnhancer = findPreference("loudness_enhancer_enabled");
				if (loudnessEnhancer != null) {
					// One helper is created and captured by the listener below for later writes.
					NovelDatabaseHelper db = new NovelDatabaseHelper(getContext());
					loudnessEnhancer.setChecked(db.getLoudnessEnhancerEnabled());
					loudnessEnhancer.setOnPreferenceChangeListener((pref, newValue) -> {
						// Switch preferences deliver their new value as a Boolean, so the cast
						// holds.
						boolean enabled = (Boolean) newValue;
						db.setLoudnessEnhancerEnabled(enabled);
						if (getActivity() instanceof MainActivity)
							((MainActivity) getActivity()).updateLoudnessVisibility();
						
						// Tell the player service about the new state
						android.content.Intent intent = new android.content.Intent(getContext(), com.apps.trudio.PlayerService.class);
						intent.setAction("com.apps.trudio.action.ACTION_TOGGLE_LOUDNESS_ENHANCER");
						intent.putExtra("is_enabled", enabled);
						if (getContext() != null)
							getContext().startService(intent);
						return true;
					});
				}
				
				// Bypass Audio Focus
				SwitchPreferenceCompat bypassAudioFocus = findPreference("bypass_audio_focus");
				if (bypassAudioFocus != null) {
					// The switch reads and writes its own private preferences file under the same
					// key, not the preference screen's default storage.
					android.content.SharedPreferences prefs = getContext().getSharedPreferences("trudio_settings", android.content.Context.MODE_PRIVATE);
					bypassAudioFocus.setChecked(prefs.getBoolean("bypass_audio_focus", false));
					bypassAudioFocus.setOnPreferenceChangeListener((pref, newValue) -> {
						boolean enabled = (Boolean) newValue;
						prefs.edit().putBoolean("bypass_audio_focus", enabled).apply();
						if (getActivity() instanceof MainActivity)
							((MainActivity) getActivity()).setBypassAudioFocus(enabled);
						return true;
					});
				}
			}
		}
		
		/**
		 * The suggested file name starts with a yyyyMMdd_HHmmss timestamp in the default locale,
		 * so each backup gets a distinct name.
		 */
		private boolean onExportClicked(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// JSON, the type the import picker lists.
			intent.setType("application/json");
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			intent.putExtra(Intent.EXTRA_TITLE, timeStamp + "_trudio_backup.json");
			exportLauncher.launch(intent);
			return true;
		}
		
		private boolean onImportClicked(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/json");
			importLauncher.launch(intent);
			return true;
		}
		
		/**
		 * A cancelled picker, or a result without a Uri, starts no export.
		 */
		private void onExportResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent data = result.getData();
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						viewModel.exportData(uri);
					}
				}
			}
		}
		
		/**
		 * Same checks as export: only an OK result carrying a Uri reaches the view model.
		 */
		private void onImportResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent data = result.getData();
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						viewModel.importData(uri);
					}
				}
			}
		}
		
		/**
		 * Any state other than these three shows nothing.
		 */
		private void showExportState(ExportStatus state) {
			if (state instanceof ExportStatus.Loading) {
				Toast.makeText(getContext(), "Exporting...", Toast.LENGTH_SHORT).show();
			} else if (state instanceof ExportStatus.Success) {
				Toast.makeText(getContext(), "Export successful", Toast.LENGTH_SHORT).show();
			} else if (state instanceof ExportStatus.Error) {
				Toast.makeText(getContext(), "Export failed: " + ((ExportStatus.Error) state).getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * The progress row is visible only during Loading or Progress, so Success or Error hides
		 * it before the toast. Loading shows an indeterminate bar. Progress sets the max and
		 * current counts and shows the novel being imported as the status text. Toasts still
		 * appear when the row is absent.
		 */
		private void showImportState(ProgressPreference preference, ImportStatus state) {
			if (preference != null) {
				preference.setVisible(state instanceof ImportStatus.Loading || state instanceof ImportStatus.Progress);
			}
			
			if (state instanceof ImportStatus.Loading) {
				if (preference != null) {
					preference.setIndeterminate(true);
					preference.setStatusText("Starting import...");
				}
			} else if (state instanceof ImportStatus.Progress) {
				ImportStatus.Progress progressState = (ImportStatus.Progress) state;
				if (preference != null) {
					preference.setIndeterminate(false);
					preference.setMax(progressState.getTotal());
					preference.setProgress(progressState.getCurrent());
					preference.setStatusText(progressState.getCurrentNovel());
				}
			} else if (state instanceof ImportStatus.Success) {
				Toast.makeText(getContext(), "Import successful", Toast.LENGTH_SHORT).show();
			} else if (state instanceof ImportStatus.Error) {
				Toast.makeText(getContext(), "Import failed: " + ((ImportStatus.Error) state).getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
