package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** @noinspection ALL*/
public class PageControlFragment extends Fragment {
    /**
     * Fixed room for 8 pages, indexed 0-7. Slots stay null until onActivityCreated, and every loop
     * skips null slots.
     */
    private LinearLayout[] pageLayouts = new LinearLayout[8];
    private ImageView[] pageImages = new ImageView[8];

    private int pageCount = 1;
    private int currentPage = 0;

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * A count above 8 shows all 8 slots. A count of 0 or less hides them all and resets the
     * current page to 0.
     */
    public void setPageCount(int number) {
        // remember the max page number
        pageCount = number;

        // make the layouts visible/invisible
        for (int index = 0; index < 8; ++index) {
            LinearLayout layout = pageLayouts[index];
            if (layout != null) layout.setVisibility(index < pageCount ? View.VISIBLE : View.GONE);
        }

        // keep the current page if it is still valid, otherwise go to page 0
        setCurrentPage(currentPage >= 0 && currentPage < pageCount ? currentPage : 0);
    }

    /**
     * The page is not range-checked: a value outside 0-7 leaves every dot inactive. An activity
     * must be attached whenever any image slot is filled.
     */
    public void setCurrentPage(int pageToSet) {
        // get the hosting activity
        Activity activity = getActivity();

        // set the selected page with a filled image, all others are unfilled
        currentPage = pageToSet;
        for (int index = 0; index < 8; ++index) {
            ImageView image = pageImages[index];
            if (image != null) {
                image.setImageDrawable(activity.getResources().getDrawable(
                        index == currentPage ? R.drawable.page_active : R.drawable.page_inactive));
            }
        }
    }

    /**
     * Calling this again replaces the listeners set earlier. The handler runs only on an actual
     * page change, after currentPage is updated, so it can read getCurrentPage().
     */
    public void setOnPageClickListener(final Runnable handler) {
        // setup the handlers for the layouts and the image elements
        for (int index = 0; index < 8; ++index) {
            LinearLayout layout = pageLayouts[index];
            ImageView image = pageImages[index];
            final int page = index;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // if the page to "switch to" is the same as the current page, do
                    // nothing
                    if (page == currentPage) return;

                    // perform the page switch, and call the handler if it's
                    // not null
                    setCurrentPage(page);
                    if (handler != null) handler.run();
                }
            };

            // set the click handler for the layout
            if (layout != null) layout.setOnClickListener(listener);

            // set the click handler for the image
            if (image != null) image.setOnClickListener(listener);
        }
    }

    /**
     * Views are looked up in the activity, so the page ids must be in the activity's view
     * hierarchy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // grab the images for the page layouts and the page infos
        Activity activity = getActivity();

        // page 1 layout, image
        pageLayouts[0] = (LinearLayout) activity.findViewById(R.id.layout_page1);
        pageImages[0] = (ImageView) activity.findViewById(R.id.image_page1);

        // page 2 layout, image
        pageLayouts[1] = (LinearLayout) activity.findViewById(R.id.layout_page2);
        pageImages[1] = (ImageView) activity.findViewById(R.id.image_page2);

        // page 3 layout, image
        pageLayouts[2] = (LinearLayout) activity.findViewById(R.id.layout_page3);
        pageImages[2] = (ImageView) activity.findViewById(R.id.image_page3);

        // page 4 layout, image
        pageLayouts[3] = (LinearLayout) activity.findViewById(R.id.layout_page4);
        pageImages[3] = (ImageView) activity.findViewById(R.id.image_page4);

        // page 5 layout, image
        pageLayouts[4] = (LinearLayout) activity.findViewById(R.id.layout_page5);
        pageImages[4] = (ImageView) activity.findViewById(R.id.image_page5);

        // page 6 layout, image
        pageLayouts[5] = (LinearLayout) activity.findViewById(R.id.layout_page6);
        pageImages[5] = (ImageView) activity.findViewById(R.id.image_page6);

        // page 7 layout, image
        pageLayouts[6] = (LinearLayout) activity.findViewById(R.id.layout_page7);
        pageImages[6] = (ImageView) activity.findViewById(R.id.image_page7);

        // page 8 layout, image
        pageLayouts[7] = (LinearLayout) activity.findViewById(R.id.layout_page8);
        pageImages[7] = (ImageView) activity.findViewById(R.id.image_page8);

        // force the active page
        setPageCount(pageCount);

        // set up the default click listener without a handler (makes the pages clickable)
        setOnPageClickListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the page control layout
        return inflater.inflate(R.layout.fragment_pagecontrol, container, false);
    }
}
