package unnamed;

/**
 * State codes of the menus, the first-run prompts and the fight, in the same number space as
 * States (see there). GameHud treats IN_GAME_FIRST to IN_GAME_LAST as the menus over the
 * fight: the HUD stays under them unpainted, and they start no menu music.
 */
public class GameState {
    /** The title; the mode listeners close their mode when it is left. */
    public static final int STATE_TITLE = States.STATE_TITLE;
    /**
     * QUIT_CONFIRM pushes it and pops it at once, so that the mode below sees STATE_TITLE left and
     * closes.
     */
    public static final int TITLE_SCREEN = States.STATE_TITLE;
    /** The intro ends here, as confirm on the intro panel pushes ScreenIds.TITLE. */
    public static final int AFTER_INTRO = States.STATE_TITLE;
    /** Queued under resumeMenuState at start-up. */
    public static final int resumeBaseState = States.STATE_TITLE;
    public static final int MAIN_MENU = States.MAIN_MENU;
    /** DrawUtil.handleCommand returns to it on any key but clear. */
    public static final int MENU = States.MAIN_MENU;
    /**
     * Start-up with a saved language skips the prompts: the main menu over the title, the stack
     * that back with flag 2 on a menu rebuilds.
     */
    public static final int resumeMenuState = States.MAIN_MENU;
    /** The language list of the first run. */
    public static final int CHOICE_PROMPT = 5;
    /** First run: the language prompt, which queues START_SEQUENCE and pushes SOUND_PROMPT. */
    public static final int startState = CHOICE_PROMPT;
    public static final int SOUND_PROMPT = States.STATE_SOUND;
    /** The intro, queued under the sound prompt after the language is chosen. */
    public static final int START_SEQUENCE = 7;
    /** The intro panel of slot 60 (type 39). */
    public static final int SPLASH = START_SEQUENCE;
    /** The intro panel of slot 60 (type 39). */
    public static final int LOGO = START_SEQUENCE;
    /** The settings link of the slot 1 list; OPTIONS_MENU has no other way in. */
    public static final int OPTIONS_MENU = States.STATE_SETTINGS;
    public static final int SETTINGS_SCREEN = 9;
    public static final int RESET_CONFIRM = 10;
    public static final int CHOICE_OPTION = 11;
    public static final int INTRO_SCREEN = 12;
    public static final int OPTIONS_SAVED = 13;
    public static final int QUIT_CONFIRM = 14;
    public static final int FIELD_MENU = 21;
    public static final int FIRST_TIME_NOTICE = 22;
    /**
     * The play menu (FIELD_MENU) links to the modes that have no way in of their own, one link
     * each in the order of the mode listeners: stage, training, bet (the third link, with
     * flagSet unset) and battle. The options fights have theirs on the session hub.
     */
    public static final int MODE_STAGE = States.MODE_STAGE;
    public static final int MODE_TRAINING = States.MODE_TRAINING;
    public static final int ALT_INFO_SCREEN = 25;
    public static final int MODE_BATTLE = States.MODE_BATTLE;
    public static final int INFO_SCREEN = States.STATE_INFO;
    /** GameHud.clearScreen after a level-up; the modes expect STATE_INFO to be left next. */
    public static final int INFO_AFTER_LEVEL_UP = States.STATE_INFO;
    /** GameHud.drawHelp after the help was shown; leaving STATE_INFO starts the level. */
    public static final int INFO_AFTER_HELP = States.STATE_INFO;
    public static final int SESSION_MENU = 28;
    public static final int LOBBY = 29;
    public static final int START_SCREEN = 30;
    public static final int RESUME_SCREEN = 31;
    public static final int STATE_RESUME = RESUME_SCREEN;
    public static final int EXTRA_OPEN = 32;
    public static final int EXTRA_LOCKED = 33;
    public static final int PAUSE_MENU = 34;
    public static final int ADVANCE_CONFIRM = 35;
    public static final int RETURN_CONFIRM = 36;
    public static final int STATE_MENU = States.STATE_MENU;
    /** The menu over the fight: no menu music, checked against GameHud, resumed by choice 101. */
    public static final int PLAY_MENU = States.STATE_MENU;
    /** Windows opened over the fight leave the menu layer hidden. */
    public static final int silentState = States.STATE_MENU;
    /** Its list links to the LIST_* states. */
    public static final int CATEGORY_MENU = States.STATE_LIST;
    public static final int CATEGORY_MENU_ALT = 39;
    public static final int LIST_BASIC = 40;
    public static final int LIST_ADVANCED = 41;
    public static final int LIST_EXTRA = 42;
    public static final int LIST_BONUS = 43;
    public static final int LIST_SPECIAL = 44;
    public static final int DETAIL_BASIC = 45;
    public static final int DETAIL_ADVANCED = 46;
    public static final int DETAIL_SPECIAL = 47;
    public static final int DETAIL_EXTRA = 48;
    public static final int DETAIL_BONUS = 49;
    public static final int DIALOG = 54;
    public static final int RESULT_DIALOG = 55;
    /**
     * Training's and the stage's result states, which the decided match enters; the type 17 item
     * fills their text pages (modeLayouts slots 68 and 67, texts 128 and 127), as it fills the
     * bet's and the battle's, with the level, the rounds won and the stage's bonus.
     */
    public static final int SCORE_SCREEN = States.STATE_TRAINING_RESULT;
    public static final int BONUS_SCORE_SCREEN = States.STATE_STAGE_RESULT;
    public static final int LEVEL_UP = 58;
    public static final int STATE_DRAW_SPRITE = 59;
    /** GameHud.drawSprite shows a full-screen image. */
    public static final int CUTSCENE = STATE_DRAW_SPRITE;
    public static final int STATE_HELP = States.STATE_HELP;
    /** A cancelled fight load returns through back. */
    public static final int cancelState = States.STATE_BACK;
    /** The first of the fight states, which show the running HUD. */
    public static final int STATE_LOADING = 94;
    public static final int LOADING = STATE_LOADING;
    public static final int STATE_COUNTDOWN = 95;
    public static final int STATE_PLAYING = 96;
    public static final int ROUND_ACTIVE = STATE_PLAYING;
    public static final int STATE_SHOW_RESULT = 97;
    public static final int STATE_DEMO = 98;
    public static final int STATE_ENDING = 99;
    public static final int ENDING = STATE_ENDING;
    /** GameHud freezes the clock in the ending state. */
    public static final int UNTIMED = STATE_ENDING;
    public static final int resetState = States.STATE_RESET;

    /**
     * First and last code of the menus over the fight (pause, its two confirms and the in-game
     * menu), a contiguous range. GameHud.render paints the fight only outside it, and the music
     * of the menus does not start in it.
     */
    public static final int IN_GAME_FIRST = PAUSE_MENU;
    public static final int IN_GAME_LAST = STATE_MENU;
}
