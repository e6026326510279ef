/*
 * Shows the list of text tools and opens the chosen tool in the activity's text_tools_frame. Each
 * button gets a click listener that swaps this fragment for the tool's fragment in a back-stacked
 * transaction, so Back returns to the list.
 */
package com.solrora.reversetext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TextToolsFragment extends Fragment {

    /**
     * One listener instance can serve several buttons, because it checks the clicked view's id;
     * only the repeat button is handled now.
     */
    public View.OnClickListener createRepeatClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) { // Set up on click handler for repeat button
                try {
                    if (view.getId() == R.id.text_tool_repeat_button) {
                        // Replace fragment w/ repeater fragment through transaction
                        TextRepeaterFragment repeaterFragment = new TextRepeaterFragment();
                        // getActivity is null once the fragment is detached; the catch below then
                        // swallows the failure and nothing opens.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.text_tools_frame, repeaterFragment);
                        // With the back stack entry, Back undoes the replace and shows the tool
                        // list again.
                        fragmentTransaction.addToBackStack("repeater");
                        fragmentTransaction.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_text_tool_selector, container, false);

        // Initialize button click handlers
        view.findViewById(R.id.text_tool_repeat_button).setOnClickListener(createRepeatClickListener());
        return view;
    }
}
