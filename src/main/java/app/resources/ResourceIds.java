/*
 * Holds groups of integer ids, each group being an int array paired with int constants that give
 * positions in that array. A constant is a position, not an id: CUSTOM_30_INDEX_1 is 1, and
 * CUSTOM_ATTRS_30[1] is 2130968650. Each constant is only valid for the array whose name prefix it
 * shares. Every array lists its ids in ascending order, and the same id can appear in several
 * arrays at different positions. The class is final, and every member is a public static final
 * field.
 */
package app.resources;

/**
 * Attribute id arrays and the indices of their entries within those arrays.
 */
public final class ResourceIds {

    /**
     * Thirty ids at positions 0 to 29. Its ids 2130968820 through 2130968825 sit at positions 4 to
     * 9 here but at 5 to 10 in GRAVITY_ATTRS, so an index from one group cannot be used with the
     * other.
     */
    public static final int[] CUSTOM_ATTRS_30 = new int[]{2130968610, 2130968650, 2130968658, 2130968659,
            2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968864, 2130968889,
            2130968890, 2130968917, 2130969012, 2130969019, 2130969027, 2130969028, 2130969031, 2130969047,
            2130969069, 2130969185, 2130969253, 2130969309, 2130969332, 2130969333, 2130969468, 2130969471,
            2130969571, 2130969581};
    /**
     * These name only some of the thirty positions; positions 0, 5 to 7, 9 and others have no
     * constant. Inserting an id before a named position shifts it, and every constant after that
     * point must then rise by one.
     */
    public static final int CUSTOM_30_INDEX_1 = 1, CUSTOM_30_INDEX_2 = 2, CUSTOM_30_INDEX_3 = 3,
        CUSTOM_30_INDEX_4 = 4, CUSTOM_30_INDEX_8 = 8, CUSTOM_30_INDEX_10 = 10, CUSTOM_30_INDEX_11 = 11,
        CUSTOM_30_INDEX_13 = 13, CUSTOM_30_INDEX_14 = 14, CUSTOM_30_INDEX_15 = 15, CUSTOM_30_INDEX_16 = 16,
        CUSTOM_30_INDEX_18 = 18, CUSTOM_30_INDEX_21 = 21, CUSTOM_30_INDEX_23 = 23, CUSTOM_30_INDEX_26 = 26,
        CUSTOM_30_INDEX_27 = 27, CUSTOM_30_INDEX_28 = 28, CUSTOM_30_INDEX_29 = 29;

    /**
     * This single-entry array holds the same id as LINEAR_LAYOUT_PARAMS_ATTRS[0], yet it is kept
     * as a separate group with its own index constant.
     */
    public static final int[] LAYOUT_GRAVITY_ATTRS = new int[]{16842931};
    public static final int LAYOUT_GRAVITY_INDEX_0 = 0;

    /**
     * Another one-entry group, so its only valid index is 0.
     */
    public static final int[] MIN_WIDTH_ATTRS = new int[]{16843071};
    public static final int MIN_WIDTH_INDEX_0 = 0;

    /**
     * Six ascending ids. The first two, 2130968650 and 2130968658, also appear in CUSTOM_ATTRS_30,
     * at positions 1 and 2 there.
     */
    public static final int[] CUSTOM_ATTRS_6 = new int[]{2130968650, 2130968658, 2130968781, 2130969012,
            2130969471, 2130969581};
    /**
     * Position 1 is left without a constant, so CUSTOM_6_INDEX_2 refers to the third id,
     * 2130968781.
     */
    public static final int CUSTOM_6_INDEX_0 = 0, CUSTOM_6_INDEX_2 = 2, CUSTOM_6_INDEX_3 = 3,
        CUSTOM_6_INDEX_4 = 4, CUSTOM_6_INDEX_5 = 5;

    /**
     * Eight ids, with the one lower-valued id first because the array is in ascending order; each
     * of positions 0 to 7 has a constant below.
     */
    public static final int[] LAYOUT_ATTRS = new int[]{16842994, 2130968712, 2130968713, 2130969173,
            2130969174, 2130969249, 2130969426, 2130969432};
    public static final int LAYOUT_INDEX_0 = 0, LAYOUT_INDEX_1 = 1, LAYOUT_INDEX_2 = 2, LAYOUT_INDEX_3 = 3,
        LAYOUT_INDEX_4 = 4, LAYOUT_INDEX_5 = 5, LAYOUT_INDEX_6 = 6, LAYOUT_INDEX_7 = 7;

    /**
     * Position 0 holds 16843033 but has no named index; the constants start at the second entry.
     */
    public static final int[] SRC_ATTRS = new int[]{16843033, 2130969446, 2130969569, 2130969570};
    public static final int SRC_INDEX_1 = 1, SRC_INDEX_2 = 2, SRC_INDEX_3 = 3;

    /**
     * Four ids, each with a constant, so THUMB_INDEX_3 is the last valid position.
     */
    public static final int[] THUMB_ATTRS = new int[]{16843074, 2130969564, 2130969565, 2130969566};
    public static final int THUMB_INDEX_0 = 0, THUMB_INDEX_1 = 1, THUMB_INDEX_2 = 2, THUMB_INDEX_3 = 3;

    /**
     * All seven ids here are in the lower range. The id at position 0, 16842804, is also the first
     * entry of TEXT_ATTRS.
     */
    public static final int[] TEXT_DRAWABLE_ATTRS = new int[]{16842804, 16843117, 16843118, 16843119,
            16843120, 16843666, 16843667};
    public static final int TEXT_DRAWABLE_INDEX_0 = 0, TEXT_DRAWABLE_INDEX_1 = 1, TEXT_DRAWABLE_INDEX_2 = 2,
        TEXT_DRAWABLE_INDEX_3 = 3, TEXT_DRAWABLE_INDEX_4 = 4, TEXT_DRAWABLE_INDEX_5 = 5,
        TEXT_DRAWABLE_INDEX_6 = 6;

    /**
     * Twenty-one ids at positions 0 to 20. Several of them, such as 2130968990 and 2130968998,
     * also appear in TEXT_APPEARANCE_ATTRS, where they sit at positions 12 and 13.
     */
    public static final int[] TEXT_ATTRS = new int[]{16842804, 2130968643, 2130968644, 2130968645,
            2130968646, 2130968647, 2130968899, 2130968900, 2130968901, 2130968902, 2130968904, 2130968905,
            2130968906, 2130968907, 2130968968, 2130968990, 2130968998, 2130969093, 2130969166, 2130969520,
            2130969548};
    /**
     * Positions 0, 15, 16, 19 and 20 have no constant here, so the named indices skip from 14 to
     * 17.
     */
    public static final int TEXT_INDEX_1 = 1, TEXT_INDEX_2 = 2, TEXT_INDEX_3 = 3, TEXT_INDEX_4 = 4,
        TEXT_INDEX_5 = 5, TEXT_INDEX_6 = 6, TEXT_INDEX_7 = 7, TEXT_INDEX_8 = 8, TEXT_INDEX_9 = 9,
        TEXT_INDEX_10 = 10, TEXT_INDEX_11 = 11, TEXT_INDEX_12 = 12, TEXT_INDEX_13 = 13, TEXT_INDEX_14 = 14,
        TEXT_INDEX_17 = 17, TEXT_INDEX_18 = 18;

    /**
     * The longest array, with 125 ids at positions 0 to 124. Only a few positions are named below,
     * so counting must be exact when this list is edited. For example, position 84 falls on
     * 2130969280, the first id of the fourteenth source line.
     */
    public static final int[] WINDOW_THEME_ATTRS = new int[]{16842839, 16842926, 2130968576, 2130968577,
            2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585,
            2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968611, 2130968621, 2130968622, 2130968623,
            2130968624, 2130968642, 2130968686, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709,
            2130968715, 2130968716, 2130968736, 2130968745, 2130968789, 2130968790, 2130968791, 2130968792,
            2130968793, 2130968794, 2130968795, 2130968802, 2130968803, 2130968810, 2130968835, 2130968880,
            2130968885, 2130968886, 2130968891, 2130968893, 2130968909, 2130968910, 2130968913, 2130968914,
            2130968916, 2130969027, 2130969043, 2130969169, 2130969170, 2130969171, 2130969172, 2130969175,
            2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183,
            2130969280, 2130969281, 2130969282, 2130969308, 2130969310, 2130969337, 2130969339, 2130969340,
            2130969341, 2130969401, 2130969404, 2130969406, 2130969407, 2130969443, 2130969444, 2130969485,
            2130969531, 2130969533, 2130969534, 2130969535, 2130969537, 2130969538, 2130969539, 2130969540,
            2130969543, 2130969544, 2130969583, 2130969584, 2130969585, 2130969586, 2130969647, 2130969657,
            2130969658, 2130969659, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969665,
            2130969666};
    /**
     * Positions 114 to 124 are the last eleven entries, ids 2130969583 through 2130969666. An
     * insertion anywhere before them moves all eleven.
     */
    public static final int WINDOW_THEME_INDEX_0 = 0, WINDOW_THEME_INDEX_1 = 1, WINDOW_THEME_INDEX_84 = 84,
        WINDOW_THEME_INDEX_114 = 114, WINDOW_THEME_INDEX_115 = 115, WINDOW_THEME_INDEX_116 = 116,
        WINDOW_THEME_INDEX_117 = 117, WINDOW_THEME_INDEX_118 = 118, WINDOW_THEME_INDEX_119 = 119,
        WINDOW_THEME_INDEX_120 = 120, WINDOW_THEME_INDEX_121 = 121, WINDOW_THEME_INDEX_122 = 122,
        WINDOW_THEME_INDEX_123 = 123, WINDOW_THEME_INDEX_124 = 124;

    /**
     * A one-entry group whose id appears in no other array here.
     */
    public static final int[] CUSTOM_ATTRS_1 = new int[]{2130968628};
    public static final int CUSTOM_1_INDEX_0 = 0;

    /**
     * Each of the four positions has a constant; the lower-range id comes first.
     */
    public static final int[] BUTTON_ATTRS = new int[]{16843015, 2130968710, 2130968717, 2130968718};
    public static final int BUTTON_INDEX_0 = 0, BUTTON_INDEX_1 = 1, BUTTON_INDEX_2 = 2, BUTTON_INDEX_3 = 3;

    /**
     * Nine ids: five lower-range ids at positions 0 to 4, then four higher ones at 5 to 8.
     */
    public static final int[] LINEAR_LAYOUT_ATTRS = new int[]{16842927, 16842948, 16843046, 16843047,
            16843048, 2130968890, 2130968892, 2130969226, 2130969420};
    public static final int LINEAR_LAYOUT_INDEX_0 = 0, LINEAR_LAYOUT_INDEX_1 = 1, LINEAR_LAYOUT_INDEX_2 = 2,
        LINEAR_LAYOUT_INDEX_3 = 3, LINEAR_LAYOUT_INDEX_4 = 4, LINEAR_LAYOUT_INDEX_5 = 5,
        LINEAR_LAYOUT_INDEX_6 = 6, LINEAR_LAYOUT_INDEX_7 = 7, LINEAR_LAYOUT_INDEX_8 = 8;

    /**
     * Only the first and last of the four positions are named, so entries 1 and 2 (16842996 and
     * 16842997) have no constant.
     */
    public static final int[] LINEAR_LAYOUT_PARAMS_ATTRS = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int LINEAR_LAYOUT_PARAMS_INDEX_0 = 0, LINEAR_LAYOUT_PARAMS_INDEX_3 = 3;

    /**
     * Two adjacent ids, 16843436 and 16843437, at positions 0 and 1.
     */
    public static final int[] DROP_DOWN_OFFSET_ATTRS = new int[]{16843436, 16843437};
    public static final int DROP_DOWN_OFFSET_INDEX_0 = 0, DROP_DOWN_OFFSET_INDEX_1 = 1;

    /**
     * Six ids, all in the lower range. Three of them (16842766, 16842960 and 16843156) also appear
     * in MENU_ITEM_ATTRS, at positions 1, 2 and 4.
     */
    public static final int[] MENU_GROUP_ATTRS = new int[]{16842766, 16842960, 16843156, 16843230, 16843231,
            16843232};
    public static final int MENU_GROUP_INDEX_0 = 0, MENU_GROUP_INDEX_1 = 1, MENU_GROUP_INDEX_2 = 2,
        MENU_GROUP_INDEX_3 = 3, MENU_GROUP_INDEX_4 = 4, MENU_GROUP_INDEX_5 = 5;

    /**
     * Twenty-three ids: thirteen lower-range ids at positions 0 to 12, then ten higher ones at 13
     * to 22. All positions are named below.
     */
    public static final int[] MENU_ITEM_ATTRS = new int[]{16842754, 16842766, 16842960, 16843014, 16843156,
            16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589,
            2130968607, 2130968609, 2130968630, 2130968819, 2130969038, 2130969039, 2130969259, 2130969417,
            2130969588};
    public static final int MENU_ITEM_INDEX_0 = 0, MENU_ITEM_INDEX_1 = 1, MENU_ITEM_INDEX_2 = 2,
        MENU_ITEM_INDEX_3 = 3, MENU_ITEM_INDEX_4 = 4, MENU_ITEM_INDEX_5 = 5, MENU_ITEM_INDEX_6 = 6,
        MENU_ITEM_INDEX_7 = 7, MENU_ITEM_INDEX_8 = 8, MENU_ITEM_INDEX_9 = 9, MENU_ITEM_INDEX_10 = 10,
        MENU_ITEM_INDEX_11 = 11, MENU_ITEM_INDEX_12 = 12, MENU_ITEM_INDEX_13 = 13, MENU_ITEM_INDEX_14 = 14,
        MENU_ITEM_INDEX_15 = 15, MENU_ITEM_INDEX_16 = 16, MENU_ITEM_INDEX_17 = 17, MENU_ITEM_INDEX_18 = 18,
        MENU_ITEM_INDEX_19 = 19, MENU_ITEM_INDEX_20 = 20, MENU_ITEM_INDEX_21 = 21, MENU_ITEM_INDEX_22 = 22;

    /**
     * Nine ids, of which only positions 1, 5, 7 and 8 receive constants.
     */
    public static final int[] MENU_VIEW_ATTRS = new int[]{16842926, 16843052, 16843053, 16843054, 16843055,
            16843056, 16843057, 2130969324, 2130969466};
    public static final int MENU_VIEW_INDEX_1 = 1, MENU_VIEW_INDEX_5 = 5, MENU_VIEW_INDEX_7 = 7,
        MENU_VIEW_INDEX_8 = 8;

    /**
     * Three ids; the middle one, at position 1, has no named index.
     */
    public static final int[] POPUP_WINDOW_ATTRS = new int[]{16843126, 16843465, 2130969270};
    public static final int POPUP_WINDOW_INDEX_0 = 0, POPUP_WINDOW_INDEX_2 = 2;

    public static final int[] CUSTOM_ATTRS_2 = new int[]{2130969273, 2130969279};
    public static final int CUSTOM_2_INDEX_0 = 0, CUSTOM_2_INDEX_1 = 1;

    /**
     * Seventeen ids: four lower-range ones at positions 0 to 3, then thirteen higher ones. Every
     * position from 0 to 16 has a constant.
     */
    public static final int[] INPUT_ATTRS = new int[]{16842970, 16843039, 16843296, 16843364, 2130968774,
            2130968811, 2130968872, 2130969008, 2130969040, 2130969098, 2130969335, 2130969336, 2130969399,
            2130969400, 2130969467, 2130969475, 2130969649};
    public static final int INPUT_INDEX_0 = 0, INPUT_INDEX_1 = 1, INPUT_INDEX_2 = 2, INPUT_INDEX_3 = 3,
        INPUT_INDEX_4 = 4, INPUT_INDEX_5 = 5, INPUT_INDEX_6 = 6, INPUT_INDEX_7 = 7, INPUT_INDEX_8 = 8,
        INPUT_INDEX_9 = 9, INPUT_INDEX_10 = 10, INPUT_INDEX_11 = 11, INPUT_INDEX_12 = 12, INPUT_INDEX_13 = 13,
        INPUT_INDEX_14 = 14, INPUT_INDEX_15 = 15, INPUT_INDEX_16 = 16;

    /**
     * The last id, 2130969309, also sits at position 23 of CUSTOM_ATTRS_30 and position 17 of
     * GRAVITY_ATTRS.
     */
    public static final int[] SPINNER_ATTRS = new int[]{16842930, 16843126, 16843131, 16843362, 2130969309};
    public static final int SPINNER_INDEX_0 = 0, SPINNER_INDEX_1 = 1, SPINNER_INDEX_2 = 2, SPINNER_INDEX_3 = 3,
        SPINNER_INDEX_4 = 4;

    /**
     * Fourteen ids at positions 0 to 13, each named; the first three are lower-range.
     */
    public static final int[] SWITCH_ATTRS = new int[]{16843044, 16843045, 16843074, 2130969425, 2130969445,
            2130969481, 2130969482, 2130969486, 2130969558, 2130969559, 2130969560, 2130969593, 2130969600,
            2130969601};
    public static final int SWITCH_INDEX_0 = 0, SWITCH_INDEX_1 = 1, SWITCH_INDEX_2 = 2, SWITCH_INDEX_3 = 3,
        SWITCH_INDEX_4 = 4, SWITCH_INDEX_5 = 5, SWITCH_INDEX_6 = 6, SWITCH_INDEX_7 = 7, SWITCH_INDEX_8 = 8,
        SWITCH_INDEX_9 = 9, SWITCH_INDEX_10 = 10, SWITCH_INDEX_11 = 11, SWITCH_INDEX_12 = 12,
        SWITCH_INDEX_13 = 13;

    /**
     * Sixteen ids. The last four repeat ids from TEXT_ATTRS, where they sit at positions 15, 16,
     * 19 and 20 instead of 12 to 15.
     */
    public static final int[] TEXT_APPEARANCE_ATTRS = new int[]{16842901, 16842902, 16842903, 16842904,
            16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968990,
            2130968998, 2130969520, 2130969548};
    /**
     * Positions 6 to 9 have no constant, so the named indices jump from 5 to 10.
     */
    public static final int TEXT_APPEARANCE_INDEX_0 = 0, TEXT_APPEARANCE_INDEX_1 = 1,
        TEXT_APPEARANCE_INDEX_2 = 2, TEXT_APPEARANCE_INDEX_3 = 3, TEXT_APPEARANCE_INDEX_4 = 4,
        TEXT_APPEARANCE_INDEX_5 = 5, TEXT_APPEARANCE_INDEX_10 = 10, TEXT_APPEARANCE_INDEX_11 = 11,
        TEXT_APPEARANCE_INDEX_12 = 12, TEXT_APPEARANCE_INDEX_13 = 13, TEXT_APPEARANCE_INDEX_14 = 14,
        TEXT_APPEARANCE_INDEX_15 = 15;

    /**
     * Thirty ids at positions 0 to 29. Only position 1 is left unnamed below.
     */
    public static final int[] GRAVITY_ATTRS = new int[]{16842927, 16843072, 2130968711, 2130968782, 2130968783,
            2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130969185, 2130969186,
            2130969218, 2130969227, 2130969250, 2130969251, 2130969309, 2130969468, 2130969469, 2130969470,
            2130969571, 2130969573, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579,
            2130969580};
    public static final int GRAVITY_INDEX_0 = 0, GRAVITY_INDEX_2 = 2, GRAVITY_INDEX_3 = 3, GRAVITY_INDEX_4 = 4,
        GRAVITY_INDEX_5 = 5, GRAVITY_INDEX_6 = 6, GRAVITY_INDEX_7 = 7, GRAVITY_INDEX_8 = 8,
        GRAVITY_INDEX_9 = 9, GRAVITY_INDEX_10 = 10, GRAVITY_INDEX_11 = 11, GRAVITY_INDEX_12 = 12,
        GRAVITY_INDEX_13 = 13, GRAVITY_INDEX_14 = 14, GRAVITY_INDEX_15 = 15, GRAVITY_INDEX_16 = 16,
        GRAVITY_INDEX_17 = 17, GRAVITY_INDEX_18 = 18, GRAVITY_INDEX_19 = 19, GRAVITY_INDEX_20 = 20,
        GRAVITY_INDEX_21 = 21, GRAVITY_INDEX_22 = 22, GRAVITY_INDEX_23 = 23, GRAVITY_INDEX_24 = 24,
        GRAVITY_INDEX_25 = 25, GRAVITY_INDEX_26 = 26, GRAVITY_INDEX_27 = 27, GRAVITY_INDEX_28 = 28,
        GRAVITY_INDEX_29 = 29;

    /**
     * Five ids; only the first and the last positions are named.
     */
    public static final int[] VIEW_THEME_ATTRS = new int[]{16842752, 16842970, 2130969275, 2130969278,
            2130969550};
    public static final int VIEW_THEME_INDEX_0 = 0, VIEW_THEME_INDEX_4 = 4;

    /**
     * Three ids, one lower-range id followed by two consecutive higher ones, each with its own
     * constant.
     */
    public static final int[] BACKGROUND_ATTRS = new int[]{16842964, 2130968662, 2130968663};
    public static final int BACKGROUND_INDEX_0 = 0, BACKGROUND_INDEX_1 = 1, BACKGROUND_INDEX_2 = 2;

    /**
     * Three ascending lower-range ids. The id 16842994 at position 1 is also the first entry of
     * LAYOUT_ATTRS.
     */
    public static final int[] VIEW_STUB_ATTRS = new int[]{16842960, 16842994, 16842995};
    public static final int VIEW_STUB_INDEX_0 = 0, VIEW_STUB_INDEX_1 = 1, VIEW_STUB_INDEX_2 = 2;
}
