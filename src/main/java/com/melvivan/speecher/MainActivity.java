/*
 * A speech-to-text screen: it gets microphone permission, builds a SpeechRecognizer and a
 * free-form request intent, and a button starts a listening session whose best guess and
 * alternatives are shown as text. onCreate checks the grant, then either initialises at once,
 * shows a rationale dialog, or asks directly. onRequestPermissionsResult then calls init on a
 * grant or shows the dialog again. The rec and intent fields stay null until init runs, so every
 * use checks rec first. Results arrive asynchronously through the inner listener, which writes to
 * the activity's text views.
 */
package com.melvivan.speecher;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Pairs the requestPermissions calls with onRequestPermissionsResult; results carrying any
     * other code only go to super.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 100;

    private TextView resOut;
    private TextView hintView;
    private TextView possibleView;

    /**
     * Owned by this activity and released in onDestroy.
     */
    private SpeechRecognizer rec;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        resOut = findViewById(R.id.result);
        hintView = findViewById(R.id.hint);
        possibleView = findViewById(R.id.possible);

        // Both stay hidden until the first non-empty onResults makes them visible.
        resOut.setVisibility(View.INVISIBLE);
        possibleView.setVisibility(View.INVISIBLE);

        findViewById(R.id.mic_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before permission is granted rec is null, so taps do nothing and the hint keeps
                // the permission text.
                if (rec != null) {
                    hintView.setText(R.string.say_something);
                    rec.startListening(intent);
                }
            }
        });

        if (ActivityCompat.checkSelfPermission(this, permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            hintView.setText(R.string.perm);
            // When the system says a rationale should be shown, the dialog explains first, and its
            // positive button makes the same request as the else branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.RECORD_AUDIO)) {
                showPermissionMessageDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Requires exactly one entry naming RECORD_AUDIO; an empty result, as the platform
            // sends for an interrupted request, falls to the dialog.
            if (permissions.length == 1 &&
                    permissions[0].equals(permission.RECORD_AUDIO) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // Any denial shows the dialog again, so the user cycles between request and dialog
                // until granting or pressing Exit, which finishes the activity.
                showPermissionMessageDialog();
            }
        }
    }

    private void showPermissionMessageDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Mic Permission request")
                .setMessage("App need permission to microphone, for listening and recognize your speech")
                .setPositiveButton("Grand", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .show();
    }

    private void init() {
        // Only reached once the permission is known to be granted, from onCreate or the permission
        // callback.
        rec = SpeechRecognizer.createSpeechRecognizer(this);
        rec.setRecognitionListener(new MainRecognitionListener());
        // Built once and reused for every startListening call from the button.
        intent = getRecIntent();
        hintView.setText(R.string.push_button);
    }

    @NonNull
    private Intent getRecIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Uses the device default locale as a tag, for example "en-US" when the default is English
        // (United States).
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.say_something));
        // Extras are in milliseconds, so each of these three timings is five seconds.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            resOut.setText(res.get(0));
            resOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recognizer only exists once the microphone permission is granted
        if (rec != null) {
            // Ends the current session but keeps the recognizer, so the button still works after
            // resuming; only onDestroy releases it.
            rec.stopListening();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rec != null) {
            rec.destroy();
        }
    }

    /**
     * Only onEndOfSpeech and onResults touch the UI; the other callbacks just log.
     */
    private class MainRecognitionListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.i("Jordan", "ready");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.i("Jordan", "begin");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            Log.i("Jordan", "rms");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.i("Jordan", "get buf");
        }

        @Override
        public void onEndOfSpeech() {
            Log.i("Jordan", "end");
            // Resets the hint when speech ends, before results arrive.
            hintView.setText(R.string.push_button);
        }

        @Override
        public void onError(int error) {
            // Errors are only logged, so the hint and any earlier result text stay on screen.
            Log.i("Jordan", "error: " + error);
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> ret = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A null or empty list leaves all views unchanged.
            if (ret != null && !ret.isEmpty()) {
                resOut.setText(ret.get(0));

                StringBuilder possible = new StringBuilder("Possible: ");
                // Index 0 is the top guess shown above, so alternatives start at 1; for ["hello",
                // "yellow"] the result reads "hello" and the alternatives read "Possible: yellow,
                // ".
                for (int i = 1; i < ret.size(); i++) {
                    possible.append(ret.get(i)).append(", ");
                }

                possibleView.setText(possible.toString());

                resOut.setVisibility(View.VISIBLE);
                possibleView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.i("Jordan", "partial");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.i("Jordan", "event: " + eventType);
        }
    }
}
