/*
 * Base Unity activity that links Android lifecycle events to the Unity scene and runs Google Play
 * immediate in-app updates. The advertising ID and shortcut actions, from both the launch intent
 * and later intents, are sent to the Unity object "MainObject" with UnitySendMessage. onCreate
 * publishes the static instance and creates the AppUpdateManager, which onResume and
 * startInAppUpdate both use. Any update failure sets a flag that stops both from checking again
 * for the rest of this activity object's life. onStart and onStop toggle a static active flag, and
 * onPause and onResume tear down and rebuild the native edit-box overlay.
 */
package com.my.hustlecastle;

import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.apache.commons.lang3.exception.ExceptionUtils;

import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;

public abstract class AndroidCoreActivity extends UnityPlayerActivity {

    private static final String TAG = AndroidCoreActivity.class.getSimpleName();

    /**
     * Set in onCreate; KeyboardController and NativeEditBoxHandler reach the activity through it
     * for runOnUiThread and system services.
     */
    public static AndroidCoreActivity instance = null;

	/**
	 * True between onStart and onStop; static so it can be read without holding the activity.
	 */
	private static boolean applicationActive = false;

    private AppUpdateManager appUpdateManager;
    /**
     * One request code for both update flows, so onActivityResult can pick out their results.
     */
    static final int REQUEST_CODE_IMMEDIATE_UPDATE = 124453;
    /**
     * Intent extra key whose string value is forwarded to Unity as the pressed shortcut.
     */
    static String SHORTCUT_ACTION = "SHORTCUT_ACTION";
    /**
     * Set true only by failToInAppUpdate and reset only in onCreate, so one failure turns off both
     * update paths.
     */
    private boolean doNotUseAppUpdateManager;

    public static boolean isApplicationActive() {
		return applicationActive;
	}

	/**
	 * Reads the advertising ID on a background thread, because getAdvertisingIdInfo blocks and may
	 * not run on the main thread. It forwards the ID with dashes removed, e.g. "ab-cd" becomes
	 * "abcd". Nothing is sent if the info or its ID is null or if any exception is thrown.
	 */
	public void afterInitMRGS() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					AdvertisingIdClient.Info adInfo =
							AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
					if(adInfo != null && adInfo.getId() != null)
						UnityPlayer.UnitySendMessage("MainObject", "SetAdvertisingId", adInfo.getId().replace("-", ""));
				} catch (Exception e) {}

				return null;
			}
		}.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

        // Created here, before any onResume, which dereferences it without a null check.
        appUpdateManager = AppUpdateManagerFactory.create(UnityPlayer.currentActivity.getApplicationContext());
        doNotUseAppUpdateManager = false;

        // Handles a shortcut that launched the activity; onNewIntent handles shortcuts that arrive
        // while it is already running.
        Intent intent = getIntent();
        String action = intent.getStringExtra(SHORTCUT_ACTION);
        if (action != null) {
            UnityPlayer.UnitySendMessage("MainObject", "ShortcutPressed", action);
        }

        GmsAuthorization.instance.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();

		applicationActive = true;

		try {
			// Transactions are restored only once the service reports it is initialized; errors
			// are logged so billing cannot abort onStart.
			if (MRGService.getInstance().isInitialized()) {
				MRGSBilling.getInstance().restoreTransaction();
			}
		} catch (Exception e) {
			Log.e(TAG, ExceptionUtils.getMessage(e));
		}
	}

	@Override
	protected void onPause() {
		try {
			// The edit-box overlay's keyboard listener and any native alert are torn down before
			// pausing; onResume rebuilds the listener through init.
			NativeEditBoxHandler.destroy();
		} catch (Exception e) { }

		NativePlatformBridge.removeAlertDialog();

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		applicationActive = false;
	}

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Rebuilds the overlay and keyboard listener, naming the Unity receiver
            // "NativeEditBoxHandler" for later messages.
            NativeEditBoxHandler.init("NativeEditBoxHandler");
        } catch (Exception e) { }

        if (doNotUseAppUpdateManager) //in app update failed last time, do not retry
        {
            Log.d(TAG, "INAPP_UPDATE AppUpdateManager disabled");
            return;
        }

        // On each resume, an immediate update that was already started and is still in progress is
        // relaunched; every other availability state is ignored here.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo appUpdateInfoNew) {
                if (appUpdateInfoNew.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfoNew,
                                AppUpdateType.IMMEDIATE,
                                UnityPlayer.currentActivity,
                                REQUEST_CODE_IMMEDIATE_UPDATE
                        );
                        Log.d(TAG, "INAPP_UPDATE update resumed");
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        failToInAppUpdate(e.getMessage());
                    }
                }
            }
        });

        // A failure to fetch update info disables all later update checks through
        // failToInAppUpdate.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                failToInAppUpdate(e.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only update-flow results are handled: RESULT_OK needs nothing, RESULT_CANCELED is just
        // logged, and any other code disables further attempts.
        if (requestCode == REQUEST_CODE_IMMEDIATE_UPDATE) {
            if (resultCode != RESULT_OK) {
                if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "INAPP_UPDATE Update canceled");
                } else {
                    failToInAppUpdate("Update flow failed! Result code: " + resultCode);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to Permissions after the base class has handled them.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getStringExtra(SHORTCUT_ACTION);
        if (action != null) {
            UnityPlayer.UnitySendMessage("MainObject", "ShortcutPressed", action);
        }
    }

    /**
     * Asks Play for update info and starts an immediate update only when one is available and the
     * immediate type is allowed; otherwise it only logs. The listeners run later, so this returns
     * before any flow starts, and the flow's result comes back to onActivityResult under
     * REQUEST_CODE_IMMEDIATE_UPDATE.
     */
    public void startInAppUpdate() {
        if(doNotUseAppUpdateManager) {
            Log.d(TAG, "INAPP_UPDATE AppUpdateManager disabled");
            return;
        }

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(final AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                    //Start update
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                UnityPlayer.currentActivity,
                                REQUEST_CODE_IMMEDIATE_UPDATE
                        );
                        Log.d(TAG, "INAPP_UPDATE update started");
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        failToInAppUpdate(e.getMessage());
                    }
                } else {
                    Log.d(TAG, "INAPP_UPDATE appUpdateInfo is not available or allowed");
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                failToInAppUpdate(e.getMessage());
            }
        });
    }

    /**
     * The single place that disables updating; the message, whether an exception message or a
     * result code, is only logged.
     */
    private void failToInAppUpdate(String errorMessage) {
        Log.d(TAG, "INAPP_UPDATE failToInAppUpdate: " + errorMessage);
        doNotUseAppUpdateManager = true;
    }
}
