/*
 * Immutable record of an id, a battery level and a consume time. The no-argument constructor sets
 * all three to -1. The three-argument one sets level and time through the private constructor,
 * then sets the id.
 */
package com.lenovo.safe.powercenter.model;

public final class ConsumeRecord {
    private int id;
    private int level;
    private int consumeTime;

    public ConsumeRecord() {
        level = -1;
        consumeTime = -1;
        id = -1;
    }

    private ConsumeRecord(int level, int consumeTime) {
        this.level = level;
        this.consumeTime = consumeTime;
    }

    public ConsumeRecord(int id, int level, int consumeTime) {
        this(level, consumeTime);
        this.id = id;
    }

    public final int getLevel() {
        return level;
    }

    public final int getConsumeTime() {
        return consumeTime;
    }
}
