package unnamed;

import com.alvazo.project.GameMIDlet;

/**
 * Tuning values fixed once at class load; this needs GameMIDlet to be constructed first, since
 * getInstance is otherwise null.
 */
public class GameTuning {
    /**
     * Converts to 10-bit fixed point divided by 20, so a raw value of 20 gives 1024.
     */
    public static final int baseStep = (DrawUtil.baseStepRaw << 10) / 20;
    public static final int scaledLimitM = (DrawUtil.baseLimitM << 10) / 20;
    public static final int scaledLimitF = (DrawUtil.baseLimitF << 10) / 20;
    /**
     * Read from application properties; missing or non-numeric entries use the given default.
     */
    public static final int comboBonus = GameMIDlet.getInstance().getIntProperty("Game.comboBonus", 10);
    public static final int rageFactor = GameMIDlet.getInstance().getIntProperty("Game.rageFactor", 2);
    public static final int stunDamage = GameMIDlet.getInstance().getIntProperty("Game.damageForStun", 30);
    public static final int balanceVitalityFactor = GameMIDlet.getInstance().getIntProperty("Game.balanceVitalityFactor", 45);
    public static final int rageGainFactor = GameMIDlet.getInstance().getIntProperty("Game.rageGainFactor", 1);
    /**
     * Multiplies a side's speed factor into its guard time and its bonus; one unit per point.
     */
    public static final int timeUnit = 1;
    /**
     * Turn time, in milliseconds, that resetCounters gives each new match.
     */
    public static final int defaultTurnTime = 1000;


}
