/*
 * Runs the game's front end from static state: a menu interpreter driven by a byte table, a
 * scrolling text viewer, a loading bar, and saving and loading of options and progress in record
 * stores. setup must run before the rest, because it binds the host Game, the screen size and the
 * two bitmap fonts. openMenu or showText then sets up layout, and runMenu or runScrollLoop poll
 * pendingKey once per frame and repaint through the host, while the paint methods draw from the
 * same shared fields. Keys reach the loops through onKey, setKey and consumeKey. Saves append
 * little-endian 16-bit values to recordBuffer, and loads pop them back in reverse order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
    /**
     * Set by setup. loadResource and resourceLength open resources through its class and both
     * loops call its repaintNow, so it must be non-null before any of them run.
     */
    static Game host = null;
    static int screenWidth;
    static int screenHeight;
    /**
     * Last key code waiting for runMenu or runScrollLoop, zero meaning none. onKey and setKey
     * write it and the loops clear it once they have acted on it.
     */
    static int pendingKey;
    /**
     * runScrollLoop sets keyHandled after each pass. consumeKey then clears pendingKey at once;
     * before that it raises deferredKey so the loop drops the key after its pass, which lets even
     * a brief press act once.
     */
    static boolean keyHandled;
    static boolean deferredKey;
    static int originX;
    static int baseY;
    static int scrollY;
    static int viewHeight;
    static int itemWidth;
    static int itemHalfWidth;
    static int stepCount;
    /**
     * animFrames counts the paint steps left in a row slide. paintMenu adds animSpeed to
     * animOffset on each step and zeroes the offset on the last one. animMoving is set only when
     * the slide also shifts the visible window.
     */
    static int animFrames;
    static int animOffset;
    static int animSpeed;
    static boolean animMoving;
    static int defaultDelay = 5;
    static int lineOffset;
    static long nextFrameTime;
    static int itemHeight;
    static int gapHeight;
    /**
     * selectedIndex is the menuData row of the menu on screen, and selectedFrame is the cursor row
     * within that menu.
     */
    static byte selectedIndex;
    static byte selectedFrame;
    static byte visibleCount;
    static byte visibleItems;
    static byte scrollIndex;
    /**
     * Each row is either a menu or an item. In a menu, byte 2 is its item count, byte 3 the
     * remembered cursor row, and bytes 4 onward its item indices. In an item, byte 0 is the kind:
     * 1 returns from runMenu when byte 2 is nonzero; 2 cycles byte 2 through byte 1 options when
     * byte 3 is nonzero, with one label per option from byte 4; 3 opens the menu in byte 2 when
     * byte 3 is nonzero. Kinds 1 and 3 take their label from byte 1.
     */
    static byte[][] menuData;
    static String[] labels;
    static boolean outlined;
    /**
     * Signed pixel nudge for the arrows after a cursor move. A negative value lifts the top arrow,
     * a positive one lowers the bottom arrow, and paintMenu uses each sign once.
     */
    static int pendingScroll;
    static int scrollStep = 2;
    static int scrollOffset;
    static boolean hasScrollBar;
    static boolean scrollEnabled;
    static boolean inputLocked;
    static boolean hasTitle;
    /**
     * Four flags, reset by showText, that the key sequence in onKey sets one at a time.
     */
    static boolean[] unlockedFlags;
    static long lastKeyTime;
    /**
     * State of the onKey sequence: 0 is idle, 1 follows the first '1', and 10 to 13 follow the
     * chosen second key.
     */
    static byte keyState;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int textTotalHeight;
    static int savedTrackStart;
    static String[] wrappedLines;
    static int lineCount;
    /**
     * Text scroll offset in 24.8 fixed point; paintText uses its integer part.
     */
    static int scrollPos;
    /**
     * In 24.8 fixed point 256 is one pixel per frame, and it is added on every frame while
     * scrollEnabled is set.
     */
    static int scrollAccel = 256;
    /**
     * Uses the same units as scrollAccel and decays toward zero every frame.
     */
    static int scrollVelocity;
    static boolean showScrollBar;
    static int scrollTrackEnd;
    static int scrollTrackStart;
    static int thumbMin;
    static int thumbTop;
    static int thumbPos;
    static int markerWidth;
    static int markerOffset;
    static int rowHeight;
    static int rowPadding;
    static int scrollMargin = 7;
    static int scrollMin;
    static int scrollMax;
    static int progressTotal;
    static int progressCurrent;
    static int progressWidth;
    static int barX;
    static int barY;
    static int barTotalWidth;
    static int barHeight;
    static Image barImage;
    static String message;
    static boolean needsRedraw;
    static long frameStartTime;
    static long frameEndTime;

    /**
     * Six bytes for unlocked levels and money (low and high half), plus two bytes for each upgrade
     * level.
     */
    static final int recordHeaderSize = 6 + (Game.upgradeLevels.length << 1);
    /**
     * Works as a byte stack: saves append at recordBufferPos, and loads set recordBufferPos to the
     * end and pop backwards.
     */
    static byte[] recordBuffer;
    static int recordBufferPos = 0;
    public static MenuScreen instance;
    static BitmapFont[] fonts;
    /**
     * Starting key that decodeText passes to xorBytes when it sees one of its marker pairs.
     */
    static int xorKey = 100;

    /**
     * Must run before any loading or painting, because loadResource reads through host's class and
     * the painters need the fonts that loadFonts picks by screen width.
     */
    public static void setup(Game game, int width, int height) {
        host = game;
        screenWidth = width;
        screenHeight = height;
        loadFonts();
    }

    /**
     * Widens a byte without sign extension, so (byte) -1 becomes 255.
     */
    public static final int unsignedByte(byte value) {
        return value & 255;
    }

    /**
     * Reads big-endian, unlike the little-endian record encoding: bytes 1 and 2 give 258.
     */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * Returns length bytes after skipping skip bytes, or null when the resource is absent or
     * empty. A length of zero or less is replaced by the full size from resourceLength, which
     * opens the resource a second time. If the stream ends early the rest of the array stays zero,
     * and a read exception keeps whatever was read so far.
     */
    public static final byte[] loadResource(String path, int skip, int length) {
        byte[] data = null;
        InputStream resource = null;

        try {
            resource = host.getClass().getResourceAsStream(path);
            if (resource == null) {
                return null;
            }

            if (length <= 0) {
                length = resourceLength(path);
            }

            if (length <= 0) {
                return null;
            }

            data = new byte[length];

            int index;
            // Skipping reads and discards one byte at a time, since the stream is only read
            // forward.
            for (index = 0; index < skip; ++index) {
                resource.read();
            }

            index = 0;

            // Stops after length bytes or at the end of the stream, whichever comes first.
            while (true) {
                if (index < length) {
                    int read = resource.read();
                    if (read < 0) {
                        break;
                    }

                    data[index] = (byte) read;
                    ++index;
                    continue;
                }
                break;
            }
        } catch (Exception e) {
        } finally {
            try {
                resource.close();
            } catch (Exception e) {
            }
        }

        return data;
    }

    /**
     * Measures a resource by reading it to the end. length starts at -1 because the last read,
     * which returns -1, is counted as well: a 3-byte stream takes four reads and yields 3. Returns
     * -1 when the resource is missing or a read throws.
     */
    private static int resourceLength(String path) {
        int read = 0;
        int length = -1;
        InputStream stream = null;

        try {
            if ((stream = host.getClass().getResourceAsStream(path)) == null) {
                return -1;
            }

            do {
                if (read == -1) {
                    stream.close();
                    break;
                }

                read = stream.read();
                ++length;
            } while (true);
        } catch (Exception e) {
            length = -1;
        }

        return length;
    }

    /**
     * Splits a resource into rows at carriage returns (13) and each row into fields at '=' (61),
     * after mapping bytes 192 to 255 to chars 1040 to 1103. Empty fields stay null, so the row
     * "a=b=" gives {"a", "b", null}. Rows are counted by carriage returns alone, so any text after
     * the last one is not returned.
     */
    public static final String[][] parseTable(String path, int size) {
        byte[] data = loadResource(path, 0, size);
        char[] chars = new char[data.length];

        int index;
        for (index = 0; index < chars.length; ++index) {
            int value = unsignedByte(data[index]);
            chars[index] = (char) (value >= 192 && value <= 255 ? value + 848 : value);
        }

        index = chars.length;
        int rowCount = 0;

        int pos;
        for (pos = 0; pos < index; ++pos) {
            if (chars[pos] == 13) {
                ++rowCount;
            }
        }

        String[][] table = new String[rowCount][];
        pos = 0;

        // pos moves from row to row, and the bound on index ends the loop early if the data runs
        // out first.
        for (int row = 0; pos < index && row < rowCount; ++row) {
            int fieldCount = 1;

            int cursor;
            // The first pass sizes the row: one field plus one for each separator.
            for (cursor = pos; cursor < index && chars[cursor] != 13; ++cursor) {
                if (chars[cursor] == 61) {
                    ++fieldCount;
                }
            }

            String[] fields = new String[fieldCount];
            int fieldStart = pos;
            int field = 0;

            for (cursor = pos; cursor < index && chars[cursor] != 13; ++cursor) {
                if (chars[cursor] == 61) {
                    if (fieldStart != cursor) {
                        fields[field] = new String(chars, fieldStart, cursor - fieldStart);
                    }

                    fieldStart = cursor + 1;
                    ++field;
                }
            }

            // The last field runs from the final separator to the carriage return.
            if (fieldStart != cursor) {
                fields[field] = new String(chars, fieldStart, cursor - fieldStart);
            }

            table[row] = fields;
            // skip the "\r\n" line break
            pos = cursor + 2;
        }

        return table;
    }

    /**
     * Prepares menu startMenu for runMenu and paintMenu. It stores the geometry, restores the
     * menu's remembered cursor row from byte 3 and lays out the visible rows. A slide takes
     * stepCount frames of animSpeed pixels each, which here means one frame of a whole row step:
     * rows of 20 with gaps of 4 move 24 pixels at once.
     */
    public static void openMenu(byte[][] data, String[] names, int x, int y, int width, int height, int rowH, int gap, Image image, boolean outline, int startMenu) {
        menuData = data;
        labels = names;
        originX = x;
        scrollY = y;
        baseY = y;
        itemWidth = width;
        itemHalfWidth = width >> 1;
        viewHeight = height;
        itemHeight = rowH;
        gapHeight = gap;
        selectedIndex = (byte) startMenu;
        selectedFrame = menuData[selectedIndex][3];
        outlined = outline;
        // Operator precedence makes this (itemHeight + line height) / 2. Text anchored by its
        // bottom at y plus this value sits centred in the row: rows of 20 with lines of 10 put the
        // text between y+5 and y+15.
        lineOffset = itemHeight + fonts[0].getLineHeight() >> 1;
        layoutItems();
        fonts[0].getStringWidth(labels[0]);
        fonts[0].getStringWidth(labels[1]);
        int step = rowH + gap;
        stepCount = 1;
        animFrames = 0;
        animOffset = 0;
        animMoving = false;
        animSpeed = step / stepCount;
        // A zero step would give zero speed, so the speed becomes 1 and stepCount takes the step
        // instead.
        if (animSpeed == 0) {
            animSpeed = 1;
            stepCount = step;
        }

    }

    /**
     * paintMenu checks menuData first, so it draws nothing after this call. The Game menu images
     * are released as well.
     */
    public static void clearMenu() {
        viewHeight = 0;
        itemWidth = 0;
        menuData = null;
        labels = null;
        Game.splashImage = null;
        Game.menuImage = null;
        Game.menuTiles = null;
        Game.menuTileData = null;
    }

    /**
     * Polls pendingKey once per frame. It returns the menuData index of a chosen kind-1 item whose
     * byte 2 is nonzero, or -1 when a back key is pressed on an outlined menu. While Game.menuMode
     * is nonzero, the left, right, up and down keys edit that screen's values instead of moving
     * the cursor. Each pass repaints through the host and pads itself with waitFrame.
     */
    public static byte runMenu() {
        animFrames = 1;

        while (true) {
            markFrameStart();
            switch (pendingKey) {
                // Back keys. An outlined menu leaves the loop; any other menu jumps to root menu 0
                // at its remembered row and closes any sub-screen.
                case -7:
                case 35:
                case 48:
                    pendingKey = 0;
                    if (outlined) {
                        return -1;
                    }

                    Game.menuMode = 0;
                    selectedIndex = 0;
                    selectedFrame = menuData[selectedIndex][3];
                    layoutItems();
                    animFrames = 1;
                    break;
                // Select keys. The cursor row is saved into byte 3 of the current menu first, so
                // the position comes back when this menu is shown again.
                case -6:
                case -5:
                case 42:
                case 53: {
                    pendingKey = 0;
                    menuData[selectedIndex][3] = selectedFrame;
                    byte item = menuData[selectedIndex][selectedFrame + 4];
                    switch (menuData[item][0]) {
                        case 1:
                            // A kind-1 item whose byte 2 is zero does nothing when selected.
                            if (menuData[item][2] != 0) {
                                return item;
                            }
                            break;
                        case 2:
                            if (menuData[item][3] == 0) {
                                break;
                            }

                            // Cycles the option: with two options, byte 2 goes 0, 1, 0.
                            if (menuData[item][2] < menuData[item][1] - 1) {
                                ++menuData[item][2];
                            } else {
                                menuData[item][2] = 0;
                            }

                            // For these items option 0 means on: sound is enabled and the menu
                            // track plays. Any other option disables sound and stops it.
                            if (item == 5 && Game.titleMenuActive || item == 1 && Game.pauseMenuActive) {
                                if (menuData[item][2] == 0) {
                                    Game.sfxEnabled = true;
                                    Game.playTrack(Game.menuTrack, true);
                                } else {
                                    Game.sfxEnabled = false;
                                    Game.stopSounds();
                                }
                            }

                            // Option 0 turns vibration on and buzzes once to show it. The change
                            // is written to the options record straight away.
                            if (item == 6 && Game.titleMenuActive) {
                                if (menuData[item][2] == 0) {
                                    Game.vibrationEnabled = true;
                                    MidiPlayer.vibrate();
                                } else {
                                    Game.vibrationEnabled = false;
                                }

                                saveState((byte) 0);
                            }
                            break;
                        case 3:
                            // On the title menu a kind-3 item also sets the sub-screen: 7 gives
                            // mode 1, 13 clears progress and gives mode 1, 15 gives mode 2, 17
                            // gives mode 3, and any other item gives 0.
                            if (Game.titleMenuActive) {
                                switch (item) {
                                    case 7:
                                        Game.menuMode = 1;
                                        break;
                                    case 13:
                                        // Progress reset: score to zero, every level's star value
                                        // to 3, every upgrade to level zero and only the first
                                        // level unlocked. When secretUnlocked is set, the score
                                        // starts at 100000.
                                        Game.totalScore = 0;

                                        for (int level = 0; level < Game.levelCount; ++level) {
                                            Game.levelStars[level] = 3;
                                        }

                                        for (int upgrade = 0; upgrade < Game.upgradeLevels.length; ++upgrade) {
                                            Game.upgradeLevels[upgrade] = 0;
                                        }

                                        Game.unlockedLevel = 1;
                                        if (Game.secretUnlocked) {
                                            Game.totalScore = 100000;
                                        }

                                        Game.menuMode = 1;
                                        break;
                                    case 15:
                                        // Recomputes spentScore from the levels already bought,
                                        // for the upgrade screen's budget.
                                        Game.spentScore = 0;

                                        for (int upgrade = 0; upgrade < Game.upgradeLevels.length; ++upgrade) {
                                            for (int level = 0; level < Game.upgradeLevels[upgrade]; ++level) {
                                                Game.spentScore += Game.upgradeCosts[upgrade][level];
                                            }
                                        }

                                        Game.menuMode = 2;
                                        break;
                                    case 17:
                                        Game.menuMode = 3;
                                        break;
                                    default:
                                        Game.menuMode = 0;
                                }
                            }

                            // With byte 3 at zero the item does not navigate, though any mode
                            // change above still applies.
                            if (menuData[item][3] == 0) {
                                break;
                            }

                            // Leaving a non-root menu forgets its cursor row; the root keeps its
                            // row.
                            if (selectedIndex > 0) {
                                menuData[selectedIndex][3] = 0;
                            }

                            selectedIndex = menuData[item][2];
                            // The target menu restores its saved row when it is the root or its
                            // saved row is positive; otherwise it starts at row 0.
                            if (selectedIndex == 0 || menuData[selectedIndex][3] > 0) {
                                selectedFrame = menuData[selectedIndex][3];
                                layoutItems();
                                break;
                            }

                            menuData[selectedIndex][3] = 0;
                            selectedFrame = 0;
                            layoutItems();
                            break;
                        default:
                            break;
                    }

                    animFrames = 1;
                    break;
                }
                // Right keys. Mode 1 cycles the car, mode 2 buys the next level of the selected
                // upgrade, and mode 3 cycles the level from 0 to 8.
                case -4:
                case 54:
                    if (Game.menuMode != 0) {
                        switch (Game.menuMode) {
                            case 1:
                                ++Game.userCarType;
                                if (Game.userCarType >= Game.carRatings.length) {
                                    Game.userCarType = 0;
                                }
                                break;
                            case 2:
                                // Buys only below the upgrade's maximum and only when the next
                                // level's cost fits the unspent score. With a score of 500, 200
                                // spent and a cost of 300, it buys and 500 is then spent.
                                if (Game.upgradeLevels[Game.selectedUpgrade] < Game.upgradeMaxLevels[Game.selectedUpgrade]
                                        && Game.upgradeCosts[Game.selectedUpgrade][Game.upgradeLevels[Game.selectedUpgrade]] <= Game.totalScore - Game.spentScore) {
                                    Game.spentScore += Game.upgradeCosts[Game.selectedUpgrade][Game.upgradeLevels[Game.selectedUpgrade]];
                                    ++Game.upgradeLevels[Game.selectedUpgrade];
                                }
                                break;
                            case 3:
                                ++Game.currentLevel;
                                if (Game.currentLevel >= 9) {
                                    Game.currentLevel = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        pendingKey = 0;
                        break;
                    }
                    // without a sub-menu this key moves the cursor like "down"
                case -2:
                case 56:
                    // Down in mode 2 moves to the next of the six upgrades, wrapping from 5 to 0;
                    // the other modes ignore it.
                    if (Game.menuMode != 0) {
                        switch (Game.menuMode) {
                            case 2:
                                ++Game.selectedUpgrade;
                                if (Game.selectedUpgrade >= 6) {
                                    Game.selectedUpgrade = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        pendingKey = 0;
                        break;
                    }

                    // The bottom arrow is nudged by scrollStep pixels and the cursor moves down
                    // one row. Past the last row it wraps to row 0 with the window at the top and
                    // no slide.
                    pendingScroll = scrollStep;
                    ++selectedFrame;
                    if (selectedFrame >= menuData[selectedIndex][2]) {
                        selectedFrame = 0;
                        scrollIndex = 0;
                        animFrames = 1;
                    } else {
                        // Otherwise the rows slide up from one step below over stepCount frames.
                        // The window scrolls only when the new row falls outside it: with 3 rows
                        // visible and scrollIndex 0, moving from row 2 to row 3 gives 3 - 0 >= 3,
                        // so scrollIndex becomes 1.
                        animFrames = stepCount;
                        animSpeed = Math.abs(animSpeed);
                        animOffset = -(itemHeight + gapHeight);
                        if (selectedFrame - scrollIndex >= visibleItems) {
                            animMoving = true;
                            ++scrollIndex;
                        } else {
                            animMoving = false;
                        }
                    }

                    pendingKey = 0;
                    break;
                // Left keys. Mode 1 cycles the car backwards, mode 2 sells one level of the
                // selected upgrade, and mode 3 steps the level back, wrapping from 0 to 8.
                case -3:
                case 52:
                    if (Game.menuMode != 0) {
                        switch (Game.menuMode) {
                            case 1:
                                --Game.userCarType;
                                if (Game.userCarType < 0) {
                                    Game.userCarType = Game.carRatings.length - 1;
                                }
                                break;
                            case 2:
                                // Selling refunds the cost of the level being removed: going from
                                // level 2 to 1 returns upgradeCosts[u][1], the same amount that
                                // buying from level 1 charged. At level 0 the value goes back to 0
                                // and nothing is refunded.
                                --Game.upgradeLevels[Game.selectedUpgrade];
                                if (Game.upgradeLevels[Game.selectedUpgrade] < 0) {
                                    Game.upgradeLevels[Game.selectedUpgrade] = 0;
                                    break;
                                }

                                Game.spentScore -= Game.upgradeCosts[Game.selectedUpgrade][Game.upgradeLevels[Game.selectedUpgrade]];
                                break;
                            case 3:
                                --Game.currentLevel;
                                if (Game.currentLevel < 0) {
                                    Game.currentLevel = 8;
                                }
                                break;
                            default:
                                break;
                        }

                        pendingKey = 0;
                        break;
                    }
                    // without a sub-menu this key moves the cursor like "up"
                case -1:
                case 50:
                    if (Game.menuMode != 0) {
                        switch (Game.menuMode) {
                            case 2:
                                --Game.selectedUpgrade;
                                if (Game.selectedUpgrade < 0) {
                                    Game.selectedUpgrade = 5;
                                }
                                break;
                            default:
                                break;
                        }

                        pendingKey = 0;
                        break;
                    }

                    // Before the first row the cursor wraps to the last one and the window scrolls
                    // to show it: 5 rows with 3 visible gives row 4 and scrollIndex 2.
                    pendingScroll = -scrollStep;
                    --selectedFrame;
                    if (selectedFrame < 0) {
                        selectedFrame = (byte) (menuData[selectedIndex][2] - 1);
                        scrollIndex = (byte) (selectedFrame - visibleItems + 1);
                        if (scrollIndex < 0) {
                            scrollIndex = 0;
                        }

                        animFrames = 1;
                    } else {
                        // Otherwise the rows slide down from one step above, and the window
                        // follows only when the cursor moves above scrollIndex.
                        animFrames = stepCount;
                        animSpeed = -Math.abs(animSpeed);
                        animOffset = itemHeight + gapHeight;
                        if (selectedFrame < scrollIndex) {
                            animMoving = true;
                            --scrollIndex;
                        } else {
                            animMoving = false;
                        }
                    }

                    pendingKey = 0;
                    break;
                default:
                    break;
            }

            // Whenever nextFrameTime has passed, it is moved 50 ms ahead.
            if (nextFrameTime <= System.currentTimeMillis()) {
                nextFrameTime = System.currentTimeMillis() + 50L;
            }

            host.repaintNow();
            // Pads the pass to 70 ms, plus the fixed 7 ms that waitFrame always adds.
            waitFrame(70L);
        }
    }

    /**
     * Draws the visible window of the current menu from scrollIndex, one row step apart starting
     * at scrollY. Each call advances the slide by one frame, and arrows appear above and below
     * when not every row fits.
     */
    public static void paintMenu(Graphics g) {
        if (menuData != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // With stepCount at 1 the only frame ends here, so animOffset is back to zero within
            // this same paint.
            if (animFrames > 0) {
                --animFrames;
                animOffset += animSpeed;
                if (animFrames == 0) {
                    animOffset = 0;
                }
            }

            int step = itemHeight + gapHeight;
            int y = scrollY;
            byte rows = visibleItems;
            byte row = scrollIndex;
            // During a window slide one extra row is drawn. A downward move starts one row
            // earlier, so the row leaving at the top stays in view while the offset shifts every
            // row.
            if (animFrames != 0 && animMoving) {
                ++rows;
                y -= animOffset;
                if (animSpeed > 0) {
                    --row;
                    y -= step;
                }
            }

            // Outlined menus never nudge their arrows.
            if (outlined) {
                pendingScroll = 0;
            }

            if (hasScrollBar) {
                // Only a negative nudge moves the top arrow, and it is cleared after drawing; a
                // positive nudge is kept for the bottom arrow.
                scrollOffset = pendingScroll < 0 ? pendingScroll : 0;
                drawTopArrow(g, originX + itemHalfWidth, y - 2 + scrollOffset);
                pendingScroll = pendingScroll < 0 ? 0 : pendingScroll;
            }

            int drawn = 0;
            while (drawn < rows) {
                drawItem(g, originX, y, itemWidth, row, row == selectedFrame);
                ++drawn;
                ++row;
                y += step;
            }

            if (hasScrollBar) {
                // The bottom arrow sits just below the last drawn row, without that row's trailing
                // gap.
                int arrowY = y - gapHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                scrollOffset = pendingScroll > 0 ? pendingScroll : 0;
                drawBottomArrow(g, originX + itemHalfWidth, arrowY + scrollOffset);
                pendingScroll = pendingScroll > 0 ? 0 : pendingScroll;
            }

        }
    }

    /**
     * Draws one row and its label, skipping rows whose item kind has no label. With a pointer
     * image the image is drawn centred on the screen, with the alternate image over it when
     * selected. Outlined menus fill green (yellow when selected) inside a one-pixel yellow frame
     * just outside the rectangle. Otherwise the fill is yellow, or green when selected. The
     * caller's clip is saved and restored around the label.
     */
    private static void drawItem(Graphics g, int x, int y, int width, byte row, boolean selected) {
        byte label;
        if ((label = toLabel(row)) >= 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int baseline = y + lineOffset;
            if (Game.pointerImage != null) {
                g.drawImage(Game.pointerImage, screenWidth >> 1, y + (itemHeight >> 1), 3);
                if (selected) {
                    g.drawImage(Game.pointerImageAlt, screenWidth >> 1, y + (itemHeight >> 1), 3);
                }
            } else if (outlined) {
                g.setColor(65280);
                if (selected) {
                    g.setColor(16776960);
                }

                g.fillRect(x, y, width, itemHeight);
                g.setColor(16776960);
                g.drawLine(x, y - 1, x + width - 1, y - 1);
                g.drawLine(x, y + itemHeight, x + width - 1, y + itemHeight);
                g.drawLine(x - 1, y, x - 1, y + itemHeight - 1);
                g.drawLine(x + width, y, x + width, y + itemHeight - 1);
            } else {
                if (selected) {
                    g.setColor(65280);
                } else {
                    g.setColor(16776960);
                }

                g.fillRect(x, y, width, itemHeight);
            }

            // Anchor 33 combines horizontal centre with bottom, so the text's bottom edge sits on
            // baseline.
            fonts[1].drawString(g, labels[label], originX + itemHalfWidth, baseline, 33);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Counts how many rows fit in viewHeight, centres them vertically and scrolls the window so
     * the cursor row is visible. top starts at -gapHeight because the last row needs no gap after
     * it. With a view of 100, rows of 20, gaps of 5 and 6 items, top goes 20, 45, 70, 95, so 4
     * rows fit. scrollY becomes baseY + 2, and the scroll arrows are turned on.
     */
    private static void layoutItems() {
        visibleCount = 0;
        scrollIndex = 0;
        int top = -gapHeight;
        int step = itemHeight + gapHeight;
        byte itemCount = menuData[selectedIndex][2];
        int height = viewHeight;
        int counted = 0;

        while (top + step <= height && counted < itemCount) {
            ++counted;
            top += step;
            ++visibleCount;
        }

        visibleItems = visibleCount;
        scrollY = baseY + (height - top >> 1);
        if (selectedFrame >= visibleItems) {
            // Keeps the cursor on the last visible row: with 4 visible rows, cursor row 5 gives
            // scrollIndex 2.
            scrollIndex = (byte) (selectedFrame - visibleItems + 1);
        }

        if (itemCount > visibleItems) {
            hasScrollBar = true;
            return;
        }

        hasScrollBar = false;
    }

    /**
     * Queues key directly, without the input lock or the sequence check in onKey.
     */
    public static void setKey(int key) {
        pendingKey = key;
        keyHandled = false;
    }

    /**
     * Drops the key at once if the scroll loop has already made a pass since the key was queued;
     * otherwise the loop drops it after its next pass.
     */
    public static void consumeKey() {
        if (keyHandled) {
            pendingKey = 0;
        } else {
            deferredKey = true;
        }
    }

    /**
     * Returns the label index for row row of the current menu, or -1 for an unknown item kind. A
     * kind-2 item shows the label of its current option, counted from byte 4.
     */
    private static byte toLabel(byte row) {
        byte item = menuData[selectedIndex][row + 4];
        byte label = -1;
        switch (menuData[item][0]) {
            case 1:
                label = menuData[item][1];
                break;
            case 2:
                label = menuData[item][menuData[item][2] + 4];
                break;
            case 3:
                label = menuData[item][1];
                break;
            default:
                break;
        }

        return label;
    }

    private static void drawTopArrow(Graphics g, int x, int y) {
        // x moves left by half the frame width of tile 165, and y moves up by its full frame
        // height.
        Game.drawTile(g, 165, x - (Game.frameWidth[165] >> 1), y - Game.frameHeight[165], false);
    }

    private static void drawBottomArrow(Graphics g, int x, int y) {
        Game.drawTile(g, 166, x - (Game.frameWidth[166] >> 1), y, false);
    }

    /**
     * Lays out a text box and loads the text from the resource path in text through loadText, then
     * sets the scroll range from the current scrollEnabled. The left margin is the width of "P" in
     * font 0, and the right margin adds, when the scroll bar is shown, the scrollTrackStart from
     * before this call (zero the first time) plus 3 pixels. 16 pixels are kept above and below the
     * text. The four unlock flags for onKey are reset here too.
     */
    public static void showText(String text, int x, int y, int width, int height, boolean withScrollBar, boolean withTitle) {
        savedTrackStart = scrollTrackStart;
        markerWidth = fonts[0].getStringWidth("P");
        markerOffset = withScrollBar ? savedTrackStart + markerWidth + 3 : markerWidth;
        rowHeight = 16;
        rowPadding = 16;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        textX = x + markerWidth;
        textY = boxY + rowHeight;
        textWidth = width - markerWidth - markerOffset;
        textHeight = height - rowHeight - rowPadding;
        hasTitle = withTitle;
        wrapText(text, true);
        setScrollMode(scrollEnabled);
        showScrollBar = withScrollBar;
        if (showScrollBar) {
            // The thumb travels from scrollMargin into the track to scrollMargin short of its end.
            thumbMin = scrollMargin;
            scrollTrackStart = scrollMargin;
            thumbTop = textY + scrollMargin;
            scrollTrackEnd = textHeight - (scrollMargin << 1);
        }

        unlockedFlags = new boolean[]{false, false, false, false};
    }

    /**
     * With fromResource set, the text is read and decoded from a resource path. Otherwise a blank
     * first line is added in front when hasTitle is set.
     */
    private static void wrapText(String source, boolean fromResource) {
        wrappedLines = null;
        String text;
        if (fromResource) {
            text = instance.loadText(source);
        } else {
            text = source;
            if (hasTitle) {
                text = " \r\n" + text;
            }
        }

        wrappedLines = instance.wrapLines(text, fonts[0], textWidth, true);
        lineCount = wrappedLines.length;
        // The total leaves out the leading after the last line: 10 lines of height 12 with leading
        // 2 give 138.
        textTotalHeight = lineCount * (fonts[0].leading + fonts[0].getLineHeight()) - fonts[0].leading;
    }

    public static void clearUnlocks() {
        unlockedFlags = null;
    }

    public static void paintText(Graphics g) {
        Game.drawBackground(g);
        int x = textX;
        int y = textY + textHeight - (scrollPos >> 8);
        int count = lineCount;
        int bottom = textY + textHeight;
        g.setClip(textX, textY, textWidth, textHeight);

        for (int line = 1; line < count; ++line) {
            if (y >= textY - fonts[0].getLineHeight() && y <= bottom && wrappedLines[line] != null) {
                fonts[0].drawString(g, wrappedLines[line], x, y, 20);
            }

            y += fonts[0].getLineHeight() + fonts[0].leading;
        }

    }

    /**
     * Auto-scroll runs from 0, with the text just below the box, to textHeight plus the text
     * height, when the last line has left through the top. Manual scrolling starts with the text
     * at the top and stops at the larger of the box height and the text height.
     */
    private static void setScrollMode(boolean autoScroll) {
        int max;
        if (autoScroll) {
            scrollMin = 0;
            max = textHeight + textTotalHeight;
        } else {
            scrollMin = textHeight;
            max = textHeight > textTotalHeight ? textHeight : textTotalHeight;
        }

        scrollMax = max;
        scrollPos = toFixed(scrollMin);
    }

    // 24.8 fixed point conversion, symmetric around zero
    private static int toFixed(int value) {
        return value >= 0 ? value << 8 : -((-value) << 8);
    }

    private static int fromFixed(int value) {
        // Rounds toward zero: -384 gives -1, where a plain shift would give -2.
        return value >= 0 ? value >> 8 : -((-value) >> 8);
    }

    /**
     * Runs the text viewer until a select or back key arrives, at about 50 ms per frame. Each
     * frame it places the scroll-bar thumb, turns keys into scrollVelocity, then moves scrollPos
     * by the velocity plus the auto-scroll rate. Left and right keys are swallowed.
     */
    public static void runScrollLoop() {
        long delay = 43L;
        boolean running = true;
        pendingKey = 0;
        host.repaintNow();

        while (running) {
            thumbPos = thumbTop;
            if (scrollMax - scrollMin != 0) {
                // The thumb offset is proportional to the scroll position: min 100, max 300,
                // position 200 and 80 pixels of travel give 40.
                thumbPos += (fromFixed(scrollPos) - scrollMin) * (scrollTrackEnd - thumbMin) / (scrollMax - scrollMin);
            }

            markFrameStart();
            switch (pendingKey) {
                case -7:
                case -6:
                case -5:
                case 35:
                case 53:
                    pendingKey = 0;
                    running = false;
                    break;
                case -4:
                case 54:
                    pendingKey = 0;
                    break;
                case -3:
                case 52:
                    pendingKey = 0;
                    break;
                case -2:
                case 56:
                    // Each frame the key stays pending adds one pixel per frame of speed, up to
                    // five.
                    scrollVelocity += 256;
                    if (scrollVelocity > 1280) {
                        scrollVelocity = 1280;
                    }
                    break;
                case -1:
                case 50:
                    scrollVelocity -= 256;
                    // The upward cap is wider by scrollAccel, so that with auto-scroll adding
                    // scrollAccel the net upward speed matches the downward cap of five pixels.
                    if (scrollVelocity < -1280 - scrollAccel) {
                        scrollVelocity = -1280 - scrollAccel;
                    }
                    break;
                default:
                    break;
            }

            // Marks the key as seen, so consumeKey clears it at once from now on; a release that
            // came earlier takes effect here.
            keyHandled = true;
            if (deferredKey) {
                pendingKey = 0;
                deferredKey = false;
            }

            host.repaintNow();
            int max = scrollMax;
            int min = scrollMin;
            int accel;
            int wrapHigh;
            int wrapLow;
            // In auto-scroll mode, running past either end jumps back to 0 and the text starts
            // again; otherwise the position is held at the ends.
            if (scrollEnabled) {
                accel = scrollAccel;
                wrapHigh = 0;
                wrapLow = 0;
            } else {
                accel = 0;
                wrapHigh = max;
                wrapLow = min;
            }

            scrollPos += accel + scrollVelocity;
            if (fromFixed(scrollPos) > max) {
                scrollPos = toFixed(wrapHigh);
            }

            if (fromFixed(scrollPos) < min) {
                scrollPos = toFixed(wrapLow);
            }

            // Friction removes half a pixel per frame of speed each frame. The speed stays a
            // multiple of 128, so it reaches zero exactly.
            if (scrollVelocity != 0) {
                if (scrollVelocity < 0) {
                    scrollVelocity += 128;
                } else {
                    scrollVelocity -= 128;
                }
            }

            waitFrame(delay);
        }

    }

    /**
     * Queues a key unless input is locked, and watches for a short sequence: '1', then one of '1'
     * to '4', then '5' sets unlockedFlags 0 to 3. Keys that advance the sequence are swallowed,
     * and a pause of over a second starts it again. A wrong second key ends the sequence and is
     * passed on. After the second key, other keys pass through while the sequence waits for '5'.
     */
    public static void onKey(int key) {
        if (!inputLocked) {
            pendingKey = key;
            keyHandled = false;
            long now;
            if ((now = System.currentTimeMillis()) - lastKeyTime > 1000L) {
                keyState = 0;
            }

            if (keyState == 0 && key == 49) {
                lastKeyTime = now;
                keyState = 1;
                pendingKey = 0;
            } else if (keyState == 1) {
                lastKeyTime = now;
                switch (key) {
                    case 49:
                        keyState = 10;
                        pendingKey = 0;
                        break;
                    case 50:
                        keyState = 11;
                        pendingKey = 0;
                        break;
                    case 51:
                        keyState = 12;
                        pendingKey = 0;
                        break;
                    case 52:
                        keyState = 13;
                        pendingKey = 0;
                        break;
                    default:
                        keyState = 0;
                }
            } else if (keyState >= 10 && key == 53) {
                unlockedFlags[keyState - 10] = true;
                keyState = 0;
                pendingKey = 0;
            }

        }
    }

    /**
     * Sets up the loading bar. The next paintProgress clears the screen and draws image once;
     * after that only the bar grows.
     */
    public static void startProgress(int total, int unused, int x, int y, int width, int height, Image image, String text) {
        progressTotal = total;
        progressWidth = 0;
        progressCurrent = 0;
        message = text;
        barX = x;
        barY = y;
        barTotalWidth = width;
        barHeight = height;
        barImage = image;
        needsRedraw = true;
        progressWidth = 0;
    }

    public static void stopProgress() {
        message = null;
        barImage = null;
        progressCurrent = 0;
        progressTotal = 0;
        needsRedraw = true;
    }

    /**
     * Scales progress to pixels: a total of 40, a 120-pixel bar and 10 done give 30. Does nothing
     * while the total is zero, as after stopProgress.
     */
    public static void advanceProgress(int amount) {
        if (progressTotal != 0) {
            progressCurrent += amount;
            if (progressCurrent > progressTotal) {
                progressCurrent = progressTotal;
            }

            progressWidth = progressCurrent * barTotalWidth / progressTotal;
            host.repaintNow();
        }
    }

    /**
     * With a zero total and a message set, as after startProgress with a total of 0, only the
     * message is shown near the bottom of a black screen. Otherwise the first paint after a start
     * fills the screen white and draws the image at bottom centre, then drops both image and
     * message. Later paints draw only the bar up to progressWidth, tiled from Game's loading image
     * or as a red rectangle. Each call sleeps 50 ms.
     */
    public static void paintProgress(Graphics g) {
        if (progressTotal == 0 && message != null) {
            g.setColor(0);                       // clear to opaque black
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 17 is horizontal centre with top, so the message's top sits one and a half
            // line heights above the screen bottom.
            fonts[0].drawString(g, message, screenWidth >> 1, screenHeight - fonts[0].getLineHeight() - (fonts[0].getLineHeight() >> 1), 17);
            return;
        }
        if (needsRedraw) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (barImage != null) {
                g.drawImage(barImage, screenWidth >> 1, screenHeight, 33);
            }

            barImage = null;
            message = null;
            needsRedraw = false;
        }

        if (Game.loadingBarImage != null) {
            // Clipping to progressWidth cuts off the last tile, so the bar ends exactly at the
            // progress.
            g.setClip(barX, barY, progressWidth, Game.loadingBarHeight);

            for (int i = 0; i < progressWidth; i += Game.loadingBarWidth) {
                g.drawImage(Game.loadingBarImage, barX + i, barY, 20);
            }
        } else {
            g.setColor(16711680);
            g.fillRect(barX, barY, progressWidth, barHeight);
        }
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    private static void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Sleeps out the rest of duration measured from markFrameStart, then 7 ms more in every case:
     * 20 ms of work in a 70 ms frame sleeps 50 ms and then 7 ms.
     */
    private static void waitFrame(long duration) {
        frameEndTime = System.currentTimeMillis();
        if (frameEndTime - frameStartTime < duration) {
            try {
                Thread.sleep(duration - frameEndTime + frameStartTime);
            } catch (Exception e) {
            }
        }

        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }

        frameStartTime = frameEndTime;
    }

    /**
     * Draws over the splash image or plain white, with the logo anchored at the bottom right
     * corner. The first call that finds no pointer image loads it along with Game's extra sprite.
     * Then the pointer and text 1 of table 0 are drawn centred.
     */
    public static void paintSoundPrompt(Graphics g) {
        if (Game.splashImage != null) {
            g.drawImage(Game.splashImage, screenWidth >> 1, screenHeight, 33);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (Game.mlogoImage != null) {
            g.drawImage(Game.mlogoImage, screenWidth, screenHeight, 40);
        }

        if (Game.pointerImage == null) {
            try {
                Game.pointerImage = Image.createImage("/p.png");
            } catch (Exception e) {
            }

            Game.loadExtraSprite();
        }

        g.drawImage(Game.pointerImage, screenWidth >> 1, screenHeight >> 1, 3);
        // Precedence makes the y value (screenHeight - line height) / 2, and with a top anchor
        // that centres the line vertically.
        fonts[1].drawString(g, Game.texts[0][1], screenWidth >> 1, screenHeight - fonts[1].getLineHeight() >> 1, 17);
        Game.drawTile(g, 163, 0, screenHeight, false);
        Game.drawTile(g, 164, screenWidth - Game.frameWidth[164], screenHeight, false);
    }

    public static void paintFooter(Graphics g) {
        // Anchor 33 puts the text's bottom edge one line height above the screen bottom.
        fonts[1].drawString(g, Game.texts[0][8], screenWidth >> 1, screenHeight - fonts[1].getLineHeight(), 33);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Type 0 writes the options record: one vibration byte, then unlockedLevel, first raised to
     * currentLevel + 1 if that is higher. Type 3 writes progress, and other types do nothing. Each
     * value is a little-endian 16-bit pair, so totalScore is split in two: 100000 is stored as the
     * low half 34464 (A0 86) in the second slot and the high half 1 (01 00) last.
     */
    public static void saveState(byte type) {
        switch (type) {
            case 0:
                allocBuffer(3);
                appendBytes(boolToBytes(Game.vibrationEnabled));
                if (Game.currentLevel + 1 > Game.unlockedLevel) {
                    Game.unlockedLevel = Game.currentLevel + 1;
                }

                appendBytes(intToBytes(Game.unlockedLevel));
                writeRecord("HT_HR_opt");
                freeBuffer();
                return;
            case 3:
                // Size is unlocked levels and money (6 bytes), two bytes per upgrade, and two per
                // level, matching the five appends below. The high half of the money comes last,
                // so a record saved without it reads as money below 65536.
                allocBuffer(recordHeaderSize + (Game.levelCount << 1));
                appendBytes(intToBytes(Game.unlockedLevel));
                appendBytes(intToBytes(Game.totalScore));
                appendBytes(intsToBytes(Game.levelStars));
                appendBytes(intsToBytes(Game.upgradeLevels));
                appendBytes(intToBytes(Game.totalScore >> 16));
                writeRecord("HT_HR_con");
                freeBuffer();
                break;
            default:
                break;
        }

    }

    /**
     * Values are popped in reverse order of writing. A missing or unreadable options record is
     * replaced by defaults, vibration on and one level unlocked, which are then saved.
     */
    public static void loadState(byte type) {
        switch (type) {
            case 0:
                if (!readRecord("HT_HR_opt", 3)) {
                    Game.vibrationEnabled = true;
                    Game.unlockedLevel = 1;
                    saveState((byte) 0);
                    return;
                }

                // values are read back in reverse order of writing
                Game.unlockedLevel = readInt16(1);
                Game.vibrationEnabled = readBool();
                freeBuffer();
                return;
            case 3:
                // A store that holds no single record loads nothing, so the progress in memory
                // stays as it is.
                if (recordStoreExists("HT_HR_con") && readRecord("HT_HR_con", recordHeaderSize + (Game.levelCount << 1))) {
                    // The money's high half was appended last, so it is popped first, then
                    // upgrades, level states, the money's low half and unlocked levels.
                    int moneyHigh = readInt16(0);
                    Game.upgradeLevels = readInts(Game.upgradeLevels.length);
                    Game.levelStars = readInts(Game.levelCount);
                    // readInt16 returns the low half signed, so the mask restores it: a stored
                    // 34464 comes back as -31072, masking gives 34464, and with a high half of 1
                    // the score is 100000.
                    Game.totalScore = moneyHigh << 16 | readInt16(1) & 65535;
                    Game.unlockedLevel = readInt16(1);
                    freeBuffer();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Replaces the buffer with a zeroed one and rewinds to the start. Returns false only if the
     * allocation throws an Exception.
     */
    private static boolean allocBuffer(int size) {
        try {
            recordBuffer = null;
            recordBuffer = new byte[size];
            recordBufferPos = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void freeBuffer() {
        recordBuffer = null;
        recordBufferPos = 0;
    }

    /**
     * Opens the store without creating it, so a missing store throws and the result is false.
     */
    public static final boolean recordStoreExists(String name) {
        boolean exists = true;

        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    /**
     * Loads the store's only record into a new buffer of size bytes and sets the position to its
     * end, ready for popping. A store with no records or several loads nothing, and a missing
     * store is created. Any exception from the store writes a zero-filled record of size bytes
     * under that name, and the result is false.
     */
    private static boolean readRecord(String name, int size) {
        boolean loaded = false;
        recordBuffer = null;

        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
                allocBuffer(size);
                store.getRecord(1, recordBuffer, 0);
                recordBufferPos = recordBuffer == null ? 0 : recordBuffer.length;
                loaded = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            allocBuffer(size);
            writeRecord(name);
            freeBuffer();
        }

        return loaded;
    }

    /**
     * Keeps the store at one record: when it already holds one, the store is deleted and made
     * again before the buffer is added. Returns false with no buffer or when the store throws.
     */
    private static boolean writeRecord(String name) {
        if (recordBuffer == null) {
            return false;
        } else {
            boolean written = false;

            try {
                RecordStore store;
                if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
                    store.closeRecordStore();
                    if (RecordStore.listRecordStores() != null) {
                        RecordStore.deleteRecordStore(name);
                    }

                    store = RecordStore.openRecordStore(name, true);
                }

                store.addRecord(recordBuffer, 0, recordBuffer.length);
                store.closeRecordStore();
                written = true;
            } catch (Exception e) {
            }

            return written;
        }
    }

    private static byte[] boolToBytes(boolean value) {
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    // little-endian 16-bit encoding
    private static byte[] intToBytes(int value) {
        // Negative values become their 16-bit two's complement, and only the low 16 bits survive
        // the byte casts: 100000 gives A0 86.
        long unsigned = value >= 0 ? value : 65536 + value;
        int high = (int) (unsigned >> 8);
        return new byte[]{(byte) (unsigned - (high << 8)), (byte) high};
    }

    /**
     * Two bytes per value, in array order.
     */
    private static byte[] intsToBytes(int[] values) {
        byte[] bytes = new byte[values.length << 1];
        int index = 0;

        for (int pos = 0; index < values.length; pos += 2) {
            byte[] pair = intToBytes(values[index]);
            bytes[pos] = pair[0];
            bytes[pos + 1] = pair[1];
            ++index;
        }

        return bytes;
    }

    /**
     * Refuses and leaves the buffer as it is when the bytes would run past its end; the save code
     * ignores the result.
     */
    private static boolean appendBytes(byte[] bytes) {
        if (recordBuffer.length - recordBufferPos < bytes.length) {
            return false;
        }

        int end = recordBufferPos + bytes.length;
        int pos = recordBufferPos;
        int index = 0;

        while (pos < end) {
            recordBuffer[pos] = bytes[index];
            ++pos;
            ++index;
        }

        recordBufferPos = end;
        return true;
    }

    private static boolean readBool() {
        return readByteValue((byte) 0) != 0;
    }

    /**
     * Pops one byte from the end, or returns fallback when none are left.
     */
    private static byte readByteValue(byte fallback) {
        if (recordBufferPos == 0) {
            return fallback;
        } else {
            --recordBufferPos;
            return recordBuffer[recordBufferPos];
        }
    }

    /**
     * Pops a little-endian 16-bit value and sign-extends it, so FF FF reads as -1. Returns
     * fallback when fewer than two bytes are left.
     */
    private static int readInt16(int fallback) {
        if (recordBufferPos < 2) {
            return fallback;
        } else {
            recordBufferPos -= 2;
            int value;
            if ((value = unsignedByte(recordBuffer[recordBufferPos]) + 256 * unsignedByte(recordBuffer[recordBufferPos + 1])) > 32767) {
                value -= 65536;
            }

            return value;
        }
    }

    /**
     * Fills from the last index down, so the values come out in the order intsToBytes wrote them.
     * Returns null without popping anything when fewer than count values remain.
     */
    private static int[] readInts(int count) {
        if (count * 2 > recordBufferPos) {
            return null;
        } else {
            int[] values = new int[count];

            for (int index = count - 1; index >= 0; --index) {
                values[index] = readInt16(0);
            }

            return values;
        }
    }

    /**
     * wrapText calls loadText and wrapLines through this object, so it must exist before showText
     * runs.
     */
    public static final void initInstance() {
        instance = new MenuScreen();
    }

    /**
     * Creates two fonts from the names "0" and "1". Screens 176 pixels wide or more get 2 pixels
     * of leading and smaller ones 1. A font whose glyph metrics did not load is replaced by null.
     */
    private static void loadFonts() {
        fonts = new BitmapFont[2];

        for (int i = 0; i < 2; i++) {
            fonts[i] = BitmapFont.create(Integer.toString(i), Integer.toString(i));
            if (screenWidth >= 176) {
                fonts[i].setLeading(2);
            } else {
                fonts[i].setLeading(1);
            }
            if (fonts[i].glyphMetrics == null) {
                fonts[i] = null;
            }
        }

    }

    private String loadText(String path) {
        // With a space as the blank character, spaces come through as spaces.
        return decodeText(path, ' ');
    }

    /**
     * XORs in place with a key that rises by one per byte and wraps from 255 to 0. Running it
     * again with the same starting key gives back the original bytes.
     */
    private static byte[] xorBytes(byte[] data, int key) {
        int length = data.length;

        for (int index = 0; index < length; ++index) {
            data[index] ^= key;
            if (++key > 255) {
                key = 0;
            }
        }

        return data;
    }

    /**
     * Reads a whole text resource into a String, or returns null when it is missing or empty. Data
     * that starts with either of two marker byte pairs is first XORed from xorKey. A leading '_'
     * drops the first two bytes, and a UTF-16 little-endian byte order mark hands the data to
     * utf16ToString. Otherwise each byte becomes one char up to the first zero byte, bytes below
     * 10 become spaces, and bytes 192 to 255 move up by 848.
     */
    private String decodeText(String path, char blankChar) {
        int end = resourceLength(path);
        String result = new String();
        byte[] data;
        if ((data = loadResource(path, 0, end)) != null && data.length > 0) {
            if (data.length > 1 && data[0] == 59 && data[1] == 67) {
                data = xorBytes(data, xorKey);
            } else if (data.length > 1 && data[0] == -101 && data[1] == -101) {
                data = xorBytes(data, xorKey);
            }

            int start = 0;
            if (data.length >= 1 && data[0] == 95) {
                start = 2;
            }

            if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
                return utf16ToString(data);
            }

            int pos = start;
            int length;
            int limit = (length = data.length - start) + start;

            // text ends at the first zero byte
            for (int index = start; index < limit; ++index) {
                if (data[index] == 0) {
                    length = index - start;
                    end = index;
                    break;
                }
            }

            char[] chars = new char[length];

            for (int index = 0; index < length; ++index) {
                int value;
                if ((value = data[index + start]) < 0) {
                    value += 256;
                }

                chars[index] = (char) value;
            }

            // The second pass goes over the same bytes and rewrites the chars the first pass
            // copied raw.
            for (; pos < end; ++pos) {
                int value;
                if ((value = data[pos]) < 0) {
                    value = 256 + value;
                }

                if (value == 0) {
                    break;
                }

                if (value == blankChar) {
                    chars[pos - start] = ' ';
                }

                if (value < 10) {
                    chars[pos - start] = ' ';
                }

                // single-byte Cyrillic to Unicode
                if (value >= 192 && value <= 255) {
                    chars[pos - start] = (char) (value + 848);
                }
            }

            try {
                result = new String(chars);
            } catch (Exception e) {
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Word-wraps and removes trailing spaces from each line.
     */
    private String[] wrapLines(String text, BitmapFont font, int maxWidth, boolean measure) {
        return splitLines(text, font, maxWidth, measure, true);
    }

    /**
     * Greedy word wrap: a line fills until its width would pass maxWidth, then breaks after the
     * last space, or inside the word when the line has no space. '\r', '\n' and their two-char
     * pairs force a break, and a '\n' added after the text flushes the last line. Without measure
     * every char counts as 5 wide and only the forced breaks split lines. With 5-pixel chars and
     * maxWidth 20, "ab cd" becomes "ab" and "cd": 'd' takes the line to 25, so the break falls
     * after the space.
     */
    private static String[] splitLines(String text, BitmapFont font, int maxWidth, boolean measure, boolean trim) {
        int length;
        String[] lines = new String[length = text.length()];
        int wordWidth = 0;
        int lineWidth = 0;
        int lineChars = 0;
        int lineIndex = 0;
        int lineStart = 0;
        int breakPos = 1;
        int nextLineStart = 0;

        for (int pos = 0; pos < length + 1; ++pos) {
            char current;
            if (pos >= length) {
                current = '\n';
            } else {
                current = text.charAt(pos);
            }

            char original = current;
            int advance;
            if (measure) {
                advance = font.getCharAdvance(current);
            } else {
                advance = 5;
            }

            if (current != '\n' && current != '\r') {
                lineWidth += advance;
                wordWidth += advance;
            }

            switch (original) {
                case '\n':
                case '\r':
                    breakPos = pos;
                    // Pushing the width past the limit makes the break check below fire.
                    lineWidth = maxWidth + 1;
                    wordWidth = 0;
                    if (pos < length) {
                        char next;
                        // treat "\r\n" and "\n\r" as a single line break
                        if (++pos < length && ((next = text.charAt(pos)) == '\n' || next == '\r') && next != current) {
                            ++pos;
                        }

                        nextLineStart = pos;
                        // pos steps back so that the loop's increment lands on the first char of
                        // the next line.
                        --pos;
                    } else {
                        nextLineStart = length;
                    }

                    current = '\n';
                    break;
                case ' ':
                    // A space marks a possible break just after it and starts a new word.
                    breakPos = pos + 1;
                    wordWidth = 0;
                    break;
                default:
                    break;
            }

            if (lineWidth > maxWidth && measure || current == '\n') {
                // no space on this line: break inside the word
                if (breakPos == lineStart && lineChars > 0) {
                    // Breaks after the chars that already fit, and carries the width of the rest
                    // of the word over to the next line.
                    breakPos = lineStart + lineChars;
                    wordWidth = 0;
                    if (pos < length && pos + 1 > breakPos) {
                        wordWidth = font.getStringWidth(text.substring(breakPos, pos + 1));
                    }
                }

                if (breakPos > lineStart) {
                    lines[lineIndex] = text.substring(lineStart, breakPos);
                } else {
                    lines[lineIndex] = "";
                }

                // The next line starts at the break point, or after the line-break chars when they
                // lie beyond it.
                lineStart = breakPos;
                if (breakPos < nextLineStart) {
                    lineStart = nextLineStart;
                }

                breakPos = lineStart;
                lineWidth = wordWidth;
                lineChars = pos - breakPos + 1;
                if (trim && lines[lineIndex] != null && lines[lineIndex].length() > 0) {
                    while (lines[lineIndex].length() > 0 && lines[lineIndex].charAt(lines[lineIndex].length() - 1) == ' ') {
                        lines[lineIndex] = lines[lineIndex].substring(0, lines[lineIndex].length() - 1);
                    }
                }

                ++lineIndex;
            } else {
                ++lineChars;
            }
        }

        int count = lineIndex;
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * Decodes little-endian UTF-16, skipping a byte order mark and stopping at the first zero
     * unit: bytes 41 00 42 00 give "AB".
     */
    private static String utf16ToString(byte[] data) {
        int start = 0;
        if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
            start = 2;
        }

        int count = 0;

        int pos;
        for (pos = start; pos < data.length; pos += 2) {
            if (data[pos] == 0 && (pos + 1 >= data.length || data[pos + 1] == 0)) {
                break;
            }

            ++count;
        }

        char[] chars = new char[count];
        pos = start;

        for (int index = 0; index < count; ++index) {
            int low;
            if ((low = data[pos]) < 0) {
                low += 256;
            }

            ++pos;
            int high;
            if ((high = data[pos]) < 0) {
                high += 256;
            }

            ++pos;
            chars[index] = (char) (high * 256 + low);
        }

        return new String(chars);
    }
}
