package unnamed;

/**
 * State codes of the mode listeners in DrawUtil: the five modes and the screens pushed over them.
 * States, GameState and ScreenIds share one number space, because all of them are pushed on the
 * one state stack (DrawUtil.pushState, popState, popAndPush) and read back by peekState: a code
 * is the row index into modeLayouts, 0 stands for the empty stack, and every code fits a signed
 * byte, since menu rows store link targets in one byte. A name that is another name for a state
 * of GameState or ScreenIds is given that state's value.
 */
public class States {
    /** The title: the bottom of the menu stack, where back asks to exit. */
    public static final int STATE_TITLE = 1;
    public static final int MAIN_MENU = 2;
    public static final int ALT_MENU = 3;
    public static final int STATE_EXIT = 4;
    public static final int STATE_SOUND = 6;
    public static final int STATE_SETTINGS = 8;
    public static final int STATE_RECORDS = 15;
    public static final int STATE_PROFILE = 16;
    public static final int STATE_HISTORY = 17;
    public static final int STATE_RANKING = 18;
    public static final int STATE_AWARDS = 19;
    public static final int STATE_STATS = 20;
    public static final int STATE_INFO = 27;
    /** The menu over the fight; GameHud pushes it when a softkey is pressed in play. */
    public static final int STATE_MENU = 37;
    public static final int STATE_LIST = 38;
    public static final int STATE_GRID = 50;
    public static final int STATE_SUMMARY = 51;
    public static final int STATE_EXTRA = 52;
    public static final int STATE_ABOUT = 53;
    public static final int MODE_STAGE = 60;
    public static final int MODE_TRAINING = 61;
    public static final int MODE_OPTIONS = 62;
    public static final int MODE_BET = 63;
    public static final int MODE_BATTLE = 64;
    public static final int STATE_PICK = 65;
    public static final int STATE_TRAINING_PICK = 66;
    public static final int STATE_CONTINUE = 67;
    public static final int STATE_HELP = 68;
    public static final int STATE_STAGE_RESULT = 69;
    public static final int STATE_TRAINING_RESULT = 70;
    public static final int STATE_BET_RESULT = 71;
    public static final int STATE_BATTLE_RESULT = 72;
    public static final int STATE_SUCCESS = 73;
    public static final int STATE_FAILURE = 74;
    public static final int STATE_COMPLETE = 75;
    public static final int STATE_RETRY = 76;
    public static final int STATE_REPLAY = 77;
    public static final int STATE_RESTART = 78;
    public static final int STATE_BACK = 79;
    public static final int STATE_BET_PROMPT = 80;
    public static final int STATE_BET_CONFIRM = 81;
    public static final int STATE_AFTER_BATTLE = 82;
    public static final int STATE_OPTION_ENTRY = 83;
    public static final int STATE_OPTION_FIRST = 84;
    public static final int STATE_OPTION_SECOND = 85;
    public static final int STATE_OPTION_THIRD = 86;
    public static final int STATE_OPTION_RETURN = 87;
    public static final int STATE_DETAIL_SECOND = 88;
    public static final int STATE_DETAIL_THIRD = 89;
    public static final int FIRST_RESULT = 90;
    public static final int SECOND_RESULT = 91;
    public static final int STATE_FIRST_TARGET = 92;
    public static final int STATE_SECOND_TARGET = 93;
    /**
     * The lesson script enters it after loading its next step: the sprite state, which the
     * script tick (DrawUtil.updateTimers) takes down 2 s later.
     */
    public static final int STAGE_INTRO = GameState.STATE_DRAW_SPRITE;
    /**
     * The fight of the options mode: the state its scene load pushes. It is the HUD's untimed
     * fight state (GameState.STATE_ENDING): the HUD takes the fight keys there, its clock stays
     * frozen and no time-out ends the round, while the key bar records the moves.
     */
    public static final int MODE_OPTIONS_DETAIL = GameState.STATE_ENDING;
    /** A fight state: GameCanvas prepares it with prepareReset instead of prepareStateChange. */
    public static final int STATE_RESET = 101;
}
