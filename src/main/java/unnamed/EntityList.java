package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The player's session, held by the canvas from start-up on: the main menu's start leads to the
 * lobby, whose list opens the session (advance), moves it on, or leaves it (goBack). Once it has
 * started, the confirm and pause menus lead back to SESSION_MENU instead of MAIN_MENU. The
 * statics are what the panels show of it: its progress on the loading panel (type 24) and the
 * stage it was restarted with on the stage select (type 30).
 */
public class EntityList
{
    /**
     * Steps the session has gone through, at most the capacity; the loading panel shows it times
     * ten.
     */
    public static int progress;
    /**
     * Stage image the session was last restarted with, or null: the stage select then draws
     * frame 7 instead.
     */
    public static Image displayImage;
    /**
     * Name shown on the stage select; the session's setting text until a stage gives its own.
     */
    public static String displayName = "";
    /**
     * Set by advance and restart, cleared by goBack.
     */
    public boolean started;
    /**
     * Set once the session has progress to show; the loading panel shows text 39 until then.
     */
    public boolean ready;
    /**
     * Number of steps a session runs through; advance stops counting there.
     */
    private int capacity;
    /**
     * The value of the chosen language (barHeights of its keyCodes entry), applied to the name
     * the stage select shows.
     */
    private int setting;

    public EntityList(int capacity)
    {
        this.capacity = capacity;
        this.setting = -1;
    }

    /**
     * Opens the session (fresh: from its first step) or moves it one step on, then shows
     * SESSION_MENU in place of the menu it came from.
     */
    public void advance(boolean fresh)
    {
        if (fresh || !this.started)
        {
            EntityList.progress = 0;
        }
        else if (EntityList.progress < this.capacity)
        {
            EntityList.progress++;
        }
        this.started = true;
        this.ready = true;
        DrawUtil.popAndPush(GameState.SESSION_MENU);
    }

    /**
     * Leaves the session: its progress and stage are dropped and the main menu replaces the
     * current state.
     */
    public void goBack()
    {
        this.started = false;
        this.ready = false;
        EntityList.progress = 0;
        EntityList.displayImage = null;
        DrawUtil.popAndPush(GameState.MAIN_MENU);
    }

    /**
     * Starts the session again from the stage data the stage select published (PNG bytes), or
     * with no stage image when none was highlighted.
     */
    public void restart(byte[] stage)
    {
        if (stage != null)
        {
            EntityList.displayImage = Image.createImage(stage, 0, stage.length);
        }
        else
        {
            EntityList.displayImage = null;
        }
        EntityList.progress = 0;
        this.started = true;
        this.ready = true;
        DrawUtil.pushState(GameState.SESSION_MENU);
    }

    /**
     * The unlocked extra: the stage select panel (slot 34), where a stage is picked for restart.
     */
    public void openExtra()
    {
        DrawUtil.pushState(GameState.LEVEL_UP);
    }

    /**
     * Applies the chosen language's value: the stage select names the session by that text.
     */
    public void applySetting(int value)
    {
        this.setting = value;
        EntityList.displayName = DrawUtil.getText(this.setting);
    }
}
