/*
 * Holds named integer ids as public static, non-final fields of an abstract class, read through
 * the class name. None is final, so any code can reassign one.
 */
package ph.dorrorex.httpwww.dorrorex;

public abstract class StringIds {
    /**
     * This group rises in value from 2131296447 to 2131296623 with gaps; for example, 2131296453
     * is followed by 2131296456. Three fields sit in the letter sequence under other names:
     * password_text where G would fall, fabMenu at K and surface_fps at M.
     */
    public static int STRING_A = 2131296447;
    public static int STRING_B = 2131296448;
    public static int STRING_C = 2131296449;
    public static int STRING_D = 2131296450;
    public static int STRING_E = 2131296451;
    public static int STRING_F = 2131296452;
    public static int password_text = 2131296453;
    public static int STRING_H = 2131296456;
    public static int STRING_I = 2131296457;
    public static int STRING_J = 2131296459;
    public static int fabMenu = 2131296460;
    public static int STRING_L = 2131296461;
    public static int surface_fps = 2131296476;
    public static int STRING_N = 2131296504;
    public static int STRING_O = 2131296505;
    public static int STRING_P = 2131296513;
    public static int STRING_Q = 2131296514;
    public static int STRING_R = 2131296520;
    public static int STRING_S = 2131296522;
    public static int STRING_T = 2131296523;
    public static int STRING_U = 2131296524;
    public static int STRING_V = 2131296525;
    public static int STRING_W = 2131296526;
    public static int STRING_X = 2131296615;
    public static int STRING_Y = 2131296622;
    public static int STRING_Z = 2131296623;

    /**
     * This group interleaves two ascending runs, so declaration order is not value order. The
     * single-letter names rise from 2131296305 to 2131296438, with menu_hidden, menu_exit,
     * menu_collapse, menu_extend, menu_keyboard, menu_disconnect, menu_stop and password_show
     * standing in some letter slots. The names ending in 0 rise from 2131296638 to 2131296785,
     * with surface_root at the start and surface_status at the end.
     */
    public static int STRING_LOWER_A = 2131296305;
    public static int surface_root = 2131296638;
    public static int menu_hidden = 2131296306;
    public static int STRING_LOWER_B0 = 2131296696;
    public static int STRING_LOWER_C = 2131296314;
    public static int STRING_LOWER_C0 = 2131296697;
    public static int menu_exit = 2131296317;
    public static int STRING_LOWER_D0 = 2131296764;
    public static int STRING_LOWER_E = 2131296320;
    public static int STRING_LOWER_E0 = 2131296765;
    public static int menu_collapse = 2131296321;
    public static int STRING_LOWER_F0 = 2131296766;
    public static int menu_extend = 2131296324;
    public static int STRING_LOWER_G0 = 2131296767;
    public static int menu_keyboard = 2131296328;
    public static int STRING_LOWER_H0 = 2131296770;
    public static int menu_disconnect = 2131296329;
    public static int STRING_LOWER_I0 = 2131296772;
    public static int menu_stop = 2131296330;
    public static int STRING_LOWER_J0 = 2131296776;
    public static int STRING_LOWER_K = 2131296332;
    public static int STRING_LOWER_K0 = 2131296777;
    public static int STRING_LOWER_L = 2131296358;
    public static int STRING_LOWER_L0 = 2131296778;
    public static int STRING_LOWER_M = 2131296359;
    public static int STRING_LOWER_M0 = 2131296779;
    public static int STRING_LOWER_N = 2131296362;
    public static int STRING_LOWER_N0 = 2131296780;
    public static int STRING_LOWER_O = 2131296363;
    public static int STRING_LOWER_O0 = 2131296781;
    public static int STRING_LOWER_P = 2131296364;
    public static int STRING_LOWER_P0 = 2131296782;
    public static int STRING_LOWER_Q = 2131296365;
    public static int STRING_LOWER_Q0 = 2131296783;
    public static int STRING_LOWER_R = 2131296366;
    public static int surface_status = 2131296785;
    public static int STRING_LOWER_S = 2131296367;
    public static int STRING_LOWER_T = 2131296371;
    public static int STRING_LOWER_U = 2131296381;
    public static int password_show = 2131296383;
    public static int STRING_LOWER_W = 2131296435;
    public static int STRING_LOWER_X = 2131296436;
    public static int STRING_LOWER_Y = 2131296437;
    public static int STRING_LOWER_Z = 2131296438;
}
