/**
 * Holds one unit's position, timers, cooldowns and stats within a GameData. For tier 0, each
 * getter adds the owned shop steps from GameData.upgrades to the stored value and reads
 * per-pattern tables for level, range and damage; other tiers return stored values or the per-tier
 * tables. Setters clamp against these derived limits, and a time left of zero or less removes the
 * unit from its owner.
 */
public class Unit {
    /**
     * These tables have 13 entries. getRange and getDamage read levels and widths by tier, so tier
     * must stay within 0..12.
     */
    public static final int[] stages = new int[]{0, 0, 1, 2, 3, 4, 5, 1, 2, 3, 7, 8, 6};
    public static final int[] durations = new int[]{10, 5, 3, 7, 8, 7, 14, 16, 12, 12, 10, 10, 10};
    public static final int[] counts = new int[]{2, 5, 3, 5, 5, 7, 7, 8, 8, 10, 0, 0, 0};
    public static final int[] lengths = new int[]{8, 5, 8, 5, 7, 8, 8, 10, 10, 8, 0, 0, 2};
    public static final int[] widths = new int[]{5, 5, 4, 5, 6, 4, 6, 8, 8, 8, 0, 0, 0};
    public static final int[] levels = new int[]{5, 1, 6, 1, 6, 1, 2, 3, 11, 15, 0, 0, 0};
    public static final int[] frames = new int[]{6, 7, 7, 6, 6, 11, 8, 11, 7, 8, 0, 0, 0};
    public static final int[] types = new int[]{0, 1, 2, 1, 2, 1, 1, 2, 2, 2, 0, 0, 0};
    public static final int[] costs = new int[]{0, 60, 80, 100, 130, 120, 150, 170, 190, 200, 0, 0, -100};
    public static final boolean[] flags = new boolean[]{true, false, false, false, false, false, false, true, true, true, false, false, false};
    public static final int[] ids = new int[]{1, 2, 3};
    public static final int maxIndex = 15;
    /**
     * Per-pattern tables with nine entries, read by pattern in getLevel, getRange and getDamage,
     * so a tier 0 unit's pattern must stay within 0..8.
     */
    public static final int[] offsets = new int[]{4, -1, 6, -2, 0, -5, 6, 0, 0};
    public static final int[] steps = new int[]{1, 3, 3, 5, 7, 5, 5, 5, 0};
    public static final int[] speeds = new int[]{5, 5, 9, 5, 4, 4, 5, 2, 1};
    public static final int[] delays = new int[]{5, 5, 10, 12, 10, 0, 20, 0, 0};
    public int kind;
    public int x;
    public int y;
    public int mode;
    public boolean paused;
    public int pattern;
    public int targetX;
    public int targetY;
    public int tier;
    private int timeLeft;
    private int span;
    private int limit;
    private int position;
    private int baseCapacity;
    private int level;
    private int bonus;
    private int cursor;
    /**
     * Four countdowns, each lowered by one in decrementCooldowns and floored at 0; a value above
     * zero in slot 1 makes tick reset the cursor.
     */
    public int[] cooldowns;
    private boolean active;
    private long elapsed;
    private GameData owner;
    public Player player;
    public int group;

    public Unit(int kind, int tier, int group, GameData gameData) {
        this.kind = kind;
        this.x = 0;
        this.y = 0;
        this.targetX = -1;
        this.targetY = -1;
        this.tier = tier;
        this.pattern = 0;
        this.cooldowns = new int[4];
        this.group = group;
        this.active = true;
        this.elapsed = 0L;
        this.owner = gameData;
    }

    /**
     * A value of zero or less removes the unit at once; a value above the maximum is clamped, so
     * with limit 20 and upgrades[1] at 2 the maximum is 30, and 35 is stored as 30.
     */
    public final void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
        if (this.timeLeft <= 0) {
            this.owner.removeUnit(this);
        } else if (this.timeLeft > this.getMaxTime()) {
            this.timeLeft = this.getMaxTime();
        }
    }

    public final int getTimeLeft() {
        return this.timeLeft;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Tier 0 gains 5 per step of upgrades[1]: a limit of 20 with 2 steps gives 30.
     */
    public int getMaxTime() {
        if (this.tier == 0) {
            return this.limit + GameData.upgrades[1] * 5;
        }
        return this.limit;
    }

    public int getBaseLimit() {
        return this.limit;
    }

    /**
     * Clamps to 0..capacity using the capacity at the time of the call; a later change in capacity
     * does not clamp it again.
     */
    public final void setPosition(int position) {
        this.position = position;
        if (this.position < 0) {
            this.position = 0;
        } else if (this.position > this.getCapacity()) {
            this.position = this.getCapacity();
        }
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Tier 0 adds the pattern offset, which can be negative, and 2 per step of upgrades[4]: level
     * 10, pattern 5 and one step give 10 - 5 + 2 = 7.
     */
    public final int getLevel() {
        if (this.tier == 0) {
            return this.level + offsets[this.pattern] + GameData.upgrades[4] * 2;
        }
        return this.level;
    }

    public final int getBaseLevel() {
        return this.level;
    }

    public final void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public final int getBonus() {
        if (this.tier == 0) {
            return this.bonus + GameData.upgrades[5] * 2;
        }
        return this.bonus;
    }

    public final int getBaseBonus() {
        return this.bonus;
    }

    public final void setBaseCapacity(int baseCapacity) {
        this.baseCapacity = baseCapacity;
    }

    /**
     * Tier 0 gains 6 per step of upgrades[2]: a base of 20 with 2 steps gives 32.
     */
    public final int getCapacity() {
        if (this.tier == 0) {
            return this.baseCapacity + GameData.upgrades[2] * 6;
        }
        return this.baseCapacity;
    }

    public final int getBaseCapacity() {
        return this.baseCapacity;
    }

    /**
     * Clamps to 0..getSpan(), so the tier 0 bonus from upgrades[0] raises the ceiling.
     */
    public final void setCursor(int cursor) {
        this.cursor = cursor;
        if (this.cursor < 0) {
            this.cursor = 0;
        } else if (this.cursor > this.getSpan()) {
            this.cursor = this.getSpan();
        }
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final void setSpan(int span) {
        this.span = span;
    }

    public final int getSpan() {
        if (this.tier == 0) {
            return this.span + GameData.upgrades[0];
        }
        return this.span;
    }

    public final int getBaseSpan() {
        return this.span;
    }

    public final boolean isAtStart() {
        return this.getCursor() <= 0;
    }

    /**
     * Tier 0 uses the pattern's speed plus 3 per step of upgrades[3], so pattern 2 with 2 steps
     * gives 15, while patterns 7 and 8 always give 1. Other tiers read levels by tier.
     */
    public final int getRange() {
        if (this.tier == 0) {
            if (this.pattern != 7 && this.pattern != 8) {
                return speeds[this.pattern] + GameData.upgrades[3] * 3;
            }
            return 1;
        }
        return levels[this.tier];
    }

    /**
     * Tier 0 uses the pattern's delay plus 2 per step of upgrades[6], so pattern 3 with 1 step
     * gives 14. Other tiers read widths by tier.
     */
    public final int getDamage() {
        if (this.tier == 0) {
            return delays[this.pattern] + GameData.upgrades[6] * 2;
        }
        return widths[this.tier];
    }

    /**
     * Acts only while time remains: the cursor drops to 0 while cooldown slot 1 runs, and
     * otherwise fills to the span. A tier 0 unit below half its maximum also regains 2 per step of
     * upgrades[7]: with a maximum of 30, time 14 and 1 step, it becomes 16, clamped by
     * setTimeLeft.
     */
    public final void tick() {
        if (this.isTimerRunning()) {
            if (this.cooldowns[1] > 0) {
                this.setCursor(0);
            } else {
                this.setCursor(this.getSpan());
            }
            if (this.tier == 0 && this.getTimeLeft() < this.getMaxTime() / 2) {
                this.setTimeLeft(this.getTimeLeft() + GameData.upgrades[7] * 2);
            }
        }
    }

    /**
     * Counts down only while the unit's time is running.
     */
    public final void decrementCooldowns() {
        if (this.isTimerRunning()) {
            for (int i = 0; i < this.cooldowns.length; ++i) {
                --this.cooldowns[i];
                if (this.cooldowns[i] >= 0) continue;
                this.cooldowns[i] = 0;
            }
            return;
        }
    }

    public final boolean isTimerRunning() {
        return this.timeLeft > 0;
    }

    public final void toggleActive() {
        this.active = !this.active;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Toggles active once per full 300 of elapsed time and keeps the remainder, so 650 unpaused
     * gives two toggles and leaves 50. While paused, a step ends the call unless
     * UrbanTactics.random(100) is below 3, and the time it leaves stays in elapsed for the next
     * call.
     */
    public final void addElapsed(long delta) {
        this.elapsed += delta;
        while (this.elapsed >= 300L) {
            if (this.paused && UrbanTactics.random(100) >= 3) {
                return;
            }
            this.toggleActive();
            this.elapsed -= 300L;
        }
    }
}
