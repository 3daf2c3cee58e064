/*
 * Six-choice picker for a drag-run distance, whose views are looked up through the host activity
 * rather than the fragment's own view. onActivityCreated binds the six rows, sets their labels,
 * highlights selectedIndex and installs tap listeners with no callback. A host can later call
 * setSelectionListener with a Runnable to be told of changes. setDistanceMeters maps a metre value
 * onto an option and getDistanceMeters maps back, and setImperial switches both the labels and the
 * metre values returned.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Selector for the drag distance, with six options.
 * Shown and hidden via show()/hide().
 */
public class DragLengthFragment extends Fragment {

    /**
     * The three arrays are indexed alike: slot i holds option i's row layout, label and icon. All
     * six slots must be filled before updateLabels, selectOption or setSelectionListener runs.
     */
    private LinearLayout[] optionLayouts = new LinearLayout[6];
    private TextView[] optionTexts = new TextView[6];
    private ImageView[] optionIcons = new ImageView[6];
    private int selectedIndex = 0; // 0=1 mile, 1=3/4, 2=5/8, 3=1/2, 4=1/4, 5=1/8
    /**
     * Changes both the label text and the metre value that each index returns.
     */
    private boolean imperial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draglength, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        optionLayouts[0] = activity.findViewById(R.id.layout_option1);
        optionTexts[0] = activity.findViewById(R.id.text_option1);
        optionIcons[0] = activity.findViewById(R.id.image_option1);

        optionLayouts[1] = activity.findViewById(R.id.layout_option2);
        optionTexts[1] = activity.findViewById(R.id.text_option2);
        optionIcons[1] = activity.findViewById(R.id.image_option2);

        optionLayouts[2] = activity.findViewById(R.id.layout_option3);
        optionTexts[2] = activity.findViewById(R.id.text_option3);
        optionIcons[2] = activity.findViewById(R.id.image_option3);

        optionLayouts[3] = activity.findViewById(R.id.layout_option4);
        optionTexts[3] = activity.findViewById(R.id.text_option4);
        optionIcons[3] = activity.findViewById(R.id.image_option4);

        optionLayouts[4] = activity.findViewById(R.id.layout_option5);
        optionTexts[4] = activity.findViewById(R.id.text_option5);
        optionIcons[4] = activity.findViewById(R.id.image_option5);

        optionLayouts[5] = activity.findViewById(R.id.layout_option6);
        optionTexts[5] = activity.findViewById(R.id.text_option6);
        optionIcons[5] = activity.findViewById(R.id.image_option6);

        // Labels are set first, then the highlight, then listeners with a null callback, so taps
        // change the selection but notify nobody until a host installs its own Runnable.
        updateLabels();
        selectOption(selectedIndex);
        setSelectionListener(null);
    }

    private void updateLabels() {
        optionTexts[0].setText(imperial ? "1600 m" : "1 mile");
        optionTexts[1].setText(imperial ? "1200" : "3/4");
        optionTexts[2].setText(imperial ? "1000" : "5/8");
        optionTexts[3].setText(imperial ? "800" : "1/2");
        optionTexts[4].setText(imperial ? "400" : "1/4");
        optionTexts[5].setText(imperial ? "200" : "1/8");
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Index 4 has no case of its own and takes the default branch, as does any index outside 0 to
     * 5. For example, index 3 with imperial false returns 804.672.
     */
    public double getDistanceMeters() {
        switch (getSelectedIndex()) {
            case 0: return imperial ? 1600.0 : 1609.344;
            case 1: return imperial ? 1200.0 : 1207.008;
            case 2: return imperial ? 1000.0 : 1005.84;
            case 3: return imperial ? 800.0 : 804.672;
            case 5: return imperial ? 200.0 : 201.168;
            default: return imperial ? 400.0 : 402.336;
        }
    }

    public void hide() {
        getFragmentManager().beginTransaction().hide(this).commit();
    }

    /**
     * Every one of the six rows is restyled on each call: the chosen row gets the active icon and
     * the larger text size, and the rest get the inactive ones. There is no range check, so an
     * index outside 0 to 5 is stored and leaves all six rows inactive.
     */
    public void selectOption(int index) {
        Activity activity = getActivity();
        selectedIndex = index;

        for (int i = 0; i < 6; i++) {
            boolean active = (i == selectedIndex);
            int drawableId = active ? R.drawable.draglength_active : R.drawable.draglength_inactive;
            optionIcons[i].setImageDrawable(activity.getResources().getDrawable(drawableId));
            int textSizeId = active ? R.dimen.draglength_text_size_active : R.dimen.draglength_text_size;
            optionTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(textSizeId));
        }
    }

    public void setDistanceMeters(double distanceMeters) {
        // Each threshold sits 1 m below the option's rounded value, so either unit's figure picks
        // the same option. For example, 1207.008 and 1200 both reach ">= 1199" and give index 1,
        // 402.336 gives 4, and anything under 399 gives 5.
        int index = (distanceMeters >= 1599) ? 0 : (distanceMeters >= 1199) ? 1 :
                    (distanceMeters >= 999) ? 2 : (distanceMeters >= 799) ? 3 :
                    (distanceMeters >= 399) ? 4 : 5;
        selectOption(index);
    }

    public void setSelectionListener(Runnable callback) {
        for (int i = 0; i < 6; i++) {
            final int index = i;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the option already chosen does nothing. Otherwise the highlight
                    // moves first and only then does the callback run, so the callback sees the
                    // new selectedIndex.
                    if (index == selectedIndex) return;
                    selectOption(index);
                    if (callback != null) {
                        callback.run();
                    }
                }
            };
            // The same listener goes on the row, its label and its icon, replacing any listener
            // set by an earlier call.
            optionLayouts[i].setOnClickListener(listener);
            optionTexts[i].setOnClickListener(listener);
            optionIcons[i].setOnClickListener(listener);
        }
    }

    public void setImperial(boolean imp) {
        // The selection index is kept and not re-highlighted, so getDistanceMeters now returns the
        // other unit's value for the same option.
        imperial = imp;
        updateLabels();
    }

    public void show() {
        getFragmentManager().beginTransaction().show(this).commit();
    }
}
