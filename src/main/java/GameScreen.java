import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    GameCanvas canvas;
    TileMap view;
    static Item[] items;
    Player player;
    Unit[] sprites;
    short[][] levelData;
    byte notifyTimer;
    public static final byte SPRITE_SIZE = 35;
    static byte[] itemCounts;
    static byte[] availableItems;
    static byte availableCount;
    static byte[] equipped;
    static byte[] upgradeLevels;
    public static final byte STATE_START = 0;
    public static final byte STATE_INIT = 0;
    byte stepCount;
    byte stepLimit;
    byte stage;
    Vector enemyBullets;
    Vector playerBullets;
    byte currentMap;
    static Random random;
    short[][] hudRects;
    byte animFrame;
    public static final byte STATE_PLAY = 4;
    public static final byte STATE_PAUSE = 2;
    public static final byte STATE_OVER = 6;
    public static final byte STATE_NONE = 0;
    public static final byte STATE_LOAD = 3;
    public static Vector animations;
    public static Vector popups;
    byte[][] iconRects;
    public static byte[][] projectileRects;
    public static byte[][] offsets;
    static int[] crcTable;
    RecordStore saveStore;
    public static final byte MAX_LEVEL = 99;
    public static final byte MODE_A = 0;
    public static final byte MODE_B = 1;
    public static final byte MODE_C = 2;
    static short[][] enemyProfiles;
    private static String[] strings;
    private static byte[] data;
    private int stringIndex = 0;
    private int frameDelay;
    private long runLimit;
    private static long elapsed;
    private static MIDlet midlet;
    private Image splash;
    private byte cipherTag = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long byteCount;
    private int bufferLen;
    private byte[] shaBuffer;
    private int[] shaWords;
    private static int unlocked;
    private static int checkValue0 = 1333439271;
    private static long checkValue1 = 1319798952;
    private static int checkValue2 = 3173050;
    private static long checkValue3 = 333655046;
    private static int checkValue4 = -1867857405;
    private static long checkValue5 = 285017570;
    private static int checkValue6 = 162494330;
    private static long checkValue7 = -1867857405;
    private static int checkValue8 = -1480140048;
    private static long checkValue9 = -1484669029;
    private static int checkValue10 = 1610905478;
    private static long checkValue11 = 162494330;
    private static int checkValue12 = 1610905478;
    private static long checkValue13 = -1938690742;
    private static int checkValue14 = 2041162680;
    private static long checkValue15 = -1484669029;
    private static int checkValue16 = 183730398;
    private static long checkValue17 = -126577053;
    private static int checkValue18 = -1357843586;
    private static long checkValue19 = -1757983097;

    static {
        strings = new String[20];
        data = new byte[2058];
        unlocked = 0;
        availableCount = 0;
        equipped = new byte[]{-1, -1, -1, -1, 0};
        upgradeLevels = new byte[]{0, -1, -1};
        random = new Random();
        animations = new Vector();
        popups = new Vector();
        projectileRects = new byte[][]{{0, 0, 22, 10}, {0, 10, 10, 22}, {10, 10, 17, 18}, {27, 0, 12, 12}};
        offsets = new byte[][]{{1, 11, 0, 0}, {0, 0, 1, 11}, {1, 6, 1, 7}};
        // CRC32 查找表
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                    continue;
                }
                value >>>= 1;
            }
            crcTable[i] = value;
        }
        try {
            InputStream stream = "".getClass().getResourceAsStream("/_bb");
            stream.read(data);
            stream.close();
        } catch (Exception exception) {
        }
    }

    public void checkStep(int type) {
        switch (this.stage) {
            case 1: {
                if (type != 0) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 3: {
                if (type != 3) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 6: {
                if (type != 4) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 10: {
                if (type != 5) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 12: {
                if (type != 8) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 15: {
                if (type != 9) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 17: {
                if (type != 10) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 19: {
                if (type != 13) break;
                this.advanceAfter(this.stepLimit);
                break;
            }
            case 21: {
                if (type != 14) break;
                this.advanceAfter(this.stepLimit);
            }
        }
    }

    public int stepDuration(int step) {
        int duration = 0;
        switch (step) {
            case 1: {
                duration = 10;
                break;
            }
            case 3: {
                duration = 10;
                break;
            }
            case 6: {
                duration = 1;
                break;
            }
            case 10: {
                duration = 15;
                break;
            }
            case 12: {
                duration = 20;
                break;
            }
            case 15: {
                duration = 1;
                break;
            }
            case 17: {
                duration = 20;
                break;
            }
            case 19: {
                duration = 20;
                break;
            }
            case 21: {
                duration = 1;
            }
        }

        return duration;
    }

    public void advanceAfter(int limit) {
        if (++this.stepCount >= limit) {
            this.advanceStep();
            this.stepCount = 0;
        }
    }

    public void advanceStep() {
        ++this.stage;
        this.stepLimit = (byte)this.stepDuration(this.stage);
        if (this.stage > 21) {
            GameCanvas.setState((byte) 18);
        } else {
            this.view.unlockDoors();
            this.notifyTimer = 30;
        }
    }

    public GameScreen() {
        this.notifyTimer = 0;
        this.stepCount = 0;
        this.stepLimit = 0;
        this.stage = -1;
        this.enemyBullets = new Vector();
        this.playerBullets = new Vector();
        this.currentMap = 0;
        this.hudRects = new short[][]{{0, 0, 11, 10}, {11, 0, 11, 10}, {22, 0, 11, 10}, {87, 0, 11, 10}, {33, 0, 11, 10},
                {44, 0, 11, 10}, {55, 4, 13, 5}, {68, 1, 6, 12}, {74, 1, 13, 12}, {0, 10, 59, 4}, {0, 14, 55, 4},
                {55, 14, 51, 4}, {0, 18, 101, 30}};
        this.animFrame = 0;
        this.iconRects = new byte[][]{{0, 0, 24, 31}, {24, 0, 23, 23}, {24, 23, 9, 10}, {33, 23, 16, 14}, {19, 33, 14, 8},
                {0, 31, 16, 6}};
        this.canvas = GameCanvas.instance;
        this.view = new TileMap(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, this);
        this.player = new Player(this);
        GameScreen.loadItems();
        availableItems = new byte[GameScreen.items.length];
        GameScreen.loadEnemyProfiles();
    }

    public void releaseKey() {
        this.player.checkStuck();
    }

    public void handleKey(int key) {
        this.player.handleKey(key);
    }

    public void loadEnemySprites(int set) {
        Unit.spriteRegions[set] = this.loadByteTable("e" + set + ".dat");
        Unit.bodyFrames[set] = this.loadByteTableCounted("ef" + set + ".dat");
        Unit.hitboxes[set] = this.loadByteTable("es" + set + ".dat");
    }

    public void updateSprites() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i].update();
            }
            return;
        }
    }

    public void paintSprites(Graphics graphics) {
        graphics.setFont(GameCanvas.smallFont);
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i].draw();
            }
            return;
        }
    }

    public static void drawShadow(int x, int y, int width, int height) {
        width += (GameMIDlet.frameCounter % 2 == 0 ? 0 : -2);
        height += (GameMIDlet.frameCounter % 2 == 0 ? 0 : -1);
        Painter.drawArc((byte) 2, x - width / 2, y + height / 2, width, height, 0, 360, true, 36, 0, y + 19);
    }

    public void paintGame(Graphics graphics, boolean drawPlayer) {
        graphics.translate(-TileMap.scrollX, -TileMap.scrollY);
        this.view.paint(graphics);
        if (drawPlayer) {
            this.player.draw();
        }
        this.drawStatusBar(graphics, TileMap.scrollX, TileMap.scrollY);
        this.drawStepCounter(TileMap.scrollX + GameCanvas.SCREEN_WIDTH, TileMap.scrollY + 21);
        this.drawTaskBanner(TileMap.scrollX + GameCanvas.SCREEN_WIDTH, TileMap.scrollY + 21);
        this.paintSprites(graphics);
        if (GameCanvas.currentState == 7) {
            // 遍历玩家弹药和敌方弹药，绘制并更新
            GameScreen.drawProjectiles(this.playerBullets);
            GameScreen.drawProjectiles(this.enemyBullets);
            // 绘制动画效果
            this.drawAnimations(graphics);
            // 绘制拾取物品等效果
            this.drawPopups(graphics);
        }
        // 检测玩家是否进出地图切换区域
        this.changeMap();
    }

    public void changeMap() {
        int index = 0;
        while (true) {
            if (index >= this.view.doorSpots.length) {
                return;
            }
            if (this.view.doorSpots[index][1] == this.currentMap && this.view.doorSpots[index][9] != 1 && Painter.overlaps(this.player.posX, this.player.posY, this.player.width, 10, this.view.doorSpots[index][2], this.view.doorSpots[index][3], this.view.doorSpots[index][4], this.view.doorSpots[index][5])) {
                break;
            }
            ++index;
        }
        short target = this.view.doorSpots[index][8];
        this.currentMap = (byte)this.view.doorSpots[target][1];
        this.player.posX = this.view.doorSpots[target][6];
        this.player.posY = this.view.doorSpots[target][7];
        GameCanvas.setState((byte) 15);
    }

    public void respawnEnemies() {
        if (this.currentMap == 12 || this.currentMap == 23 || this.currentMap == 33) {
            return;
        }
        if (this.sprites != null) {
            // 已阵亡且不在屏幕内的敌人重新生成
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].health > 0 || Painter.isVisible(this.levelData[i][0] - 10, this.levelData[i][1] + 5, 30, 35, 36)) continue;
                this.sprites[i].loadStats(this.levelData[i]);
            }
            return;
        }
    }

    public void updateGame() {
        // 检测是否处于对话框状态
        if (GameCanvas.inDialog) {
            return;
        }
        // 碰撞检测
        this.updateCollisions();
        // 敌人单位
        this.respawnEnemies();
        // 敌人动画
        this.updateSprites();
        // 玩家状态
        this.player.update();
        // 玩家拾取
        this.collectPickups();
        // 玩家弹幕
        GameScreen.moveProjectiles(this.playerBullets);
        // 敌人弹幕
        GameScreen.moveProjectiles(this.enemyBullets);
        // 地图定位
        this.view.centerView(this.player.posX + this.player.width / 2, this.player.posY);
        // 触发剧情
        this.checkStageEvents();
    }

    public void startScene(int group) {
        GameCanvas.lineIndex = 0;
        GameCanvas.dialogIndex = 0;
        GameCanvas.charsShown = 0;
        GameCanvas.dialogGroup = (byte)group;
        GameCanvas.inDialog = true;
        this.player.handleState((byte) 9);
    }

    public void checkStageEvents() {
        switch (this.currentMap) {
            case 0: {
                if (this.stage != -1) break;
                this.startScene(50);
                break;
            }
            case 12: {
                if (this.stage != 5) break;
                this.startScene(3);
                break;
            }
            case 20: {
                if (this.stage != 8) break;
                this.startScene(5);
                break;
            }
            case 21: {
                if (this.stage != 9) break;
                this.startScene(6);
                break;
            }
            case 23: {
                if (this.stage != 14) break;
                this.startScene(9);
                break;
            }
            case 33: {
                if (this.stage != 20) break;
                this.startScene(12);
                break;
            }
        }
    }

    public boolean checkInteractions() {
        if (GameCanvas.inDialog) {
            return true;
        }
        if (this.view.people == null) {
            return false;
        }
        for (int i = 0; i < this.view.people.length; ++i) {
            if (!Painter.overlaps(this.player.posX, this.player.posY, this.player.width, this.player.height, this.view.people[i][0], this.view.people[i][1], 22, 27)) continue;
            switch (this.view.people[i][2]) {
                case 0: {
                    switch (this.stage) {
                        case 0: {
                            this.startScene(0);
                            break;
                        }
                        case 2: {
                            this.startScene(1);
                            break;
                        }
                        case 4: {
                            this.startScene(2);
                            break;
                        }
                        case 7: {
                            this.startScene(4);
                            break;
                        }
                        case 11: {
                            this.startScene(7);
                            break;
                        }
                        case 13: {
                            this.startScene(8);
                            break;
                        }
                        case 16: {
                            this.startScene(10);
                            break;
                        }
                        case 18: {
                            this.startScene(11);
                            break;
                        }
                        default: {
                            this.startScene(20);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    this.startScene(21);
                    break;
                }
                case 2: {
                    this.startScene(22);
                    break;
                }
                case 3: {
                    this.startScene(23);
                    break;
                }
                case 4: {
                    this.startScene(24);
                    break;
                }
                case 5: {
                    this.startScene(25);
                    break;
                }
                case 6: {
                    this.startScene(51);
                }
            }

            return true;
        }
        return false;
    }

    private void checkPlayerHits() {
        if (this.player.health <= 0) {
            return;
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].health <= 0 || this.sprites[i].state != 10 || this.sprites[i].hitW <= 0 || !Painter.overlaps(this.player.posX, this.player.posY, this.player.width, this.player.height, this.sprites[i].posX + (this.sprites[i].facing == 0 ? this.sprites[i].width - this.sprites[i].hitLeft - this.sprites[i].hitW : this.sprites[i].hitLeft), this.sprites[i].posY + this.sprites[i].hitTop, this.sprites[i].hitW, this.sprites[i].hitH)) continue;
                this.player.takeDamage(this.sprites[i].level);
            }
        }
        for (int i = this.enemyBullets.size() - 1; i >= 0; --i) {
            int[] bullet = (int[])this.enemyBullets.elementAt(i);
            if (!Painter.overlaps(bullet[0], bullet[1], bullet[4], bullet[5], this.player.posX, this.player.posY, this.player.width, this.player.height)) continue;
            this.player.takeDamage(bullet[6]);
            this.enemyBullets.removeElementAt(i);
        }
    }

    private void checkSpriteCollisions() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].health <= 0) continue;
                switch (this.player.state) {
                    case 10:
                    case 13: {
                        if (this.player.boxWidth <= 0 || !Painter.overlaps(this.player.drawX, this.player.drawY, this.player.boxWidth, this.player.boxHeight, this.sprites[i].hitX, this.sprites[i].hitY, this.sprites[i].width + this.sprites[i].hitOffset + this.sprites[i].hitSize, this.sprites[i].height)) break;
                        if (GameScreen.equipped[0] == 6 || GameScreen.equipped[0] == 16 || GameScreen.equipped[0] == 26) {
                            int pushX = 0;
                            int pushY = 0;
                            switch (this.player.facing) {
                                case 0: {
                                    pushX = 10;
                                    break;
                                }
                                case 1: {
                                    pushY = -10;
                                    break;
                                }
                                case 2: {
                                    pushX = -10;
                                    break;
                                }
                                case 3: {
                                    pushY = 10;
                                }
                            }
                            this.sprites[i].move(pushX, pushY);
                        }
                        this.sprites[i].hit(this.player.attack);
                    }
                }

                for (int j = this.playerBullets.size() - 1; j >= 0; --j) {
                    int[] bullet = (int[])this.playerBullets.elementAt(j);
                    if (!Painter.overlaps(bullet[0], bullet[1], bullet[4], bullet[5], this.sprites[i].hitX, this.sprites[i].hitY, this.sprites[i].width + this.sprites[i].hitOffset + this.sprites[i].hitSize, this.sprites[i].height)) continue;
                    this.sprites[i].hit(bullet[6]);
                    this.playerBullets.removeElementAt(j);
                }
            }
            return;
        }
    }

    public void updateCollisions() {
        this.checkSpriteCollisions();
        this.checkPlayerHits();
    }

    final void drawStatusBar(Graphics graphics, int x, int y) {
        byte[] frameOffsetX = new byte[]{0, 0, 0, 2};
        byte[] frameOffsetY = new byte[]{0, 2, 0, 0};
        // 88 表示水平翻转的第 8 帧
        byte[] frames = new byte[]{88, 6, 8, 7};
        byte frame = frames[this.animFrame];
        Painter.drawSprite(16, x, y, this.hudRects[12], 20, (byte)0, 1000);
        Painter.drawSprite(16, x + 24, y + 18, this.hudRects[this.player.selectedAbility], 20, (byte)0, 1001);
        Painter.drawSprite(16, x + 23 + frameOffsetX[this.animFrame], y + 17 + frameOffsetY[this.animFrame], this.hudRects[frame == 88 ? 8 : frame], 20, frame == 88 ? (byte)1 : (byte)0, 1001);
        if (++this.animFrame == frames.length) {
            this.animFrame = 0;
        }
        Painter.drawSpriteRegion(16, x + 34, y + 10, 0, 10, 59 * this.player.health / this.player.maxHealth, 4, 20, (byte)0, 1000);
        Painter.drawSpriteRegion(16, x + 38, y + 18, 0, 14, 55 * this.player.mana / this.player.maxMana, 7, 20, (byte)0, 1000);
        Painter.drawSpriteRegion(16, x + 42, y + 24, 55, 14, 51 * this.player.charge / this.player.reserve, 7, 20, (byte)0, 1000);
    }

    public void drawStepCounter(int x, int y) {
        if (this.notifyTimer > 0) {
            return;
        }
        if (this.stepLimit > 0) {
            Painter.drawText((byte)4, this.stepCount + "/" + this.stepLimit, x, y, 24, 65280, 1001);
        }
    }

    public void drawTaskBanner(int x, int y) {
        if (this.notifyTimer > 0) {
            --this.notifyTimer;
            Painter.drawText((byte)4, "\u4efb\u52a1\u66f4\u65b0", x, y, 24, this.notifyTimer % 2 == 0 ? 16776960 : 16777215, 1001);
        }
    }

    public void loadStep(byte step) {
        switch (step) {
            case 0: {
                this.notifyTimer = 0;
                animations.removeAllElements();
                popups.removeAllElements();
                Painter.clear();
                this.player.resetState(this.currentMap);
                break;
            }
            case 1: {
                this.view.loadStage(this.currentMap);
                break;
            }
            case 2: {
                this.loadEnemies(this.currentMap);
            }
        }
    }

    public void drawAnimations(Graphics graphics) {
        for (int i = animations.size() - 1; i >= 0; --i) {
            int[] anim = (int[])animations.elementAt(i);
            int image = -1;
            byte[] frameOrder = null;
            byte[][] frameRects = null;
            byte[] offsetY = null;
            byte[] offsetX = null;
            byte[] flippedOffsetX = null;
            int layerOffset = 50;
            switch (anim[3]) {
                case 0: {
                    frameRects = new byte[][]{{8, 0, 3, 4}, {0, 0, 8, 7}, {11, 0, 9, 10}};
                    frameOrder = new byte[]{0, 0, 1, 2, 2};
                    offsetY = new byte[]{0, 0, 0, 0, 0};
                    offsetX = new byte[]{0, 0, 0, 0, 0};
                    flippedOffsetX = new byte[]{0, 0, 0, 0, 0};
                    image = 58;
                    layerOffset = 20;
                    break;
                }
                case 4: {
                    frameRects = new byte[][]{{0, 0, 17, 15}, {17, 0, 17, 15}};
                    frameOrder = new byte[]{0, 1};
                    offsetY = new byte[]{0, 0};
                    offsetX = new byte[]{0, 0};
                    flippedOffsetX = new byte[]{0, 0};
                    image = 13;
                    break;
                }
                case 6: {
                    frameRects = new byte[][]{{0, 0, 10, 10}, {10, 0, 9, 10}, {19, 0, 7, 10}, {26, 0, 2, 10}, {0, 10, 12, 3}};
                    frameOrder = new byte[]{2, 2, 3, 3, 0, 0, 1, 1, 3, 3};
                    offsetY = new byte[]{0, 0, -9, -9, -15, -15, -9, -9, 0, 0};
                    offsetX = new byte[]{0, 0, 2, 2, -1, -1, -1, -1, 2, 2};
                    flippedOffsetX = new byte[]{0, 0, 3, 3, -2, -2, -1, -1, 3, 3};
                    image = 60;
                    Painter.drawSprite(image, anim[0] - 2, anim[1] + 3, frameRects[4], 36, (byte)0, anim[1] + 16);
                    break;
                }
                case 3: {
                    if (anim[2] == 3) {
                        ++anim[2];
                        continue;
                    }
                    frameRects = new byte[][]{{0, 0, 14, 23}, {14, 0, 14, 27}, {28, 0, 14, 26}};
                    frameOrder = new byte[]{0, 1, 2, 0, 0, 1, 2};
                    offsetY = new byte[]{0, 0, 0, 0, 0, 0, 0};
                    offsetX = new byte[]{0, 0, 0, 0, 0, 0, 0};
                    flippedOffsetX = new byte[]{0, 0, 0, 0, 0, 0, 0};
                    image = 59;
                    break;
                }
                case 2: {
                    byte[] rise = new byte[]{-12, -24, -36};
                    GameScreen.drawNumber((byte)35, anim[5], anim[0], anim[1] + rise[anim[2]], 0, 0, anim[1] + 20);
                    if (++anim[2] == rise.length) {
                        animations.removeElementAt(i);
                    }
                    continue;
                }
                default: {
                    break;
                }
            }
            Painter.drawSprite(image, anim[0] + (anim[4] == 0 ? offsetX[anim[2]] : flippedOffsetX[anim[2]]), anim[1] + offsetY[anim[2]], frameRects[frameOrder[anim[2]]], 32 | 4, anim[4] == 0 ? (byte)0 : (byte)1, anim[1] + layerOffset);
            if (++anim[2] != frameOrder.length) continue;
            animations.removeElementAt(i);
        }
    }

    public static void addAnimation(int x, int y, int type, int flip, int value) {
        animations.addElement(new int[]{x, y, 0, type, flip, value});
    }

    public static void addPopup(int x, int y, int type) {
        popups.addElement(new int[]{x, y, 0, type});
    }

    public void drawPopups(Graphics graphics) {
        for (int i = popups.size() - 1; i >= 0; --i) {
            int[] popup = (int[])popups.elementAt(i);
            if (popup[2] < 30 || popup[2] % 2 == 0) {
                Painter.drawSpriteRegion(18, popup[0], popup[1], 11 * popup[3], 0, 11, 11, 32 | 4, (byte)0, popup[1]);
            }
            GameScreen.drawShadow(popup[0] + 5, popup[1], 9, 4);
            if (++popup[2] <= 50) continue;
            popups.removeElementAt(i);
        }
    }

    public void collectPickups() {
        for (int i = GameScreen.popups.size() - 1; i >= 0; --i) {
            int[] popup = (int[])GameScreen.popups.elementAt(i);
            if (!Painter.overlaps(this.player.posX, this.player.posY, this.player.width, this.player.height, popup[0], popup[1], 11, 11)) continue;
            if (popup[3] == 0) {
                this.player.mana += this.player.maxMana * 6 / 10;
                this.player.mana = (short)Math.min(this.player.mana, this.player.maxMana);
            } else {
                this.player.health += this.player.maxHealth * 6 / 10;
                this.player.health = (short)Math.min(this.player.health, this.player.maxHealth);
            }
            GameScreen.popups.removeElementAt(i);
        }
    }

    private void drawIcon(int x, int y, int type, boolean flipped) {
        byte[] parts = null;
        switch (type) {
            case 0: {
                parts = new byte[]{2, 4, -26, 11, 0, 0, 0, 0, 0, 0};
                break;
            }
            case 1: {
                parts = new byte[]{1, 8, -8, 3, 0, 4, 12, -30, 8, 0, 4, 0, -37, 20, 0, 3, 13, -39, 5, 0, 4, 20, -37, 0, 1, 2, 4, -51, 21, 0, 5, 12, 0, 6, 0};
                break;
            }
            case 2: {
                parts = new byte[]{5, 15, -1, 7, 0, 4, 11, -10, 13, 0, 4, 3, -17, 21, 0, 4, 24, -17, 0, 0, 3, 18, -19, 4, 0, 2, 0, -28, 29, 0, 4, 15, 0, 9, 1};
                break;
            }
            case 3: {
                parts = new byte[]{5, 10, -9, 13, 0, 4, 14, 0, 11, 0, 4, 9, -16, 16, 1, 3, 15, -6, 8, 0, 4, 25, -7, 0, 0, 2, 0, -20, 30, 0, 4, 1, -4, 24, 0};
                break;
            }
            case 4: {
                parts = new byte[]{5, 13, -2, 16, 0, 4, 16, 0, 15, 0, 4, 31, -4, 0, 1, 3, 19, -8, 10, 0, 4, 2, -7, 29, 0, 4, 7, -15, 24, 1, 2, 0, -9, 36, 0};
                break;
            }
            case 5: {
                parts = new byte[]{5, 14, -3, 19, 0, 4, 19, 0, 16, 0, 4, 35, -4, 0, 0, 4, 2, -11, 33, 0, 4, 10, -16, 25, 1, 3, 23, -15, 10, 0, 2, 0, -18, 40, 0};
                break;
            }
            case 7: {
                return;
            }
        }
        // 每 5 字节描述一个部件：帧号、x、y、翻转时的 x、是否翻转
        int index = 0;
        while (index < parts.length) {
            Painter.drawSprite(2, x + parts[index + (flipped ? 3 : 1)], y + parts[index + 2], this.iconRects[parts[index]], 32 | 4, parts[index + 4] == 1 ? (byte)0 : (byte)1, y + 18);
            index += 5;
        }
    }

    public void spawnBullets(Character shooter, int pattern) {
        int centerX = shooter.posX + shooter.width / 2;
        int centerY = shooter.posY - 5;
        byte direction = shooter.facing;
        byte[][] muzzle = new byte[][]{{20, 0}, {0, -20}, {-20, 0}, {0, 20}, {14, -14}, {-14, -14}, {-14, 14}, {14, 14}};
        switch (pattern) {
            case 0: {
                this.addBullet(centerX + muzzle[direction][0] - 5, centerY + muzzle[direction][1] + 5, direction, 10, 10, 10, shooter.level, shooter == this.player ? this.playerBullets : this.enemyBullets);
                break;
            }
            case 1: {
                for (int i = 0; i < 3; ++i) {
                    this.addBullet(centerX + muzzle[direction][0] - 5 + (i - 1) * (direction % 2 == 0 ? 0 : 30), centerY + muzzle[direction][1] + 5 + (i - 1) * (direction % 2 == 1 ? 0 : 30), direction, 10, 10, 10, shooter.level, shooter == this.player ? this.playerBullets : this.enemyBullets);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < muzzle.length; ++i) {
                    this.addBullet(centerX + muzzle[i][0] - 5, centerY + muzzle[i][1] + 5, i, 10, 10, 10, shooter.level, shooter == this.player ? this.playerBullets : this.enemyBullets);
                }
            }
        }
    }

    public void addBullet(int x, int y, int direction, int speed, int width, int height, int damage, Vector vector) {
        int[] bullet = new int[8];
        bullet[0] = x;
        bullet[1] = y;
        bullet[2] = direction;
        bullet[3] = speed;
        bullet[4] = width;
        bullet[5] = height;
        bullet[6] = damage;
        bullet[7] = 0;
        vector.addElement(bullet);
    }

    public static final void drawProjectiles(Vector vector) {
        int frame = 0;
        int transform = 0;
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            int[] bullet = (int[])vector.elementAt(i);
            byte offsetX = 0;
            byte offsetY = 0;
            switch (bullet[2]) {
                case 0: {
                    frame = 0;
                    transform = 1;
                    offsetX = offsets[frame][1];
                    offsetY = offsets[frame][3];
                    break;
                }
                case 1: {
                    frame = 1;
                    transform = 0;
                    offsetX = offsets[frame][0];
                    offsetY = offsets[frame][3];
                    break;
                }
                case 2: {
                    frame = 0;
                    transform = 0;
                    offsetX = offsets[frame][0];
                    offsetY = offsets[frame][3];
                    break;
                }
                case 3: {
                    frame = 1;
                    transform = 2;
                    offsetX = offsets[frame][0];
                    offsetY = offsets[frame][2];
                    break;
                }
                case 4: {
                    frame = 2;
                    transform = 1;
                    offsetX = offsets[frame][1];
                    offsetY = offsets[frame][3];
                    break;
                }
                case 5: {
                    frame = 2;
                    transform = 0;
                    offsetX = offsets[frame][0];
                    offsetY = offsets[frame][3];
                    break;
                }
                case 6: {
                    frame = 2;
                    transform = 2;
                    offsetX = offsets[frame][0];
                    offsetY = offsets[frame][2];
                    break;
                }
                case 7: {
                    frame = 2;
                    transform = 3;
                    offsetX = offsets[frame][1];
                    offsetY = offsets[frame][2];
                }
            }
            Painter.drawSprite(56, bullet[0] - offsetX, bullet[1] + offsetY, projectileRects[frame], 32 | 4, (byte)transform, bullet[1] + 50);
            ++bullet[7];
        }
    }

    public static final void moveProjectiles(Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            int[] bullet = (int[])vector.elementAt(i);
            switch (bullet[2]) {
                case 0: {
                    bullet[0] += bullet[3];
                    break;
                }
                case 1: {
                    bullet[1] -= bullet[3];
                    break;
                }
                case 2: {
                    bullet[0] -= bullet[3];
                    break;
                }
                case 3: {
                    bullet[1] += bullet[3];
                    break;
                }
                case 4: {
                    bullet[0] += bullet[3] * 7 / 10;
                    bullet[1] -= bullet[3] * 7 / 10;
                    break;
                }
                case 5: {
                    bullet[0] -= bullet[3] * 7 / 10;
                    bullet[1] -= bullet[3] * 7 / 10;
                    break;
                }
                case 6: {
                    bullet[0] -= bullet[3] * 7 / 10;
                    bullet[1] += bullet[3] * 7 / 10;
                    break;
                }
                case 7: {
                    bullet[0] += bullet[3] * 7 / 10;
                    bullet[1] += bullet[3] * 7 / 10;
                }
            }
            if (bullet[7] != 7) continue;
            vector.removeElement(bullet);
        }
    }

    public void resolveOverlap(Character character, Character other, byte moveX, byte moveY) {
        if (!Painter.overlaps(character.posX, character.posY, character.width, 10, other.posX, other.posY, other.width, 10)) {
            return;
        }
        if (moveX < 0) {
            character.posX = other.posX + other.width + 1;
            return;
        }
        if (moveX > 0) {
            character.posX = other.posX - character.width - 1;
            return;
        }
        if (moveY < 0) {
            character.posY = other.posY + 10 + 1;
            return;
        }
        if (moveY > 0) {
            character.posY = other.posY - 10 - 1;
            return;
        }
    }

    public void resolveEnemyOverlaps(byte moveX, byte moveY) {
        if (this.sprites == null) {
            return;
        }
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i].health <= 0 || !Painter.isVisible(this.sprites[i].posX, this.sprites[i].posY, this.sprites[i].width + 10, this.sprites[i].height + 10, 36)) continue;
            this.resolveOverlap(this.player, this.sprites[i], moveX, moveY);
        }
    }

    public static void drawNumber(byte image, int value, int x, int y, int spacing, int align, int layer) {
        int digitCount = 0;
        int[] digits = new int[10];
        do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
        } while (value > 0);
        int digitWidth = Painter.getImage(image).getWidth() / 10;
        int height = Painter.getImage(image).getHeight();
        switch (align) {
            case 0: {
                for (int i = digitCount - 1; i >= 0; --i) {
                    Painter.drawSpriteRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, height, 36, (byte)0, layer);
                    x += spacing + digitWidth;
                }
                break;
            }
            case 1: {
                for (int i = 0; i <= digitCount - 1; ++i) {
                    Painter.drawSpriteRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, height, 40, (byte)0, layer);
                    x -= spacing + digitWidth;
                }
            }
        }

    }

    public static short[][] loadShortTable(String name) {
        String path = "/" + name;
        DataInputStream dataInputStream = new DataInputStream(GameScreen.openResource("".getClass(), path));
        short[][] table = null;
        try {
            short rows = dataInputStream.readShort();
            short columns = dataInputStream.readShort();
            table = new short[rows][columns];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    table[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            return table;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return table;
        }
    }

    public byte[][] loadByteTable(String name) {
        DataInputStream dataInputStream = new DataInputStream(GameScreen.openResource(this.getClass(), name));
        byte[][] table = null;
        try {
            byte rows = dataInputStream.readByte();
            table = new byte[rows][4];
            for (int i = 0; i < rows; ++i) {
                table[i][0] = dataInputStream.readByte();
                table[i][1] = dataInputStream.readByte();
                table[i][2] = dataInputStream.readByte();
                table[i][3] = dataInputStream.readByte();
            }
            dataInputStream.close();
            return table;
        }
        catch (IOException iOException) {
            System.out.println("error");
            iOException.printStackTrace();
            return table;
        }
    }

    public byte[][] loadByteTableCounted(String name) {
        InputStream inputStream = GameScreen.openResource(this.getClass(), name);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[][] table = null;
        try {
            table = new byte[Painter.toUnsigned(dataInputStream.readByte())][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[Painter.toUnsigned(dataInputStream.readByte()) * 5];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            return table;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return table;
        }
    }

    public Image loadImage(int index, int channel0, int channel1, int channel2) {
        try {
            String path = "/images/" + Painter.imageNames[index] + ".png";
            InputStream inputStream = GameScreen.openResource("".getClass(), path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            inputStream.close();
            byte[] png = byteArrayOutputStream.toByteArray();
            GameScreen.decryptImage(png, channel0, channel1, channel2);
            return Image.createImage(png, 0, png.length);
        }
        catch (Exception exception) {
            return null;
        }
    }

    // 按给定顺序交换 PLTE 调色板的颜色通道，并重新计算该块的 CRC
    private static void decryptImage(byte[] png, int channel0, int channel1, int channel2) {
        try {
            int pos = 33;
            int length = ((png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16 | (png[pos + 2] & 255) << 8 | png[pos + 3] & 255) & ~0;
            pos += 8;
            for (int p = pos; p < pos + length; p += 3) {
                int red = png[p] & 255;
                int green = png[p + 1] & 255;
                int blue = png[p + 2] & 255;
                int[] color = new int[]{red, green, blue};
                png[p] = (byte)color[channel0];
                png[p + 1] = (byte)color[channel1];
                png[p + 2] = (byte)color[channel2];
            }
            int crcPos = 41 + length;
            long crc = GameScreen.crc32(png, 37, crcPos - 37);
            png[crcPos] = (byte)(crc >>> 24 & 255);
            png[crcPos + 1] = (byte)(crc >>> 16 & 255);
            png[crcPos + 2] = (byte)(crc >>> 8 & 255);
            png[crcPos + 3] = (byte)(crc & 255);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    static long crc32(byte[] bytes, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 255] ^ crc >>> 8;
        }

        return (long)(crc ^ -1) & 4294967295L;
    }

    // 近距离攻击，中距离追击，否则巡逻
    public static void updateEnemyAI(Character character, Character target) {
        if (!Painter.isVisible(character.posX - 20, character.posY + 20, character.width + 40, character.height + 40, 36)) {
            return;
        }
        switch (character.state) {
            case 10:
            case 14:
            case 16: {
                return;
            }
        }
        int x = character.posX + character.width / 2;
        int targetX = target.posX + target.width / 2;
        int y = character.posY - 5;
        int targetY = target.posY - 5;
        if (Math.abs(x - targetX) < character.attackPower && Math.abs(y - targetY) < character.attackPower) {
            character.handleState((byte) 10);
            if (Math.abs(x - targetX) < Math.abs(y - targetY)) {
                character.setAnimation((byte)(y < targetY ? 3 : 1));
            } else {
                character.setAnimation((byte)(x < targetX ? 0 : 2));
            }
        } else if (Math.abs(x - targetX) < character.moveSpeed && Math.abs(y - targetY) < character.moveSpeed) {
            character.handleState((byte) 23);
            if (Math.abs(x - targetX) < Math.abs(y - targetY)) {
                character.setAnimation((byte)(y < targetY ? 3 : 1));
                character.kind = (byte)(x < targetX ? 0 : 2);
            } else {
                character.setAnimation((byte)(x < targetX ? 0 : 2));
                character.kind = (byte)(y < targetY ? 3 : 1);
            }
        } else {
            switch (character.state) {
                case 9: {
                    if (character.counter <= 4) break;
                    character.handleState((byte) 23);
                    character.setAnimation((byte)((random.nextInt() >>> 1) % 4));
                    break;
                }
                case 23: {
                    if (character.counter != 30) break;
                    character.handleState((byte) 9);
                }
            }
        }
    }

    public static void updateEnemyAIAlt(Character character, Character target) {
        if (!Painter.isVisible(character.posX - 20, character.posY + 20, character.width + 40, character.height + 40, 36)) {
            return;
        }
        switch (character.state) {
            case 10:
            case 14:
            case 16: {
                return;
            }
        }
        int x = character.posX + character.width / 2;
        int targetX = target.posX + target.width / 2;
        int y = character.posY - 5;
        int targetY = target.posY - 5;
        if (Math.abs(x - targetX) <= character.attackPower && Math.abs(y - targetY) <= 10 || Math.abs(x - targetX) < 10 && Math.abs(y - targetY) < character.attackPower) {
            character.handleState((byte) 16);
            if (Math.abs(x - targetX) < Math.abs(y - targetY)) {
                character.setAnimation((byte)(y < targetY ? 3 : 1));
            } else {
                character.setAnimation((byte)(x < targetX ? 0 : 2));
            }
        } else if (Math.abs(x - targetX) < character.moveSpeed && Math.abs(y - targetY) < character.moveSpeed) {
            character.handleState((byte) 23);
            if (Math.abs(x - targetX) > character.attackPower) {
                character.setAnimation((byte)(x < targetX ? 0 : 2));
                character.kind = (byte)(y < targetY ? 3 : 1);
            } else if (Math.abs(y - targetY) > character.attackPower) {
                character.setAnimation((byte)(y < targetY ? 3 : 1));
                character.kind = (byte)(x < targetX ? 0 : 2);
            } else if (Math.abs(x - targetX) < Math.abs(y - targetY)) {
                character.setAnimation((byte)(x < targetX ? 0 : 2));
                character.kind = (byte)(y < targetY ? 3 : 1);
            } else {
                character.setAnimation((byte)(y < targetY ? 3 : 1));
                character.kind = (byte)(x < targetX ? 0 : 2);
            }
        } else {
            switch (character.state) {
                case 9: {
                    if (character.counter <= 4) break;
                    character.handleState((byte) 23);
                    character.setAnimation((byte)((random.nextInt() >>> 1) % 4));
                    break;
                }
                case 23: {
                    if (character.counter != 30) break;
                    character.handleState((byte) 9);
                }
            }
        }
    }

    private void deleteSave() {
        try {
            this.saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RecordStore.deleteRecordStore("hero");
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void openSave() {
        try {
            this.saveStore = RecordStore.openRecordStore("hero", true);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void saveGame() {
        this.deleteSave();
        this.openSave();
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.currentMap);
            dataOutputStream.writeByte(this.stage);
            dataOutputStream.writeByte(this.stepCount);
            dataOutputStream.writeByte(this.stepLimit);
            dataOutputStream.writeShort(this.player.level);
            dataOutputStream.writeShort(this.player.exp);
            dataOutputStream.writeShort(this.player.posX);
            dataOutputStream.writeShort(this.player.posY);
            dataOutputStream.writeShort(this.player.charge);
            dataOutputStream.writeShort(this.player.health);
            dataOutputStream.writeShort(this.player.mana);
            dataOutputStream.writeShort(this.player.strength);
            dataOutputStream.writeShort(this.player.maxMana);
            dataOutputStream.writeInt(this.player.money);
            dataOutputStream.writeShort(this.player.reserve);
            dataOutputStream.writeShort(this.player.vitality);
            dataOutputStream.writeShort(this.player.toughness);
            dataOutputStream.writeShort(this.player.statPoints);
            dataOutputStream.writeShort(this.player.maxHealth);
            dataOutputStream.writeShort(this.player.attack);
            dataOutputStream.writeShort(this.player.defense);
            dataOutputStream.write(itemCounts);
            dataOutputStream.write(equipped);
            dataOutputStream.write(upgradeLevels);
            byte[] record = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            this.saveStore.addRecord(record, 0, record.length);
            this.saveStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            try {
                this.saveStore.closeRecordStore();
            }
            catch (Exception exception2) {
            }
            exception.printStackTrace();
            return;
        }
    }

    public boolean loadGame() {
        this.openSave();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.saveStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.currentMap = dataInputStream.readByte();
            this.stage = dataInputStream.readByte();
            this.stepCount = dataInputStream.readByte();
            this.stepLimit = dataInputStream.readByte();
            this.player.level = dataInputStream.readShort();
            this.player.exp = dataInputStream.readShort();
            this.player.posX = dataInputStream.readShort();
            this.player.posY = dataInputStream.readShort();
            this.player.charge = dataInputStream.readShort();
            this.player.health = dataInputStream.readShort();
            this.player.mana = dataInputStream.readShort();
            this.player.strength = dataInputStream.readShort();
            this.player.maxMana = dataInputStream.readShort();
            this.player.money = dataInputStream.readInt();
            this.player.reserve = dataInputStream.readShort();
            this.player.vitality = dataInputStream.readShort();
            this.player.toughness = dataInputStream.readShort();
            this.player.statPoints = dataInputStream.readShort();
            this.player.maxHealth = dataInputStream.readShort();
            this.player.attack = dataInputStream.readShort();
            this.player.defense = dataInputStream.readShort();
            dataInputStream.read(itemCounts);
            dataInputStream.read(equipped);
            dataInputStream.read(upgradeLevels);
            byteArrayInputStream.close();
            dataInputStream.close();
            this.saveStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            try {
                this.saveStore.closeRecordStore();
            }
            catch (Exception exception2) {
            }
            exception.printStackTrace();
            return false;
        }
    }

    public static void loadItems() {
        try {
            String path = "/item.dat";
            DataInputStream dataInputStream = new DataInputStream(GameScreen.openResource("".getClass(), path));
            short count = dataInputStream.readShort();
            items = new Item[count];
            for (int i = 0; i < count; ++i) {
                byte id = dataInputStream.readByte();
                byte[] nameBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(nameBytes);
                String name = new String(nameBytes, "UTF-8");
                byte[] descriptionBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(descriptionBytes);
                String description = new String(descriptionBytes, "UTF-8");
                byte category = dataInputStream.readByte();
                short price = dataInputStream.readShort();
                byte quality = dataInputStream.readByte();
                short attack = dataInputStream.readShort();
                short defense = dataInputStream.readShort();
                short maxHealth = dataInputStream.readShort();
                short heal = dataInputStream.readShort();
                short duration = dataInputStream.readShort();
                GameScreen.items[i] = new Item(id, name, description, category, price, quality, attack, defense, maxHealth, heal, duration);
            }
            dataInputStream.close();
            return;
        }
        catch (Exception exception) {
            System.out.println("Load item error");
            return;
        }
    }

    public void buildItemList(int mode, int category) {
        availableCount = 0;
        switch (mode) {
            case 0: {
                for (int i = 0; i < GameScreen.items.length; ++i) {
                    if (GameScreen.items[i].category != category) continue;
                    GameScreen.availableItems[availableCount] = (byte)i;
                    ++availableCount;
                }
                return;
            }
            case 1: {
                for (int i = 0; i < itemCounts.length; ++i) {
                    if (GameScreen.items[i].category == 4 || itemCounts[i] <= 0) continue;
                    GameScreen.availableItems[availableCount] = (byte)i;
                    ++availableCount;
                }
                return;
            }
            case 2: {
                for (int i = 0; i < itemCounts.length; ++i) {
                    if (GameScreen.items[i].category != category || itemCounts[i] <= 0) continue;
                    GameScreen.availableItems[availableCount] = (byte)i;
                    ++availableCount;
                }
            }
        }

    }

    public static void addItemCount(int index, int amount) {
        GameScreen.itemCounts[index] = (byte)Math.min(itemCounts[index] + amount, 99);
    }

    public void removeItemCount(int index, int amount) {
        itemCounts[index] = (byte)Math.max(itemCounts[index] - amount, 0);
        if (itemCounts[index] <= 0) {
            this.buildItemList(1, 0);
        }
    }

    public void equipItem(int index) {
        if (this.player.strength < items[index].quality) {
            return;
        }
        byte category = items[index].category;
        equipped[category] = (byte)index;
        if (GameScreen.items[index].category == 4) {
            this.player.selectedAbility = (byte) (index / 3);
        } else {
            this.applyItemStats(true, index);
        }
        GameScreen.itemCounts[index] = (byte)(itemCounts[index] - 1);
    }

    public void unequipItem(int slot) {
        byte index = equipped[slot];
        if (index != -1) {
            if (items[index].category != 4) this.applyItemStats(false, index);
            GameScreen.itemCounts[index] = (byte)Math.min(itemCounts[index] + 1, 99);
        }
        equipped[slot] = -1;
    }

    public void sellItem(int index, int amount) {
        int value = items[index].price / 2 * amount;
        this.player.money = Math.min(this.player.money + value, 999999999);
        this.removeItemCount(index, amount);
    }

    public void buyItem(int index, int amount) {
        int cost = items[index].price * amount;
        if (this.player.money < cost) {
            return;
        }
        if (items[index].category == 4) {
            if (index % 3 <= upgradeLevels[index / 3]) {
                return;
            }
            if (index % 3 != 0) {
                for (int i = 0; i < 3; ++i) {
                    GameScreen.itemCounts[index / 3 * 3 + i] = 0;
                }
            }
            GameScreen.upgradeLevels[index / 3] = (byte)(index % 3);
            this.player.money -= cost;
            GameScreen.addItemCount(index, amount);
            if (this.player.selectedAbility == index / 3) {
                GameScreen.equipped[4] = -1;
                this.equipItem(index);
            }
        } else {
            this.player.money -= cost;
            GameScreen.addItemCount(index, amount);
        }
    }

    public void applyItemStats(boolean add, int index) {
        byte sign = (byte)(add ? 1 : -1);
        this.player.attack += sign * items[index].attack;
        this.player.defense += sign * items[index].defense;
        this.player.maxHealth += sign * items[index].maxHealth;
    }

    public static void loadEnemyProfiles() {
        enemyProfiles = GameScreen.loadShortTable("emyPro.dat");
    }

    public void loadEnemies(byte map) {
        this.levelData = null;
        this.sprites = null;
        if (map == 0) {
            return;
        }
        this.levelData = GameScreen.loadShortTable("p" + map + ".dat");
        this.sprites = new Unit[this.levelData.length];
        for (int i = 0; i < this.levelData.length; ++i) {
            this.sprites[i] = new Unit(this);
            this.sprites[i].loadStats(this.levelData[i]);
        }
        switch (this.currentMap) {
            case 12: {
                if (this.stage <= 6) break;
                this.sprites[0].health = 0;
                break;
            }
            case 23: {
                if (this.stage <= 15) break;
                this.sprites[0].health = 0;
                break;
            }
            case 33: {
                if (this.stage <= 21) break;
                this.sprites[0].health = 0;
            }
        }

    }

    private void rc4Init(byte[] key) {
        int n;
        for (n = 0; n < 256; ++n) {
            this.rc4State[n] = (byte)n;
        }
        n = 0;
        for (int i = 0; i < 256; ++i) {
            byte swap;
            n = n + this.rc4State[i] + key[i % key.length] & 255;
            swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[n];
            this.rc4State[n] = swap;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    private static final int hashName(String string) {
        int hash = 147;
        byte[] bytes = string.getBytes();
        try {
            int index = bytes.length;
            while (index > 0) {
                hash = hash * 147 ^ bytes[--index];
            }
            return hash;
        }
        catch (Exception exception) {
            return hash;
        }
    }

    public static long currentTime() {
        if (unlocked < 1) {
            return 0;
        }
        return System.currentTimeMillis();
    }

    public static InputStream openResource(Class<?> clazz, String resultBase) {
        if (unlocked < 1) {
            return null;
        }
        if (clazz != null) {
            return clazz.getResourceAsStream(resultBase);
        }
        if (!resultBase.startsWith("/")) {
            resultBase = "/" + resultBase;
        }
        Class<?> clazz2 = "".getClass();
        return clazz2.getResourceAsStream(resultBase);
    }

    private String decodeString(String string) {
        char[] chars = new char[string.length()];
        string.getChars(0, string.length(), chars, 0);
        char c = '\u0000';
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char)((chars[i] - 1 ^ c) & '\uffff');
            ++c;
        }
        return new String(chars);
    }

    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        for (int k = 0; k < length; ++k) {
            byte swap;
            i = i + 1 & 255;
            j = j + this.rc4State[i] & 255;
            swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
            output[outputOffset + k] = (byte)(input[inputOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 255]);
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    private final void sha1Init() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = -1009589776;
        this.byteCount = 0L;
        this.bufferLen = 0;
        this.shaBuffer = new byte[64];
        this.shaWords = new int[80];
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    private void sha1Block(byte[] block, int offset) {
        int t;
        int[] words = this.shaWords;
        for (t = 0; t < 16; ++t) {
            words[t] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            offset += 4;
        }
        for (t = 16; t < 80; ++t) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        t = 0;
        while (t < 20) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~ b & d) + e + words[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 60) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        this.sha1H0+= a;
        this.sha1H1+= b;
        this.sha1H2+= c;
        this.sha1H3+= d;
        this.sha1H4+= e;
        this.byteCount+= 512;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] buffer = this.shaBuffer;
        if (buffer != null) {
            int position = this.bufferLen;
            long bitCount = this.byteCount + ((long)(position << 3));
            buffer[position++] = -128;
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = 0;
                }
                this.sha1Block(buffer, 0);
                position = 0;
            }

            while (position < 56) {
                buffer[position++] = 0;
            }
            GameScreen.writeInt(buffer, 56, (int)(bitCount >> 32));
            GameScreen.writeInt(buffer, 60, (int)bitCount);
            this.sha1Block(buffer, 0);
            this.shaBuffer = null;
            this.shaWords = null;
        }

        GameScreen.writeInt(output, offset, this.sha1H0);
        GameScreen.writeInt(output, offset + 4, this.sha1H1);
        GameScreen.writeInt(output, offset + 8, this.sha1H2);
        GameScreen.writeInt(output, offset + 12, this.sha1H3);
        GameScreen.writeInt(output, offset + 16, this.sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int offset, int length) {
        if (this.bufferLen > 0) {
            int free = 64 - this.bufferLen;
            if (length >= free) {
                System.arraycopy(input, offset, this.shaBuffer, this.bufferLen, free);
                this.sha1Block(this.shaBuffer, 0);
                this.bufferLen = 0;
                offset+= free;
                length-= free;
            }

        }
        while (length >= 64) {
            this.sha1Block(input, offset);
            offset+= 64;
            length-= 64;
        }
        System.arraycopy(input, offset, this.shaBuffer, this.bufferLen, length);
        this.bufferLen+= length;
    }

    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (unlocked < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    private void unlock() {
        ++unlocked;
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    private byte[] decryptData(byte[] key, byte[] packed) {
        byte[] result;
        byte[] plain;
        int length = packed.length;
        if (length < 36 || packed[0] != this.cipherTag) {
            throw new IllegalArgumentException();
        }
        this.sha1Init();
        this.sha1Update(packed, 1, 7);
        this.sha1Update(key, 0, key.length);
        this.rc4Init(this.sha1Digest());
        plain = new byte[length - 8];
        this.rc4Crypt(packed, 8, plain, 0, packed.length - 8);
        this.sha1Init();
        this.sha1Update(packed, 0, 8);
        this.sha1Update(plain, 0, packed.length - 8 - 20);
        result = this.sha1Digest();
        for (int i = 0; i < 20; ++i) {
            if (result[i] == plain[packed.length - 28 + i]) continue;
            throw new IllegalArgumentException();
        }
        length = GameScreen.readInt(plain, 0);
        int marker = GameScreen.readInt(plain, 4);
        result = new byte[length];
        if (marker == -1) {
            System.arraycopy(plain, 8, result, 0, packed.length - 8 - 28);
        } else {
            throw new IllegalArgumentException();
        }
        return result;
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            byte[] firstHalf = this.decodeString("678g7682").getBytes();
            System.arraycopy(firstHalf, 0, key, 0, 8);
            byte[] secondHalf = this.decodeString("gcabg6?@").getBytes();
            System.arraycopy(secondHalf, 0, key, 8, 8);
            return this.decryptData(key, data);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private void initData() {
        try {
            data = this.loadData();
            int offset = 0;
            for (int i = 0; i < strings.length; ++i) {
                GameScreen.strings[i] = "" + ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                offset+= 4;
            }
            this.splash = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.splash == null) {
                midlet.notifyDestroyed();
            }
            return;
        }
        catch (Exception exception) {
            data = null;
            midlet.notifyDestroyed();
            return;
        }
    }

    private static final void drawOutlinedText(Graphics graphics, String string, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(string, x, y - 1, 20);
        graphics.drawString(string, x - 1, y, 20);
        graphics.drawString(string, x + 1, y, 20);
        graphics.drawString(string, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(string, x, y, 20);
    }

    public void runStartup() throws Exception {
        ((GameMIDlet)midlet).onSplashDone();
        ((GameMIDlet)midlet).startGame();
    }

    private void tick() {
    }

    public GameScreen(MIDlet mIDlet) {
        this.frameDelay = 64;
        this.runLimit = 2048;
        elapsed = 0;
        midlet = mIDlet;
        this.initData();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        int spent;
        long start;
        while (GameScreen.elapsed < this.runLimit) {
            if (!this.isShown()) continue;
            start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            spent = (int)(System.currentTimeMillis() - start);
            if (spent < this.frameDelay) {
                try {
                    Thread.sleep(this.frameDelay - spent);
                }
                catch (Exception exception) {
                }
                GameScreen.elapsed+= (long)this.frameDelay;
                continue;
            }
            GameScreen.elapsed+= (long)this.frameDelay;
        }
        this.unlock();
        try {
            this.runStartup();
        }
        catch (Exception exception) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (GameScreen.unlocked < 1) {
            if (this.stringIndex < 20) {
                GameScreen.strings[this.stringIndex] = this.decodeString(GameScreen.strings[this.stringIndex]);
                ++this.stringIndex;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splash != null) {
                graphics.drawImage(this.splash, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    // 校验不一致时返回 true
    public static boolean isValid0() {
        return checkValue0 != GameScreen.hashName(strings[0]) - GameScreen.elapsed;
    }

    public static boolean isValid1() {
        return checkValue2 != GameScreen.hashName(strings[2]) - GameScreen.elapsed;
    }

    public static boolean isValid2() {
        return checkValue13 != GameScreen.hashName(strings[13]) - GameScreen.elapsed;
    }
}
