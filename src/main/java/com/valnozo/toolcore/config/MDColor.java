/*
 * Each constant of this enum pairs a color written as a "#RRGGBB" text string with the same color
 * as a packed Android int built by Color.rgb. Both values are fixed when the enum class
 * initializes, and asString and asColor hand them back unchanged, so callers choose either form
 * without converting at runtime. The constants are grouped by hue family, with shades numbered 50
 * to 900 and, for most families, accent variants at 100, 200, 400 and 700. Nothing ties the string
 * to the int except that both are typed by hand, so any edit has to change the two together.
 */
package com.valnozo.toolcore.config;

import android.graphics.Color;

public enum MDColor {


    /**
     * The hex string and the rgb arguments describe the same color: here FF is 255, EB is 235 and
     * EE is 238. Color.rgb packs them with full alpha, so asColor() returns 0xFFFFEBEE, while
     * asString() returns the literal "#FFEBEE".
     */
    red_50("#FFEBEE",Color.rgb(255,235,238)),

    red_100("#FFCDD2", Color.rgb(255,205,210)),

    red_200("#EF9A9A", Color.rgb(239,154,154)),

    red_300("#E57373", Color.rgb(229,115,115)),

    red_400("#EF5350", Color.rgb(239,83,80)),

    /**
     * A worked example of the packed int: Color.rgb(244,67,54) gives 0xFFF44336. As a signed Java
     * int that is -769226, because the top alpha byte is 0xFF. Every constant's asColor() value is
     * therefore negative, so callers have to treat it as a bit pattern, not a magnitude.
     */
    red_500("#F44336", Color.rgb(244,67,54)),

    red_600("#E53935", Color.rgb(229,57,53)),

    red_700("#D32F2F",Color.rgb(211,47,47)),

    red_800("#C62828",Color.rgb(198,40,40)),

    red_900("#B71C1C",Color.rgb(183,28,28)),

    /**
     * Accent entries in the hue families use only the steps 100, 200, 400 and 700. This sets them
     * apart from the 50 to 900 shade series above, so a lookup that builds a constant name from a
     * number finds no accent_300 or accent_500.
     */
    red_accent_100("#FF8A80",Color.rgb(255,138,128)),

    red_accent_200("#FF5252",Color.rgb(255,82,82)),

    red_accent_400("#FF1744",Color.rgb(255,23,68)),

    red_accent_700("#D50000",Color.rgb(213,0,0)),



    pink_50("#FCE4EC",Color.rgb(252,228,236)),

    pink_100("#F8BBD0",Color.rgb(248,187,208)),

    pink_200("#F48FB1",Color.rgb(244,143,177)),

    pink_300("#F06292",Color.rgb(240,98,146)),

    pink_400("#EC407A",Color.rgb(236,64,122)),

    pink_500("#E91E63",Color.rgb(233,30,99)),

    pink_600("#D81B60",Color.rgb(216,27,96)),

    pink_700("#C2185B",Color.rgb(194,24,91)),

    pink_800("#AD1457",Color.rgb(173,20,87)),

    pink_900("#880E4F",Color.rgb(136,14,79)),

    pink_accent_100("#FF80AB",Color.rgb(255,128,171)),

    pink_accent_200("#FF4081",Color.rgb(255,64,129)),

    pink_accent_400("#F50057",Color.rgb(245,0,87)),

    pink_accent_700("#C51162",Color.rgb(197,17,98)),



    purple_50("#F3E5F5",Color.rgb(243,229,245)),

    purple_100("#E1BEE7",Color.rgb(225,190,231)),

    purple_200("#CE93D8",Color.rgb(206,147,216)),

    purple_300("#BA68C8",Color.rgb(186,104,200)),

    purple_400("#AB47BC",Color.rgb(171,71,188)),

    purple_500("#9C27B0",Color.rgb(156,39,176)),

    purple_600("#8E24AA",Color.rgb(142,36,170)),

    purple_700("#7B1FA2",Color.rgb(123,31,162)),

    purple_800("#6A1B9A",Color.rgb(106,27,154)),

    purple_900("#4A148C",Color.rgb(74,20,140)),

    purple_accent_100("#EA80FC",Color.rgb(234,128,252)),

    purple_accent_200("#E040FB",Color.rgb(224,64,251)),

    purple_accent_400("#D500F9",Color.rgb(213,0,249)),

    purple_accent_700("#AA00FF",Color.rgb(170,0,255)),



    deep_purple_50("#EDE7F6",Color.rgb(237,231,246)),

    deep_purple_100("#D1C4E9",Color.rgb(209,196,233)),

    deep_purple_200("#B39DDB",Color.rgb(179,157,219)),

    deep_purple_300("#9575CD",Color.rgb(149,117,205)),

    deep_purple_400("#7E57C2",Color.rgb(126,87,194)),

    deep_purple_500("#673AB7",Color.rgb(103,58,183)),

    deep_purple_600("#5E35B1",Color.rgb(94,53,177)),

    deep_purple_700("#512DA8",Color.rgb(81,45,168)),

    deep_purple_800("#4527A0",Color.rgb(69,39,160)),

    deep_purple_900("#311B92",Color.rgb(49,27,146)),

    deep_purple_accent_100("#B388FF",Color.rgb(179,136,255)),

    deep_purple_accent_200("#7C4DFF",Color.rgb(124,77,255)),

    deep_purple_accent_400("#651FFF",Color.rgb(101,31,255)),

    deep_purple_accent_700("#6200EA",Color.rgb(98,0,234)),



    indigo_50("#E8EAF6",Color.rgb(232,234,246)),

    indigo_100("#C5CAE9",Color.rgb(197,202,233)),

    indigo_200("#9FA8DA",Color.rgb(159,168,218)),

    indigo_300("#7986CB",Color.rgb(121,134,203)),

    indigo_400("#5C6BC0",Color.rgb(92,107,192)),

    indigo_500("#3F51B5",Color.rgb(63,81,181)),

    indigo_600("#3949AB",Color.rgb(57,73,171)),

    indigo_700("#303F9F",Color.rgb(48,63,159)),

    indigo_800("#283593",Color.rgb(40,53,147)),

    indigo_900("#1A237E",Color.rgb(26,35,126)),

    indigo_accent_100("#8C9EFF",Color.rgb(140,158,255)),

    indigo_accent_200("#536DFE",Color.rgb(83,109,254)),

    indigo_accent_400("#3D5AFE",Color.rgb(61,90,254)),

    indigo_accent_700("#304FFE",Color.rgb(48,79,254)),



    blue_50("#E3F2FD",Color.rgb(227,242,253)),

    blue_100("#BBDEFB",Color.rgb(187,222,251)),

    blue_200("#90CAF9",Color.rgb(144,202,249)),

    blue_300("#64B5F6",Color.rgb(100,181,246)),

    blue_400("#42A5F5",Color.rgb(66,165,245)),

    blue_500("#2196F3",Color.rgb(33,150,243)),

    blue_600("#1E88E5",Color.rgb(30,136,229)),

    blue_700("#1976D2",Color.rgb(25,118,210)),

    blue_800("#1565C0",Color.rgb(21,101,192)),

    blue_900("#0D47A1",Color.rgb(13,71,161)),

    blue_accent_100("#82B1FF",Color.rgb(130,177,255)),

    blue_accent_200("#448AFF",Color.rgb(68,138,255)),

    blue_accent_400("#2979FF",Color.rgb(41,121,255)),

    blue_accent_700("#2962FF",Color.rgb(41,98,255)),



    light_blue_50("#E1F5FE",Color.rgb(225,245,254)),

    light_blue_100("#B3E5FC",Color.rgb(179,229,252)),

    /**
     * The hex letters here mix upper and lower case ("#81D4fA", and "#4fC3F7" below). asString()
     * returns the literal exactly as written, so comparing these strings to others with equals
     * depends on case, while parsing them as hex does not.
     */
    light_blue_200("#81D4fA",Color.rgb(129,212,250)),

    light_blue_300("#4fC3F7",Color.rgb(79,195,247)),

    /**
     * FC is 252, which matches the blue argument of the rgb call. Any change to one value has to
     * be copied by hand into the other, because neither is derived from the other.
     */
    light_blue_400("#29B6FC",Color.rgb(41,182,252)),

    light_blue_500("#03A9F4",Color.rgb(3,169,244)),

    light_blue_600("#039BE5",Color.rgb(3,155,229)),

    light_blue_700("#0288D1",Color.rgb(2,136,209)),

    light_blue_800("#0277BD",Color.rgb(2,119,189)),

    light_blue_900("#01579B",Color.rgb(1,87,155)),

    light_blue_accent_100("#80D8FF",Color.rgb(128,216,255)),

    light_blue_accent_200("#40C4FF",Color.rgb(64,196,255)),

    light_blue_accent_400("#00B0FF",Color.rgb(0,176,255)),

    light_blue_accent_700("#0091EA",Color.rgb(0,145,234)),



    cyan_50("#E0F7FA",Color.rgb(224,247,250)),

    cyan_100("#B2EBF2",Color.rgb(178,235,242)),

    cyan_200("#80DEEA",Color.rgb(128,222,234)),

    cyan_300("#4DD0E1",Color.rgb(77,208,225)),

    cyan_400("#26C6DA",Color.rgb(38,198,218)),

    cyan_500("#00BCD4",Color.rgb(0,188,212)),

    cyan_600("#00ACC1",Color.rgb(0,172,193)),

    cyan_700("#0097A7",Color.rgb(0,151,167)),

    cyan_800("#00838F",Color.rgb(0,131,143)),

    cyan_900("#006064",Color.rgb(0,96,100)),

    cyan_accent_100("#84FFFF",Color.rgb(132,255,255)),

    cyan_accent_200("#18FFFF",Color.rgb(24,255,255)),

    cyan_accent_400("#00E5FF",Color.rgb(0,229,255)),

    cyan_accent_700("#00B8D4",Color.rgb(0,184,212)),



    teal_50("#E0F2F1",Color.rgb(224,242,241)),

    teal_100("#B2DFDB",Color.rgb(178,223,219)),

    teal_200("#80CBC4",Color.rgb(128,203,196)),

    teal_300("#4DB6AC",Color.rgb(77,182,172)),

    teal_400("#26A69A",Color.rgb(38,166,154)),

    teal_500("#009688",Color.rgb(0,150,136)),

    teal_600("#00897B",Color.rgb(0,137,123)),

    teal_700("#00796B",Color.rgb(0,121,107)),

    teal_800("#00695C",Color.rgb(0,105,92)),

    teal_900("#004D40",Color.rgb(0,77,64)),

    teal_accent_100("#A7FFEB",Color.rgb(167,255,235)),

    teal_accent_200("#64FFDA",Color.rgb(100,255,218)),

    teal_accent_400("#1DE9B6",Color.rgb(29,233,182)),

    teal_accent_700("#00BFA5",Color.rgb(0,191,165)),



    green_50("#E8F5E9",Color.rgb(232,245,233)),

    green_100("#C8E6C9",Color.rgb(200,230,201)),

    green_200("#A5D6A7",Color.rgb(165,214,167)),

    green_300("#81C784",Color.rgb(129,199,132)),

    green_400("#66BB6A",Color.rgb(102,187,106)),

    green_500("#4CAF50",Color.rgb(76,175,80)),

    green_600("#43A047",Color.rgb(67,160,71)),

    green_700("#388E3C",Color.rgb(56,142,60)),

    green_800("#2E7D32",Color.rgb(46,125,50)),

    green_900("#1B5E20",Color.rgb(27,94,32)),

    green_accent_100("#B9F6CA",Color.rgb(185,246,202)),

    green_accent_200("#69F0AE",Color.rgb(105,240,174)),

    green_accent_400("#00E676",Color.rgb(0,230,118)),

    green_accent_700("#00C853",Color.rgb(0,200,83)),



    light_green_50("#F1F8E9",Color.rgb(241,248,233)),

    light_green_100("#DCEDC8",Color.rgb(220,237,200)),

    light_green_200("#C5E1A5",Color.rgb(197,225,165)),

    light_green_300("#AED581",Color.rgb(174,213,129)),

    light_green_400("#9CCC65",Color.rgb(156,204,101)),

    light_green_500("#8BC34A",Color.rgb(139,195,74)),

    light_green_600("#7CB342",Color.rgb(124,179,66)),

    light_green_700("#689F38",Color.rgb(104,159,56)),

    light_green_800("#558B2F",Color.rgb(85,139,47)),

    light_green_900("#33691E",Color.rgb(51,105,30)),

    light_green_accent_100("#CCFF90",Color.rgb(204,255,144)),

    light_green_accent_200("#B2FF59",Color.rgb(178,255,89)),

    light_green_accent_400("#76FF03",Color.rgb(118,255,3)),

    light_green_accent_700("#64DD17",Color.rgb(100,221,23)),



    lime_50("#F9FBE7",Color.rgb(249,251,231)),

    lime_100("#F0F4C3",Color.rgb(240,244,195)),

    lime_200("#E6EE9C",Color.rgb(230,238,156)),

    lime_300("#DCE775",Color.rgb(220,231,117)),

    lime_400("#D4E157",Color.rgb(212,225,87)),

    lime_500("#CDDC39",Color.rgb(205,220,57)),

    lime_600("#C0CA33",Color.rgb(192,202,51)),

    lime_700("#A4B42B",Color.rgb(164,180,43)),

    lime_800("#9E9D24",Color.rgb(158,157,36)),

    lime_900("#827717",Color.rgb(130,119,23)),

    lime_accent_100("#F4FF81",Color.rgb(244,255,129)),

    lime_accent_200("#EEFF41",Color.rgb(238,255,65)),

    lime_accent_400("#C6FF00",Color.rgb(198,255,0)),

    lime_accent_700("#AEEA00",Color.rgb(174,234,0)),



    yellow_50("#FFFDE7",Color.rgb(255,253,231)),

    yellow_100("#FFF9C4",Color.rgb(255,249,196)),

    yellow_200("#FFF590",Color.rgb(255,245,144)),

    yellow_300("#FFF176",Color.rgb(255,241,118)),

    yellow_400("#FFEE58",Color.rgb(255,238,88)),

    yellow_500("#FFEB3B",Color.rgb(255,235,59)),

    yellow_600("#FDD835",Color.rgb(253,216,53)),

    yellow_700("#FBC02D",Color.rgb(251,192,45)),

    yellow_800("#F9A825",Color.rgb(249,168,37)),

    yellow_900("#F57F17",Color.rgb(245,127,23)),

    yellow_accent_100("#FFFF82",Color.rgb(255,255,130)),

    yellow_accent_200("#FFFF00",Color.rgb(255,255,0)),

    yellow_accent_400("#FFEA00",Color.rgb(255,234,0)),

    yellow_accent_700("#FFD600",Color.rgb(255,214,0)),



    amber_50("#FFF8E1",Color.rgb(255,248,225)),

    amber_100("#FFECB3",Color.rgb(255,236,179)),

    amber_200("#FFE082",Color.rgb(255,224,130)),

    amber_300("#FFD54F",Color.rgb(255,213,79)),

    amber_400("#FFCA28",Color.rgb(255,202,40)),

    amber_500("#FFC107",Color.rgb(255,193,7)),

    amber_600("#FFB300",Color.rgb(255,179,0)),

    amber_700("#FFA000",Color.rgb(255,160,0)),

    amber_800("#FF8F00",Color.rgb(255,143,0)),

    amber_900("#FF6F00",Color.rgb(255,111,0)),

    amber_accent_100("#FFE57F",Color.rgb(255,229,127)),

    amber_accent_200("#FFD740",Color.rgb(255,215,64)),

    amber_accent_400("#FFC400",Color.rgb(255,196,0)),

    amber_accent_700("#FFAB00",Color.rgb(255,171,0)),



    orange_50("#FFF3E0",Color.rgb(255,243,224)),

    orange_100("#FFE0B2",Color.rgb(255,224,178)),

    orange_200("#FFCC80",Color.rgb(255,204,128)),

    orange_300("#FFB74D",Color.rgb(255,183,77)),

    orange_400("#FFA726",Color.rgb(255,167,38)),

    orange_500("#FF9800",Color.rgb(255,152,0)),

    orange_600("#FB8C00",Color.rgb(251,140,0)),

    orange_700("#F57C00",Color.rgb(245,124,0)),

    orange_800("#EF6C00",Color.rgb(239,108,0)),

    orange_900("#E65100",Color.rgb(230,81,0)),

    orange_accent_100("#FFD180",Color.rgb(255,209,128)),

    orange_accent_200("#FFAB40",Color.rgb(255,171,64)),

    orange_accent_400("#FF9100",Color.rgb(255,145,0)),

    orange_accent_700("#FF6D00",Color.rgb(255,109,0)),



    /**
     * The string and the rgb triple agree here as well: FB, E9 and A7 are 251, 233 and 167.
     */
    deep_orange_50("#FBE9A7",Color.rgb(251,233,167)),

    deep_orange_100("#FFCCBC",Color.rgb(255,204,188)),

    deep_orange_200("#FFAB91",Color.rgb(255,171,145)),

    deep_orange_300("#FF8A65",Color.rgb(255,138,101)),

    deep_orange_400("#FF7043",Color.rgb(255,112,67)),

    deep_orange_500("#FF5722",Color.rgb(255,87,34)),

    deep_orange_600("#F4511E",Color.rgb(244,81,30)),

    deep_orange_700("#E64A19",Color.rgb(230,74,25)),

    deep_orange_800("#D84315",Color.rgb(216,67,21)),

    deep_orange_900("#BF360C",Color.rgb(191,54,12)),

    deep_orange_accent_100("#FF9E80",Color.rgb(255,158,128)),

    deep_orange_accent_200("#FF6E40",Color.rgb(255,110,64)),

    deep_orange_accent_400("#FF3D00",Color.rgb(255,61,0)),

    deep_orange_accent_700("#DD2600",Color.rgb(221,38,0)),



    /**
     * The brown family stops at the 900 shade and has no accent entries, so its block is four
     * constants shorter than the hue families above it.
     */
    brown_50("#EFEBE9",Color.rgb(239,235,233)),

    brown_100("#D7CCC8",Color.rgb(215,204,200)),

    brown_200("#BCAAA4",Color.rgb(188,170,164)),

    brown_300("#A1887F",Color.rgb(161,136,127)),

    brown_400("#8D6E63",Color.rgb(141,110,99)),

    brown_500("#795548",Color.rgb(121,85,72)),

    brown_600("#6D4C41",Color.rgb(109,76,65)),

    brown_700("#5D4037",Color.rgb(93,64,55)),

    brown_800("#4E342E",Color.rgb(78,52,46)),

    brown_900("#3E2723",Color.rgb(62,39,35)),



    /**
     * Every grey entry has three equal components, e.g. FA is 250 for all three channels, which
     * gives 0xFFFAFAFA from asColor().
     */
    grey_50("#FAFAFA",Color.rgb(250,250,250)),

    grey_100("#F5F5F5",Color.rgb(245,245,245)),

    grey_200("#EEEEEE",Color.rgb(238,238,238)),

    grey_300("#E0E0E0",Color.rgb(224,224,224)),

    grey_400("#BDBDBD",Color.rgb(189,189,189)),

    grey_500("#9E9E9E",Color.rgb(158,158,158)),

    grey_600("#757575",Color.rgb(117,117,117)),

    grey_700("#616161",Color.rgb(97,97,97)),

    grey_800("#424242",Color.rgb(66,66,66)),

    grey_900("#212121",Color.rgb(33,33,33)),





    /**
     * black_1000 and white_1000 sit between the grey and blue_grey families. Moving or inserting
     * constants anywhere changes ordinal() and the order of values(), and any code that stores or
     * indexes by those would see different colors.
     */
    black_1000("#000000",Color.rgb(0,0,0)),

    /**
     * This string is lowercase ("#ffffff"), unlike black_1000 above it, which has no letters. The
     * int is 0xFFFFFFFF, which as a signed int is -1.
     */
    white_1000("#ffffff",Color.rgb(255,255,255)),



    /**
     * blue_grey, like grey and brown, has only the 50 to 900 shades and no accents.
     */
    blue_grey_50("#ECEFF1",Color.rgb(236,239,241)),

    blue_grey_100("#CFD8DC",Color.rgb(207,216,220)),

    blue_grey_200("#B0BBC5",Color.rgb(176,187,197)),

    blue_grey_300("#90A4AE",Color.rgb(144,164,174)),

    blue_grey_400("#78909C",Color.rgb(120,144,156)),

    blue_grey_500("#607D8B",Color.rgb(96,125,139)),

    blue_grey_600("#546E7A",Color.rgb(84,110,122)),

    blue_grey_700("#455A64",Color.rgb(69,90,100)),

    blue_grey_800("#37474F",Color.rgb(55,71,79)),

    /**
     * The semicolon closes the constant list; the fields, constructor and accessors that follow
     * are shared by all constants.
     */
    blue_grey_900("#263238",Color.rgb(38,50,56));









    /**
     * Holds the "#RRGGBB" text exactly as passed to the constructor, including its letter case. It
     * is distinct from the enum's own name(): for red_500, name() is "red_500" while this field is
     * "#F44336".
     */
    private final String mString;
    /**
     * Packed ARGB int computed once by Color.rgb when the constant is created. It is final, so
     * later reads cost nothing and cannot change the color.
     */
    private final int mColor;
    /**
     * The first parameter is the hex text, not the constant's name, in spite of being called name.
     * No check here ties it to color, so a typo in either argument yields a constant whose two
     * forms disagree without any error.
     */
    MDColor(String name,  int color){
        mString = name;
        mColor = color;
    }

    /**
     * Returns the stored packed int, ready for Android APIs that take a color int, such as a paint
     * or view color setter. For red_500 this is 0xFFF44336.
     */
    public int asColor(){
        return mColor;
    }

    /**
     * Returns the stored hex string unchanged. It starts with '#' and has six hex digits for every
     * constant here, but the case of the letters varies between entries.
     */
    public String asString(){
        return mString;
    }

}
