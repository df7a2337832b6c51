package com.brirato.face28.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brirato.face28.R;
import com.brirato.face28.activities.ActivityHome;

/**
 * The effect cards in tabbed pages. Cards are numbered by their place in CARD_IDS; a tap opens the
 * card's live screen, through an ad unlock while the card is locked.
 */
public class CardPagerAdapter extends FragmentPagerAdapter {

    /** Each card's id, the request code ActivityHome routes to a live screen. */
    static final int[] CARD_IDS = {9001, 9002, 9003, 9004, 9005, 9006, 9007,
            9010, 9011, 9012, 9013, 9014, 9015, 9100};
    /**
     * CARD_NAMES and CARD_PICTURES are parallel to CARD_IDS: the same length and order.
     */
    private static final int[] CARD_NAMES = {R.string.card_facemask, R.string.card_facepuppet,
            R.string.card_chinface, R.string.card_faceswap, R.string.card_faceblend, R.string.card_facestickers,
            R.string.card_facewarp, R.string.card_faceflip, R.string.card_warpcollage, R.string.card_fatbooth,
            R.string.card_doubleexposure, R.string.card_edgeart, R.string.card_dispersion, R.string.card_developer};
    private static final int[] CARD_PICTURES = {R.drawable.card_facemask, R.drawable.card_facepuppet,
            R.drawable.card_chinface, R.drawable.card_faceswap, R.drawable.card_faceblend, R.drawable.card_facestickers,
            R.drawable.card_facewarp, R.drawable.card_faceflip, R.drawable.card_warpcollage, R.drawable.card_fatbooth,
            R.drawable.card_doubleexposure, R.drawable.card_edgeart, R.drawable.card_dispersion, R.drawable.card_developer};
    /**
     * One title per page; PAGE_STARTS has one more entry than this.
     */
    private static final int[] PAGE_TITLES = {R.string.tab_faces, R.string.tab_effects, R.string.tab_developer};
    /** The first card of each page and, last, the end of the cards. */
    private static final int[] PAGE_STARTS = {0, 7, 13, CARD_IDS.length};

    private final ActivityHome home;

    public CardPagerAdapter(FragmentManager fm, ActivityHome home) {
        super(fm);
        this.home = home;
    }

    @Override
    public int getCount() {
        return PAGE_TITLES.length;
    }

    @Override
    public Fragment getItem(int page) {
        // The page number goes in the arguments, so a fragment the framework recreates still knows
        // its page.
        CardPage cardPage = new CardPage();
        Bundle args = new Bundle();
        args.putInt("page", page);
        cardPage.setArguments(args);
        return cardPage;
    }

    @Override
    public CharSequence getPageTitle(int page) {
        return home.getString(PAGE_TITLES[page]);
    }

    /** Pages are made again on every change, so that their lock badges show the current state. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * card is a position in CARD_IDS, not an id. An offered unlock ad comes first; a card locked
     * with no ad does nothing.
     */
    static void openCard(ActivityHome home, int card) {
        home.onCardClicked(card);
        if (home.isUnlockAdAvailable(card))
            home.unlockAdManager.askUnlock(card, CARD_IDS[card]);
        else if (!home.unlockAdManager.isLocked(card))
            home.onCardSelected(CARD_IDS[card]);
    }

    /** One page: a grid of its cards, each a picture and a name, with a lock badge while locked. */
    public static class CardPage extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only an ActivityHome can host these pages.
            final ActivityHome home = (ActivityHome) getActivity();
            int page = getArguments().getInt("page");
            GridLayout grid = new GridLayout(inflater.getContext());
            grid.setColumnCount(3);
            // Page p shows cards PAGE_STARTS[p] up to PAGE_STARTS[p + 1] - 1; for example, page 1
            // shows cards 7 to 12.
            for (int card = PAGE_STARTS[page]; card < PAGE_STARTS[page + 1]; card++) {
                View cardView = inflater.inflate(R.layout.home_card, grid, false);
                ((ImageView) cardView.findViewById(R.id.card_picture)).setImageResource(CARD_PICTURES[card]);
                ((TextView) cardView.findViewById(R.id.card_name)).setText(CARD_NAMES[card]);
                cardView.findViewById(R.id.card_lock).setVisibility(home.unlockAdManager.isLocked(card) ? View.VISIBLE : View.GONE);
                final int clicked = card;
                cardView.setOnClickListener(v -> openCard(home, clicked));
                grid.addView(cardView);
            }
            // Lets the grid scroll when it is taller than the page.
            ScrollView scrollView = new ScrollView(inflater.getContext());
            scrollView.addView(grid);
            return scrollView;
        }
    }
}
