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
    private static final int FIRE = GameDriver.FIRE;

    private GameDriver d;

    @After
    public void stopGame() throws Exception {
        // As the exit prompt does: the game loop ends, so the next test's game runs alone.
        if (d != null) {
            Thread game = (Thread) d.get("gameThread");
            d.set("exitRequested", true);
            game.join(20000);
        }
    }

    @Test
    public void towerBattleAgainstTheComputer() throws Exception {
        d = GameDriver.startToVillage();
        pressUntil(FIRE, "nextState", 6, 1500);
        d.waitFor("screenState", 6, 60000);
        pressUntil(LEFT, "game.selectedTower", 1, 600);
        pressUntil(FIRE, "game.menuState", 10, 600);
        pressUntil(FIRE, "game.menuState", 2, 600);
        pressUntil(FIRE, "screenState", 12, 1500);
        pressUntil(FIRE, "nextState", 54, 1500);
        d.waitFor("screenState", 55, 90000);
        assertFalse("the board starts with a match", hasTriple(grid()));
        assertTrue(d.getBool("leftActive"));

        // The player's piece walks with down and up, and fire pushes it in; then the computer plays.
        assertTrue(waitIdle(0));
        int row = d.getInt("activeRow");
        pressUntil(DOWN, "activeRow", row + 1, 1500);
        pressUntil(UP, "activeRow", row, 1500);
        d.press(FIRE);
        waitFor("rightActive", true, 30000);
        assertTrue(waitIdle(0));
        assertTrue("the clock stands", d.getInt("seconds") + d.getInt("minutes") > 0);

        // Loss: a shot that takes the last hit points; retry ("是") starts the round again.
        loseRound();
        pressUntil(DOWN, "confirmChoice", 1, 600);
        pressUntil(FIRE, "screenState", 54, 1000);
        d.waitFor("screenState", 55, 60000);
        assertEquals(1500, d.getInt("health"));
    }

    @Test
    public void twoPlayersOnOneKeypad() throws Exception {
        d = GameDriver.startToVillage();
        ((boolean[]) d.get("audioManager.caseOpened"))[7] = true;
        pressUntil(LEFT, "stripIndex", 3, 1500);
        pressUntil(FIRE, "nextState", 10, 1500);
        d.waitFor("screenState", 10, 60000);
        pressUntil(FIRE, "screenState", 74, 1000);
        assertEquals(3, d.getInt("columnCount"));
        pressUntil(FIRE, "nextState", 14, 1000);
        d.waitFor("screenState", 14, 60000);
        pressUntil(FIRE, "nextState", 58, 600);
        d.waitFor("screenState", 59, 90000);
        assertFalse("the board starts with a match", hasTriple(grid()));

        // Player 1 moves with 1 and 7 and fires with 4; player 2 uses 3, 9 and 6.
        assertTrue(waitIdle(0));
        int row = d.getInt("activeRow");
        pressUntil(55, "activeRow", row + 1, 1500);
        pressUntil(49, "activeRow", row, 1500);
        d.press(52);
        assertTrue(waitIdle(1));
        row = d.getInt("activeRow");
        pressUntil(57, "activeRow", row + 1, 1500);
        d.press(54);
        assertTrue(waitIdle(0));

        // Player 1 takes player 2's last hit points: the result, then the village.
        endRound(true);
        d.waitFor("screenState", 60, 30000);
        pressUntil(FIRE, "nextState", 5, 1000);
        d.waitFor("screenState", 5, 60000);
    }

    @Test
    public void modeMenuCharacterSelectOnceAllTowersAreCleared() throws Exception {
        d = GameDriver.startToVillage();
        int[] towers = (int[]) d.get("game.towerStates");
        boolean[] opened = (boolean[]) d.get("audioManager.caseOpened");
        for (int i = 1; i <= 8; i++) {
            towers[i] = 0;
            opened[i - 1] = true;
        }
        pressUntil(FIRE, "nextState", 6, 1500);
        d.waitFor("screenState", 6, 60000);
        pressUntil(LEFT, "game.selectedTower", 1, 600);
        pressUntil(FIRE, "game.menuState", 3, 600);
        pressUntil(DOWN, "game.menuCursor", 1, 600);
        pressUntil(FIRE, "screenState", 15, 1500);
        assertEquals(2000, d.getInt("entryMode"));
        pressUntil(DOWN, "cursor", 2, 600);
        pressUntil(FIRE, "screenState", 16, 1000);
        assertEquals(0, d.getInt("animFrame"));
        pressUntil(DOWN, "animFrame", 1, 600);
        pressUntil(FIRE, "nextState", 54, 1500);
        d.waitFor("screenState", 55, 90000);

        assertTrue(waitIdle(0));
        loseRound();
        assertEquals(0, d.getInt("confirmChoice"));
        pressUntil(FIRE, "nextState", 6, 1000);
        d.waitFor("screenState", 6, 60000);
        assertEquals(0, d.getInt("game.menuState"));
    }

    @Test
    public void practiceTutorialRunsItsStepsAndEndsAtTheHelpMenu() throws Exception {
        d = GameDriver.startToVillage();
        pressUntil(LEFT, "stripIndex", 2, 1500);
        pressUntil(FIRE, "nextState", 11, 1500);
        d.waitFor("screenState", 11, 60000);
        pressUntil(DOWN, "cursor", 1, 600);
        pressUntil(FIRE, "nextState", 65, 1500);
        d.waitFor("screenState", 66, 90000);
        assertEquals(8, d.getInt("popupPageTotal"));
        pressUntil(FIRE, "tutorialStage", 1, 600); // 8 pages of section 0
        pressUntil(UP, "activeRow", 5, 1500);
        pressUntil(FIRE, "tutorialStage", 2, 3000); // the push on row 5 matches, section 1 opens
        pressUntil(FIRE, "tutorialStage", 3, 600);
        pressUntil(DOWN, "activeRow", 7, 1500);
        pressUntil(FIRE, "tutorialStage", 4, 3000);
        pressUntil(FIRE, "tutorialStage", 5, 600);
        waitFor("tutorialStage", 6, 30000); // the flash turns the piece into a wildcard
        assertEquals(63, d.getInt("leftPlayer.type"));
        pressUntil(UP, "activeRow", 6, 1500);
        pressUntil(FIRE, "tutorialStage", 7, 3000);
        pressUntil(FIRE, "screenState", 11, 600);
        assertFalse(d.getBool("easyMode"));
        assertEquals(0, d.getInt("helpView"));
    }

    // ---------------------------------------------------------------- helpers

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
                    && d.getInt("idleTicks") >= 2) {
                return true;
            }
            d.sleep(40);
        }
        StringBuilder b = new StringBuilder("side " + side + " never got its turn, state " + d.state());
        for (String f : new String[] {"leftActive", "rightActive", "idleTicks", "animating", "previewShown",
                "extraTurnsRight", "extraTurnsLeft", "hammerLeft", "hammerRight", "dropStep", "slideStep", "shotsAtLeft", "shotAFlying",
                "shotsAtRight", "shotBFlying", "blinking", "cellsFilling", "flashTick", "chainMatches", "activeRow",
                "pendingKey", "actionConsumed", "roundWon", "roundLost", "health", "rightHealth"}) {
            b.append(' ').append(f).append('=').append(d.get(f));
        }
        throw new AssertionError(b.toString());
    }

    /**
     * Once the board is still, one match worth 15 points is owed as a shot to the left player
     * (the loser's last point) or to the right one; the game's own shot then ends the round.
     */
    private void endRound(boolean leftWins) throws Exception {
        assertTrue(waitIdle(-1));
        d.set(leftWins ? "rightHealth" : "health", 1);
        d.set("chainMatches", 1);
        d.set("countOne", 1);
        d.set(leftWins ? "shotsAtRight" : "shotsAtLeft", 1);
    }

    /** Loses the round against the computer; its result (57) waits for fire, then the retry prompt (71). */
    private void loseRound() throws Exception {
        endRound(false);
        d.waitFor("screenState", 57, 30000);
        d.waitFor("animOffset", 6, 30000);
        d.press(FIRE);
        d.waitFor("screenState", 71, 30000);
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
