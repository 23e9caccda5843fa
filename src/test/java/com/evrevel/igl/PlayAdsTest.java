/*
 * Checks that the iglHelper, knAdsManagerHelper and iglAudioHelper bridges pass the game's calls
 * to Play Games, Flurry, SponsorPay and Adjust, and that they react to the package name and to
 * audio focus. The results are read from static fields those classes expose. Each test resets that
 * static state first, since static fields keep their values between tests. It then calls the
 * helpers and idles the main looper so posted work runs. Finally it compares fields, started
 * activities, dialogs or EngineLog lines.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.evrevel.dawn.DawnActivity;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.games.PlayGames;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.SponsorPayPublisher.UIStringIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayAdsTest {
    @Rule
    public EngineLog engine = new EngineLog();
    /**
     * Kept after setup so audioFocus can move the activity on to pause.
     */
    private ActivityController<DawnActivity> controller;
    private DawnActivity a;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(DawnActivity.class).setup();
        a = controller.get();
        idle();
    }

    /**
     * Runs the tasks the helpers posted to the main looper; the assertions after each call depend
     * on it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // sign-in, achievements and sign-out through the Play Games stand-in.
    @Test
    public void playGames() {
        PlayGames.signOut();
        PlayGames.unlocked.clear();
        PlayGames.steps.clear();
        // Without the GMS package installed, services are unavailable and sign-in leaves the
        // player signed out.
        assertFalse(iglHelper.isGooglePlayServicesAvailable());
        iglHelper.beginGoogleSignIn();
        idle();
        assertFalse(iglHelper.isPlayerSignedInGoogle());
        // Installing the package lets the same sign-in call succeed.
        shadowOf(a.getPackageManager()).addPackage(PlayGames.GMS_PACKAGE);
        assertTrue(iglHelper.isGooglePlayServicesAvailable());
        iglHelper.beginGoogleSignIn();
        idle();
        assertTrue(iglHelper.isPlayerSignedInGoogle());

        // Plain unlocks and synced ids land in unlocked in call order. Incremental and progress
        // values land in steps, keyed by id. The two sync arrays are paired by index, so a6 gets 7
        // and a7 gets 9.
        iglHelper.unlockGooglePlayAchievement("a1");
        iglHelper.incrementGooglePlayAchievement("a2", 3);
        iglHelper.updateProgressGooglePlayAchievement("a3", 5);
        iglHelper.syncGPGSAchievements(new String[] {"a4", "a5"});
        iglHelper.syncGPGSIncrementalAchievements(new String[] {"a6", "a7"}, new int[] {7, 9});
        iglHelper.showGoogleAchievements();
        idle();
        assertEquals(Arrays.asList("a1", "a4", "a5"), new ArrayList<>(PlayGames.unlocked));
        assertEquals(Map.of("a2", 3, "a3", 5, "a6", 7, "a7", 9), PlayGames.steps);
        // The achievements screen is started for result with request code 5001.
        ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlayGames.ACTION_SHOW_ACHIEVEMENTS + " 5001", shown.intent.getAction() + " " + shown.requestCode);
        iglHelper.beginGoogleSignOut();
        assertFalse(iglHelper.isPlayerSignedInGoogle());
    }

    // Flurry session, user, cookies, ads and readiness reach the stand-in.
    @Test
    public void flurry() {
        FlurryAds.inventory.clear();
        FlurryAds.fetched.clear();
        FlurryAds.shown.clear();
        FlurryAds.initialized = false;
        knAdsManagerHelper.FlurryStartSession("flurry-key");
        knAdsManagerHelper.setFlurryUserId("user-1");
        knAdsManagerHelper.setFlurryCookie("player-1");
        knAdsManagerHelper.FlurryInitializeAds();
        knAdsManagerHelper.fetchFlurry("wall");
        idle();
        // The cookie is stored under the key userid, and fetching records the space name.
        assertEquals("flurry-key user-1 {userid=player-1} true [wall]", FlurryAgent.sessionKey + " " + FlurryAgent.userId + " "
                + FlurryAds.cookies + " " + FlurryAds.initialized + " " + FlurryAds.fetched);
        // Readiness follows FlurryAds.inventory. While it is empty, both the call and bFlurryReady
        // are false; once "wall" is added, the call returns true and sets the flag.
        assertFalse(knAdsManagerHelper.isFlurryReady("wall") || knAdsManagerHelper.bFlurryReady);
        FlurryAds.inventory.add("wall");
        assertTrue(knAdsManagerHelper.isFlurryReady("wall") && knAdsManagerHelper.bFlurryReady);
        knAdsManagerHelper.showFlurry("wall");
        knAdsManagerHelper.FlurryEndSession("flurry-key");
        idle();
        assertEquals(Arrays.asList("wall"), FlurryAds.shown);
        // Ending the session sets sessionKey back to null.
        assertNull(FlurryAgent.sessionKey);
    }

    // SponsorPay start, offer wall, rewarded video without offers, locale texts.
    @Test
    public void sponsorPay() {
        SponsorPay.appId = null;
        SponsorPayPublisher.mbeOffersAvailable = false;
        SponsorPayPublisher.customUIStrings.clear();
        knAdsManagerHelper.startSponsorPay("app-1", "user-1", "token-1");
        // A second start with the blank app id " " is ignored, so the first values remain.
        knAdsManagerHelper.startSponsorPay(" ", "user-2", "token-2");
        idle();
        assertEquals("app-1 user-1 token-1", SponsorPay.appId + " " + SponsorPay.userId + " " + SponsorPay.securityToken);

        knAdsManagerHelper.showSponsorPayOfferWall(42);
        idle();
        ShadowActivity.IntentForResult wall = shadowOf(a).getNextStartedActivityForResult();
        // The offer wall is started for result with the request code passed in, 42.
        assertEquals(SponsorPayPublisher.OFFER_WALL_ACTIVITY + " 42", wall.intent.getComponent().getClassName() + " " + wall.requestCode);
        engine.clear();
        // With mbeOffersAvailable false, a rewarded-video request asks the engine to show its
        // no-offer popup instead.
        knAdsManagerHelper.showSponsorPayRewardedVideo();
        idle();
        assertEquals(Arrays.asList("nativeShowNoOfferPopup"), engine.lines());

        // JSON keys map onto UIStringIdentifier regardless of case: loading_offerwall becomes
        // LOADING_OFFERWALL and Error_Dialog_Title becomes ERROR_DIALOG_TITLE. The unknown_key
        // entry ends up under GENERIC_ERROR.
        knAdsManagerHelper.changeSponsorPayLocaleText("{\"loading_offerwall\":\"Loading\",\"Error_Dialog_Title\":\"Oops\",\"unknown_key\":\"Error\"}");
        Map<UIStringIdentifier, String> expected = new TreeMap<>(Map.of(UIStringIdentifier.LOADING_OFFERWALL, "Loading",
                UIStringIdentifier.ERROR_DIALOG_TITLE, "Oops", UIStringIdentifier.GENERIC_ERROR, "Error"));
        assertEquals(expected, SponsorPayPublisher.customUIStrings);
        // Malformed JSON leaves the strings already set unchanged.
        knAdsManagerHelper.changeSponsorPayLocaleText("{\"loading_offerwall\":");
        assertEquals(expected, SponsorPayPublisher.customUIStrings);
    }

    // Adjust event and revenue reach the stand-in.
    @Test
    public void adjust() {
        Adjust.events.clear();
        Adjust.revenues.clear();
        iglHelper.adjustSdkTrackEvent("evt-token");
        // The float 1.5f is recorded as 1.5.
        iglHelper.adjustSdkTrackRevenue(1.5f);
        idle();
        assertEquals("[evt-token] [1.5]", Adjust.events + " " + Adjust.revenues);
    }

    // another package than package_name_final gets the migration dialog; its button opens the store page.
    @Test
    public void oldVersionCheck() {
        // Under the real package name, no dialog appears.
        iglHelper.checkForOldVersion();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Context base = a.getBaseContext();
        // Replacing mBase with a wrapper that reports another package changes what getPackageName
        // returns to the helper. finally restores the real context for the rest of the test.
        ReflectionHelpers.setField(ContextWrapper.class, a, "mBase", new ContextWrapper(base) {
            public String getPackageName() {
                return "com.evrevel.dawn.old";
            }
        });
        try {
            iglHelper.checkForOldVersion();
            idle();
        } finally {
            ReflectionHelpers.setField(ContextWrapper.class, a, "mBase", base);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(com.evrevel.dawn.R.string.migration_title), shadowOf(dialog).getTitle().toString());
        // The positive button starts an ACTION_VIEW intent for the market details page of
        // com.evrevel.dawn.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.evrevel.dawn", store.getAction() + " " + store.getDataString());
    }

    // audio focus loss pauses the music, gain resumes it; a pause after a transient loss gives up the request.
    @Test
    public void audioFocus() {
        // This is the listener the activity registered during setup. Calling it directly plays the
        // part of the system granting or taking focus.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        assertTrue(iglAudioHelper.canWePlayMusic());
        engine.clear();
        // Losing focus blocks music and suspends playback in the engine, and gaining it allows
        // music and resumes playback. The log must show exactly those two calls, in that order.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(iglAudioHelper.canWePlayMusic());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(iglAudioHelper.canWePlayMusic());
        assertEquals(Arrays.asList("suspendMusicPlayback", "resumeMusicPlayback"), engine.lines());
        // After a transient loss, pausing the activity must abandon focus with the same listener
        // that was registered.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        controller.pause();
        assertSame(focus, shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }
}
