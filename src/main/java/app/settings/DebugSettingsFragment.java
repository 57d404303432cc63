/*
 * Builds a debug settings screen where every row goes through one click handler. The rows flip
 * diagnostic switches, clear caches and logs, set a fake location, show build and identity
 * details, and remove phonebook contacts. onViewCreated wires the rows and fills fixed text.
 * updateViews then refreshes everything that depends on state: row visibility from the audit log
 * flag, checkbox states, HTTP cache counters and the debug location. Toggle handlers save their
 * choice to App.prefs and call updateViews again when visibility or text must change. Vacuuming
 * and contact removal are handed to a Runnable or Thread and report back with a toast or a
 * progress dialog.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.model.ContactRec;
import app.chat.model.UserRec;
import app.database.DatabaseHelper;
import app.database.RosterTable;
import app.diagnostics.AuditLog;
import app.diagnostics.LogcatReader;
import app.profile.UserProfileHelper;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.BuildInfoReport;
import com.solrivia.app.FileUtils;
import com.solrivia.app.NetworkQualityMonitor;
import com.solrivia.comm.xmpp.managers.LocationPublisher;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.service.roster.RosterJanitorService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.IdentityDebugFragment;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ToastHelper;
import com.solrivia.ui.util.YearClassHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.XMPPException;

/**
 * Acts as its own click listener, so every wired row and checkbox lands in onClick and is told
 * apart there by view id.
 */
public final class DebugSettingsFragment extends AbstractBaseFragment implements View.OnClickListener {
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the framework adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.settings_debug, container, false);
	}

	@Override
	@SuppressLint("SetTextI18n")
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		this.setTitle(R.string.debug_menu_title);

		// Both the rows and their checkboxes are wired, so a tap on either reaches onClick, where
		// the row cases toggle the box before saving.
		view.findViewById(R.id.clear_http_cache_row).setOnClickListener(this);
		view.findViewById(R.id.inspect_push_log).setOnClickListener(this);
		view.findViewById(R.id.inspect_sql_database).setOnClickListener(this);
		view.findViewById(R.id.logger_settings_send_logs).setOnClickListener(this);
		view.findViewById(R.id.settings_clear_profile_row).setOnClickListener(this);
		view.findViewById(R.id.logger_settings_clear_logs).setOnClickListener(this);
		view.findViewById(R.id.settings_vacuum_database).setOnClickListener(this);
		view.findViewById(R.id.location_row).setOnClickListener(this);
		view.findViewById(R.id.toggle_leakcanary).setOnClickListener(this);
		view.findViewById(R.id.leakcanary_checkbox).setOnClickListener(this);
		view.findViewById(R.id.build_details_item).setOnClickListener(this);
		view.findViewById(R.id.toggle_auditor).setOnClickListener(this);
		view.findViewById(R.id.auditor_checkbox).setOnClickListener(this);
		view.findViewById(R.id.toggle_network_toasts).setOnClickListener(this);
		view.findViewById(R.id.network_toast_checkbox).setOnClickListener(this);
		view.findViewById(R.id.identity_details_item).setOnClickListener(this);
		view.findViewById(R.id.delete_phonebook_contacts_row).setOnClickListener(this);
		view.findViewById(R.id.roster_janitor_row).setOnClickListener(this);
		((TextView) view.findViewById(R.id.yearclass_version)).setText(getString(R.string.yearclass_settings, YearClassHelper.getStoredYearClass()));
		((TextView) view.findViewById(R.id.text_size_debug)).setText(getString(R.string.text_size_debug_string) + "\n" + getString(R.string.dpi));
		((TextView) view.findViewById(R.id.network_state)).setText(NetworkQualityMonitor.describeNetwork());
		// Runs once here so the first display already reflects the stored flags; onClick calls it
		// again after changes.
		updateViews();
	}

	/**
	 * Does nothing once getView returns null. Every value is read afresh from its source, so it
	 * can be called after any change without keeping extra state.
	 */
	final void updateViews() {
		View view = getView();
		if (view != null) {
			AuditLog auditor = AuditLog.getInstance();
			// The audit log flag drives the log rows: with it off, the send, clear and push-log
			// rows are hidden.
			boolean enabled = auditor.enabled;

			view.findViewById(R.id.logger_settings_send_logs).setVisibility(enabled ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.logger_settings_clear_logs).setVisibility(enabled ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.inspect_push_log).setVisibility(enabled ? View.VISIBLE : View.GONE);
			// The leak-canary row is hidden no matter what its saved preference holds.
			view.findViewById(R.id.toggle_leakcanary).setVisibility(View.GONE);
			// The SQL inspector row appears only on debug builds.
			view.findViewById(R.id.inspect_sql_database).setVisibility(App.isDebugBuild() ? View.VISIBLE : View.GONE);
			((CheckBox) view.findViewById(R.id.auditor_checkbox)).setChecked(enabled);
			((CheckBox) view.findViewById(R.id.network_toast_checkbox)).setChecked(NetworkQualityMonitor.getInstance().showToasts);
			TextView httpCacheText = (TextView) view.findViewById(R.id.http_cache_text);
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			// Sizes are shown in kilobytes by integer division, e.g. a size of 2,048,000 bytes
			// with a maxSize of 10,485,760 shows 2000/10240(kb); when no cache is installed, a
			// fixed message is shown instead.
			httpCacheText.setText(cache != null
					? "HTTP cache used since app start: " + cache.getHitCount() + "/" + cache.getRequestCount()
					+ "\n cache size: " + (cache.size() / 1024) + "/" + (cache.maxSize() / 1024) + "(kb)" :
					"No HTTP cache found"
			);

			// A non-null debug location means a fake position is active, and tapping the row then
			// clears it (see the location_row case).
			Location location = LocationPublisher.getDebugLocation();
			if (location == null) {
				((TextView) view.findViewById(R.id.location_text)).setText(getString(R.string.location_not_set));
			} else {
				((TextView) view.findViewById(R.id.location_text)).setText(getString(R.string.location_set, location.getLatitude(), location.getLongitude()));
			}
		}
	}

	/**
	 * Holds the latitude between the two input dialogs of the location flow. The latitude callback
	 * creates it, the longitude callback completes it, and it is reset to null once sent; being
	 * static, it is shared by every instance of this fragment.
	 */
	static Location pendingLocation = null;

	@Override
	public final void onClick(final View v) {
		// Nothing happens when the fragment is detached; the cast requires the host activity to be
		// a ChatActivity.
		ChatActivity activity = (ChatActivity) getActivity();
		if (activity != null) {
			// findViewById searches the clicked view and its children, so each box resolves only
			// when v is that box or contains it; the other cases never touch these.
			CheckBox leakCanary = ((CheckBox) v.findViewById(R.id.leakcanary_checkbox));
			CheckBox auditorCheckBox = ((CheckBox) v.findViewById(R.id.auditor_checkbox));
			CheckBox networkToast = ((CheckBox) v.findViewById(R.id.network_toast_checkbox));

			// Row cases toggle their checkbox and fall through to the box case, so a tap on the
			// row and a tap on the box save the state the same way.
			switch (v.getId()) {
				case R.id.toggle_network_toasts:
					// Falls through so that the row, like the box, saves the toggled state.
					networkToast.toggle();
				case R.id.network_toast_checkbox:
					final NetworkQualityMonitor monitor = NetworkQualityMonitor.getInstance();
					monitor.showToasts = networkToast.isChecked();
					App.prefs.edit().putBoolean("network_toasts", monitor.showToasts).apply();
					break;
				case R.id.toggle_leakcanary:
					// Falls through so that the row, like the box, saves the toggled state.
					leakCanary.toggle();
				case R.id.leakcanary_checkbox:
					final boolean checked = leakCanary.isChecked();
					App.prefs.edit().putBoolean("leak_canary", checked).apply();
					// Only the preference is written here; nothing in this class reads it back.
					ToastHelper.showToast(App.context, R.string.leakcanary_toggle_toast, 5).show();
					break;

				case R.id.build_details_item:
					final Activity activity1 = getActivity();
					if (activity1 == null) {
						return;
					}

					// The OK listener is empty because closing the dialog is its whole action; an
					// outside tap closes it too.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity1);
					builder.setTitle(R.string.build_details_title);
					builder.setMessage(BuildInfoReport.buildReport()).setCancelable(false).setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
						}
					});
					AlertDialog message = builder.create();
					message.setCanceledOnTouchOutside(true);
					// An IllegalStateException from show is reported to Crashlytics rather than
					// thrown, so this row cannot end the screen.
					try {
						message.show();
					} catch (IllegalStateException e) {
						Crashlytics.logException(e);
					}
					break;
				// Like the other rows, toggles its box and falls through so the box case saves it.
				case R.id.toggle_auditor:
					auditorCheckBox.toggle();
				case R.id.auditor_checkbox:
					final boolean newState = auditorCheckBox.isChecked();
					// Stores the flag in preferences and applies it to AuditLog; updateViews then
					// shows or hides the log rows to match.
					App.prefs.edit().putBoolean("enable_debug_logging", newState).apply();
					AuditLog.setEnabled(newState);

					ToastHelper.showToast((ChatActivity) getActivity(), "Extra logging is " + (auditorCheckBox.isChecked() ? "enabled" : "disabled"), 0).show();
					updateViews();
					break;
				case R.id.clear_http_cache_row:
					// HttpResponseCache.delete uninstalls the cache and removes its stored
					// contents. An IOException is ignored, and installHttpCache runs anyway so
					// updateViews reads the newly installed cache.
					HttpResponseCache myCache = HttpResponseCache.getInstalled();
					if (myCache != null) {
						try {
							myCache.delete();
						} catch (IOException e) {
							// ignored
						}
					}

					App.installHttpCache(); // reinstall the cache after deleting it
					updateViews();
					break;
				case R.id.settings_vacuum_database:
					ToastHelper.showToast((ChatActivity) getActivity(), "Database vacuuming started", 0).show();
					// Vacuum the database
					AppUtils.execute2(new Runnable() {
						@Override
						public void run() {
							long start = System.nanoTime();

							DatabaseHelper.vacuum();
							// Elapsed nanoseconds divided by 1,000,000 give whole milliseconds,
							// e.g. 250,400,000 ns shows as 250ms.
							final long timeUsed = (System.nanoTime() - start) / 1000000;
							AppUtils.postToMainThread(new Runnable() {
								@Override
								public void run() {
									ToastHelper.showToast((ChatActivity) getActivity(), "Database vacuumed, time spent: " + timeUsed + "ms", 0).show();
								}
							});
						}
					});
					break;
				case R.id.location_row:
					// With no debug location set, the row asks for latitude and then longitude in
					// two dialogs; with one set, it clears it.
					if (LocationPublisher.getDebugLocation() == null) {
						// Declared first because the latitude callback needs it to open the second
						// dialog.
						final DialogUtils.StringCallback longitudeListener = new DialogUtils.StringCallback() {
							@Override
							public void onResult(final String result) {
								try {
									// Depends on pendingLocation having been created by the
									// latitude step. A longitude that does not parse shows a toast
									// and leaves the latitude pending.
									pendingLocation.setLongitude(Float.parseFloat(result));
									final Location pendingLocation2 = pendingLocation;
									// Both coordinates are stored as floats under dbg_lat and
									// dbg_long. The location is then sent and the pending value
									// cleared before the row text refreshes.
									App.prefs.edit()
											.putFloat("dbg_lat", (float) pendingLocation2.getLatitude())
											.putFloat("dbg_long", (float) pendingLocation2.getLongitude())
											.apply();
									LocationPublisher.getInstance().sendLocation2(pendingLocation);
									pendingLocation = null;
									updateViews();
								} catch (NumberFormatException e) {
									Toast.makeText((ChatActivity) getActivity(), "Bad longitude", Toast.LENGTH_SHORT).show();
								}
							}
						};
						final DialogUtils.StringCallback latitudeListener = new DialogUtils.StringCallback() {
							@Override
							public void onResult(final String result) {
								// Each latitude entry makes a new Location, replacing any
								// half-finished one.
								pendingLocation = new Location("");
								try {
									pendingLocation.setLatitude(Float.parseFloat(result));
									// Only a latitude that parses opens the longitude dialog.
									DialogUtils.showTextInputDialog((ChatActivity) getActivity(), 0, 6, "", longitudeListener, R.string.longitude, R.string.ok_button_text);
								} catch (NumberFormatException e) {
									Toast.makeText((ChatActivity) getActivity(), "Bad latitude", Toast.LENGTH_SHORT).show();
								}
							}
						};
						DialogUtils.showTextInputDialog((ChatActivity) getActivity(), 0, 6, "", latitudeListener, R.string.latitude, R.string.ok_button_text);
					}
					else {
						// Removes both stored coordinates, then calls sendLocationStatus and
						// refreshes the row.
						App.prefs.edit()
								.remove("dbg_lat")
								.remove("dbg_long")
								.apply();
						LocationPublisher.getInstance().sendLocationStatus();
						updateViews();
					}
					break;
				case R.id.logger_settings_clear_logs:
					try {
						// Runs logcat -c to empty the device log buffer, with stderr merged into
						// stdout; waitFor holds the click handler until the process exits.
						Process process = new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
						try {
							process.waitFor();
						} catch (InterruptedException e) {
							// Restores the interrupt flag instead of dropping it, and finally
							// destroys the process in every case.
							Thread.currentThread().interrupt();
						} finally {
							process.destroy();
						}
					} catch (IOException ignored) {
						// ignored
					}

					// The audit log file is deleted whether or not the logcat step succeeded, and
					// the result of delete is not checked.
					AuditLog.getLogFile().delete();
					ToastHelper.showToast((ChatActivity) getActivity(), "Logs cleared", 0).show();
					break;

				// Writes logcat output and a copy of the audit log to the app's own cache and
				// attaches both to a chooser intent, readable only by the app picked. Write errors
				// are ignored, so an attachment may be empty or left from an earlier send.
				case R.id.logger_settings_send_logs:
					ToastHelper.showToast((ChatActivity) getActivity(), "Sending logs ...", 0).show();

					activity = (ChatActivity) getActivity();

					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("text/plain");

					final String logCatContent = LogcatReader.readLogcat();

					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@company.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, "App logs");
					intent.putExtra(Intent.EXTRA_TEXT, "App details: \n" + BuildInfoReport.buildReport() + "\n\nWrite here what happened:");

					// systemLog receives the logcat text, and logcatFile holds the path for the
					// audit log copy; both live in the activity's cache directory.
					final String systemLog = new File(activity.getCacheDir(), "system.log").getAbsolutePath();
					final String logcatFile = new File(activity.getCacheDir(), "audit.log").getAbsolutePath();

					File logCat = new File(systemLog);
					OutputStream out;
					try {
						// If the file cannot be opened, writing is skipped and the outer catch
						// takes over; close runs in finally.
						out = new BufferedOutputStream(new FileOutputStream(logCat));
						try {
							out.write(logCatContent.getBytes());
						} catch (IOException e) {
							// ignored
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									// ignored
								}
							}
						}
					} catch (FileNotFoundException e) {
						// ignored
					}
					final ArrayList<Uri> uris = new ArrayList<>();
					// getUriForFile needs the given FileProvider authority to cover the cache
					// directory, or it throws IllegalArgumentException.
					uris.add(FileProvider.getUriForFile(activity, "org.apache.android.xmpp.logs", new File(systemLog)));
					FileUtils.copyFile(AuditLog.getLogFile().getAbsolutePath(), logcatFile);
					uris.add(FileProvider.getUriForFile(activity, "org.apache.android.xmpp.logs", new File(logcatFile)));
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					// The read grant lets the chosen app open both content URIs without a storage
					// permission of its own.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(Intent.createChooser(intent, "Choose mail app"));

					break;
				case R.id.inspect_push_log:
					// Both inspector rows push a new fragment through the host activity's
					// addFragment.
					activity.addFragment(new PushLogFragment(), true);
					break;
				case R.id.inspect_sql_database:
					activity.addFragment(new SqlInspectorFragment(), true);
					break;

				case R.id.settings_clear_profile_row:
					// Edits the shared UserRec instance in place, so every holder of it sees the
					// blanked fields before refreshProfile runs.
					final UserRec rec = UserRec.getInstance();
					rec.age = null;
					rec.birthday = null;
					rec.gender = null;
					rec.bio = null;
					rec.vcardStatus = 2;
					rec.refreshProfile();
					break;
				case R.id.identity_details_item: {
					// Any earlier identity dialog with the same tag is removed in the same
					// transaction, so repeated taps leave only one on screen.
					final FragmentManager fm = getFragmentManager();
					final FragmentTransaction ft = fm.beginTransaction();
					final Fragment prev = fm.findFragmentByTag("identity_debugger");
					if (prev != null) {
						ft.remove(prev);
					}
					DialogFragment newFragment = new IdentityDebugFragment();
					newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.SolriviaDialogTheme);
					// show commits the transaction; an IllegalStateException from it is logged
					// rather than thrown.
					try {
						newFragment.show(ft, "identity_debugger");
					} catch (IllegalStateException e) {
						Crashlytics.logException(e);
					}
					break;
				}
				case R.id.delete_phonebook_contacts_row: {
					final Activity activity3 = getActivity();
					if (activity3 == null) {
						return;
					}
					// The negative button only shows a toast; only the positive button starts
					// removal.
					AlertDialog.Builder builderDeleteContacts = new AlertDialog.Builder(activity3);
					builderDeleteContacts.setTitle(R.string.delete_phonebook_contacts);
					builderDeleteContacts.setMessage(R.string.delete_phonebook_contacts_message)
							.setCancelable(true)
							.setNegativeButton(R.string.negative_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											ToastHelper.showToast(App.context, R.string.chicken, 0).show();
										}
									}
							)
							.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									// removing all contacts from roster (phonebook)
									final List<ContactRec> contacts = RosterTable.getPhonebookContacts();
									final int size = contacts.size();
									final ProgressDialog progressDialog = new ProgressDialog(getActivity());
									// The bar's maximum is the contact count, but own contacts
									// skip the increment, so the bar can end below its maximum.
									progressDialog.setMax(size);
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setTitle(getActivity().getResources().getString(R.string.delete_phonebook_contacts));
									progressDialog.setMessage(getActivity().getResources().getString(R.string.will_take_time));
									progressDialog.setCancelable(false);
									progressDialog.show();

									final Thread removeContacts = new Thread() {
										@Override
										public void run() {
											// For each contact it skips the user's own entry,
											// waits 300 ms and removes the entry from the roster,
											// so 100 contacts take at least 30 seconds.
											for (ContactRec rec : contacts) {
												boolean owncontact = false;
												try {
													// If the own JID is not set, the exception is
													// dropped and the contact counts as not own, so it
													// is removed.
													owncontact = UserProfileHelper.isOwnContact(rec);
												} catch (UserRec.JidNotSetException e) {
													e.toString();
												}
												if (owncontact) {
													continue;
												}
												try {
													// pause between removals
													Thread.sleep(300);
													RosterManager.removeRosterEntry(rec);
												} catch (XMPPException e1) {
													// ignored
												} catch (InterruptedException e) {
													// ignored
												}
												progressDialog.incrementProgressBy(1);
											}
											progressDialog.dismiss();
										}
									};
									removeContacts.start();
									// resynch contact phonebook after removal of all contacts
									App.prefs.edit().putBoolean("isPhoneBookSynched", false).putLong("lastPhonebookSyncTime", 0).apply();
								}
							});
					AlertDialog message2 = builderDeleteContacts.create();
					message2.setCanceledOnTouchOutside(true);
					try {
						message2.show();
					} catch (IllegalStateException e) {
						Crashlytics.logException(e);
					}
					break;
				}
				// Shows a toast and starts the roster janitor service, then falls into default,
				// which only breaks.
				case R.id.roster_janitor_row:
					ToastHelper.showToast(App.context, "Will clean up your roster :)", 5000).show();
					RosterJanitorService.start();
				default:
					break;
			}
		}
	}
}
