/*
 * Runs the home screen: a toolbar, a ViewPager of effect cards fed by CardPagerAdapter with a tab
 * strip bound to it, a native ad slot, and an UnlockAdManager that tracks which cards are locked
 * behind an interstitial ad. A selected card goes from onCardSelected to requestCameraThenGo. That
 * method either opens the live-effect activity at once or asks for camera permission and carries
 * on in onRequestPermissionsResult. goToLiveActivity then maps the card ID to an activity class.
 * The unlock manager is built in onCreate and used without a null check by onResume, onPause and
 * onDestroy, so those rely on onCreate having run.
 */
package com.brirato.face28.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brirato.common.DisplayUtils;
import com.brirato.common.ads.UnlockAdManager;
import com.brirato.face28.NativeAdHelper;
import com.brirato.face28.PermissionHelper;
import com.brirato.face28.R;
import com.brirato.face28.cards.AdUnitConfig;
import com.brirato.face28.cards.CardPagerAdapter;

// Home screen showing the effect cards in tabbed pages
public class ActivityHome extends BaseActivity implements UnlockAdManager.Listener
{
	/**
	 * Static, so one value is shared by every instance of this activity. It holds the card ID last
	 * used as a permission request code, and onRequestPermissionsResult only compares against it
	 * to log a mismatch.
	 */
	private static int pendingRequestCode; // Card ID pending for permission request
	private CardPagerAdapter pagerAdapter;
	private com.brirato.common.LoveAppDialog loveAppDialog;
	private com.brirato.common.HateAppDialog hateAppDialog;
	private NativeAdHelper nativeAdHelper;

	// Ad Unlock Manager
	public UnlockAdManager unlockAdManager;

	public ActivityHome()
	{
		logTag = "ActivityHome";
	}

	@Override
	protected final String getLogTag() { return logTag; }
	/**
	 * Assigned once in the constructor and returned by getLogTag; the same literal tag is also
	 * hard-coded in several logger calls below.
	 */
	private final String logTag;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		com.brirato.common.StartupHelper.init(this, logger);
		setContentView(R.layout.activity_home);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getSupportActionBar is called three times and the first two results are discarded; only
		// the third call removes the action bar's shadow by setting its elevation to zero.
		AppCompatDelegate ab = getDelegate();
		ab.getSupportActionBar();
		ab.getSupportActionBar();
		ab.getSupportActionBar().setElevation(0f);

		// Prepare viewpager and adapter
		pagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), this);
		ViewPager vPager = (ViewPager) findViewById(R.id.viewpager);
		vPager.setAdapter(pagerAdapter);

		// Prepare tab layout
		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// Binds the tabs to the pager, so the tab titles come from the adapter and tab selection
		// and page swipes stay in step.
		tabLayout.setupWithViewPager(vPager);

		ViewGroup nativeAdPlaceHolder = (ViewGroup) findViewById(R.id.adPlaceHolder);
		// The native ad fills R.id.adPlaceHolder with the home-screen ad unit; onResume and
		// onDestroy forward resume and destroy to the same helper.
		nativeAdHelper = new NativeAdHelper(this);
		nativeAdHelper.prepare();
		nativeAdHelper.configure();
		nativeAdHelper.adEnabled = true;
		nativeAdHelper.logger = logger;
		nativeAdHelper.placeHolder = nativeAdPlaceHolder;
		nativeAdHelper.adUnitId = getString(R.string.google_ads_id_nativeadv_home);

		unlockAdManager = new UnlockAdManager(this, AdUnitConfig.get());
		// This activity is the listener, and it implements UnlockAdManager.Listener. prefsName is
		// assigned before loadState is first called here.
		unlockAdManager.listener = this;
		unlockAdManager.dialogMessage = getString(R.string.adlock_dialog_message);
		String interstitialId = getString(R.string.google_ads_id_fullsrc_interstitial_unlock);
		unlockAdManager.setupAd(UnlockAdManager.AdType.INTERSTITIAL, interstitialId, this);
		unlockAdManager.setAnalytics(logger);
		unlockAdManager.prefsName = "f28prefs";
		unlockAdManager.loadState();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (nativeAdHelper != null)
			nativeAdHelper.resume();

		UnlockAdManager uam = unlockAdManager;
		uam.loadState();
		boolean adLocked = false;
		// Scans card IDs from 0 to cardCount - 1 and stops at the first locked one. Example: with
		// cardCount 3 and only card 1 locked, the loop exits at cardId 1 and an interstitial is
		// preloaded. With no locked cards, or cardCount 0, no ad is fetched.
		for (int cardId = 0; cardId < uam.cardCount; ++cardId)
		{
			if (uam.isLocked(cardId))
			{
				adLocked = true;
				break;
			}
		}
		if (adLocked && uam.adProvider != null)
			uam.adProvider.preloadAd();

		// Let the adManager know that activity is resuming
		if (uam.adProvider != null)
			uam.adProvider.onResume(this);

		// Runs after loadState, so the pages and tabs rebuild from the adapter with the freshly
		// loaded state.
		notifyPagerChanged();
	}

	@Override
	protected void onPause()
	{
		// Let the adManager know that activity is pausing
		UnlockAdManager uam = unlockAdManager;
		if (uam.adProvider != null)
			uam.adProvider.onPause(this);

		// Dialogs are dismissed with state loss allowed because onPause can run after state saving
		// has begun. The fields are then nulled, so the next menu tap builds new dialog instances.
		uam.release();
		if (loveAppDialog != null)
			loveAppDialog.dismissAllowingStateLoss();
		loveAppDialog = null;
		if (hateAppDialog != null)
			hateAppDialog.dismissAllowingStateLoss();
		hateAppDialog = null;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (nativeAdHelper != null)
			nativeAdHelper.destroy();

		// Let the adManager know that activity is being destroyed
		UnlockAdManager uam = unlockAdManager;
		if (uam.adProvider != null)
			uam.adProvider.onDestroy(this);
		super.onDestroy();
	}

	private void notifyPagerChanged()
	{
		// Notify the observers (viewpager and tab layout) so they reload their data
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Only records analytics: a SELECT_CONTENT event whose item name is the page position as text
	 * (position 2 gives "2"). It starts no navigation.
	 */
	public final void onCardClicked(final int position)
	{
		String item_name = String.valueOf(position);
		Bundle bundle = new Bundle();
		bundle.putString("LOGTAG", "ActivityHome");
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CardClicked");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
		logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	/**
	 * Returns true only when the card is locked and the ad provider exists and reports a ready ad.
	 * An unlocked card returns false without logging.
	 */
	public final boolean isUnlockAdAvailable(int cardId)
	{
		// Check if card requires unlock
		UnlockAdManager uam = unlockAdManager;
		if (!uam.isLocked(cardId))
			return false;

		// If ad is available then return true
		boolean adAvailable = uam.adProvider != null && uam.adProvider.isAdReady();
		if (adAvailable)
		{
			logger.logInfo(logTag, "AdAvailableForUnlock", "Yes");
			return true;
		}
		else
		{
			logger.logInfo(logTag, "AdAvailableForUnlock", "No");
			return false;
		}
	}

	@Override
	public final void onCardSelected(int cardId)
	{
		// The pager is refreshed before the camera check, so its pages reload even when permission
		// is then denied.
		notifyPagerChanged();

		// Request camera permission for the given ID
		requestCameraThenGo(cardId);
	}

	/**
	 * The card ID doubles as the permission request code, so the result callback knows which
	 * activity to open.
	 */
	public final void requestCameraThenGo(int requestId)
	{
		if (PermissionHelper.hasCameraPermission(this))
			goToLiveActivity(requestId);
		else
		{
			// Do not have permissions, request them now
			ActivityHome.pendingRequestCode = requestId;
			PermissionHelper.requestCameraPermission(this, requestId);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestId, final String[] permissions, final int[] grantResults)
	{
		// A mismatch is only logged; the returned requestId is still used to pick the activity
		// below.
		if (requestId != pendingRequestCode)
		{
			String logMsg = requestId + ":" + pendingRequestCode;
			logger.logError(logTag, "BadPermissionCB", logMsg);
		}

		// On denial the message is shown on the root view and no activity opens; the user has to
		// tap the card again to be asked again.
		if (!PermissionHelper.permissionGranted(grantResults))
		{
			// Camera permission not granted
			// Inform user they cannot use camera based functions
			View rootView = findViewById(R.id.root);
			String needCameraPerm = getString(R.string.need_camera_permission);
			DisplayUtils.showMessage(rootView, needCameraPerm);
			return;
		}
		else
		{
			// Permission granted, proceed with requested action
			goToLiveActivity(requestId);
		}
	}

	private void goToLiveActivity(int requestId)
	{
		// Open corresponding activity for the given requestId
		// Start that activity
		Intent intent = null;
		// The IDs are not in numeric order. For example, 9003 opens ActivityLiveChinFace, while an
		// unlisted ID such as 9008 reaches default, is logged as "BadID", and leaves intent null,
		// so nothing starts.
		switch (requestId)
		{
		case 9001:
			intent = new Intent(this, ActivityLiveFaceMask.class);
			break;
		case 9002:
			intent = new Intent(this, ActivityLiveFacePuppet.class);
			break;
		case 9003:
			intent = new Intent(this, ActivityLiveChinFace.class);
			break;
		case 9004:
			intent = new Intent(this, ActivityLiveFaceSwap.class);
			break;
		case 9005:
			intent = new Intent(this, ActivityLiveFaceBlend.class);
			break;
		case 9006:
			intent = new Intent(this, ActivityLiveFaceStickers.class);
			break;
		case 9007:
			intent = new Intent(this, ActivityLiveFaceWarp.class);
			break;
		case 9010:
			intent = new Intent(this, ActivityLiveFaceFlip.class);
			break;
		case 9012:
			intent = new Intent(this, ActivityLiveFatBooth.class);
			break;
		case 9013:
			intent = new Intent(this, ActivityLiveDoubleExposure.class);
			break;
		case 9011:
			intent = new Intent(this, ActivityLiveFaceWarpCollage.class);
			break;
		case 9014:
			intent = new Intent(this, ActivityLiveEdgeArt.class);
			break;
		case 9100:
			intent = new Intent(this, ActivityLiveDeveloper.class);
			break;
		case 9015:
			intent = new Intent(this, ActivityLiveDispersion.class);
			break;
		default:
			logger.logError("ActivityHome", "goToLiveActivity", "BadID");
		}

		if (intent != null)
			startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case R.id.action_love:
			{
				logger.logInfo("ActivityHome", "MenuItem", "LoveApp");
				// The existing dialog is reused if one is still held; commitAllowingStateLoss
				// keeps the transaction from throwing when the activity's state is already saved.
				if (loveAppDialog == null)
					loveAppDialog = com.brirato.common.LoveAppDialog.newInstance(getPackageName());
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(loveAppDialog, "fragment_loveapp");
				ft.commitAllowingStateLoss();
				return true;
			}
			case R.id.action_hate:
			{
				logger.logInfo("ActivityHome", "MenuItem", "HateApp");
				if (hateAppDialog == null)
					hateAppDialog = com.brirato.common.HateAppDialog.newInstance();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(hateAppDialog, "fragment_loveapp");
				ft.commitAllowingStateLoss();
				return true;
			}
		}

		// For any other non-included menu item
		logger.logError("ActivityHome", "MenuItem", "Other");
		return super.onOptionsItemSelected(item);
	}
}
