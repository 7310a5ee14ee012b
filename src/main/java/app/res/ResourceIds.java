/*
 * Holds fixed tables of ids as int arrays plus a flat set of int constants whose values run from 0
 * to 62. Nothing here runs logic or ties a constant to an array, so which constant is meant for
 * which array shows only where the two are used together. Every array lists its ids in strictly
 * ascending order with no id repeated inside one array. No field is ever reassigned after class
 * loading.
 */
package app.res;

/**
 * Styleable attribute arrays and the indices of attributes within them.
 */
public final class ResourceIds {

    /**
     * A position in any of these arrays is what an int constant below can select. Inserting an id
     * in the middle of an array shifts every later position by one, and an appended id must still
     * be larger than the last one to keep the ascending order.
     */
    public static final int[] attrIdsLa = new int[]{
        2130969161, 2130969162,
    };

    public static final int[] attrIdsLd = new int[]{
        2130968651, 2130968664, 2130968666, 2130969029, 2130969219, 2130969258, 2130969645,
    };

    /**
     * Thirteen ids at positions 0 to 12. The ids 2130969410 and 2130969413 sit here at positions
     * 11 and 12, and they recur in attrIdsLy, attrIdsLc1, attrIdsLa2 and attrIdsUG3.
     */
    public static final int[] attrIdsLl = new int[]{
        16843840, 2130968662, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968680,
        2130968681, 2130968682, 2130969007, 2130969410, 2130969413,
    };

    /**
     * Forty-two ids at positions 0 to 41. Here 2130969410 is at position 37, but in attrIdsLa2 it
     * is at position 0, so a position only means something against the array it was counted in.
     */
    public static final int[] attrIdsLy = new int[]{
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968739, 2130968740,
        2130968743, 2130968744, 2130968746, 2130968747, 2130968748, 2130968750, 2130968751, 2130968752,
        2130968753, 2130968754, 2130968755, 2130968756, 2130968761, 2130968762, 2130968763, 2130968765,
        2130968774, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968930,
        2130969018, 2130969032, 2130969037, 2130969353, 2130969410, 2130969413, 2130969422, 2130969545,
        2130969549,
    };

    public static final int[] attrIdsLo0 = new int[]{
        2130968738, 2130968757, 2130968758, 2130968759, 2130969408, 2130969433, 2130969435,
    };

    public static final int[] attrIdsLw0 = new int[]{
        2130968770, 2130968773,
    };

    public static final int[] attrIdsLz0 = new int[]{
        2130968771, 2130969211, 2130969409,
    };

    /**
     * Shares 2130969018 and 2130969422 with attrIdsLy, where they sit at positions 33 and 39. Here
     * they are at positions 3 and 4.
     */
    public static final int[] attrIdsUD0 = new int[]{
        2130968784, 2130968917, 2130968950, 2130969018, 2130969422, 2130969430,
    };

    public static final int[] attrIdsUJ0 = new int[]{
        2130968672, 2130968673,
    };

    /**
     * Holds only the first id of attrIdsUJ0. The two are separate array objects, so this
     * one-element array is not a view of the two-element one, and writing to one leaves the other
     * unchanged.
     */
    public static final int[] attrIdsUM0 = new int[]{
        2130968672,
    };

    public static final int[] attrIdsUO0 = new int[]{
        2130969078, 2130969167,
    };

    public static final int[] attrIdsUR0 = new int[]{
        16843017, 16843264, 2130969000,
    };

    public static final int[] attrIdsUV0 = new int[]{
        2130968653, 2130968654, 2130968655, 2130968656,
    };

    public static final int[] attrIdsLa1 = new int[]{
        16843296,
    };

    /**
     * Twenty-one ids at positions 0 to 20. The run 16843191 to 16843194 sits at positions 1 to 4
     * here but at 0 to 3 in attrIdsUJ1.
     */
    public static final int[] attrIdsLc1 = new int[]{
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968662, 2130968663, 2130968843,
        2130968917, 2130969031, 2130969033, 2130969034, 2130969035, 2130969038, 2130969039, 2130969353,
        2130969410, 2130969413, 2130969464, 2130969465,
    };

    public static final int[] attrIdsLw1 = new int[]{
        2130968737, 2130969408, 2130969435,
    };

    public static final int[] attrIdsUA1 = new int[]{
        16843277, 2130968867, 2130968868, 2130968869, 2130968870, 2130969257, 2130969338, 2130969667,
        2130969668, 2130969669,
    };

    public static final int[] attrIdsUJ1 = new int[]{
        16843191, 16843192, 16843193, 16843194, 2130969062, 2130969071, 2130969072, 2130969079,
        2130969080, 2130969084,
    };

    public static final int[] attrIdsUU1 = new int[]{
        2130968717, 2130969638,
    };

    /**
     * Same two ids in the same order as attrIdsUU1. The arrays are distinct objects, so comparing
     * them with == gives false while java.util.Arrays.equals gives true.
     */
    public static final int[] attrIdsUX1 = new int[]{
        2130968717, 2130969638,
    };

    public static final int[] attrIdsLa2 = new int[]{
        2130969410, 2130969413,
    };

    public static final int[] attrIdsLd2 = new int[]{
        16843958, 16844159, 2130969166,
    };

    public static final int[] attrIdsLh2 = new int[]{
        16842804, 16844159, 2130969166,
    };

    public static final int[] attrIdsLl2 = new int[]{
        2130969252,
    };

    public static final int[] attrIdsLn2 = new int[]{
        2130969211,
    };

    public static final int[] attrIdsLp2 = new int[]{
        2130968679,
    };

    public static final int[] attrIdsLr2 = new int[]{
        2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968844, 2130968845, 2130968846,
        2130968847, 2130968848,
    };

    public static final int[] attrIdsUC2 = new int[]{
        16843039, 2130968608, 2130968635, 2130968657, 2130968662, 2130968663, 2130968917, 2130969217,
    };

    public static final int[] attrIdsUL2 = new int[]{
        16842754, 16842994, 16843087,
    };

    /**
     * Twenty-six ids at positions 0 to 25. Position p holds 2130969489 + p for p up to 22, which
     * gives 2130969511. The array then skips 2130969512, so position 23 holds 2130969513 and every
     * later position is p + 2130969490.
     */
    public static final int[] attrIdsUP2 = new int[]{
        2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496,
        2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504,
        2130969505, 2130969506, 2130969507, 2130969508, 2130969509, 2130969510, 2130969511, 2130969513,
        2130969514, 2130969515,
    };

    public static final int[] attrIdsLq3 = new int[]{
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130968990, 2130968998, 2130969520, 2130969548,
    };

    public static final int[] attrIdsUE3 = new int[]{
        2130969546,
    };

    /**
     * Longest array in the class, with sixty-three ids at positions 0 to 62. The largest constant
     * below, constUP4 = 62, is therefore still a valid position here, while any value of 63 or
     * more would be out of bounds for every array.
     */
    public static final int[] attrIdsUG3 = new int[]{
        16842766, 16842906, 16843088, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695,
        2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968849, 2130968850,
        2130968851, 2130968852, 2130968853, 2130968854, 2130968922, 2130968923, 2130968924, 2130968925,
        2130968926, 2130968927, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968938,
        2130968939, 2130968942, 2130969013, 2130969014, 2130969015, 2130969016, 2130969023, 2130969024,
        2130969025, 2130969026, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969300,
        2130969301, 2130969302, 2130969321, 2130969322, 2130969323, 2130969410, 2130969413, 2130969450,
        2130969451, 2130969452, 2130969453, 2130969454, 2130969472, 2130969473, 2130969474,
    };

    /**
     * Last and three ids long, so only the values 0, 1 and 2 are valid positions in it.
     */
    public static final int[] attrIdsUQ4 = new int[]{
        16842804, 2130968928, 2130968929,
    };

    /**
     * Each constant is a static final int with a literal value, so javac copies the value into
     * every class that reads it. Changing a value here therefore takes effect elsewhere only after
     * those classes are recompiled.
     */
    public static final int constLa0 = 27;

    /**
     * Declarations are sorted by name, not by value. Constants sharing a trailing character form
     * series that mostly climb by one: constLa3 = 10, constLb3 = 11, up to constLp3 = 25, then
     * constLr3 drops to 0.
     */
    public static final int constLa3 = 10;

    /**
     * The series ending in 4 climbs from 19 here to constUP4 = 62. It then restarts at constUR4 =
     * 0, and there is no constUQ4 between them.
     */
    public static final int constLa4 = 19;

    /**
     * Unsuffixed series: 0 here, 1 at constLc, then back to 0 at constLe. It restarts again at
     * constLm = 0 and at constLz = 0.
     */
    public static final int constLb = 0;

    public static final int constLb0 = 28;

    public static final int constLb1 = 0;

    public static final int constLb2 = 0;

    public static final int constLb3 = 11;

    public static final int constLb4 = 20;

    public static final int constLc = 1;

    public static final int constLc0 = 29;

    public static final int constLc2 = 1;

    public static final int constLc3 = 12;

    public static final int constLc4 = 21;

    public static final int constLd0 = 30;

    public static final int constLd1 = 0;

    public static final int constLd3 = 13;

    public static final int constLd4 = 22;

    public static final int constLe = 0;

    public static final int constLe0 = 31;

    public static final int constLe1 = 1;

    public static final int constLe2 = 0;

    public static final int constLe3 = 14;

    public static final int constLe4 = 23;

    public static final int constLf = 1;

    public static final int constLf0 = 32;

    public static final int constLf1 = 2;

    public static final int constLf2 = 1;

    public static final int constLf3 = 15;

    public static final int constLf4 = 24;

    public static final int constLg = 2;

    public static final int constLg0 = 33;

    public static final int constLg1 = 3;

    public static final int constLg2 = 2;

    public static final int constLg3 = 16;

    public static final int constLg4 = 25;

    public static final int constLh = 3;

    public static final int constLh0 = 34;

    public static final int constLh1 = 4;

    public static final int constLh3 = 17;

    public static final int constLh4 = 26;

    public static final int constLi = 4;

    public static final int constLi0 = 35;

    public static final int constLi1 = 5;

    public static final int constLi2 = 0;

    public static final int constLi3 = 18;

    public static final int constLi4 = 27;

    public static final int constLj = 5;

    public static final int constLj0 = 36;

    public static final int constLj1 = 6;

    public static final int constLj2 = 1;

    public static final int constLj3 = 19;

    public static final int constLj4 = 28;

    public static final int constLk = 6;

    public static final int constLk0 = 37;

    public static final int constLk1 = 7;

    public static final int constLk2 = 2;

    public static final int constLk3 = 20;

    public static final int constLk4 = 29;

    /**
     * Jumps from constLk0 = 37 to 39 and skips 38. Derive no constant from a neighbour's value
     * plus one.
     */
    public static final int constLl0 = 39;

    public static final int constLl1 = 8;

    public static final int constLl3 = 21;

    public static final int constLl4 = 30;

    public static final int constLm = 0;

    public static final int constLm0 = 40;

    public static final int constLm1 = 9;

    public static final int constLm2 = 0;

    public static final int constLm3 = 22;

    public static final int constLm4 = 31;

    public static final int constLn = 1;

    public static final int constLn0 = 41;

    public static final int constLn1 = 10;

    public static final int constLn3 = 23;

    public static final int constLn4 = 32;

    public static final int constLo = 2;

    public static final int constLo1 = 11;

    public static final int constLo2 = 0;

    public static final int constLo3 = 24;

    public static final int constLo4 = 33;

    public static final int constLp = 3;

    /**
     * The suffix-0 series restarts here at 0 after constLn0 = 41, with no constLo0 in between. It
     * restarts at 0 again at constLx0, constUA0, constUE0 and several later names.
     */
    public static final int constLp0 = 0;

    public static final int constLp1 = 12;

    public static final int constLp3 = 25;

    public static final int constLp4 = 34;

    public static final int constLq = 4;

    public static final int constLq0 = 1;

    public static final int constLq1 = 13;

    public static final int constLq2 = 0;

    public static final int constLq4 = 35;

    public static final int constLr = 5;

    public static final int constLr0 = 2;

    public static final int constLr1 = 14;

    public static final int constLr3 = 0;

    public static final int constLr4 = 36;

    public static final int constLs = 6;

    public static final int constLs0 = 3;

    public static final int constLs1 = 15;

    public static final int constLs2 = 0;

    public static final int constLs3 = 1;

    public static final int constLs4 = 37;

    public static final int constLt = 7;

    public static final int constLt0 = 4;

    public static final int constLt1 = 16;

    public static final int constLt2 = 1;

    public static final int constLt3 = 2;

    public static final int constLt4 = 38;

    public static final int constLu = 8;

    public static final int constLu0 = 5;

    /**
     * The suffix-1 series steps from constLt1 = 16 straight to 19, leaving 17 and 18 unused in
     * this run.
     */
    public static final int constLu1 = 19;

    public static final int constLu2 = 2;

    public static final int constLu3 = 3;

    public static final int constLu4 = 39;

    public static final int constLv = 9;

    public static final int constLv0 = 6;

    public static final int constLv1 = 20;

    public static final int constLv2 = 3;

    public static final int constLv3 = 4;

    public static final int constLv4 = 40;

    public static final int constLw = 10;

    public static final int constLw2 = 4;

    public static final int constLw3 = 5;

    public static final int constLw4 = 41;

    public static final int constLx = 11;

    public static final int constLx0 = 0;

    public static final int constLx1 = 0;

    public static final int constLx2 = 5;

    public static final int constLx3 = 6;

    public static final int constLx4 = 42;

    public static final int constLy0 = 1;

    public static final int constLy1 = 1;

    public static final int constLy2 = 6;

    public static final int constLy3 = 7;

    public static final int constLy4 = 43;

    /**
     * From here to constUZ = 26 the unsuffixed values rise by exactly one with no gap. That gives
     * 27 constants covering 0 through 26.
     */
    public static final int constLz = 0;

    public static final int constLz1 = 2;

    public static final int constLz2 = 7;

    public static final int constLz3 = 8;

    public static final int constLz4 = 44;

    public static final int constUA = 1;

    public static final int constUA0 = 0;

    public static final int constUA2 = 8;

    public static final int constUA3 = 9;

    public static final int constUA4 = 45;

    public static final int constUB = 2;

    public static final int constUB0 = 1;

    public static final int constUB1 = 1;

    public static final int constUB2 = 9;

    public static final int constUB3 = 10;

    public static final int constUB4 = 46;

    public static final int constUC = 3;

    public static final int constUC0 = 2;

    public static final int constUC1 = 2;

    public static final int constUC3 = 12;

    public static final int constUC4 = 47;

    public static final int constUD = 4;

    public static final int constUD1 = 3;

    public static final int constUD2 = 0;

    public static final int constUD3 = 14;

    public static final int constUD4 = 48;

    public static final int constUE = 5;

    public static final int constUE0 = 0;

    public static final int constUE1 = 4;

    public static final int constUE2 = 1;

    public static final int constUE4 = 49;

    public static final int constUF = 6;

    public static final int constUF0 = 2;

    public static final int constUF1 = 6;

    public static final int constUF2 = 2;

    /**
     * The suffix-3 series restarts here at 0 after constUD3 = 14. constUH3 is 0 as well, since no
     * constUG3 lies between them, so equal values in one series do not imply the same use.
     */
    public static final int constUF3 = 0;

    public static final int constUF4 = 50;

    public static final int constUG = 7;

    public static final int constUG0 = 3;

    public static final int constUG1 = 7;

    public static final int constUG2 = 3;

    public static final int constUG4 = 51;

    public static final int constUH = 8;

    public static final int constUH0 = 4;

    public static final int constUH1 = 8;

    public static final int constUH2 = 4;

    public static final int constUH3 = 0;

    public static final int constUH4 = 52;

    public static final int constUI = 9;

    public static final int constUI0 = 5;

    public static final int constUI1 = 9;

    public static final int constUI2 = 5;

    public static final int constUI3 = 1;

    /**
     * The suffix-4 series skips 53 and 54 here, going from constUH4 = 52 to 55.
     */
    public static final int constUI4 = 55;

    public static final int constUJ = 10;

    public static final int constUJ2 = 6;

    public static final int constUJ3 = 2;

    public static final int constUJ4 = 56;

    public static final int constUK = 11;

    public static final int constUK0 = 0;

    public static final int constUK1 = 0;

    public static final int constUK2 = 7;

    public static final int constUK3 = 3;

    public static final int constUK4 = 57;

    public static final int constUL = 12;

    public static final int constUL0 = 1;

    public static final int constUL1 = 1;

    public static final int constUL3 = 4;

    public static final int constUL4 = 58;

    public static final int constUM = 13;

    public static final int constUM1 = 2;

    public static final int constUM2 = 0;

    public static final int constUM3 = 5;

    public static final int constUM4 = 59;

    public static final int constUN = 14;

    public static final int constUN0 = 0;

    public static final int constUN1 = 3;

    public static final int constUN2 = 1;

    public static final int constUN3 = 6;

    public static final int constUN4 = 60;

    public static final int constUO = 15;

    public static final int constUO1 = 4;

    public static final int constUO2 = 2;

    public static final int constUO3 = 7;

    public static final int constUO4 = 61;

    public static final int constUP = 16;

    public static final int constUP0 = 0;

    public static final int constUP1 = 5;

    public static final int constUP3 = 8;

    /**
     * Highest value of any constant in the class. It is one less than the length of attrIdsUG3,
     * the longest array.
     */
    public static final int constUP4 = 62;

    public static final int constUQ = 17;

    public static final int constUQ0 = 1;

    public static final int constUQ1 = 6;

    public static final int constUQ2 = 0;

    public static final int constUQ3 = 9;

    public static final int constUR = 18;

    public static final int constUR1 = 7;

    public static final int constUR2 = 1;

    public static final int constUR3 = 10;

    /**
     * After constUP4 = 62 the suffix-4 series restarts at 0 and climbs only to constUT4 = 2. No
     * later name ends in 4.
     */
    public static final int constUR4 = 0;

    public static final int constUS = 19;

    public static final int constUS0 = 0;

    public static final int constUS1 = 8;

    public static final int constUS2 = 2;

    public static final int constUS3 = 11;

    public static final int constUS4 = 1;

    public static final int constUT = 20;

    public static final int constUT0 = 1;

    public static final int constUT1 = 9;

    public static final int constUT2 = 3;

    public static final int constUT3 = 12;

    public static final int constUT4 = 2;

    public static final int constUU = 21;

    public static final int constUU0 = 2;

    public static final int constUU2 = 4;

    public static final int constUU3 = 13;

    public static final int constUV = 22;

    public static final int constUV1 = 0;

    public static final int constUV2 = 5;

    public static final int constUV3 = 14;

    public static final int constUW = 23;

    public static final int constUW0 = 0;

    public static final int constUW1 = 1;

    public static final int constUW2 = 6;

    public static final int constUW3 = 15;

    public static final int constUX = 24;

    public static final int constUX0 = 1;

    public static final int constUX2 = 7;

    public static final int constUX3 = 16;

    public static final int constUY = 25;

    public static final int constUY0 = 2;

    public static final int constUY1 = 0;

    public static final int constUY2 = 8;

    public static final int constUY3 = 17;

    public static final int constUZ = 26;

    public static final int constUZ0 = 3;

    public static final int constUZ1 = 1;

    public static final int constUZ2 = 9;

    /**
     * Last declaration. It ends the suffix-3 run that started at 0 with constUH3, climbing by one
     * to 18.
     */
    public static final int constUZ3 = 18;
}
