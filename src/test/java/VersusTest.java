import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The battles against the computer (54-57), the two-player versus (58-61), the mode-menu
 * character select (15/16) and the practice tutorial (65/66), each played from a new game with the
 * player's keys. Only the hit points (and the unlock flags that lead to VS. and the mode menu) are
 * set directly, so that a round ends after a few turns.
 */
public class VersusTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
    private static final int FIRE = GameDriver.FIRE, LEFT_SOFT = GameDriver.LEFT_SOFT;

    private GameDriver d;

    @After
    public void stopGame() throws Exception {
        // As the exit prompt does: the game loop ends, so the next test's game runs alone.
        if (d != null) {
            Thread game = (Thread) d.get("gameThread");
            d.set("needsRedraw", true);
            game.join(20000);
        }
    }

    @Test
    public void towerBattleAgainstTheComputer() throws Exception {
        toVillage();
        pressUntil(FIRE, "comboCount2", 6, 1500);
        d.waitFor("screenState", 6, 60000);
        pressUntil(LEFT, "game.selectedTower", 1, 600);
        pressUntil(FIRE, "game.menuState", 10, 600);
        pressUntil(FIRE, "game.menuState", 2, 600);
        pressUntil(FIRE, "screenState", 12, 1500);
        pressUntil(FIRE, "comboCount2", 54, 1500);
        d.waitFor("screenState", 55, 90000);
        assertFalse("the board starts with a match", hasTriple(grid()));
        assertTrue(d.getBool("leftActive"));

        assertTrue(waitIdle(0));
        pressUntil(DOWN, "activeColumn", 7, 1500);
        pressUntil(UP, "activeColumn", 6, 1500);
        playTurn(0, KEYS, true);
        waitFor("rightActive", true, 30000);
        assertTrue(waitIdle(0)); // the computer has played its turn
        assertTrue("the clock stands", d.getInt("lineCount") + d.getInt("minutes") > 0);
        for (int i = 0; i < 8 && d.getInt("displayScore") == 1500; i++) {
            playTurn(0, KEYS, true);
            d.sleep(2500);
        }
        assertTrue("no damage to the computer", d.getInt("displayScore") < 1500);

        // Loss: the computer's next match ends the round; retry ("是") starts it again.
        d.set("health", 1);
        playUntil(57, 1);
        pressUntil(FIRE, "screenState", 71, 1000);
        pressUntil(DOWN, "buttonHeight", 1, 600);
        pressUntil(FIRE, "screenState", 54, 1000);
        d.waitFor("screenState", 55, 60000);
        assertEquals(1500, d.getInt("health"));

        // Win: the player's next match ends the round, and the result leads to the village.
        d.set("displayScore", 1);
        playUntil(56, 0);
        pressUntil(FIRE, "comboCount2", 5, 1000);
        d.waitFor("screenState", 5, 60000);
        assertTrue(((boolean[]) d.get("audioManager.caseOpened"))[0]);
        assertEquals(0, ((int[]) d.get("game.towerStates"))[1]);
    }

    @Test
    public void twoPlayersOnOneKeypad() throws Exception {
        toVillage();
        ((boolean[]) d.get("audioManager.caseOpened"))[7] = true;
        for (int round = 0; round < 2; round++) {
            pressUntil(LEFT, "autoTimer", 3, 1500);
            pressUntil(FIRE, "comboCount2", 10, 1500);
            d.waitFor("screenState", 10, 60000);
            pressUntil(FIRE, "screenState", 74, 1000);
            assertEquals(3, d.getInt("columnCount"));
            pressUntil(FIRE, "comboCount2", 14, 1000);
            d.waitFor("screenState", 14, 60000);
            pressUntil(FIRE, "comboCount2", 58, 600);
            d.waitFor("screenState", 59, 90000);
            assertFalse("the board starts with a match", hasTriple(grid()));

            // Player 1 moves with 1 and 7 and fires with 4; player 2 uses 3, 9 and 6.
            assertTrue(waitIdle(0));
            int row = d.getInt("activeColumn");
            pressUntil(55, "activeColumn", row + 1, 1500);
            pressUntil(49, "activeColumn", row, 1500);
            playTurn(0, KEYS1, true);
            assertTrue(waitIdle(1));
            playTurn(1, KEYS2, true);
            assertTrue(waitIdle(0));

            if (round == 0) {
                d.set("health", 1); // player 2's next match wins
                playUntil(61, 1);
            } else {
                d.set("displayScore", 1); // player 1's next match wins
                playUntil(60, 0);
            }
            pressUntil(FIRE, "comboCount2", 5, 1000);
            d.waitFor("screenState", 5, 60000);
            pressUntil(FIRE, "subState", 1, 600);
        }
    }

    @Test
    public void modeMenuCharacterSelectOnceAllTowersAreCleared() throws Exception {
        toVillage();
        int[] towers = (int[]) d.get("game.towerStates");
        boolean[] opened = (boolean[]) d.get("audioManager.caseOpened");
        for (int i = 1; i <= 8; i++) {
            towers[i] = 0;
            opened[i - 1] = true;
        }
        pressUntil(FIRE, "comboCount2", 6, 1500);
        d.waitFor("screenState", 6, 60000);
        pressUntil(LEFT, "game.selectedTower", 1, 600);
        pressUntil(FIRE, "game.menuState", 3, 600);
        pressUntil(DOWN, "game.menuCursor", 1, 600);
        pressUntil(FIRE, "screenState", 15, 1500);
        assertEquals(2000, d.getInt("direction"));
        pressUntil(DOWN, "battleLock", 2, 600);
        pressUntil(FIRE, "screenState", 16, 1000);
        assertEquals(0, d.getInt("animFrame"));
        pressUntil(DOWN, "animFrame", 1, 600);
        pressUntil(FIRE, "comboCount2", 54, 1500);
        d.waitFor("screenState", 55, 90000);

        playTurn(0, KEYS, true);
        waitFor("rightActive", true, 30000);
        assertTrue(waitIdle(0));
        d.set("health", 1);
        playUntil(57, 1);
        pressUntil(FIRE, "screenState", 71, 1000);
        assertEquals(0, d.getInt("buttonHeight"));
        pressUntil(FIRE, "comboCount2", 6, 1000);
        d.waitFor("screenState", 6, 60000);
        assertEquals(0, d.getInt("game.menuState"));
    }

    @Test
    public void practiceTutorialRunsItsStepsAndEndsAtTheHelpMenu() throws Exception {
        toVillage();
        pressUntil(LEFT, "autoTimer", 2, 1500);
        pressUntil(FIRE, "comboCount2", 11, 1500);
        d.waitFor("screenState", 11, 60000);
        pressUntil(DOWN, "battleLock", 1, 600);
        pressUntil(FIRE, "comboCount2", 65, 1500);
        d.waitFor("screenState", 66, 90000);
        assertEquals(8, d.getInt("popupPageTotal"));
        pressUntil(FIRE, "lastKey", 1, 600); // 8 pages of section 0
        pressUntil(UP, "activeColumn", 5, 1500);
        pressUntil(FIRE, "lastKey", 2, 3000); // the push on row 5 matches, section 1 opens
        pressUntil(FIRE, "lastKey", 3, 600);
        pressUntil(DOWN, "activeColumn", 7, 1500);
        pressUntil(FIRE, "lastKey", 4, 3000);
        pressUntil(FIRE, "lastKey", 5, 600);
        waitFor("lastKey", 6, 30000); // the flash turns the piece into a wildcard
        assertEquals(63, d.getInt("leftPlayer.type"));
        pressUntil(UP, "activeColumn", 6, 1500);
        pressUntil(FIRE, "lastKey", 7, 3000);
        pressUntil(FIRE, "screenState", 11, 600);
        assertFalse(d.getBool("easyMode"));
        assertEquals(0, d.getInt("animStep"));
    }

    // ---------------------------------------------------------------- helpers

    /** New game, intro skipped, village stories paged through: the village menu (state 5). */
    private void toVillage() throws Exception {
        d = GameDriver.start();
        d.waitFor("screenState", -1, 30000);
        while (d.display() == null) {
            d.sleep(50);
        }
        d.sleep(1500);
        for (int n = 0; n < 30 && d.state() == -1; n++) {
            d.press(LEFT_SOFT); // sound on
            d.sleep(500);
        }
        d.waitFor("screenState", 1, 60000);
        pressUntil(FIRE, "menuMode", 1, 800);
        pressUntil(FIRE, "menuMode", 2, 800); // new game, confirm prompt
        d.press(DOWN);
        pressUntil(FIRE, "comboCount2", 4, 1500);
        d.waitFor("screenState", 4, 60000);
        pressUntil(LEFT_SOFT, "comboCount2", 5, 1500);
        d.waitFor("screenState", 5, 60000);
        pressUntil(FIRE, "subState", 1, 600);
    }

    /**
     * Presses a key until an int field holds a value, waiting up to gapMs after each press.
     * A screen that is still loading drops presses, so one press is not always enough.
     */
    private void pressUntil(int key, String field, int value, long gapMs) throws Exception {
        for (int n = 0; n < 60 && d.getInt(field) != value; n++) {
            d.press(key);
            long end = System.currentTimeMillis() + gapMs;
            while (d.getInt(field) != value && System.currentTimeMillis() < end) {
                d.sleep(20);
            }
        }
        assertEquals(field, value, d.getInt(field));
    }

    private void waitFor(String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(d.get(field)) && System.currentTimeMillis() < end) {
            d.sleep(20);
        }
        assertEquals(field, value, d.get(field));
    }

    /**
     * Waits until the side (0 left, 1 right, -1 either) may act and the board is still. Returns
     * false when the round has ended instead.
     */
    private boolean waitIdle(int side) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            int st = d.state();
            if (st == 73) { // a first-time hint: fire pages it away
                d.press(FIRE);
            } else if (st != 55 && st != 59) {
                return false;
            } else if ((side != 1 && d.getBool("leftActive") || side != 0 && d.getBool("rightActive"))
                    && d.getInt("blockedRight") >= 2) {
                return true;
            }
            d.sleep(40);
        }
        StringBuilder b = new StringBuilder("side " + side + " never got its turn, state " + d.state());
        for (String f : new String[] {"leftActive", "rightActive", "blockedRight", "animating", "previewShown",
                "gridY", "cellWidth", "barY", "barValue", "tutorialStep", "bulletCount", "iconY", "labelY",
                "iconSize", "buttonX", "blinking", "bonusPending", "flashTimer2", "comboCount3", "activeColumn",
                "pendingKey", "actionConsumed", "clearPending", "destroyedA", "health", "displayScore"}) {
            b.append(' ').append(f).append('=').append(d.get(f));
        }
        throw new AssertionError(b.toString());
    }

    /** The keys of a side: up, down, fire. In state 59 they are number keys. */
    private static final int[] KEYS = {UP, DOWN, FIRE};
    private static final int[] KEYS1 = {49, 55, 52}, KEYS2 = {51, 57, 54};

    /**
     * One turn of a side: when seek is set it picks a row where pushing its piece in makes a
     * triple, walks there with the up/down keys and fires; otherwise it fires where it stands.
     */
    private void playTurn(int side, int[] keys, boolean seek) throws Exception {
        int up = keys[0], down = keys[1], fire = keys[2];
        if (!waitIdle(side)) {
            return;
        }
        int row = d.getInt("activeColumn");
        if (seek) {
            int[][] g = grid();
            int cc = g.length / 2;
            int piece = d.getInt(side == 0 ? "leftPlayer.type" : "rightPlayer.type");
            for (int r = 2; r < 10; r++) {
                int[][] h = new int[g.length][];
                for (int i = 0; i < g.length; i++) {
                    h[i] = g[i].clone();
                }
                for (int c = 0; c < cc - 1; c++) {
                    int to = side == 0 ? cc - 1 - c : c, from = side == 0 ? to - 1 : to + 1;
                    h[to][r] = h[from][r];
                    h[cc + to][r] = h[cc + from][r];
                }
                h[side == 0 ? 0 : cc - 1][r] = piece;
                h[side == 0 ? cc : 2 * cc - 1][r] = 1;
                if (hasTriple(h)) {
                    row = r;
                    break;
                }
            }
            while (d.getInt("activeColumn") != row) {
                int at = d.getInt("activeColumn");
                pressUntil(row < at ? up : down, "activeColumn", row < at ? at - 1 : at + 1, 2000);
            }
        }
        d.press(fire);
    }

    /**
     * Plays until the given end state: the computer plays its own turns in 55, and in 59 both
     * players take turns. Only the winner's side looks for matches.
     */
    private void playUntil(int endState, int winner) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (d.state() != endState && System.currentTimeMillis() < end) {
            int st = d.state();
            if (st == 73) {
                d.press(FIRE);
            } else if (st == 55) {
                playTurn(0, KEYS, winner == 0);
            } else if (st == 59 && waitIdle(-1)) {
                int side = d.getBool("leftActive") ? 0 : 1;
                playTurn(side, side == 0 ? KEYS1 : KEYS2, winner == side);
            }
            d.sleep(300);
        }
        if (d.state() != endState) {
            StringBuilder b = new StringBuilder("state " + d.state() + ", not " + endState);
            for (String f : new String[] {"leftActive", "rightActive", "blockedRight", "animating", "previewShown",
                    "gridY", "cellWidth", "barY", "barValue", "tutorialStep", "bulletCount", "iconY", "labelY",
                    "iconSize", "buttonX", "blinking", "bonusPending", "comboCount3", "activeColumn",
                    "clearPending", "destroyedA", "health", "displayScore", "leftPlayer.type", "rightPlayer.type",
                    "currentPlayer", "paused2", "colorCount"}) {
                b.append(' ').append(f).append('=').append(d.get(f));
            }
            int[][] g = grid();
            for (int r = 0; r < 10; r++) {
                b.append("\nrow ").append(r).append(':');
                for (int c = 0; c < g.length; c++) {
                    b.append(' ').append(g[c][r]);
                }
            }
            throw new AssertionError(b.toString());
        }
    }

    /** The board as types [column] followed by states [columnCount + column], rows 0..9. */
    private int[][] grid() throws Exception {
        Object cells = d.get("cells");
        int cc = d.getInt("columnCount");
        int[][] g = new int[2 * cc][10];
        for (int c = 0; c < cc; c++) {
            for (int r = 0; r < 10; r++) {
                Object tile = Array.get(Array.get(cells, c), r);
                g[c][r] = intField(tile, "type");
                g[cc + c][r] = intField(tile, "state");
            }
        }
        return g;
    }

    /** The match rule of findMatches: three present cells sharing a colour bit, rows 2..9. */
    private static boolean hasTriple(int[][] g) {
        int cc = g.length / 2;
        for (int c = 0; c < cc; c++) {
            for (int r = 2; r < 10; r++) {
                if (c > 0 && c < cc - 1 && (g[c - 1][r] & g[c][r] & g[c + 1][r]) != 0
                        && g[cc + c - 1][r] >= 1 && g[cc + c][r] >= 1 && g[cc + c + 1][r] >= 1) {
                    return true;
                }
                if (r > 2 && r < 9 && (g[c][r - 1] & g[c][r] & g[c][r + 1]) != 0
                        && g[cc + c][r - 1] >= 1 && g[cc + c][r] >= 1 && g[cc + c][r + 1] >= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int intField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }
}
