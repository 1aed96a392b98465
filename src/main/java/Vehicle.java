import javax.microedition.lcdui.Image;

/**
 * A car on the road: the player (type 0), a rival racer (1), traffic (2), a cop (3), a roadblock
 * car (4), the helicopter overhead (5) and the cop's backup (6).
 *
 * Units: a segment is 1024 long and a unit is a centimetre. lateral is across the road, 0 at its
 * centre and positive to the right, in the units of Game.roadHalfWidth. speed is Q12 metres per
 * second (scaleFixed shows it as km/h, gearSpeeds and gearLimits hold the same units), delta is
 * Q12 seconds. z is the distance from the start of lap 0, x the segment within the lap.
 *
 * Besides the player the race has seven racers, mostly off the screen: racer i has covered
 * racerProgress[i][0] of the racerProgress[i][1] the race is long and runs at racerSpeeds[i][0]
 * m/s. The rival car stands in for racer targetIndex while that racer is near the player; its
 * place is the number of the other racers ahead of the player.
 */
final class Vehicle {
    // Sprites shared by all cars, set by the race loader.
    static Sprite bodySprite;
    static Sprite detailSprite;
    static Sprite copSprite;
    static Sprite effectSprite;
    static Sprite nitroSprite;
    static Sprite shadowSprite;
    static Sprite helicopterSprite;

    static byte[][] playerPalettes;
    static int[][] cachedTable;
    static int[][] sharedTable;
    static byte[][] byteTables;
    static Image[] frameCache;
    static Image[] imageCache;
    static int[][] racerSpeeds = new int[7][2];
    static int[][] racerProgress = new int[7][2];
    static int[][] pointBuffer;

    static int gear = 1;
    static int nitroTime;
    static int targetIndex = -1;
    static int hitCount;
    static int lastHitIndex;
    static int bumpTimer;
    static int bumpOffset;
    static int scaleX;
    static int scaleY;
    static int phase;

    /** Half a car's width and its length. */
    private static final int HALF_WIDTH = 90;
    private static final int LENGTH = 450;
    /** A racer that was taken down: never ahead of anybody again. */
    private static final int OUT = Integer.MIN_VALUE / 2;
    private static int soundPriority;
    /** Bit i: racer i was ahead of the player at the last count. */
    private static int racersAhead;

    boolean active;
    boolean boosted;
    boolean frozen;
    boolean collided;
    boolean skidding;
    boolean noDetailSprite;
    int type;
    int kind;
    int direction;
    byte variant;
    int state;
    int lastState;
    int hitState;
    int place;
    int segment;
    int segmentPos;
    int x;
    int z;
    int lateral;
    int lap;
    int lane;
    int height;
    int screenX;
    int screenY;
    int speed;
    int lastSpeed;
    int velocity;
    int maxSpeed;
    int topSpeed;
    int acceleration;
    int handling;
    int coastDrag;
    int throttle;
    int steer;
    int[] gearSpeeds = new int[4];
    int[] gearLimits;
    short[] stats;
    int effectLevel;
    int viewMode;
    int crashTimer;
    int damage;
    /** How far this car was ahead of the player at the last collision test; 0 once it is placed. */
    int lastGap;

    Vehicle(int type) {
        this.type = type;
        // Only the player casts a shadow, which drawBack draws before the cars of its slice.
        kind = type == 0 ? 0 : 1;
        // Coasting drag, Q12 m/s per second; stat 3 of the tuning lowers it.
        coastDrag = 12288;
    }

    /** Puts the car segmentPos + ahead into segment of lap (carrying into the next segments and laps), at the road's centre. */
    void setPosition(int lap, int segment, int segmentPos, int ahead) {
        this.lap = lap;
        this.segment = segment;
        this.segmentPos = 0;
        lateral = 0;
        velocity = 0;
        lastGap = 0;
        advance(segmentPos + ahead);
    }

    /** Places the car ahead units into segment at the given place across the road. */
    void placeAt(int lap, int segment, int lateral, int ahead) {
        setPosition(lap, segment, 0, ahead);
        this.lateral = lateral;
    }

    /** Puts the car offset ahead of other, in its place across the road and at its speed. */
    void attachTo(Vehicle other, int offset) {
        lap = other.lap;
        segment = other.segment;
        segmentPos = other.segmentPos;
        lateral = other.lateral;
        speed = other.speed;
        advance(offset);
    }

    /** Takes over the car of other: its engine, gears, stats and paint. */
    void copyFrom(Vehicle other) {
        boosted = other.boosted;
        topSpeed = other.topSpeed;
        acceleration = other.acceleration;
        handling = other.handling;
        coastDrag = other.coastDrag;
        variant = other.variant;
        System.arraycopy(other.gearSpeeds, 0, gearSpeeds, 0, 4);
        gearLimits = other.gearLimits;
        stats = new short[12];
        System.arraycopy(other.stats, 0, stats, 0, 12);
    }

    void release() {
        active = false;
        stats = null;
        gearLimits = null;
    }

    /** Gets a car that was put back on the road going again in the lane it stands in. */
    void reset() {
        if (state != 2) {
            state = 1;
        }
        crashTimer = 0;
        frozen = false;
        lane = laneOf(lateral);
    }

    /** Moves the car delta along the road; x, z and the lap follow. */
    void advance(int delta) {
        int segments = Game.segmentCount;
        int pos = (segment << 10) + segmentPos + delta;
        if (segments > 0) {
            while (pos < 0) {
                pos += segments << 10;
                lap--;
            }
            while (pos >= segments << 10) {
                pos -= segments << 10;
                lap++;
            }
        }
        segment = pos >> 10;
        segmentPos = pos & 1023;
        x = segment;
        z = (lap * segments << 10) + pos;
    }

    /** Revving on the grid shakes the car. */
    void revEngine(int delta) {
        bumpOffset ^= 2;
    }

    /** Whether the car shows in slice (its segment counted from the camera's), setting screenX and screenY. */
    boolean isVisibleAt(int slice) {
        return project(slice) > 0;
    }

    /** A roadblock car stands until it is passed, or flies off once smashed. */
    void update(int delta) {
        if (state == 3) {
            height += 1500 * delta >> 12;
            crashTimer -= delta;
        }
        if (active && (z < Game.player.z - 2048 || state == 3 && crashTimer <= 0)) {
            active = false;
        }
    }

    private void stand() {
        speed = 0;
        height = 0;
        state = 1;
        frozen = false;
        active = true;
    }

    /** The player: keys, engine, gears, steering; the crash, the run-up and the finish. */
    void updatePlayer(int delta) {
        lastSpeed = speed;
        lastState = state;
        if (bumpTimer > 0) {
            bumpTimer -= delta;
        }
        bumpOffset = bumpTimer > 0 ? (bumpTimer >> 7 & 1) * 2 : 0;
        if (nitroTime > 0) {
            nitroTime -= delta;
            if (nitroTime <= 0) {
                nitroTime = 0;
                setView(1);
            }
        }
        steer = 0;
        if (collided) {
            // Wrecked: it spins to a stop, then the race code takes over.
            speed -= speed * Math.min(delta * 2, 4096) >> 12;
            velocity = 0;
            crashTimer -= delta;
            if (crashTimer <= 0) {
                Game.finishRace();
            }
            return;
        }
        boolean brake = Game.raceOver;
        int top = gearSpeeds[3];
        if (Game.raceOver) {
            // Past the finish the car brakes to a stop under the result table.
            if (viewMode != -1) {
                viewMode = -1;
                Game.boostTicks = 0;
                nitroTime = 0;
            }
        } else if (Game.state != 48) {
            // The run-up of modes 2 and 3 during the countdown: the race code sets the throttle.
            top = maxSpeed;
        } else {
            throttle = 256;
            byte[] keys = Game.keyBuffer;
            int left = Math.max(keys[5], keys[13]);
            int right = Math.max(keys[7], keys[14]);
            if (left > 0) {
                steer = left > 3 ? -2 : -1;
            } else if (right > 0) {
                steer = right > 3 ? 2 : 1;
            }
            brake = keys[9] > 0 || keys[12] > 0;
            // A press of nitro spends a quarter of the bar on two seconds of boost.
            if ((keys[6] == 1 || keys[15] == 1 || keys[3] == 1 || keys[11] == 1) && Game.boostMeter >= 1024) {
                Game.boostMeter -= 1024;
                nitroTime += 8192;
                Game.gravityTicks = 300;
                setView(2);
            }
        }
        if (nitroTime > 0) {
            top = Math.max(top + (top >> 2), topSpeed * 10 / 36);
        }
        if (lateral < roadEdge(segment, -1) || lateral > roadEdge(segment, 1)) {
            // off the road
            top = Math.min(top, gearSpeeds[0]);
        }
        if (brake) {
            speed = Math.max(0, speed - (81920 * delta >> 12));
        } else if (speed < top) {
            // The pull falls by a quarter past each of the first three gear speeds; nitro doubles it.
            int pull = acceleration * throttle >> 8;
            for (int i = 0; i < 3; i++) {
                if (speed > gearSpeeds[i]) {
                    pull -= acceleration >> 2;
                }
            }
            if (nitroTime > 0) {
                pull = acceleration << 1;
            }
            speed = Math.min(top, speed + (pull * delta >> 12));
        } else {
            speed = Math.max(top, speed - (coastDrag * delta >> 12));
        }
        // Rising past 200 km/h is the top-speed event.
        if (speed > 227555 && lastSpeed <= 227555 && Game.state == 48) {
            Game.triggerEvent(3);
        }
        if (gearLimits != null) {
            for (gear = 1; gear < gearLimits.length - 1 && speed > gearLimits[gear]; gear++) {
            }
        }
        // Steering bites fully from 20 m/s; a bend pushes the car outwards as it gets faster.
        int curve = Game.segmentCurves[segment];
        int ms = speed >> 12;
        velocity = (steer * handling >> 3) * Math.min(ms, 20) / 20 + curve * ms / 5;
        skidding = Game.inLongBend && ms > 40 && steer * curve < 0;
        if (effectLevel >= 0) {
            effectLevel = nitroTime > 0 ? speed >= gearSpeeds[3] ? 3 : 2 : speed * 4 > gearSpeeds[3] * 3 ? 1 : 0;
        }
    }

    private void setView(int mode) {
        if (viewMode != -1 && viewMode != mode) {
            viewMode = mode;
            Game.boostTicks = 6144;
        }
    }

    /** Traffic drives at its cruising speed in its lane and comes back ahead once left behind. */
    void updateTraffic(int delta) {
        if (!active) {
            if (Game.hasRivals) {
                spawnTraffic();
            }
            return;
        }
        if (frozen || crashing(delta)) {
            return;
        }
        int gap = z - Game.player.z;
        if (gap < -2048 || gap > 16384) {
            active = false;
            return;
        }
        drive(stats[6] * 40960 / 36, delta);
    }

    /** The rival racer; in mode 5 the opponent of the bet duel, otherwise the racer nearest the player. */
    void updateRival(int delta) {
        if (Game.gameMode != 5) {
            updatePack(delta);
        }
        if (!active || frozen || crashing(delta)) {
            return;
        }
        int target = state == 2 ? gearSpeeds[3] * 9 / 10 : racerSpeeds[targetIndex][0] << 12;
        Vehicle car = Game.trafficCar;
        if (car != null && car.active && car.lane == lane && car.z > z && car.z - z < 3072) {
            // overtakes traffic in the next free lane
            lane = lane > firstLane(segment) ? lane - 1 : lane + 1;
        }
        drive(target, delta);
    }

    private void updatePack(int delta) {
        Vehicle p = Game.player;
        for (int i = 0; i < 7; i++) {
            if (Game.state == 48 && racerProgress[i][0] != OUT && !(active && i == targetIndex)) {
                racerProgress[i][0] += distance(racerSpeeds[i][0] << 12, delta);
            }
        }
        if (active && state == 1) {
            if (targetIndex < 0) {
                // put back on the road by the race code: it is the racer nearest to where it stands
                int best = Integer.MAX_VALUE;
                for (int i = 0; i < 7; i++) {
                    if (racerProgress[i][0] != OUT && Math.abs(racerProgress[i][0] - z) < best) {
                        best = Math.abs(racerProgress[i][0] - z);
                        targetIndex = i;
                    }
                }
                if (targetIndex < 0) {
                    active = false;
                    return;
                }
            }
            racerProgress[targetIndex][0] = z;
            int gap = z - p.z;
            if (gap < -3072 || gap > 8192) {
                active = false;
                targetIndex = -1;
            }
        } else if (!active) {
            // The nearest racer up to six segments ahead comes into view.
            int best = 6144;
            for (int i = 0; i < 7; i++) {
                int gap = racerProgress[i][0] - p.z;
                if (racerProgress[i][0] != OUT && gap > 0 && gap < best) {
                    best = gap;
                    targetIndex = i;
                }
            }
            if (best < 6144) {
                setPosition(0, 0, 0, racerProgress[targetIndex][0]);
                lane = targetIndex % Game.laneCount;
                lateral = laneCentre(lane);
                speed = Game.state == 48 ? racerSpeeds[targetIndex][0] << 12 : 0;
                state = 1;
                crashTimer = 0;
                damage = 0;
                // In mode 4 the front runner is the target to take down.
                direction = Game.gameMode == 4 && targetIndex == 0 ? 0 : 1;
                frozen = false;
                active = true;
            }
        }
        place = 0;
        for (int i = 0; i < 7; i++) {
            boolean ahead = racerProgress[i][0] > p.z;
            if (ahead && !(active && i == targetIndex)) {
                place++;
            }
            // A racer that falls behind, and was not taken down, is overtaken.
            if (!ahead && (racersAhead >> i & 1) != 0 && racerProgress[i][0] != OUT && Game.state == 48 && !Game.raceOver) {
                Game.triggerEvent(4);
            }
            racersAhead = ahead ? racersAhead | 1 << i : racersAhead & ~(1 << i);
        }
        // Mode 4 is lost once the target has crossed the finish.
        if (Game.gameMode == 4 && racerProgress[0][0] >= racerProgress[0][1] && p.lap <= Game.lapCount) {
            p.lap = Game.lapCount + 1;
        }
    }

    /** The cop closes in from behind and rams the player until its chase time is up. */
    void updatePursuer(int delta) {
        if (!active || frozen || crashing(delta)) {
            return;
        }
        Vehicle p = Game.player;
        int gap = z - p.z;
        crashTimer -= delta;
        if (crashTimer <= 0 && gap < -3072 || gap > 16384 || gap < -16384) {
            active = false;
            return;
        }
        int target = crashTimer <= 0 ? p.speed >> 1 : p.speed + (gap < 0 ? 20480 : -4096);
        lane = laneOf(p.lateral);
        drive(Math.max(0, target), delta);
        if (gap > -2048 && gap < LENGTH * 2) {
            velocity = Math.max(-800, Math.min(800, p.lateral - lateral << 2));
        }
    }

    /** The backup car trails the chasing cop by a length and a half; it touches nobody. */
    void updateFollower(int delta) {
        Vehicle cop = Game.copCar;
        boolean chase = cop.active && cop.state == 1 && cop.crashTimer > 0;
        if (!active) {
            if (chase && Game.progressPercent >= 172) {
                attachTo(cop, -1536);
                lane = cop.lane > 0 ? cop.lane - 1 : cop.lane + 1;
                state = 1;
                frozen = false;
                active = true;
            }
            return;
        }
        if (frozen) {
            return;
        }
        drive(chase ? Math.max(0, cop.speed + (cop.z - 1536 - z << 5)) : speed >> 1, delta);
        advance(distance(speed, delta));
        lateral += velocity * delta >> 12;
        if (z < Game.player.z - 4096) {
            active = false;
        }
    }

    /** The helicopter hovers over the road ahead until its time is up. */
    void updateHelicopter(int delta) {
        if (active) {
            crashTimer -= delta;
            active = crashTimer > 0;
        }
    }

    /** Moves the car by its speed and lateral velocity; the road's edges, walls and verges hold it. */
    void move(int delta) {
        if (!active || frozen) {
            return;
        }
        int step = distance(speed, delta);
        int from = segment;
        advance(step);
        lateral += velocity * delta >> 12;
        int left = roadEdge(segment, -1) + HALF_WIDTH;
        int right = Math.max(left, roadEdge(segment, 1) - HALF_WIDTH);
        if (type != 0) {
            lateral = Math.max(left, Math.min(right, lateral));
            return;
        }
        phase += step;
        // The player's state is the lap up to the second: 0 before the line, 2 from the second lap.
        state = lap < 2 ? lap : 2;
        int flags = Game.segmentFlags[segment];
        boolean walls = (flags & 0xc0) == 0x80;
        if (walls && (flags & 1) != 0 && lateral < left) {
            lateral = left;
            hitWall();
        } else if (walls && (flags & 2) != 0 && lateral > right) {
            lateral = right;
            hitWall();
        }
        int verge = Game.roadHalfWidth + 600;
        lateral = Math.max(-verge, Math.min(verge, lateral));
        // A ramp (top nibble 8 of the segment's flags, never a respawn point) takes the jump photo
        // above 150 km/h, and is a small jump below.
        if (segment != from && (Game.trackFlags[segment] & 0xF000) == 0x8000 && Game.state == 48 && !Game.raceOver) {
            Game.triggerEvent(speed > 170666 ? 5 : 2);
        }
    }

    private void hitWall() {
        if (bumpTimer <= 0) {
            speed -= speed >> 2;
            knock();
        }
    }

    /** A knock on the player: the car shakes, the view too; mode 3 adds a second of penalty. */
    private static void knock() {
        bumpTimer = 2048;
        Game.startShake(2048, 3, 2, 2);
        if (Game.gameMode == 3) {
            Game.crashTime++;
        }
        playSoundEffect(7, 4096, false, 1);
    }

    /** The player rams while it boosts; a rival or cop keeps out of the traffic car. */
    void prepareCollision() {
        if (type == 0) {
            hitState = nitroTime > 0 ? 2 : 0;
            return;
        }
        Vehicle car = Game.trafficCar;
        if (car != null && car.active && overlaps(car)) {
            speed = Math.min(speed, car.speed);
            advance(car.z - z - LENGTH);
            lane = lane > firstLane(segment) ? lane - 1 : lane + 1;
        }
    }

    private boolean overlaps(Vehicle other) {
        int dz = z - other.z;
        int dl = lateral - other.lateral;
        return dz < LENGTH && dz > -LENGTH && dl < 2 * HALF_WIDTH && dl > -2 * HALF_WIDTH;
    }

    /** Tests this car against the player and hands the hit to Game.onCollision. */
    void collide() {
        Vehicle p = Game.player;
        int dz = z - p.z;
        int dl = lateral - p.lateral;
        int gap = lastGap;
        lastGap = dz;
        if (p.collided || state == 3 || Game.raceOver) {
            return;
        }
        if (!overlaps(p)) {
            // Passed alongside untouched: with less than a car's width between them a near miss,
            // with less than half of one a close call.
            int side = Math.abs(dl) - 2 * HALF_WIDTH;
            if (gap > 0 && dz <= 0 && bumpTimer <= 0 && side < 2 * HALF_WIDTH && Game.state == 48) {
                Game.triggerEvent(side < HALF_WIDTH ? 1 : 0);
            }
            return;
        }
        boolean fresh = bumpTimer <= 0;
        if (type == 4) {
            hitBlock(p, fresh);
            return;
        }
        int hit;
        int closing;
        if (dz >= LENGTH >> 1 || dz <= -(LENGTH >> 1)) {
            // One runs into the back of the other: the two swap speeds, less an eighth.
            hit = dz > 0 ? 1 : 2;
            closing = dz > 0 ? p.speed - speed : speed - p.speed;
            if (closing > 0) {
                int playerSpeed = p.speed;
                p.speed = speed - (speed >> 3);
                speed = playerSpeed - (playerSpeed >> 3);
            }
            if (dz > 0) {
                advance(LENGTH - dz);
            } else {
                p.advance(LENGTH + dz);
            }
        } else {
            // Side by side: both are pushed apart.
            hit = 3;
            closing = p.speed - speed;
            int push = (2 * HALF_WIDTH - Math.abs(dl) >> 1) + 1;
            push = dl >= 0 ? push : -push;
            lateral += push;
            p.lateral -= push;
        }
        if (!fresh) {
            return;
        }
        hitCount++;
        lastHitIndex = type;
        knock();
        if (type == 2 && hit == 1 && closing > 90112 && p.hitState != 2) {
            // into the back of traffic 80 km/h faster than it: a wreck
            p.wreck();
            return;
        }
        if ((type == 1 || type == 3) && hit != 2) {
            // The player's blows wear the car down; when they pass stats[9] it is taken down.
            damage += 30 + (Math.abs(closing) * 36 / 10 >> 12) + (p.hitState == 2 ? 100 : 0);
            if (damage >= stats[9]) {
                wreck();
                if (type == 1 && targetIndex >= 0) {
                    racerProgress[targetIndex][0] = OUT;
                    targetIndex = -1;
                }
                Game.onCollision(this, 0);
                Game.startSlowMotion();
                return;
            }
        }
        if (type == 2 && p.hitState == 2) {
            // rammed off the road under nitro
            wreck();
        }
        Game.onCollision(this, hit);
    }

    /** A roadblock car gives way only to nitro; otherwise it stops the player, or wrecks it when fast. */
    private void hitBlock(Vehicle p, boolean fresh) {
        if (p.hitState == 2) {
            state = 3;
            crashTimer = 4096;
            Game.triggerEvent(6);
        } else if (p.speed > 90112) {
            p.wreck();
        } else {
            p.speed = 0;
            p.advance(z - p.z - LENGTH);
            if (fresh) {
                knock();
            }
        }
    }

    /** The car crashes: the player spins until finishRace, others until they leave the road. */
    private void wreck() {
        crashTimer = type == 0 ? 4096 : 8192;
        if (type == 0) {
            collided = true;
        } else {
            state = 3;
        }
        Game.startShake(4096, 4, 3, 3);
        playSoundEffect(7, 4096, false, 3);
    }

    /** A wrecked AI car spins to a stop and leaves; true while it does. */
    private boolean crashing(int delta) {
        if (state != 3) {
            return false;
        }
        speed -= speed * Math.min(delta * 2, 4096) >> 12;
        velocity = 0;
        crashTimer -= delta;
        if (crashTimer <= 0) {
            active = false;
        }
        return true;
    }

    /** Eases the speed toward target and steers toward the centre of its lane. */
    private void drive(int target, int delta) {
        int rate = acceleration > 0 ? acceleration : 24576;
        speed = speed < target ? Math.min(target, speed + (rate * delta >> 12)) : Math.max(target, speed - (rate * 2 * delta >> 12));
        lane = Math.max(firstLane(segment), Math.min(lastLane(segment), lane));
        velocity = Math.max(-800, Math.min(800, laneCentre(lane) - lateral << 2));
    }

    /** How far this car is ahead of other. */
    int gapTo(Vehicle other) {
        return z - other.z;
    }

    /** The bet-duel opponent is still to come while this is positive. */
    int pending() {
        return active || state >= 2 ? 0 : 1;
    }

    /** The player's shadow. */
    void drawBack() {
        if (project(slice()) > 0) {
            drawSet(shadowSprite, 0, screenX, screenY, 0);
        }
    }

    void drawFront() {
        int size = project(slice());
        if (size == 0) {
            return;
        }
        int turn = state == 3 || collided ? crashTimer >> 9 & 1 : 0;
        switch (type) {
            case 0:
                int y = screenY - bumpOffset;
                drawSet(bodySprite, collided ? 0 : Math.abs(steer), screenX, y, steer < 0 ? 1 : turn);
                if (!noDetailSprite && detailSprite != null) {
                    drawRecord(detailSprite, stats[10], phase >> 8, y);
                    drawRecord(detailSprite, stats[11], 0, y);
                }
                if (nitroTime > 0) {
                    drawSet(nitroSprite, Game.frameCount & 1, screenX, y, 0);
                }
                break;
            case 1:
                drawScaled(size == 4096 && Game.frames[1] != null ? 1 : 0, size, turn);
                break;
            case 2:
                drawScaled(2 + variant, size, turn);
                break;
            case 3:
            case 4:
                // The cop sheet shows the car in sets 0 to 3 at a quarter to full size.
                drawSet(copSprite, (size << 2) - 1 >> 12, screenX, screenY, turn);
                break;
            case 6:
                drawScaled(4, size, 0);
                break;
        }
        if (skidding || collided || state == 3) {
            drawSet(effectSprite, Game.frameCount & 1, screenX, screenY, 0);
        }
    }

    /** The helicopter over the road at slice 2, rising away in its last second. */
    void drawHelicopter() {
        if (Game.sliceWidth[2] != 0) {
            int y = Game.quadTopY[2] - 90 + (DataReader.sineTable[Game.frameCount << 7 & 2047] * 6 >> 12);
            drawSet(helicopterSprite, Game.frameCount & 1, Game.quadTopX[2] + (Game.sliceWidth[2] >> 1), y - Math.max(0, 4096 - crashTimer >> 4), 0);
        }
    }

    /** The slice of the road view this car stands in. */
    private int slice() {
        int relX = segment - Game.sliceSegments[0];
        return relX < 0 ? relX + Game.segmentCount : relX;
    }

    /**
     * Projects the car from the slice the road renderer built for its segment into screenX and
     * screenY; returns its size (4096 at the player's distance, smaller further on) or 0 when it
     * is not in front of the camera.
     */
    private int project(int slice) {
        if (slice < 0 || slice > 7) {
            return 0;
        }
        int depth = Game.sliceDepth[slice] + (Game.sliceDirDepth[slice] * segmentPos >> 12);
        if (depth < 100) {
            return 0;
        }
        int scale = (Game.focal << 12) / depth;
        screenX = 120 + ((Game.sliceX[slice] + (Game.sliceDirX[slice] * segmentPos >> 12) + lateral) * scale >> 12);
        screenY = Game.horizonY - ((Game.sliceY[slice] + (Game.sliceDirY[slice] * segmentPos >> 12) + height) * scale >> 12);
        return Math.max(1, Math.min(4096, (640 + Game.gravityTicks << 12) / depth));
    }

    private void drawScaled(int slot, int size, int transform) {
        if (Game.frames != null && slot < Game.frames.length && Game.frames[slot] != null) {
            Game.drawSpriteFrame(slot, size, screenX, screenY, transform);
        }
    }

    private static void drawSet(Sprite sprite, int set, int x, int y, int transform) {
        if (sprite != null) {
            sprite.drawFrame(Game.graphics, set, x, y, transform);
        }
    }

    private void drawRecord(Sprite sprite, int slot, int index, int y) {
        int count = sprite.getSlotKind(slot);
        if (count > 0) {
            sprite.drawRecord(Game.graphics, slot, index % count, screenX, y, 0);
        }
    }

    /** How far a car at this speed gets in delta. */
    private static int distance(int speed, int delta) {
        return (speed * 25 >> 10) * delta >> 12;
    }

    private static int laneWidth() {
        return Math.max(1, (Game.roadHalfWidth << 1) / Game.laneCount);
    }

    private static int laneCentre(int lane) {
        return -Game.roadHalfWidth + lane * laneWidth() + (laneWidth() >> 1);
    }

    private static int laneOf(int lateral) {
        return Math.max(0, Math.min(Game.laneCount - 1, (lateral + Game.roadHalfWidth) / laneWidth()));
    }

    /** Lanes closed on the left (bits 2-3 of the segment) and right (bits 4-5) are off the road. */
    private static int firstLane(int seg) {
        return Game.segmentLengths[seg] >> 2 & 3;
    }

    private static int lastLane(int seg) {
        return Math.max(firstLane(seg), Game.laneCount - 1 - (Game.segmentLengths[seg] >> 4 & 3));
    }

    private static int roadEdge(int seg, int side) {
        return side < 0 ? laneCentre(firstLane(seg)) - (laneWidth() >> 1) : laneCentre(lastLane(seg)) + (laneWidth() >> 1);
    }

    /** The countdown: the racer ahead waits on the grid. */
    static void updateCountdown(int delta) {
        if (Game.rivalCar != null && Game.gameMode != 5) {
            Game.rivalCar.updateRival(0);
        }
    }

    /** The player stands still and nothing is frozen any more, as at the start or after a wreck. */
    static void resetState() {
        Vehicle p = Game.player;
        p.speed = 0;
        p.velocity = 0;
        p.steer = 0;
        p.hitState = 0;
        freeze(false);
        gear = 1;
        hitCount = 0;
        lastHitIndex = -1;
        bumpTimer = 0;
        bumpOffset = 0;
    }

    /** Ends nitro, the boost view, skids and the helicopter. */
    static void resetEffects() {
        Vehicle p = Game.player;
        nitroTime = 0;
        p.skidding = false;
        if (p.effectLevel > 0) {
            p.effectLevel = 0;
        }
        if (p.viewMode > 1) {
            p.viewMode = 1;
            Game.boostTicks = 6144;
        }
        if (Game.helicopter != null) {
            Game.helicopter.active = false;
        }
    }

    /** The view after a respawn starts level, behind the player. */
    static void resetCamera() {
        Vehicle p = Game.player;
        Game.cameraLift = 0;
        Game.cameraYaw = 0;
        Game.cameraPitch = Game.segmentSlopes[p.segment];
        Game.cameraLateral = p.lateral;
    }

    /** A new start: the player on the grid for the countdown, the seven racers lined up ahead of it. */
    static void resetTraffic() {
        Vehicle p = Game.player;
        resetState();
        resetEffects();
        p.collided = false;
        p.crashTimer = 0;
        p.state = 0;
        p.lastState = 0;
        p.viewMode = 0;
        Game.boostTicks = 0;
        targetIndex = -1;
        int finish = (Game.lapCount + 1) * Game.segmentCount << 10;
        for (int i = 0; i < 7; i++) {
            racerProgress[i][0] = p.z + (7 - i) * 600;
            racerProgress[i][1] = finish;
        }
        if (Game.rivalCar != null) {
            Game.rivalCar.state = 0;
        }
    }

    /** The traffic car appears six segments ahead of the player in a random lane. */
    static void spawnTraffic() {
        Vehicle car = Game.trafficCar;
        Vehicle p = Game.player;
        if (car == null) {
            return;
        }
        car.setPosition(p.lap, p.segment, p.segmentPos, 6144 + DataReader.randomInt(0, 1024));
        car.lane = DataReader.randomInt(firstLane(car.segment), lastLane(car.segment) + 1);
        car.lateral = laneCentre(car.lane);
        car.variant = (byte) DataReader.randomInt(0, 2);
        car.direction = 0;
        car.stand();
        car.speed = car.stats[6] * 40960 / 36;
    }

    /** A cop comes up from two segments behind the player and chases it for 30 seconds. */
    static void spawnCop() {
        Vehicle cop = Game.copCar;
        Vehicle p = Game.player;
        if (cop == null || cop.active && cop.state == 3) {
            return;
        }
        if (!cop.active) {
            cop.setPosition(p.lap, p.segment, p.segmentPos, -2048);
            cop.lane = laneOf(p.lateral);
            cop.lateral = laneCentre(cop.lane);
            cop.damage = 0;
            cop.stand();
            cop.speed = p.speed;
        }
        cop.crashTimer = 122880;
    }

    /** The helicopter comes for eight seconds; while it is up, bonuses pay twice. */
    static void spawnHelicopter() {
        Game.helicopter.active = true;
        Game.helicopter.crashTimer = 32768;
    }

    /** Two cop cars block all lanes but one, seven segments ahead. */
    static void spawnBlockade() {
        Vehicle p = Game.player;
        int seg = (p.segment + 7) % Game.segmentCount;
        int open = DataReader.randomInt(firstLane(seg), lastLane(seg) + 1);
        int lane = firstLane(seg);
        for (int i = 0; i < 2; i++, lane++) {
            if (lane == open) {
                lane++;
            }
            if (lane > lastLane(seg)) {
                return;
            }
            Vehicle block = Game.roadblockCars[i];
            block.setPosition(p.lap, p.segment, p.segmentPos, 7 << 10);
            block.lateral = laneCentre(lane);
            block.stand();
        }
    }

    /** Stops the world while the wreck plays. */
    static void freezeTraffic() {
        freeze(true);
    }

    private static void freeze(boolean frozen) {
        Vehicle[] cars = {Game.player, Game.trafficCar, Game.rivalCar, Game.copCar, Game.escortCar, Game.roadblockCars[0], Game.roadblockCars[1]};
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                cars[i].frozen = frozen;
            }
        }
    }

    /**
     * Plays a sound on channel 1 at volume (Q12, 4096 loudest) unless the sound is off or an
     * effect of higher priority still plays.
     */
    static void playSoundEffect(int id, int volume, boolean loop, int priority) {
        if (!Game.musicEnabled || priority < soundPriority && DataReader.isPlaying(1)) {
            return;
        }
        soundPriority = priority;
        DataReader.setVolume(1, volume * 100 >> 12);
        DataReader.playSound(id, 1, loop ? 0 : 1);
    }

    /** Draws record time * n / total of the n in slot of sprite, the last one once time reaches total. */
    static void drawProgressive(Sprite sprite, int slot, int x, int y, int time, int total) {
        int count = sprite.getSlotKind(slot);
        if (count > 0) {
            sprite.drawRecord(Game.graphics, slot, Math.max(0, Math.min(count - 1, time * count / total)), x, y, 0);
        }
    }
}
