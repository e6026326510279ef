/*
 * Repeats the user's text a chosen number of times: the repeat button reads both inputs, checks
 * them, and hands the work to a background task. When the task finishes it calls showRepeatedText
 * on the UI thread, which shows the result, hides the keyboard, may copy the result to the
 * clipboard, and shows a snackbar. The copy step and the message depend on the shared
 * SettingsActivity.copyOnReverse flag.
 */
package com.solrora.reversetext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class TextRepeaterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_text_repeater, container, false);

        // The click listener only calls repeatText; all input reading happens at click time.
        view.findViewById(R.id.repeat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Set up on click handler for repeat button
                repeatText();
            }
        });

        return view;
    }

    // Display transformed text from background thread to UI
    void showRepeatedText(String result) {

        // Called from the task's onPostExecute; if the fragment's view is already gone, getView
        // returns null and the outer catch stops the whole update.
        try {

                TextView outputText = (TextView) getView().findViewById(R.id.repeat_output);
                outputText.setText(result); // Update output text in UI thread

            // The nested try means a keyboard failure, such as no focused view, still lets the
            // clipboard copy and the snackbar run.
            try {
                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                getActivity().getCurrentFocus().clearFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The same flag chooses the snackbar text below, so the message always matches whether
            // a copy happened.
            if (SettingsActivity.copyOnReverse) {
                // Copy text to clipboard if user preference is set to do so
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", result);
                clipboard.setPrimaryClip(clip);
            }

            // Show message according to user preference
            String messageToShow = SettingsActivity.copyOnReverse ?
                    getString(R.string.text_copied) : getString(R.string.text_repeated) ;
            Snackbar.make(getView().findViewById(R.id.text_repeater_layout),
                    messageToShow, Snackbar.LENGTH_SHORT).show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Take the text entered into the input, repeat it and display in the UI
    void repeatText() {
        // Trimming makes input of only spaces count as empty and be rejected below.
        String currentText = ((EditText)getView().findViewById(R.id.repeat_input)).getText().toString().trim();
        String repeatCountText = ((EditText)getView().findViewById(R.id.repeat_count_text)).getText().toString().trim();
        // Stays 0 when the count field is empty, so an empty field and an unparsable one both get
        // the invalid-count message.
        int repeatCount = 0;

        if (!repeatCountText.isEmpty()) {
            try {
                // For example, "3" gives 3; "3a" or a value above Integer.MAX_VALUE throws and
                // leaves 0.
                repeatCount = Integer.parseInt(repeatCountText);
            } catch (NumberFormatException tooLong) {
                // a count too long for an int stays 0 and is reported as invalid
            }
        }

        // Empty text is checked before the count, so with both fields bad only the text-too-short
        // message appears.
        if (currentText.length() == 0) {
            Snackbar.make(getView().findViewById(R.id.text_repeater_layout),
                    getString(R.string.text_too_short), Snackbar.LENGTH_SHORT).show();
        } else if (repeatCount == 0) {
            Snackbar.make(getView().findViewById(R.id.text_repeater_layout),
                    getString(R.string.invalid_repeat_count), Snackbar.LENGTH_SHORT).show();
        }
        else {
            // Execute transformation in background thread
            new RepeatTextTask(currentText, repeatCount, this).execute();
        }
    }

    /**
     * Background thread to repeat text
     */
    private class RepeatTextTask extends AsyncTask<Void, Void, String> {
        /**
         * Input captured at click time, so later edits to the fields do not change a running task.
         */
        String text;
        int repeatCount;
        /**
         * Held so onPostExecute can check that the fragment is still attached before updating it.
         */
        TextRepeaterFragment fragment;

        RepeatTextTask(String input, int count, TextRepeaterFragment target) {
            text = input;
            repeatCount = count;
            fragment = target;
        }

        /**
         * Each copy is followed by a newline, so for text "ab" and count 3 the result is
         * "ab\nab\nab\n", with a trailing newline.
         */
        protected String doInBackground(Void... nil) {
            StringBuilder repeatedText = new StringBuilder();

            for (int i=0; i<repeatCount; i++) {
                repeatedText.append(text).append("\n");
            }

            return repeatedText.toString();
        }

        /**
         * Runs on the UI thread; the result is dropped when the fragment is detached or being
         * removed, which avoids touching a view that is going away.
         */
        protected void onPostExecute(String result) {
            try {
                // Update result in UI thread once the background repeat task is finished
                if (!fragment.isDetached() && !fragment.isRemoving())
                    fragment.showRepeatedText(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
