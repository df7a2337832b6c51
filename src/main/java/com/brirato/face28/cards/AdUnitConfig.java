package com.brirato.face28.cards;

/** Which effect cards start locked until an ad is watched. */
public class AdUnitConfig {

    /**
     * Card ids, not positions; an id missing from CARD_IDS locks nothing.
     */
    private static final int[] AD_LOCKED_IDS = {9006, 9015};

    /** One flag per card of CardPagerAdapter, in its order: true when the card starts ad-locked. */
    public static boolean[] get() {
        boolean[] locked = new boolean[CardPagerAdapter.CARD_IDS.length];
        for (int card = 0; card < locked.length; card++)
            for (int id : AD_LOCKED_IDS)
                locked[card] |= CardPagerAdapter.CARD_IDS[card] == id;
        return locked;
    }
}
