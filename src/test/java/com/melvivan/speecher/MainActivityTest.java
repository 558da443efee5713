/*
 * Robolectric tests that drive MainActivity through its microphone permission flow, speech
 * recognizer lifecycle and result display. Each test calls launch, which may grant RECORD_AUDIO
 * before building the activity and stores it in the shared activity field. The view, assertShows,
 * assertHint and answer helpers all read that field, so they act on the most recently launched
 * activity. Permission requests are answered by replaying the recorded request intent, dialog
 * buttons are pressed through click, and recognizer callbacks are fed through the latest
 * ShadowSpeechRecognizer.
 */
package com.melvivan.speecher;

import static android.content.pm.PackageManager.*;
import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * Replaced on every launch call, so a test that launches twice checks only the second activity
     * from then on.
     */
    private MainActivity activity;

    private ActivityController<MainActivity> launch(boolean granted) {
        if (granted) {
            // The grant must happen before setup, because setup runs create, start and resume, and
            // the permission check happens during those steps.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void assertShows(int id, String text) {
        assertEquals(text, view(id).getText().toString());
    }

    private void assertHint(int string) {
        assertShows(R.id.hint, activity.getString(string));
    }

    /** Answers the permission request as Android does; no results is a cancel. */
    private void answer(int... results) {
        // Robolectric records a permission request as an activity started for result, so the
        // request is taken from that queue and checked to ask for the microphone alone.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{MIC}, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent data = null;
        if (results.length > 0) {
            // The grant is applied before the result is delivered, so a later permission check
            // agrees with the granted answer.
            if (results[0] == PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
            }
            data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{MIC})
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // With no results, data stays null, which models the user dismissing the system prompt
        // rather than denying it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling the main looper runs any work the button click posted, so effects such as
        // finishing the activity are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowSpeechRecognizer recognizer() {
        // This returns the recognizer created most recently across all launches in the test, not
        // necessarily one tied to the current activity field.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static void results(String... results) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
        recognizer().triggerOnResults(bundle);
    }

    /** Counts what Robolectric's speech shadow does not record. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
    public static class ShadowStopCounter {
        /**
         * Static and shared across tests, so a test that reads it must reset it first.
         */
        static int stops;

        @Implementation
        protected void stopListening() {
            stops++;
        }
    }

    @Test
    public void launchWithPermissionMakesTheRecognizerAndHidesResults() {
        ActivityController<MainActivity> controller = launch(true);
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertHint(R.string.push_button);
        assertEquals(View.INVISIBLE, view(R.id.result).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.possible).getVisibility());
        controller.destroy();
        // Destroying the controller must also destroy the recognizer created at launch.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void launchWithoutPermissionAsksForIt() {
        launch(false);
        assertHint(R.string.perm);
        // No rationale dialog appears, because the package manager was not told to show a
        // rationale.
        assertNull(ShadowDialog.getLatestDialog());
        answer(PERMISSION_DENIED);
    }

    @Test
    public void rationaleDialogAsksOrCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(MIC, true);
        launch(false);
        // While the rationale dialog is up, no permission request has been started yet; the
        // positive button starts it.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        click(DialogInterface.BUTTON_POSITIVE);
        answer(PERMISSION_DENIED);

        launch(false);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button closes the app instead of asking.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerGrantedMakesTheRecognizerElseShowsTheDialog() {
        // Both an explicit denial and an empty, cancelled answer must open a new dialog that is
        // showing.
        for (int[] refusal : new int[][]{{PERMISSION_DENIED}, {}}) {
            Dialog before = ShadowDialog.getLatestDialog();
            launch(false);
            answer(refusal);
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        launch(false);
        answer(PERMISSION_GRANTED);
        assertHint(R.string.push_button);
        activity.findViewById(R.id.mic_btn).performClick();
        // After a late grant, the mic button must start listening with a newly made recognizer.
        assertNotNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void micListensOnlyWithTheRecognizer() {
        launch(false).get().findViewById(R.id.mic_btn).performClick();
        // Without the permission, tapping the mic leaves the permission hint in place.
        assertHint(R.string.perm);

        launch(true).get().findViewById(R.id.mic_btn).performClick();
        assertHint(R.string.say_something);
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals(LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(EXTRA_LANGUAGE_MODEL));
        assertEquals(Locale.getDefault().toLanguageTag(), intent.getStringExtra(EXTRA_LANGUAGE));
        assertEquals(activity.getString(R.string.say_something), intent.getStringExtra(EXTRA_PROMPT));
        // All three speech timing extras are expected to be 5000 ms.
        assertEquals(5000, intent.getIntExtra(EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
        assertEquals(5000, intent.getIntExtra(EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        assertEquals(5000, intent.getIntExtra(EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
    }

    @Test
    public void resultsShowTheBestAndTheAlternatives() {
        launch(true);
        results("a", "b", "c");
        assertShows(R.id.result, "a");
        // The first result becomes the main text, and each alternative is followed by ", ", so a,
        // b, c gives "Possible: b, c, " with a trailing separator.
        assertShows(R.id.possible, "Possible: b, c, ");
        assertEquals(View.VISIBLE, view(R.id.possible).getVisibility());
        // An empty result list must leave the previous text unchanged.
        results();
        assertShows(R.id.result, "a");
        results("x");
        // A single result has no alternatives, so only the prefix remains.
        assertShows(R.id.possible, "Possible: ");
    }

    @Test
    public void endOfSpeechAsksForTheButtonAgain() {
        launch(true).get().findViewById(R.id.mic_btn).performClick();
        recognizer().triggerOnEndOfSpeech();
        assertHint(R.string.push_button);
    }

    @Test
    public void activityResultShowsTheFirstResult() {
        launch(true);
        Intent data = new Intent().putStringArrayListExtra(EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hi", "high")));
        // Request code 200 with RESULT_OK is expected to put the first entry of EXTRA_RESULTS,
        // "hi", in the result view and make it visible.
        shadowOf(activity).callOnActivityResult(200, Activity.RESULT_OK, data);
        assertShows(R.id.result, "hi");
        assertEquals(View.VISIBLE, view(R.id.result).getVisibility());
    }

    @Test
    @Config(shadows = ShadowStopCounter.class)
    public void pauseStopsTheRecognizerWhenThereIsOne() {
        ShadowStopCounter.stops = 0;
        // The first activity has no recognizer, so pausing it must not stop anything; only the
        // second pause counts, for a total of 1.
        launch(false).pause();
        launch(true).pause();
        assertEquals(1, ShadowStopCounter.stops);
    }
}
